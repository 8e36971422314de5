/*
 * Fetches a JSON configuration from a remote endpoint and caches it in the app's default shared
 * preferences, together with the time of the last successful fetch and a refresh interval read
 * from the response. The public getURLList overloads read that cache: when it is empty they fetch
 * on the calling thread, and when the interval has elapsed they return the cached copy and refresh
 * on a background thread. Both fetch paths hand the response stream to parseHttpContent. That
 * method parses the stream and, only when parsing succeeds, stores the raw text, the current time
 * and the new interval.
 */
package com.jalbedor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class URLUtils {

    /**
     * These three keys hold the raw response text, the last successful fetch time and the refresh
     * interval in milliseconds, all in the default shared preferences.
     */
    public static final String URLLIST_CONTENT_KEY = "url_list_content";
    public static final String URLLIST__TIME_KEY = "url_list_notification_time";
    public static final String URLLIST_ASYNC_AFTER_TIME_KEY = "url_list_sync_after_time";
    /**
     * Both fetch methods append a publisherID query parameter carrying Utils.APP_KEY to this
     * endpoint.
     */
    public static final String URL_LIST_REQUEST_URL = "http://sdk.adsdk.example/v10/android/config";

    public static void saveURLListContent(String urlList, Context context){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // commit writes synchronously, so a read that follows sees the new text.
        editor.putString(URLLIST_CONTENT_KEY, urlList);
        editor.commit();
    }

    public static String getURLListContent(Context context){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A null result means nothing has been cached yet, and callers use that to decide to
        // fetch.
        String result = sp.getString(URLLIST_CONTENT_KEY, null);
        return result;
    }

    public static void saveNotificationRequestTimeStamp(long time, Context context){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(URLLIST__TIME_KEY, time);
        editor.commit();
    }

    public static long getNotificationRequestTimeStamp(Context context){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks that no fetch has succeeded yet.
        long time = sp.getLong(URLLIST__TIME_KEY, -1);
        return time;
    }

    public static void saveSyncAterTimeStamp(long time, Context context){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(URLLIST_ASYNC_AFTER_TIME_KEY, time);
        editor.commit();
    }

    public static long getSyncAterTimeStamp(Context context){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // 60000 ms applies until a parsed response supplies its own syncafter value.
        long time = sp.getLong(URLLIST_ASYNC_AFTER_TIME_KEY, 60000);
        return time;
    }

    public static boolean checkShouldRequestNotification(Context context, long time){

        boolean result = false;
        long lastTime = getNotificationRequestTimeStamp(context);
        long asyncAfterTime = getSyncAterTimeStamp(context);

        // Example: last fetch at 1,000,000 with an interval of 60,000 gives false at time
        // 1,059,999 and true at 1,060,000; with nothing stored (-1 and 60000), any time of 59,999
        // or more returns true.
        if((time - lastTime) >= asyncAfterTime){
            result = true;
        }else{
            result = false;
        }

        return result;
    }

    /**
     * Get URLListContent.
     * If isGetInTime is true, this method get URL List instantly, else it get URL List from local preference.
     */
    public static URLListContent getURLList(Context context, long time, boolean isGetInTime, String userAgent){
        if(isGetInTime){
            return getURLList(context, time, userAgent);
        }else{
            // This path never touches the network and ignores time; a cached string that no longer
            // parses also yields null.
            String storedURLList = getURLListContent(context);
            if(storedURLList != null){
                return parseJsonContent(storedURLList);
            }else{
            	return null;
            }
     
        }
    }
    
    /**
     * 主动从后台获取urlList
     */
    private static URLListContent syncUrlList(Context context, String userAgent){
    	URLListContent result = null;
    	
    	// A new client is built on every call, with 10-second socket and connect timeouts.
    	DefaultHttpClient client = new DefaultHttpClient(); 
        HttpConnectionParams.setSoTimeout(client.getParams(), 10 * 1000);
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10 * 1000);
        
        // The User-Agent is the caller's string, then Utils.USER_AGENT_SEPERATOR, then
        // Utils.APP_KEY.
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent + Utils.USER_AGENT_SEPERATOR + Utils.APP_KEY);

        String url = URL_LIST_REQUEST_URL + "?publisherID=" + Utils.APP_KEY;
        HttpPost post = new HttpPost(url);
        System.out.println("url:" + url);
        try {
            HttpResponse response = client.execute(post);
            int responseCode = response.getStatusLine().getStatusCode();

            // A non-200 status yields null. Failures from execute or parseHttpContent are caught
            // and printed, so the caller gets null instead of an exception.
            if(responseCode == HttpURLConnection.HTTP_OK){
                result = parseHttpContent(response.getEntity().getContent(), context);
            }else{
                result = null;
            }
        } catch (Exception e){
        	System.out.println("可能出现错误在URLUtils"+e.getMessage());
        }
        return result;
    }


    public static URLListContent syncUrlListForUrl(Context context){
        URLListContent result = null;


        String url = URL_LIST_REQUEST_URL + "?publisherID=" + Utils.APP_KEY;
        HttpURLConnection conn = null;
        try {
            // A GET request without the custom User-Agent, using 10-second timeouts; it feeds the
            // same parse-and-persist step as syncUrlList.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                result = parseHttpContent(inputStream, context);
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            // disconnect runs on success and failure alike.
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }


    
    public static URLListContent getURLList(Context context, long time, String userAgent){
    	
    	String storedURLList = getURLListContent(context);
    	if(storedURLList != null){
    		// With a cached copy present, the caller always gets the cached copy right away. Data
    		// refreshed here reaches callers only on a later call, through the preferences.
    		if(checkShouldRequestNotification(context, time)){
    			//异步从后台获取
    			 (new Thread(new Runnable() {
    		            @Override
    		            public void run() {
    						// The returned value is ignored; the refresh takes effect through the
    						// preference writes inside parseHttpContent.
    						syncUrlList(context, userAgent);
    		            }
    		        })).start();
    		}
    		
    		return parseJsonContent(storedURLList);
    	}else{
    		// With no cache, the network request blocks the calling thread and returns null on any
    		// failure.
    		return syncUrlList(context, userAgent);
    	}
    	
    }
        

    private static URLListContent parseHttpContent(InputStream inputStream, Context context) throws RequestException {

        BufferedInputStream bis = null;
        URLListContent response = null;

        try {
            bis = new BufferedInputStream(inputStream);

            ByteArrayOutputStream byteos = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];

            int len = 0;

            // read returns -1 at end of stream, which ends the loop.
            while ((len = bis.read(buf)) > 0) {

                byteos.write(buf, 0, len);
            }

            byte[] content = byteos.toByteArray();

            // The whole body is buffered in memory before it is decoded as UTF-8 and parsed.
            String s = new String(content, "utf-8");//UTF-8
            response = parseJsonContent(s);
            // Persisting only on a successful parse leaves the previous cache and timestamps in
            // place after a bad response. The stored time is the moment of parsing, not of the
            // request.
            if(response != null){
                saveURLListContent(s, context);
                saveNotificationRequestTimeStamp(System.currentTimeMillis(), context);
                saveSyncAterTimeStamp(response.syncafter, context);
            }
            byteos.close();
            byteos = null;
            buf = null;

            return response;
        } catch (Exception e) {
            // Exceptions and other Throwables are both wrapped in RequestException; only the
            // message differs.
            throw new RequestException("Cannot parse Response", e);
        } catch (Throwable t) {
            throw new RequestException("Cannot read Response", t);
        }
    }


    private static  URLListContent parseJsonContent(String jsonString){
        URLListContent response = new  URLListContent();
        try {
            JSONObject json = new JSONObject(jsonString);
            // Any ResponseCode other than "0" returns null before detail is read.
            String responseCode = json.getString("ResponseCode");
            if(!responseCode.equals("0")){
                return null;

            }
            // getString and getLong throw JSONException when a key is missing, so every detail
            // field must be present or the method returns null.
            JSONObject detail = json.getJSONObject("detail");
            response.burl = detail.getString("burl");
            response.purl = detail.getString("purl");
            response.rurl = detail.getString("rurl");
            response.hsburl = detail.getString("hsburl");
            response.iurl = detail.getString("iurl");
            response.logurl = detail.getString("logurl");
            // syncafter becomes the refresh interval that checkShouldRequestNotification compares
            // in milliseconds.
            response.syncafter = detail.getLong("syncafter");
            response.popadurl = detail.getString("popadurl");
            response.djs = detail.getString("djs");
            response.feedbackurl = detail.getString("feedbackurl");
        } catch (JSONException e) {
        	response = null;
        	System.out.println("URLUtils的parseJsonContent"+e.getMessage());
        	e.printStackTrace();
        }

        return response;
    }


}
