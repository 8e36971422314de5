package com.jalbedor.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * 内置图片资源（base64 PNG）。
 * Placeholder art: each picture is one solid circle, light on the pop-up's dimmed black,
 * dark on the page header's blue.
 */
public class ResUtils {

	/** 插屏广告关闭按钮 */
	public static final String popADCloseString = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAnElEQVR42u3asRGAMAxDUfYfNiuYBQLkcgYk3S9Uo9cF28cY42hMLabtm1+WfgXzV+k2jFL5LYRS8S2IavllhHL5JYR6+UeEQ/lbhEv5S4RT+SkiDlAmmQLKLACkAGUaABKAcg4AAAAAAABgD+AtBKABwB8ZgAaA/ViFyZwKwH64GzFej1hwRKyYIpZ8EWvWiEV3zKlBxLGHzLnNCUiOINVkHrxcAAAAAElFTkSuQmCC";

	/** 详情页关闭按钮 */
	public static final String closeBtnImgString = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAAnElEQVR42u3asRGAMAxDUXbK/rOZBQLkcgYk3S9Uo9cF28cY42hMLabtm1+WfgXzV+k2jFL5LYRS8S2IavllhHL5JYR6+UeEQ/lbhEv5S4RT+SkiDlAmmQLKLACkAGUaABKAcg4AAAAAAABgD+AtBKABwB8ZgAaA/ViFyZwKwH64GzFej1hwRKyYIpZ8EWvWiEV3zKlBxLGHzLnNCSloZql6oSSyAAAAAElFTkSuQmCC";

	public static Bitmap stringtoBitmap(String string) {
		byte[] bytes = Base64.decode(string, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
