package com.jalbedor.sdk.download;

import android.os.Environment;

import com.jalbedor.sdk.Utils;

public class ContantData {
	/** 下载文件夹，不带末尾分隔符 */
	public static final String PATH = Environment.getExternalStorageDirectory() + "/" + Utils.DOWNLOADFILENAME;
}
