/*
 * Holds the data for one ad: report URLs, the image's source and local path, its size, landing and
 * deep links, and the tracking URLs for each download and install stage.
 */
package com.jalbedor.sdk.bean;

import com.jalbedor.sdk.PopAd;

public class AdObject {
	//展示上报url
	public String displayReportUrl;
	//点击上报地址
	public String clickReportUrl;
	//广告图片原始地址
	public String picSrcOriginal;
	//广告素材在本地文件中的绝对路径
	public String picLocalPath;
	//广告素材大小
	public int width = 0;
	public int height = 0;
	//广告活动落地页
	public String link;
	public long expired;                     //广告所需要的图片的过期时间
	public PopAd.PopAdType adType;
	public String page;//进入跳转的页面
	public String dplink;
	public String deeplink;
	public String pvid;
	public String publisherId;//媒体id

	/**
	 * Each stage string may hold several URLs joined by "～"; the receivers split them before
	 * reporting.
	 */
	public String downloadstart;    //开始下载
	public String downloadcomplete; //下载完成
	public String installstart;     //开始安装
	public String installcomplete;  //安装完成

	/**
	 * Static, so all instances share them; ToolsUtils.doApk reads installstart1 through
	 * PopAdObject.
	 */
	public static String downloadstart1;    //开始下载
	public static String downloadcomplete1; //下载完成
	public static String installstart1;     //开始安装
	public static String installcomplete1;  //安装完成
	public String action;
}
