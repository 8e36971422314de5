package com.jalbedor.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.jalbedor.sdk.bean.AdObject;
import com.jalbedor.sdk.bean.PopAdObject;
import com.jalbedor.sdk.download.InfoadDown;
import com.jalbedor.sdk.utils.ToolsUtils;

import java.util.List;

/**
 * 广告的本地存储与后台拉取
 */
public class Ad {

	/**
	 * Every pop ad shares one store, keyed by the ad type name. Sibling keys add a prefix or
	 * suffix: for FullScreen the keys are "FullScreen", "FullScreen_pic" and "pre_FullScreen".
	 */
	static final String POPAD_FILE = "popad";
	static final String INFOAD_FILE = "infoad_";
	static final String PRE_KEY = "pre_";
	static final String PIC_KEY = "_pic";

	/**
	 * 取本地保存的插屏广告；没有时返回null，并在后台拉取一条
	 */
	public static PopAdObject getPopAd(final Context context, final PopAd.PopAdType adType) {
		// A cached ad is returned as is. Only a cache miss starts the fetch, so the caller gets
		// null now and the fetched ad on a later call.
		String adJson = ToolsUtils.unarchiveData(context, POPAD_FILE, adType.name(), null);
		if (adJson != null) {
			PopAdObject pao = PopAd.parseAdObject(adJson);
			pao.adType = adType;
			pao.picLocalPath = ToolsUtils.unarchiveData(context, POPAD_FILE, adType.name() + PIC_KEY, null);
			return pao;
		}
		final String userAgent = Utils.getDefaultUserAgentString(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				requestPopAd(context, adType, userAgent);
			}
		}).start();
		return null;
	}

	/**
	 * Returns without storing anything when the URL list, the pop-ad URL or the response is
	 * missing, so the next getPopAd tries again.
	 */
	static void requestPopAd(Context context, PopAd.PopAdType adType, String userAgent) {
		URLListContent urlContent = URLUtils.getURLList(context, System.currentTimeMillis(), userAgent);
		if (urlContent == null || TextUtils.isEmpty(urlContent.popadurl)) {
			return;
		}
		String body = Utils.getRequestBody(context, 0, 0, Utils.APP_KEY, adType.name(), false, null, null);
		String adJson = LogUtils.sendRequestJson(context, urlContent.popadurl, body);
		if (TextUtils.isEmpty(adJson)) {
			return;
		}
		PopAdObject pao = PopAd.parseAdObject(adJson);
		// The picture path is written before the ad JSON. A failed download stores neither, so a
		// stored full-screen ad always comes with its picture path.
		if (adType == PopAd.PopAdType.FullScreen) {
			pao.picLocalPath = Utils.downloadImageByUrlForAd(context, pao.picSrcOriginal);
			if (pao.picLocalPath == null) {
				return;
			}
			ToolsUtils.archiveData(context, POPAD_FILE, adType.name() + PIC_KEY, pao.picLocalPath);
		}
		ToolsUtils.archiveData(context, POPAD_FILE, adType.name(), adJson);
		// The pre_ copy is not removed by clearPopAdCache, so tracking links stay readable after
		// the ad is cleared.
		ToolsUtils.archiveData(context, POPAD_FILE, PRE_KEY + adType.name(), adJson);
	}

	/**
	 * 清除本地的插屏广告，保留其监控链接
	 */
	public static void clearPopAdCache(Context context, PopAd.PopAdType adType) {
		ToolsUtils.clearData(context, POPAD_FILE, adType.name());
		ToolsUtils.clearData(context, POPAD_FILE, adType.name() + PIC_KEY);
	}

	/**
	 * 最近一条插屏广告的下载安装监控链接
	 */
	public static AdObject getPopPreAdDownLoadAndInstallData(Context context, PopAd.PopAdType adType) {
		// The "{}" default lets the parser get an empty object when no pop ad was ever stored.
		return PopAd.parseAdObject(ToolsUtils.unarchiveData(context, POPAD_FILE, PRE_KEY + adType.name(), "{}"));
	}

	/**
	 * 信息流广告的请求JSON（未加密）
	 */
	public static String createRequestJson(Context context, String appId, String adsId) {
		return Utils.getRequestJson(context, 0, 0, appId, adsId, false, null, null);
	}

	/**
	 * 按pvid保存信息流app广告的下载安装监控链接
	 */
	public static void saveInfoAdDownLoadAndInstallData(Context context, InfoAd.InfoItem infoItem) {
		// Only the first ad's tracking lists are saved.
		InfoAd.InfoItem.AdItem item = infoItem.ads.get(0);
		// One store per pvid: pvid "abc" uses "infoad_abc".
		String fileName = INFOAD_FILE + infoItem.pvid;
		ToolsUtils.archiveData(context, fileName, "downloadstart", joinList(item.downloadstart));
		ToolsUtils.archiveData(context, fileName, "downloadcomplete", joinList(item.downloadcomplete));
		ToolsUtils.archiveData(context, fileName, "installstart", joinList(item.installstart));
		ToolsUtils.archiveData(context, fileName, "installcomplete", joinList(item.installcomplete));
	}

	/**
	 * Each field is null for a pvid that was never saved.
	 */
	public static AdObject getInfoAdDownLoadAndInstallData(Context context, String pvid) {
		String fileName = INFOAD_FILE + pvid;
		AdObject adObject = new AdObject();
		adObject.pvid = pvid;
		adObject.downloadstart = ToolsUtils.unarchiveData(context, fileName, "downloadstart", null);
		adObject.downloadcomplete = ToolsUtils.unarchiveData(context, fileName, "downloadcomplete", null);
		adObject.installstart = ToolsUtils.unarchiveData(context, fileName, "installstart", null);
		adObject.installcomplete = ToolsUtils.unarchiveData(context, fileName, "installcomplete", null);
		return adObject;
	}

	/**
	 * Banner广告的下载安装监控链接
	 */
	public static AdObject getBannerDownLoadAndInstallData(Context context) {
		AdObject adObject = new AdObject();
		adObject.downloadcomplete = InfoadDown.downloadcomplete1;
		adObject.installstart = InfoadDown.installstart1;
		adObject.installcomplete = InfoadDown.installcomplete1;
		return adObject;
	}

	/**
	 * 以“～”拼接链接，与PopAd.parseAdObject相同
	 */
	public static String joinList(List<String> list) {
		// Every item is followed by "～", the last one too: ["a","b"] gives "a～b～". A null or empty
		// list gives "". String.split drops the trailing empty piece.
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String item : list) {
				sb.append(item).append("～");
			}
		}
		return sb.toString();
	}
}
