package com.jalbedor.sdk;

/**
 * Receives the result of an info ad request: the loaded item on success, or a failure.
 */
public interface InfoCallBack {
	void success(InfoAd.InfoItem item);

	void fail();
}
