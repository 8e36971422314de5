package com.jalbedor.sdk;

/**
 * Each loadHsad call invokes exactly one of these, on the main thread.
 */
public interface HsadCallBack {
	void success(HsadInfo info);

	void fail();
}
