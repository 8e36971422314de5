package com.jalbedor.sdk;

import java.util.List;

/**
 * HS广告
 */
public class HsadInfo {
	public String pvid;
	public String link;
	/**
	 * Never null after Hsad.parse. It is empty when the response had none.
	 */
	public List<String> impurls;
}
