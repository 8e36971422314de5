package com.jalbedor.sdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestGeneralAd extends RequestAd<AdResponse> {

    private String locationID;
    private String userAgent;

    public RequestGeneralAd(String location) {
        locationID = location;
    }

    /**
     * The user agent is computed on the caller's thread, because it needs a WebView.
     */
    public RequestGeneralAd(String location, String userAgent) {
        locationID = location;
        this.userAgent = userAgent;
    }

    public RequestGeneralAd() {
    }

    public RequestGeneralAd(InputStream inputStream) {
        is = inputStream;
        Log.d("Parse is null" + (is == null));
    }

    @Override
    public AdResponse parse(String jsonStr, boolean isVideo, Context context) throws RequestException {
        JSONObject json = null;
        AdResponse response = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (json == null)
            return null;
        else {
            String responseAction = json.optString("ResponseAction");
            if (responseAction != null && responseAction.equals("ra")) {
                LogUtils.i(LogUtils.ADTAG, "ad start parse with third party");
                response = parseBannerURLWithThirdParty(json, context);
            } else {
                LogUtils.i(LogUtils.ADTAG, "ad start parse no third party");
                response = parseBannerURL(json, context);
            }

            if (response != null) {
                try {
                    response.setPVID(json.optString("PVID"));
                } catch (Exception exp) {
                }

                if (response.getSyncAfter() > 0) {
                    LogUtils.i(LogUtils.ADTAG, "save cache,syncAfter " + response.getSyncAfter());
                    BannerInformationCache.saveSyncAterTimeStamp(response.getSyncAfter(), context);
                }
            }

        }

        return response;
    }

    @Override
    AdResponse parseTestString() throws RequestException {
        return null;
    }

    private AdResponse parseBannerURL(JSONObject json, Context context) throws RequestException {
        AdResponse response = new AdResponse();
        try {
            JSONObject detail = json.optJSONObject("Detail");
            response.setIsShowCloseButton(detail.optString("IsShowCloseButton"));
            response.setIsShow(detail.optInt("IsShow"));
            response.setIsSmartShow(detail.optInt("IsSmartShow"));
            response.setUrl(detail.optString("Url"));
            response.setProverb(detail.optString("Proverb"));
            response.setSyncAfter(detail.optInt("SyncAfter"));
            response.setType(5);
            String naviType = detail.optString("NavigateType");
            if (naviType.equals("InApp")) {
                response.setClickType("InApp");
            } else {
                response.setClickType("Browser");
            }
            response.setClickUrl("http://www.baidu.com");
            response.setCloseButtonLocation(detail.optString("CloseLocation"));
            response.setBannerHeight(detail.optInt("height"));
            response.setBannerWidth(detail.optInt("Width"));
            JSONObject activity = json.optJSONObject("activity");
            if (activity != null) {
                response.setWebViewActivityCloseButtonLocation(activity.optString("CloseButtonLocation"));
                response.setWebViewActivityHasHead(activity.optInt("IsHaveHead"));
            }
        } catch (Exception e) {
            response = null;
            throw new RequestException("Cannot parse Response", e);
        } catch (Throwable t) {
            response = null;
            throw new RequestException("Cannot read Response", t);
        }

        return response;
    }

    private AdResponse parseBannerURLWithThirdParty(JSONObject json, Context context) throws RequestException {
        AdResponse response = null;
        ByteArrayOutputStream byteos = null;
        byte buf[] = null;
        DefaultHttpClient client = null;
        try {
            JSONObject detail = json.optJSONObject("Detail");
            String backURL = detail.optString("backurl");
            String method = detail.optString("method");
            JSONArray params = detail.optJSONArray("prms");
            List<BasicNameValuePair> paramsList = new LinkedList<BasicNameValuePair>();
            for (int i = 0; i < params.length(); i++) {
                JSONObject object = params.getJSONObject(i);
                String key = object.optString("pname");
                String value = object.optString("pvalue");
                BasicNameValuePair listItem = new BasicNameValuePair(key, value);
                paramsList.add(listItem);
            }

            String url = detail.optString("url");
            HttpUriRequest request = null;
            if (method != null && method.equals("get")) {
                String getParams = "";
                if (paramsList.size() > 0)
                    getParams = "?" + URLEncodedUtils.format(paramsList, "utf-8");
                request = new HttpGet(url + getParams);
            } else if (method != null && method.equals("post")) {
                request = new HttpPost(url);
                ((HttpPost) request).setEntity(new UrlEncodedFormEntity(paramsList, "UTF-8"));
            }
            client = new DefaultHttpClient();
            HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
            HttpResponse httpResponse = client.execute(request);
            BufferedInputStream bis = new BufferedInputStream(httpResponse.getEntity().getContent());
            byteos = new ByteArrayOutputStream();
            buf = new byte[1024];
            int len = 0;
            while ((len = bis.read(buf)) > 0) {
                byteos.write(buf, 0, len);
            }
            byte[] content = byteos.toByteArray();
            String thirdPartyResponse = new String(content, "utf-8");
            byteos.close();
            byteos = null;
            LogUtils.i(LogUtils.ADTAG, "third party response" + thirdPartyResponse);
            if (!TextUtils.isEmpty(thirdPartyResponse)) {
                HttpPost backPost = new HttpPost(backURL);
                List<NameValuePair> backValuePairs = new ArrayList<NameValuePair>();
                backValuePairs.add(new BasicNameValuePair("ra", thirdPartyResponse));
                backPost.setEntity(new UrlEncodedFormEntity(backValuePairs, "UTF-8"));
                HttpProtocolParams.setUserAgent(client.getParams(), userAgent + Utils.USER_AGENT_SEPERATOR + Utils.APP_KEY + Utils.USER_AGENT_SEPERATOR + locationID);
                httpResponse = client.execute(backPost);
                bis = new BufferedInputStream(httpResponse.getEntity().getContent());
                byteos = new ByteArrayOutputStream();
                while ((len = bis.read(buf)) > 0) {
                    byteos.write(buf, 0, len);
                }
                content = byteos.toByteArray();
                String backResultString = new String(content, "utf-8");
                LogUtils.i(LogUtils.ADTAG, "third party response uploaded result" + backResultString);
                byteos.close();
                JSONObject backResultJson = new JSONObject(backResultString);
                response = parseBannerURL(backResultJson, context);
            }
        } catch (Exception e) {
            throw new RequestException("Cannot parse Response", e);
        } catch (Throwable t) {
            throw new RequestException("Cannot read Response", t);
        } finally {
            if (client != null)
                client.getConnectionManager().shutdown();
        }
        return response;
    }
}
