/*
 * Builds and sends advertising event logs and small report requests over HTTP, and also holds
 * level-gated logcat wrappers and an uppercase-hex MD5 helper. sendLog collects the event type and
 * detail, two static extra fields from Utils, and many device and app properties into one JSON
 * object. On a new thread it then encrypts that object, hex-encodes it and hands it to
 * sendLogHTTPRequest, which looks up the log endpoint through URLUtils and posts it with
 * sendRequestJson. sendActionLogByThread takes a lighter path through sendLogWithoutDeviceInfo.
 * verifyApp posts an XML request on a worker thread and passes the outcome to an InitCallBack
 * through an SdkHandler message. Network failures are caught and printed rather than thrown.
 */
package com.jalbedor.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {

	/**
	 * 初始化
	 */
	public static final String LOG_INIT = "Init";
	/**
	 * 下载开始
	 */
	public static final String LOG_DOWNLOAD_START = "DownloadStart";
	/**
	 * 下载完成
	 */
	public static final String LOG_DOWNLOAD_FINISHED = "DownloadFinished";
	/**
	 * 安装开始
	 */
	public static final String LOG_INSTALL_START = "InstallStart";
	/**
	 * 安装完成
	 */
	public static final String LOG_INSTALL_FINISHED = "InstallFinished";
	/**
	 * 点击
	 */
	public static final String LOG_CLICK = "Click";

	/** 关闭Banner */
	public static final String LOG_CLOSE_BANNER = "close_banner";

	/**
	 * Further event type values for the LogType field built by sendLog; like the constants above
	 * they are sent as the plain string.
	 */
	public static final String LOG_WEB_LOAD_URL = "Web_Load_URL";

	public static final String LOG_POP_UP_WEB_LOAD_URL = "Pop_Up_Web_Load_URL";

	public static final String LOG_CLICK_LOADING = "ClickLoding";

	public static final String LOG_CLICK_LOADFINISH = "ClickLoadFinish";

	/**
	 * All five level flags are true, so each of v, d, i, w and e below always forwards to
	 * android.util.Log; setting one to false silences that level for every caller.
	 */
	public static final boolean VDBG = true;
	public static final boolean DDBG = true;
	public static final boolean IDBG = true;
	public static final boolean EDBG = true;
	public static final boolean WDBG = true;
	public static final String ADTAG = "AD_LOG_TAG";

	/**
	 * Produces the LogDetail text for sendLog as compact JSON holding only the non-empty
	 * arguments, e.g. lid "7" with the rest empty gives {"lid":"7"}, and all four empty give {};
	 * null comes back only if an exception is raised before toString.
	 */
	public static String buildLogDetail(String lid, String adp, String clickType, String url) {
		String logDetail = null;
		JSONObject jsonDetail = new JSONObject();
		try {
			if (!TextUtils.isEmpty(lid)) {
				jsonDetail.put("lid", lid);
			}
			if (!TextUtils.isEmpty(adp)) {
				jsonDetail.put("ADP", adp);
			}
			if (!TextUtils.isEmpty(clickType)) {
				jsonDetail.put("clickType", clickType);
			}
			if (!TextUtils.isEmpty(url)) {
				jsonDetail.put("url", url);// 链接
			}
			logDetail = jsonDetail.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return logDetail;
	}

	/**
	 * 发送广告的日志
	 * 
	 * @param logtype
	 *            事件
	 * @param logdetail
	 *            事件详情
	 * @param context
	 */
	public static void sendLog(Context context, String logtype, String logdetail) {

		// Captured as a final local so the worker thread below can pass it on to the endpoint
		// lookup.
		final String userAgent = Utils.getDefaultUserAgentString(context);
		// A null context or empty event type drops the log silently; an empty detail is still
		// sent, only without the LogDetail key.
		if (context == null || TextUtils.isEmpty(logtype)) {
			return;
		}
		final JSONObject log = new JSONObject();
		try {
			log.put("LogType", logtype);
			if (!TextUtils.isEmpty(logdetail)) {
				log.put("LogDetail", logdetail);
			}
			// Both extra fields come from static Utils state and are added only when non-empty, so
			// once set they go out with every later log until changed.
			if (!TextUtils.isEmpty(Utils.expandDataOne)) {
				log.put("expandDataOne", Utils.expandDataOne);
			}
			if (!TextUtils.isEmpty(Utils.expandDataTwo)) {
				log.put("expandDataTwo", Utils.expandDataTwo);
			}
			// 添加logdetail 上面的信息
			log.put("packagename", Utils.getPackageName(context));
			log.put("vCode", Utils.getClientVersionCode(context));
			log.put("vName", Utils.getClientVersionDescription(context));
			log.put("MAC", Utils.getMACAddress(context));
			log.put("IMEI", Utils.getIMEI(context));

			log.put("IMSI", Utils.getIMSI(context));
			log.put("brand", Utils.getDeviceBrand());
			log.put("model", Utils.getDeviceModel());
			log.put("manufacturer", Utils.getDeviceManufacturer());
			log.put("androidVersion", Utils.getVersionString());

			log.put("language", Utils.getClientLanguage());
			log.put("resolution", Utils.getClientResolution(context));
			log.put("density", Utils.getClientDensity(context));
			log.put("netWork", Utils.getConnectionType(context));
			log.put("androidId", Utils.getAndroidId(context));

			log.put("appversion", Utils.getVersion(context));// 当前APP的版本号
			// appKey is left out only while Utils.APP_KEY is null; an empty key would still be
			// sent.
			if (Utils.APP_KEY != null) {
				log.put("appKey", Utils.APP_KEY);
			}
			log.put("sdkVersion", Utils.SDK_VERSION);

			// Encryption and upload run on a fresh thread per call, so sendLog returns at once and
			// its caller never learns whether delivery succeeded; only the JSON building above
			// runs on the calling thread.
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						// The JSON is encrypted as UTF-8 bytes with a fixed key string, then
						// turned into hex text, which sendRequestJson form-encodes as the
						// requestJson value.
						byte[] encrpytedbody = Utils.encryptInternal("CHANGEME",
								log.toString().getBytes("utf-8"));
						final String hexstr = Utils.toHexString(encrpytedbody);
						LogUtils.sendLogHTTPRequest(context, hexstr, userAgent);

					} catch (Exception e1) {
						e1.printStackTrace();
					}

				}
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	/***
	 * 发送GET请求，返回http请求结果
	 * 
	 * @param url
	 */
	public static String sendHttpRequestForOid(Context context, String url) {

		// The empty string is returned on any non-200 status or failure, so an empty body cannot
		// be told apart from an error; lines are joined without their line breaks.
		String resultStr = "";
		HttpURLConnection connection = null;
		try {

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// Connect and read are each capped at five seconds.
			connection.setConnectTimeout(5 * 1000);
			connection.setReadTimeout(5 * 1000);
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = connection.getInputStream();

				BufferedReader bufferReader = null;
				StringBuffer strBuf = new StringBuffer();
				String line = null;
				bufferReader = new BufferedReader(new InputStreamReader(inputStream));

				while ((line = bufferReader.readLine()) != null) {
					strBuf.append(line);
				}
				bufferReader.close();
				resultStr = strBuf.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return resultStr;

	}

	/**
	 * 向指定的URL发送GET上报请求
	 * 
	 * @param context
	 * @param url
	 * @param json
	 */
	public static void sendReportHttpRequest(Context context, String url, String json) {

		try {

			// Only the status is checked and the body is never read; the json argument takes no
			// part in the request.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10 * 1000);
			connection.setRequestMethod("GET");
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.d("SMSDK", "上报成功");
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 开启线程向每个非空的URL发送下载安装上报
	 */
	public static void reportDownloadAndInstall(final Context context, final String[] urls) {
		// A null array is ignored, and null or empty entries are skipped one by one; all requests
		// go out in order on one shared thread, each waiting up to ten seconds to connect.
		if (urls == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String url : urls) {
					if (!TextUtils.isEmpty(url)) {
						sendReportHttpRequest(context, url, null);
					}
				}
			}
		}).start();
	}

	/**
	 * 开启线程发送Log给服务器 ACTION 类型 action key 名称 key值 value 型号
	 */
	public static void sendActionLogByThread(final Context context, final String action, final String key,
			final String value) {

		// The JSON holds action plus one pair named by key; a null key makes put throw, which the
		// empty catch swallows so nothing is sent, and a null value leaves the pair out.
		final String userAgent = Utils.getDefaultUserAgentString(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					json.put("action", action);
					json.put(key, value);
					sendLogWithoutDeviceInfo(context.getApplicationContext(), json.toString(), userAgent);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * 精简Log发送 （不含DeviceInfo）
	 * 
	 * @param smallinfoJson
	 *            包含Action和操作键值对，其他参数为传进来context提取
	 * @param userAgent
	 */
	public static void sendLogWithoutDeviceInfo(Context context, String smallinfoJson, String userAgent) {
		HttpURLConnection connection = null;
		try {
			// The log endpoint is resolved on each call from URLUtils with the current time and
			// user agent; without a non-empty logurl nothing is sent.
			URLListContent urlContent = URLUtils.getURLList(context, System.currentTimeMillis(), userAgent);
			if (urlContent == null || TextUtils.isEmpty(urlContent.logurl)) {
				return;
			}

			connection = (HttpURLConnection) new URL(urlContent.logurl).openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10 * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Unlike sendRequestJson, the body is the URL-encoded JSON alone, with no requestJson=
			// name before it; Content-Length uses the encoded string's length, which equals its
			// byte count because URL encoding leaves only ASCII, e.g. { becomes %7B.
			String requestJson = URLEncoder.encode(smallinfoJson, "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.setRequestProperty("Content-Length", requestJson.length() + "");

			OutputStream os = connection.getOutputStream();
			os.write(requestJson.getBytes());
			os.close();
			// getOutputStream above has already connected, so the request is completed by
			// getResponseCode below.
			connection.connect();

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.d("SMSDK", "sendLogWithoutDeviceInfo success");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 向指定的URL发送json数据
	 * 
	 * @param context
	 * @param url
	 * @param json
	 * @return
	 */
	public static String sendRequestJson(Context context, String url, String json) {
		System.out.println("url \u8bf7\u6c42\u6570\u636e\u7684url" + url);
		StringBuffer strBuf = null;
		HttpURLConnection connection = null;
		try {

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10 * 1000);
			connection.setReadTimeout(10 * 1000);
			// The body is a single form field, so for the payload ab12 it reads requestJson=ab12.
			String requestJson = "requestJson=" + URLEncoder.encode(json, "UTF-8");
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", requestJson.length() + "");
			connection.setDoOutput(true);
			OutputStream os = connection.getOutputStream();
			os.write(requestJson.getBytes());
			os.close();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				System.out.print("requestCode \uff1a 200");
				InputStream inputStream = connection.getInputStream();

				BufferedReader bufferReader = null;
				strBuf = new StringBuffer();
				String line = null;
				bufferReader = new BufferedReader(new InputStreamReader(inputStream));
				while ((line = bufferReader.readLine()) != null) {
					strBuf.append(line);
				}
				bufferReader.close();

			}
		} catch (Exception e) {
			System.out.println("\u95ee\u9898" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Null means no 200 response or an early failure, while a 200 with an empty body gives the
		// empty string; if reading fails midway, the lines read so far are returned.
		return strBuf == null ? null : strBuf.toString();
	}

	// 上报接口调用记录
	@SuppressLint("SimpleDateFormat")
	static void reportApiCall(String app_id,String Sdk_id,String appsechead,String api_id){
		StringBuffer sb=new StringBuffer();
		// The sign is the uppercase hex MD5 of the three values joined by $, e.g. app A, sdk S and
		// head H hash the text A$S$H.
		String sign=getMD5String(app_id+"$"+Sdk_id+"$"+appsechead);
		// The call time is fourteen digits, year through second, in the device's local time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String date_time = format.format(new Date(System.currentTimeMillis())); 
		sb.append("<sdk_data_upld_req>");
		sb.append("<app_id>").append(app_id).append("</app_id>");
		sb.append("<sdk_id>").append(Sdk_id).append("</sdk_id>");
		sb.append("<sign>").append(sign).append("</sign >");
		sb.append("<api_list>");
		
		sb.append("<api_detail>");
		sb.append("<api_id>").append(api_id).append("</api_id>");
		sb.append("<call_time>").append(date_time).append("</call_time>");
		// Each report carries one api_detail, with call_result fixed at 0.
		sb.append("<call_result >").append("0").append("</call_result >");
		sb.append("</api_detail>");
		
		sb.append("</api_list>");
		sb.append("</sdk_data_upld_req>");
		String postJosn = sb.toString();
		HttpURLConnection request = null;
		// This runs on the calling thread, so it can block the caller for up to the two
		// five-second limits set below.
		try {
			byte[] postdata = postJosn.getBytes("UTF-8");
			String urlRoot = "http://203.0.113.5/emp-ws/Enabler/sdk_data_upld";
			
			URL mURL = new URL(urlRoot);
		    request = (HttpURLConnection) mURL.openConnection();
			request.setConnectTimeout(5000);
			request.setRequestMethod("POST");
			request.setReadTimeout(5000);
			request.setDoOutput(true);
			request.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			request.setRequestProperty("Content-Length", String.valueOf(postdata.length));
			OutputStream os = request.getOutputStream();
			os.write(postdata);
			os.flush();
			os.close();
			int code = request.getResponseCode();
			if (code == 200) {
				// On 200 the response stream is opened and closed unread; other codes are ignored.
				request.getInputStream().close();
			}
			return ;
		} catch (Exception e) {
			System.out.println("电信的接口上报：" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (request != null) {
				request.disconnect();
			}
		}
	}
	
	static void verifyApp(final Context context, final String appId, final String appKey, final InitCallBack cb){
		
		// Created before the worker starts and shared with it so that the result message goes out
		// through it.
		final SdkHandler handler=new SdkHandler();
		
		new Thread(){
			@Override
			public void run() {
				// The sign is the uppercase hex MD5 of appId and appKey joined by $.
				String sign=getMD5String(appId+"$"+appKey);
				
				StringBuffer sb=new StringBuffer();
				sb.append("<sdk_app_ req>");
				sb.append("<app_id>").append(appId).append("</app_id>");
				sb.append("<sign>").append(sign).append("</sign>");
				sb.append("</sdk_app_ req>");
				String postJosn = sb.toString();
				HttpURLConnection request = null;
				try {
					byte[] postdata = postJosn.getBytes("UTF-8");
					String urlRoot ="http://203.0.113.5/emp-ws/Enabler/app_verify";
					URL mURL = new URL(urlRoot);
				    request = (HttpURLConnection) mURL.openConnection();
					request.setConnectTimeout(5000);
					request.setRequestMethod("POST");
					request.setReadTimeout(5000);
					request.setDoOutput(true);
					request.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
					request.setRequestProperty("Content-Length", String.valueOf(postdata.length));
					OutputStream os = request.getOutputStream();
					os.write(postdata);
					os.flush();
					os.close();
					int  code = request.getResponseCode();
					// Status 200 posts what=1, and any other status or any exception posts what=0,
					// so cb is always told of the outcome.
					if (code == 200) {
						request.getInputStream();
						sendCallbackMessage(handler,1, cb);
					} else {
						sendCallbackMessage(handler,0, cb);
					}
				} catch (Exception e) {
					System.out.println("电信"+e.getMessage());
					sendCallbackMessage(handler,0, cb);
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	
	
	/**
	 * Packs the result code into what and the callback into obj, leaving SdkHandler to read both
	 * when the message is handled.
	 */
	static void sendCallbackMessage(SdkHandler handler,final int what,final InitCallBack cb){
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = cb;
		handler.sendMessage(msg);
	}

	/**
	 * 发送日志到服务器
	 * 
	 * @param context
	 * @param jsonRequest
	 *            内容
	 */
	public static void sendLogHTTPRequest(final Context context, final String jsonRequest, final String userAgent) {

		// The endpoint is resolved at send time, and a missing list or empty logurl drops the log;
		// the reply from sendRequestJson is discarded.
		URLListContent urlContent = URLUtils.getURLList(context, System.currentTimeMillis(), userAgent);
		if (urlContent == null || TextUtils.isEmpty(urlContent.logurl)) {
			return;
		}
		LogUtils.sendRequestJson(context, urlContent.logurl, jsonRequest);
	}

	/**
	 * 分等级打印日志
	 *
	 */
	public static void v(String tag, String log) {
		if (VDBG)
			Log.v(tag, log);
	}

	public static void d(String tag, String log) {
		if (DDBG)
			Log.d(tag, log);
	}

	public static void i(String tag, String log) {
		if (IDBG)
			Log.i(tag, log);
	}

	public static void w(String tag, String log) {
		if (WDBG)
			Log.w(tag, log);
	}

	public static void e(String tag, String log) {
		if (EDBG)
			Log.e(tag, log);
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 uppercase hex
	 * characters, or null if MD5 is unavailable or signSrc is null.
	 */
	public static String getMD5String(String signSrc) {
		MessageDigest MD5;
		try {
			MD5 = MessageDigest.getInstance("MD5");
			MD5.update(signSrc.getBytes());
			return bytesToHex(MD5.digest());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuffer md5str = new StringBuffer();
		// 把数组每一字节换成16进制连成md5字符串
		try {
			int digital;
			for (int i = 0; i < bytes.length; i++) {
				// Bytes are signed, so negatives are lifted by 256 into 0..255, e.g. -1 becomes
				// 255 and prints FF; values below 16 get a leading 0 so each byte gives two
				// characters, e.g. 10 gives 0A.
				digital = bytes[i];
				if (digital < 0) {
					digital += 256;
				}
				if (digital < 16) {
					md5str.append("0");
				}
				md5str.append(Integer.toHexString(digital).toUpperCase());
			}
		} catch (Exception e) {
		}
		return md5str.toString();
	}
}
