package com.jalbedor.sdk;

/**
 * Banner广告请求的结果
 */
public class AdResponse {
	/** 详情页里是否允许下载banner广告的应用 */
	public static boolean ISDOWN = false;

	/**
	 * Filled through setters from the banner response. Only isShow, url, syncAfter and pvid can be
	 * read back.
	 */
	private String isShowCloseButton;
	private int isShow;
	private int isSmartShow;
	private String url;
	private String proverb;
	private long syncAfter;
	private int type;
	private String clickType;
	private String clickUrl;
	private String closeButtonLocation;
	private int bannerHeight;
	private int bannerWidth;
	private String webViewActivityCloseButtonLocation;
	private int webViewActivityHasHead;
	private String pvid;

	public void setIsShowCloseButton(String isShowCloseButton) {
		this.isShowCloseButton = isShowCloseButton;
	}

	/**
	 * AdView loads the banner URL only when this is exactly 1. Zero or any other value shows
	 * nothing.
	 */
	public int getIsShow() {
		return isShow;
	}

	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}

	public void setIsSmartShow(int isSmartShow) {
		this.isSmartShow = isSmartShow;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setProverb(String proverb) {
		this.proverb = proverb;
	}

	public long getSyncAfter() {
		return syncAfter;
	}

	public void setSyncAfter(long syncAfter) {
		this.syncAfter = syncAfter;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setClickType(String clickType) {
		this.clickType = clickType;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	public void setCloseButtonLocation(String closeButtonLocation) {
		this.closeButtonLocation = closeButtonLocation;
	}

	public void setBannerHeight(int bannerHeight) {
		this.bannerHeight = bannerHeight;
	}

	public void setBannerWidth(int bannerWidth) {
		this.bannerWidth = bannerWidth;
	}

	public void setWebViewActivityCloseButtonLocation(String location) {
		this.webViewActivityCloseButtonLocation = location;
	}

	public void setWebViewActivityHasHead(int hasHead) {
		this.webViewActivityHasHead = hasHead;
	}

	/**
	 * Null until setPVID is called. The upper-case accessor name gives a bean property "PVID", not
	 * "pvid".
	 */
	public String getPVID() {
		return pvid;
	}

	public void setPVID(String pvid) {
		this.pvid = pvid;
	}
}
