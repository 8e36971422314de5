package com.jalbedor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import com.jalbedor.sdk.bean.PopAdObject;
import com.jalbedor.sdk.utils.HttpUtils;
import com.jalbedor.sdk.utils.QTUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopAd {
	private boolean useInsertDialog;
	PopAdType adType;
    final Activity activity;
    PopHandler handler;
    PopADListener listener;
    
    
    static class PopHandler extends Handler {
        private WeakReference<PopAd> popAdRef;

        public PopHandler(PopAd popAd) {
            popAdRef = new WeakReference<PopAd>(popAd);
        }
    }
    
	static PopAdObject parseAdObject(String adJson) {
		PopAdObject objReturn = new PopAdObject();
		JSONObject jRoot = null;
		try {
			jRoot = new JSONObject(adJson);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			objReturn.action = jRoot.getInt("action") + "";
			System.out.println(objReturn.action);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		try {
			objReturn.page = jRoot.getString("page");
			System.out.println(objReturn.page);
		} catch (Exception e) {
		}

		try {
			objReturn.pvid = jRoot.getString("pvid");
			System.out.println(objReturn.pvid);
		} catch (Exception e) {

		}


		try {
			objReturn.width = jRoot.getInt("width");
		} catch (Exception e) {
		}
		
		try {
			objReturn.height = jRoot.getInt("height");
		} catch (Exception e) {
		}

		try {
			objReturn.picSrcOriginal = jRoot.getString("src");
			System.out.println(objReturn.picSrcOriginal);
		} catch (Exception e) {
		}

		try {
			objReturn.link = jRoot.optString("link");
			System.out.println(objReturn.link);
		} catch (Exception e) {
		}
		
		try {
			objReturn.expired = jRoot.optLong("expired");
		} catch (Exception e) {
		}
		try {
			if (!TextUtils.isEmpty(jRoot.optString("dplink"))&&!jRoot.optString("dplink").equals("null")) {
				objReturn.dplink = jRoot.optString("dplink");
				System.out.println("下载监控链接dobjReturn.dplink-----" + objReturn.dplink);
			}
		} catch (Exception e) {
		}
		try {
			JSONArray displayReports = jRoot.getJSONArray("displayreport");
			String displayreportUrl = "";
			for (int i = 0; i < displayReports.length(); i++) {
				displayreportUrl += displayReports.getJSONObject(i).getString("reporturl")
						+ "～";
			}
			objReturn.displayReportUrl = displayreportUrl;
		} catch (Exception e) {
		}
		
		try {
			JSONArray clickReports = jRoot.getJSONArray("clickreport");
			String clickreportUrl = "";
			for (int i = 0; i < clickReports.length(); i++) {
				clickreportUrl += clickReports.getString(i) + "～";
			}
			objReturn.clickReportUrl = clickreportUrl;
		} catch (Exception e) {
		}
		
		try {
			JSONArray trackingevents = jRoot.optJSONArray("trackingevents");
			String eventType[] = new String[trackingevents.length()];
			JSONArray urlArr[] = new JSONArray[trackingevents.length()];
			for (int i = 0; i < trackingevents.length(); i++) {
				JSONObject trackingEvent = trackingevents.getJSONObject(i);
				eventType[i] = trackingEvent.optString("eventtype");
				urlArr[i] = trackingEvent.optJSONArray("tracking");
				// 各监控链接以“～”拼接，解析出错时在末尾追加 zz 标记
				switch (eventType[i]) {
				case "deeplink":
					String deeplink = "";
					try{
						for (int q = 0; q < urlArr[i].length(); q++) {
							deeplink += urlArr[i].getString(q) + "～";
						}
						objReturn.deeplink = deeplink;
					}catch(Exception ex){
						objReturn.deeplink = deeplink + "zz" + "～";
						ex.printStackTrace();
					}
					System.out.println("下载监控链接downloadstartobjReturn.deeplink[i]-----" + objReturn.deeplink);
					break;
				case "downloadstart":
					String downloadstartStr = "";
					try{
						for (int q = 0; q < urlArr[i].length(); q++) {
							downloadstartStr += urlArr[i].getString(q) + "～";
						}
						objReturn.downloadstart = downloadstartStr;
					}catch(Exception ex){
						objReturn.downloadstart = downloadstartStr + "zz" + "～";
						ex.printStackTrace();
					}
					break;
				case "downloadcomplete":
					String downloadcompleteStr = "";
					try{
						for (int q = 0; q < urlArr[i].length(); q++) {
							downloadcompleteStr += urlArr[i].getString(q) + "～";
						}
						objReturn.downloadcomplete = downloadcompleteStr;
					}catch(Exception ex){
						objReturn.downloadcomplete = downloadcompleteStr + "zz" + "～";
						ex.printStackTrace();
					}
					break;
				case "installstart":
					String installstartStr = "";
					try{
						for (int q = 0; q < urlArr[i].length(); q++) {
							installstartStr += urlArr[i].getString(q) + "～";
						}
						objReturn.installstart = installstartStr;
					}catch(Exception ex){
						objReturn.installstart = installstartStr + "zz" + "～";
						ex.printStackTrace();
					}
					break;
				case "installcomplete":
					String installcompleteStr = "";
					try{
						for (int q = 0; q < urlArr[i].length(); q++) {
							installcompleteStr += urlArr[i].getString(q) + "～";
						}
						objReturn.installcomplete = installcompleteStr;
					}catch(Exception ex){
						objReturn.installcomplete = installcompleteStr + "zz" + "～";
						ex.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
			
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} 
		
		return objReturn;
	}
	
	public boolean isRegistered = false;
	
	//插屏广告事件的广播
    private ADBroad adReceiver = new ADBroad(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	try{
        		final String action = intent.getAction();
        		final String qtUrl = intent.getStringExtra("QTURL");
        		if (Utils.ADDETAILFROMPOPCLOSEDACTION.equals(action)) {
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
	        				if(listener!=null){
	        					listener.adpageClosed();
	        				}
        				}
        			});
        		} else if(Utils.POPADCLICKEDACTION.equals(action)) {
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
		        			if(listener!=null){
		    					listener.popADClicked();
		    					if(qtUrl!=null && QTUtils.isQT(qtUrl)){
		    						listener.qtClicked(QTUtils.getChannelId(qtUrl));
		    					}
		    				} 
        				}
        			});
        			
        		} else if(Utils.POPADCLOSEDACTION.equals(action)) {
        			Ad.clearPopAdCache(activity, adType);
        			PopAd.this.destory();

        			handler.post(new Runnable() {
        				@Override
        				public void run() {
		        			if(listener!=null){
		    					listener.popADClosed();
		    				} 
        				}
        			});
        			
        		}
        	} catch (Exception e){
        	}
		}
    };
	
	public PopAd(Activity activity, PopAdType adType, PopADListener listener, Boolean useInsertDialog){
    	this.useInsertDialog = useInsertDialog;
		this.activity = activity;
		handler = new PopHandler(this);
		this.listener = listener;
		this.adType = adType;
	}
	
	public enum PopAdType{
		FitSize, FullScreen, Dialog
	}
	
	public String showPopAD()
	{
		PopAdObject pao = null;
		
		//埋点
		String appid = Utils.getStringPreference(activity, "dx", "app_id", "");
		String appSecret =  Utils.getStringPreference(activity, "dx", "app_secret", "");
		if(!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(appSecret)){
			LogUtils.reportApiCall(appid, "900031", appSecret, "900031" + "." + "2900184");
		}
		
		try{
			
			if(!Utils.isNetworkAvailable(activity)){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if(listener!=null){
							listener.networkNotAvailable();
						}
					}
				});
				return "";
			}
			
			//先获取广告
			pao = Ad.getPopAd(activity, adType);
			
			boolean shouldShow = false;
			
			if(pao!=null)
			{
				if(pao.adType == PopAdType.FitSize) {
					shouldShow = !TextUtils.isEmpty(pao.page)&&!pao.page.equalsIgnoreCase("NULL");
				}else if(pao.adType == PopAdType.FullScreen) {
					if(TextUtils.isEmpty(pao.picLocalPath)){
						shouldShow = false;
					}else{
						File imgFile = new File(pao.picLocalPath);
						if(imgFile.exists()){
							shouldShow = true;
						}else{
							Ad.clearPopAdCache(activity, PopAdType.FullScreen);
							shouldShow = false;
						}
					}
				}
			}
			
			if(!shouldShow){
			
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if(listener!=null){
							listener.noAdFound();
						}
					}
				});
				return "";
			}
			
			
			try{
				
				if(!shouldShow){
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(listener!=null){
								listener.noAdFound();
							}
						}
					});
					
					return "";
				}
			}catch (Exception e) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if(listener!=null){
							listener.noAdFound();
						}
					}
				});
				
			}
			
			//开始展现广告
			if(useInsertDialog){
				new InsertDialog(activity)
					.setWidth(pao.width)
					.setHeight(pao.height)
					.setPvid(pao.pvid)
					.setPage(pao.page)
					.show(true, false);
			}else{
				//开始展现广告
				Intent adIntent = new Intent(activity, PopADActivity.class);
				adIntent.putExtra("objectid", pao.pvid);
				if(adType.equals(PopAdType.FitSize)){
					adIntent.putExtra("page", pao.page);
					adIntent.putExtra("width", pao.width);
					adIntent.putExtra("height", pao.height);
					adIntent.putExtra("downloadstart1",  PopAdObject.downloadstart1);
					adIntent.putExtra("downloadcomplete1",PopAdObject.downloadcomplete1);
					adIntent.putExtra("installstart1", PopAdObject.installstart1);
					adIntent.putExtra("installcomplete1", PopAdObject.installcomplete1);
					adIntent.putExtra("dplink", pao.dplink);
					adIntent.putExtra("deeplink", pao.deeplink);
					adIntent.putExtra("action", pao.action);
				}else{
					adIntent.putExtra("page", pao.page);
					adIntent.putExtra("width", -1);
					adIntent.putExtra("height", -1);
					adIntent.putExtra("imgsrc", pao.picLocalPath);
					adIntent.putExtra("clickreporturl", pao.clickReportUrl);
					adIntent.putExtra("displayreporturl", pao.displayReportUrl);
					adIntent.putExtra("link", pao.link);
				}
				
	        	IntentFilter filter = new IntentFilter();
	        	filter.addAction(Utils.POPADCLOSEDACTION);
	        	filter.addAction(Utils.POPADCLICKEDACTION);
	        	filter.addAction(Utils.ADDETAILFROMPOPCLOSEDACTION);
	        	if(!isRegistered){
	        		activity.registerReceiver(adReceiver, filter);
	        		isRegistered = true;
	        	}
	        	
				
				activity.startActivity(adIntent);
			}
			//埋点
			final String userAgent = Utils.getDefaultUserAgentString(activity);
			final String pvid_f =  pao.pvid;
		    new Thread(new Runnable() {
		        public void run() {
		            try {
						Map<String, String> map = new HashMap<String, String>();
						map.put("action", "popad-invoked");
						map.put("pvid", pvid_f);
						String url = HttpUtils.getInstance().getParams(map);
						LogUtils.sendLogWithoutDeviceInfo(activity, url, userAgent);
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		    }).start();
		    if(listener!=null){
		    	listener.popADImpression();
		    }
			return pao.pvid;		
		}catch(Exception ex){
			Log.e("Exception","错误"+ex.getMessage());
			if(listener!=null){
				listener.noAdFound();
			}
		}
		return pao == null ? "" : pao.pvid;
	}
	
	public void destory(){
		try{
			activity.unregisterReceiver(adReceiver);
			isRegistered = false;
		} catch(Exception ex){
			
		}
	}
}
