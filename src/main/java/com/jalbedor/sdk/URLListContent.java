package com.jalbedor.sdk;

/**
 * 后台下发的地址列表
 */
public class URLListContent {
	public String burl;
	public String purl;
	public String rurl;
	public String hsburl;
	public String iurl;
	public String logurl;
	/**
	 * Interval in milliseconds that URLUtils compares against time elapsed since the last
	 * successful fetch.
	 */
	public long syncafter;
	public String popadurl;
	public String djs;
	public String feedbackurl;
}
