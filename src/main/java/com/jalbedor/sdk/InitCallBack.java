package com.jalbedor.sdk;

/**
 * Outcome of SDK setup. verifyApp reports it by posting what=1 on HTTP 200 and what=0 otherwise.
 */
public interface InitCallBack {
	void success();

	void fail();
}
