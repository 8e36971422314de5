package com.jalbedor.sdk;

import android.content.Context;

import java.io.InputStream;

/**
 * 广告请求结果的解析
 */
public abstract class RequestAd<T> {

	InputStream is;

	public abstract T parse(String jsonStr, boolean isVideo, Context context) throws RequestException;

	abstract T parseTestString() throws RequestException;
}
