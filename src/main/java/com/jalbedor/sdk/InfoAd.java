/*
 * Fetches feed ads for an app and ad slot, and sends their tracking reports. loadAd starts a
 * separate Hsad load, which shows its ad on success. It then builds a request JSON and hands it to
 * requestAd. On a background thread, requestAd encrypts the JSON, posts it to the feed-ad endpoint
 * and parses the reply with parseResponse. The result goes to the caller's callback through
 * SdkHandler, with what 1 when no exception occurred and 0 when one did. The parsed InfoItem then
 * holds the ads and sends their impression, click, deeplink, download and install tracking URLs
 * through LogUtils.sendReportHttpRequest, all using the user agent captured at construction.
 */
package com.jalbedor.sdk;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.jalbedor.sdk.download.InfoadDown;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoAd {

    private Context context;
    /**
     * Receives the result messages posted from the request thread, so the callback is invoked from
     * SdkHandler and not from the worker thread that did the network call.
     */
    private SdkHandler handler;
    /**
     * Read once at construction and reused by the feed request and by every report method of
     * InfoItem, which reaches it through its enclosing InfoAd instance.
     */
    private String userAgent;

    /**
     * The user agent is resolved here, so it is already set before any background request or
     * report thread reads it.
     */
    @SuppressWarnings("WeakerAccess")
    public InfoAd(Context context) {
        this.context = context;
        handler = new SdkHandler();
        userAgent = Utils.getDefaultUserAgentString(context);

    }

    /**
     * The Hsad load and the feed request run independently and neither waits for the other. Only
     * the feed request's outcome reaches callBack. Hsad gets the application context, not the
     * caller's context.
     */
    public void loadAd(final Context context, String info_appid, String info_adsId, final InfoCallBack callBack) {
        final Hsad hsad = new Hsad(context.getApplicationContext(), info_appid, info_adsId);
        hsad.loadHsad(new HsadCallBack() {
            @Override
            public void success(HsadInfo info) {
                hsad.showAd(context.getApplicationContext(), info);
            }

            @Override
            public void fail() {
                Log.d("");
            }
        });
        // The request JSON is built on the calling thread before the worker starts, and it is
        // captured as final so the anonymous thread can read it.
        final String stringJson = Ad.createRequestJson(context, info_appid, info_adsId);
        System.out.println("stringJson_info" + stringJson);
        /*
            实现异步处理 将耗时操作放到子线程中
         */
        requestAd(context, info_appid, info_adsId, stringJson, callBack);
    }

    /**
     * Starts one new thread per call. Encryption, URL list update, network call and parsing all
     * happen off the calling thread, and the outcome always ends in exactly one message to the
     * handler.
     */
    void requestAd(final Context context, String info_appid, String info_adsId, final String stringJson, final InfoCallBack callBack) {
        new Thread() {

            @Override
            public void run() {
                // This single try covers encryption, the network call and parsing. Any exception
                // thrown in them, including a failed UTF-8 encoding, takes the what 0 path with no
                // item attached.
                try {
                    //获取请求JSON加密
                    String inner = Utils.toHexString(Utils.encryptInternal("changeme", stringJson.getBytes("utf-8")));
                    System.out.println("加密  ：" + inner);
                    //添加广告位列表到本地
                    URLUtils.getURLList(context, System.currentTimeMillis(), userAgent);
                    //调用http请求方法，请求服务器
                    String jsonStr = LogUtils.sendRequestJson(context, "http://s.ads.example/v10/android/feedsad", inner);
                    // The encrypted bytes were hex-encoded so that a plain-text body is sent.
                    // parseResponse returns null for a null or empty reply, so infoItem can be
                    // null at this point.
                    InfoItem infoItem = parseResponse(context, jsonStr);

                    // Only the first ad's action is checked. The value "2" sends the whole item to
                    // Ad.saveInfoAdDownLoadAndInstallData before the callback is notified.
                    if (infoItem != null && infoItem.ads.get(0).action.equals("2")) {
                        //app广告
                        Ad.saveInfoAdDownLoadAndInstallData(context, infoItem);
                    }

                    // what 1 marks the success path. item is null when the server reply was empty,
                    // so the handler can receive a success message with no item.
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    SdkHandler.ResBean resBean = handler.new ResBean();
                    resBean.callback = callBack;
                    resBean.item = infoItem;
                    msg.obj = resBean;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    System.out.println("Ad" + e.getMessage());
                    // Failure path: resBean.item is left unset, so the handler only gets the
                    // callback and what 0.
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    SdkHandler.ResBean resBean = handler.new ResBean();
                    resBean.callback = callBack;
                    msg.obj = resBean;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns null for a null or empty reply. Otherwise it returns a new InfoItem whose code stays
     * at its default of 1 unless the server's code is 0, in which case pvid, ads and msg are
     * filled. A JSONException is caught and the partly filled item is returned. For example, a
     * second ad missing "clkurls" leaves code at 0 with pvid set, but ads and msg stay null
     * because they are assigned only after the loop.
     */
    InfoItem parseResponse(final Context context, String jsonStr) {
        InfoItem infoItem = null;
        try {
            // 最外层JSONObject(一个花括号{} 代表一个对象)
            if (!TextUtils.isEmpty(jsonStr)) {
                infoItem = new InfoItem(context);
                JSONObject jsonObjectRoot = new JSONObject(jsonStr);
                // getInt throws when "code" is missing or not numeric. The catch below then
                // returns the new item with code still 1.
                int code = jsonObjectRoot.getInt("code");
                if (code == 0) {
                    infoItem.code = code;
                    infoItem.pvid = jsonObjectRoot.getString("pvid");
                    JSONArray jsonArray = jsonObjectRoot.getJSONArray("ads");
                    List<InfoItem.AdItem> adItemsList = new ArrayList<>();
                    for (int m = 0; m < jsonArray.length(); m++) {
                        // AdItem is a non-static inner class and needs an enclosing InfoItem. A
                        // fresh one is made for each ad, separate from infoItem, which only
                        // receives the finished list.
                        InfoItem info =new InfoItem(context);
                        InfoItem.AdItem item =info.new AdItem();
                        item.title = jsonArray.getJSONObject(m).getString("title");
                        item.desc = jsonArray.getJSONObject(m).getString("desc");
                        item.link = jsonArray.getJSONObject(m).getString("link");
                        // The static InfoadDown.link is overwritten for each ad, so after the loop
                        // it holds the link of the last ad parsed. With two ads, it ends up with
                        // the second ad's link.
                        InfoadDown.link = item.link;
                        item.src = jsonArray.getJSONObject(m).getString("src");
                        JSONArray imglistJSONArray = jsonArray.getJSONObject(m).getJSONArray("imglist");
                        List<String> imgs = new ArrayList<>();
                        for (int n = 0; n < imglistJSONArray.length(); n++) {
                            String imgStr = imglistJSONArray.getString(n);
                            imgs.add(imgStr);
                        }
                        item.imglist = imgs;
                        item.action = jsonArray.getJSONObject(m).getString("action");
                        // optString yields an empty string when "dplink" is absent, so this field
                        // never aborts the parse, unlike the getString fields above it.
                        item.dplink = jsonArray.getJSONObject(m).optString("dplink");
                        // 跟踪事件上报地址
                        try {
                            // Tracking events are optional. If "trackingevents" is absent,
                            // optJSONArray returns null and the length call throws. The catch
                            // below absorbs that, leaving all five event lists null while the ad
                            // itself is still kept.
                            JSONArray jsonArrayTrack = jsonArray.getJSONObject(m).optJSONArray("trackingevents");
                            String[] eventtypes = new String[jsonArrayTrack.length()];
                            JSONArray[] trackingUrlArrays = new JSONArray[jsonArrayTrack.length()];
                            for (int j = 0; j < jsonArrayTrack.length(); j++) {
                                JSONObject jsonObject = jsonArrayTrack.getJSONObject(j);
                                eventtypes[j] = jsonObject.optString("eventtype");
                                trackingUrlArrays[j] = jsonObject.optJSONArray("tracking");
                                // Event types are matched exactly and case-sensitively. Unknown or
                                // empty types fall through with no effect, and a repeated type
                                // replaces the list taken from an earlier entry.
                                switch (eventtypes[j]) {
                                    //deeplink
                                    case "deeplink":
                                        // Each case has its own try, so a bad entry in one event
                                        // only affects that event's list. For example, a missing
                                        // "tracking" array leaves only this list null and the loop
                                        // moves on to the next event.
                                        try {
                                            List<String> deeplinks = new ArrayList<>();
                                            for (int n = 0; n < trackingUrlArrays[j].length(); n++) {
                                                String str = trackingUrlArrays[j].getString(n);
                                                deeplinks.add(str);
                                            }
                                            // The deeplink URLs are kept both as a list and as one
                                            // string produced by Ad.joinList.
                                            item.deeplinkReportStr = Ad.joinList(deeplinks);
                                            item.deeplink = deeplinks;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    //downloadStart
                                    case "downloadstart":

                                        try {
                                            List<String> downloadstart = new ArrayList<>();
                                            for (int n = 0; n < trackingUrlArrays[j].length(); n++) {
                                                String str = trackingUrlArrays[j].getString(n);
                                                downloadstart.add(str);
                                            }
                                            item.downloadstart = downloadstart;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                        break;
                                    //downloadComplete
                                    case "downloadcomplete":
                                        try {
                                            List<String> downloadcomplete = new ArrayList<>();
                                            for (int n = 0; n < trackingUrlArrays[j].length(); n++) {
                                                String str = trackingUrlArrays[j].getString(n);
                                                downloadcomplete.add(str);
                                            }
                                            item.downloadcomplete = downloadcomplete;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "installstart":
                                        try {
                                            List<String> installstart = new ArrayList<>();
                                            for (int n = 0; n < trackingUrlArrays[j].length(); n++) {
                                                String str = trackingUrlArrays[j].getString(n);
                                                installstart.add(str);
                                            }
                                            item.installstart = installstart;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case "installcomplete":
                                        try {
                                            List<String> installcomplete = new ArrayList<>();
                                            for (int n = 0; n < trackingUrlArrays[j].length(); n++) {
                                                String str = trackingUrlArrays[j].getString(n);
                                                installcomplete.add(str);
                                            }
                                            item.installcomplete = installcomplete;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                }
                            }
                        } catch (Exception e) {
                            System.out.println(e.getMessage());
                        }


                        // Unlike the tracking events, "clkurls" and "impurls" are required.
                        // getJSONArray throws JSONException when either is missing, which ends the
                        // whole parse at the outer catch.
                        JSONArray clkurlsJSONArray = jsonArray.getJSONObject(m).getJSONArray("clkurls");
                        List<String> clkurls = new ArrayList<>();
                        for (int n = 0; n < clkurlsJSONArray.length(); n++) {
                            String clkurl = clkurlsJSONArray.getString(n);
                            clkurls.add(clkurl);
                        }
                        item.clickUrls = clkurls;
                        JSONArray impurlsJSONArray = jsonArray.getJSONObject(m).getJSONArray("impurls");
                        List<String> impurls = new ArrayList<>();
                        for (int n = 0; n < impurlsJSONArray.length(); n++) {
                            String impurl = impurlsJSONArray.getString(n);
                            impurls.add(impurl);
                        }
                        item.impressionUrls = impurls;
                        // An ad is added only after all its required fields have been read, so the
                        // list never holds a half-parsed ad.
                        adItemsList.add(item);
                    }
                    infoItem.ads = adItemsList;
                    // "msg" is read after the ads, so a missing msg still throws after ads has
                    // been assigned, leaving msg null.
                    infoItem.msg = jsonObjectRoot.getString("msg");
                }
            }
        } catch (JSONException e) {
            System.out.println("信息流" + e.getMessage());
            e.printStackTrace();
        }
        return infoItem;
    }


    /**
     * A non-static inner class, so the report methods use the enclosing InfoAd's userAgent. code
     * starts at 1, and only parseResponse sets it to 0.
     */
    @SuppressWarnings("WeakerAccess")
    public class InfoItem {
        public int code = 1;
        public String pvid;
        public List<AdItem> ads;
        public String msg;
        private Context context;
        /**
         * Once-only guards for reportClick and reportDisplay. They are set to true before the
         * report thread starts and are never reset.
         */
        public boolean isClicked = false;
        public boolean isDisplayed = false;

        public InfoItem(Context context) {
            this.context = context;
        }

        public class AdItem {
            public String title;
            public String desc;
            public String link;
            public String src;
            public List<String> imglist;
            public String action;
            public String dplink;
            public String displayReportUrl;
            public String clickReportUrl;
            public String deeplinkReportStr;

            public List<String> deeplink;
            public List<String> downloadstart;
            public List<String> downloadcomplete;
            public List<String> installstart;
            public List<String> installcomplete;

            /**
             * Package-private lists filled from "clkurls" and "impurls" by parseResponse, and read
             * by reportClick and reportDisplay.
             */
            List<String> clickUrls;
            List<String> impressionUrls;

        }

        //上报deeplink
        public void reportdeeplink() {
            // Sends every deeplink tracking URL of every ad, in list order, looping on the
            // caller's thread. There is no once-only flag, so each call sends the URLs again. Ads
            // with a null or empty list are skipped.
            if (ads != null && ads.size() > 0) {

                for (int m = 0; m < ads.size(); m++) {
                    List<String> reportlinkstrlist = ads.get(m).deeplink;
                    if (reportlinkstrlist != null && reportlinkstrlist.size() > 0) {
                        String reportlinkstr;
                        for (int i = 0; i < reportlinkstrlist.size(); i++) {
                            reportlinkstr = reportlinkstrlist.get(i);
                            LogUtils.sendReportHttpRequest(context, reportlinkstr, userAgent);
                        }
                    }
                }

            }

        }

        //上报downloadstart
        public void reportdownloadstart() {
            // Same loop over each ad's downloadstart list, also on the caller's thread, and it
            // resends on every call.
            if (ads != null && ads.size() > 0) {

                for (int m = 0; m < ads.size(); m++) {
                    List<String> reportlinkstrlist = ads.get(m).downloadstart;
                    if (reportlinkstrlist != null && reportlinkstrlist.size() > 0) {
                        String reportlinkstr;
                        for (int i = 0; i < reportlinkstrlist.size(); i++) {
                            reportlinkstr = reportlinkstrlist.get(i);
                            LogUtils.sendReportHttpRequest(context, reportlinkstr, userAgent);
                        }
                    }

                }

            }

        }

        //downloadcomplete
        public void reportdownloadcomplete() {
            // Same loop over each ad's downloadcomplete list, resending on every call.
            if (ads != null && ads.size() > 0) {

                for (int m = 0; m < ads.size(); m++) {
                    List<String> reportlinkstrlist = ads.get(m).downloadcomplete;
                    if (reportlinkstrlist != null && reportlinkstrlist.size() > 0) {
                        String reportlinkstr;
                        for (int i = 0; i < reportlinkstrlist.size(); i++) {
                            reportlinkstr = reportlinkstrlist.get(i);
                            LogUtils.sendReportHttpRequest(context, reportlinkstr, userAgent);
                        }
                    }

                }

            }

        }

        //installstart
        public void reportinstallstart() {
            // Same loop over each ad's installstart list, resending on every call.
            if (ads != null && ads.size() > 0) {

                for (int m = 0; m < ads.size(); m++) {
                    List<String> reportlinkstrlist = ads.get(m).installstart;
                    if (reportlinkstrlist != null && reportlinkstrlist.size() > 0) {
                        String reportlinkstr;
                        for (int i = 0; i < reportlinkstrlist.size(); i++) {
                            reportlinkstr = reportlinkstrlist.get(i);
                            LogUtils.sendReportHttpRequest(context, reportlinkstr, userAgent);
                        }
                    }

                }

            }

        }

        //installcomplete
        public void reportinstallcomplete() {
            // Same loop over each ad's installcomplete list, resending on every call.
            if (ads != null && ads.size() > 0) {

                for (int m = 0; m < ads.size(); m++) {
                    List<String> reportlinkstrlist = ads.get(m).installcomplete;
                    if (reportlinkstrlist != null && reportlinkstrlist.size() > 0) {
                        String reportlinkstr;
                        for (int i = 0; i < reportlinkstrlist.size(); i++) {
                            reportlinkstr = reportlinkstrlist.get(i);
                            LogUtils.sendReportHttpRequest(context, reportlinkstr, userAgent);
                        }
                    }

                }

            }

        }

        //display
        public void reportDisplay() {
            // The flag is set before the thread starts, so a second call returns at once even
            // while the first report is still running. Impressions are therefore sent at most once
            // for each InfoItem.
            if (!isDisplayed) {
                isDisplayed = true;
                new Thread() {
                    @Override
                    public void run() {
                        // One catch around the whole loop means an exception on any URL stops all
                        // URLs after it, including those of later ads.
                        try {
                            //上报展现日志
                            if (ads != null && ads.size() > 0) {
                                for (int m = 0; m < ads.size(); m++) {
                                    List<String> urls = ads.get(m).impressionUrls;
                                    if (urls != null && urls.size() > 0) {
                                        String urlItemStr;
                                        for (int i = 0; i < urls.size(); i++) {
                                            urlItemStr = urls.get(i);
                                            LogUtils.sendReportHttpRequest(context, urlItemStr, userAgent);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }.start();
            }

        }


        //click
        public void reportClick(final String[] params) {
            // params must have at least four entries. Entries 0 to 3 replace __TSTARTX__,
            // __TSTARTY__, __TENDX__ and __TENDY__ respectively. A shorter array throws inside the
            // thread and is caught, which stops the remaining sends. isClicked is already set by
            // then, so a later call sends nothing.
            if (!isClicked) {
                isClicked = true;
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (ads != null && ads.size() > 0) {
                                for (int m = 0; m < ads.size(); m++) {
                                    List<String> clickUrls = ads.get(m).clickUrls;
                                    if (clickUrls != null && clickUrls.size() > 0) {
                                        String clickUrl;
                                        for (int i = 0; i < clickUrls.size(); i++) {
                                            // Placeholders are substituted only in the last click
                                            // URL of each ad. For example, with three URLs,
                                            // indexes 0 and 1 are sent unchanged and index 2 is
                                            // sent with the four values filled in.
                                            if (i == clickUrls.size() - 1) {
                                                clickUrl = clickUrls.get(i);
                                                clickUrl = clickUrl.replace("__TSTARTX__", params[0]);
                                                clickUrl = clickUrl.replace("__TSTARTY__", params[1]);
                                                clickUrl = clickUrl.replace("__TENDX__", params[2]);
                                                clickUrl = clickUrl.replace("__TENDY__", params[3]);
                                                LogUtils.sendReportHttpRequest(context, clickUrl, userAgent);
                                            } else {
                                                clickUrl = clickUrls.get(i);
                                                LogUtils.sendReportHttpRequest(context, clickUrl, userAgent);
                                            }
                                        }

                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                    }
                }.start();
            }
        }
    }

}
