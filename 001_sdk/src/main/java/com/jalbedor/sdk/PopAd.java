/*
 * Shows a pop-up ad: it takes the stored ad from Ad.getPopAd, checks that the ad can be displayed,
 * starts PopADActivity with the ad's data in Intent extras and then clears the stored ad. While
 * the ad is up, a broadcast receiver listens for close, click and detail-closed actions and passes
 * each one to the PopADListener through a Handler. The receiver's registration is shared state.
 * showPopAD unregisters any earlier registration before registering, and the close action
 * unregisters it. parsePopAd separately turns a server JSON response into a PopAdObject and skips
 * any field it cannot read.
 */
package com.jalbedor.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopAd {
    final Context m_context;
    /**
     * Tracks whether popADBroad is currently registered; only destory and showPopAD change it.
     */
    public boolean isRegistered = false;
    /**
     * Selects which kind of stored ad showPopAD fetches and clears, and which Intent extras it
     * sends.
     */
    PopAdType m_adType;

    /**
     * Unregisters the pop ad broadcast receiver.
     */
    public void destory() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // catch lets destory be called any number of times, as showPopAD does before each
        // registration.
        try {
            m_context.unregisterReceiver(popADBroad);
        } catch (Exception exp) {
        }
        isRegistered = false;
    }

    PopADListener m_adListener;

    /**
     * Each branch posts the listener call to a Handler bound to the thread that runs onReceive,
     * and a null listener simply gets no call.
     */
    private ADBroad popADBroad = new ADBroad() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                // These action strings must match the ones added to the IntentFilter in showPopAD.
                if ("addetailclosedforpopad".equals(action))
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (m_adListener != null)
                                m_adListener.adpageClosed();
                        }
                    });

                else if ("popadclicked".equals(action))
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (m_adListener != null) {
                                m_adListener.popADClicked();
                            }
                        }
                    });

                else if ("popadclosed".equals(action)) {
                    // A close ends the ad session, so the receiver is dropped here and later
                    // broadcasts are not passed on until showPopAD registers again.
                    destory();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (m_adListener != null) {
                                m_adListener.popADClosed();
                            }
                        }
                    });
                }

            } catch (Exception exp) {

            }
        }
    };

    public PopAd(Context context, PopAdType adType, PopADListener adListener) {
        m_context = context;
        m_adListener = adListener;
        m_adType = adType;
    }

    /**
     * Each field is read in its own try, so a missing or mistyped key leaves only that field at
     * its default (null or 0). If the response is not valid JSON, jsonObj stays null and every
     * read throws NullPointerException, so an empty object is returned instead of null. adType,
     * picLocalPath and publisherId are not set here.
     */
    static PopAdObject parsePopAd(String response) {
        PopAdObject objReturn = new PopAdObject();

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(response);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            objReturn.page = jsonObj.getString("page");
        } catch (Exception exp) {
        }

        try {
            objReturn.pvid = jsonObj.getString("pvid");
        } catch (Exception exp) {
        }

        try {
            objReturn.width = jsonObj.getInt("width");
        } catch (Exception exp) {

        }

        try {
            objReturn.height = jsonObj.getInt("height");
        } catch (Exception exp) {
        }

        try {
            objReturn.picSrcOriginal = jsonObj.getString("src");
        } catch (Exception e) {
        }

        try {
            objReturn.link = jsonObj.getString("link");
        } catch (Exception e) {
        }
        try {
            JSONArray displayArray = jsonObj.getJSONArray("displayreport");
            String displayUrl = "";
            for (int i = 0; i < displayArray.length(); i++) {
                // Every report URL gets a trailing fullwidth tilde (U+FF5E) as separator, the last
                // one included: ["a","b"] gives "a～b～". If the array is missing, displayReportUrl
                // stays null, not "".
                displayUrl += displayArray.getJSONObject(i).getString("reporturl") + "\uff5e";
            }
            objReturn.displayReportUrl = displayUrl;
        } catch (Exception e1) {
        }

        try {
            JSONArray clickReport = jsonObj.getJSONArray("clickreport");
            String clickUrl = "";
            for (int i = 0; i < clickReport.length(); i++) {
                // Unlike displayreport, the clickreport items are plain strings rather than
                // objects with a reporturl key, but they are joined in the same format.
                clickUrl += clickReport.getString(i) + "\uff5e";
            }

            objReturn.clickReportUrl = clickUrl;
        } catch (Exception exp) {
        }

        return objReturn;
    }

    /**
     * Returns the shown ad's pvid, or "" when there is no network or no usable ad. Listener
     * outcomes are posted through new Handler(), which needs a Looper on the calling thread.
     */
    public String showPopAD() {
        PopAdObject popAdObject = null;
        try {
            if (!Util.isNetworkAvailable(m_context)) {
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (m_adListener != null)
                            m_adListener.networkNotAvailable();
                    }
                });

                return "";
            }
            popAdObject = Ad.getPopAd(m_context, m_adType);
            boolean isHaveAd = false;
            if (popAdObject != null) {
                // Validity is judged by the stored object's own adType. FitSize needs a page that
                // is non-empty and is not the literal "NULL" in any letter case. FullScreen needs
                // an image file that exists on disk.
                if (popAdObject.adType == PopAdType.FitSize) {
                    if (TextUtils.isEmpty(popAdObject.page)) {
                        isHaveAd = false;
                    } else if (popAdObject.page.equalsIgnoreCase("NULL")) {
                        isHaveAd = false;
                    } else {
                        isHaveAd = true;
                    }
                } else if (popAdObject.adType == PopAdType.FullScreen) {
                    if (TextUtils.isEmpty(popAdObject.picLocalPath)) {
                        isHaveAd = false;
                    } else {
                        File picFile = new File(popAdObject.picLocalPath);
                        if (picFile.exists()) {
                            isHaveAd = true;
                        } else {
                            isHaveAd = false;
                            // A FullScreen record whose image file is gone is cleared, so later
                            // calls stop finding it.
                            Ad.clearPopAd(m_context, PopAdType.FullScreen);
                        }
                    }
                }
            }
            if (!isHaveAd) {
                new Handler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (m_adListener != null)
                            m_adListener.noAdFound();
                    }
                });
                return "";
            }

            try {
                if (!isHaveAd) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (m_adListener != null)
                                m_adListener.noAdFound();

                        }
                    });

                    return "";
                }
            } catch (Exception exp) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_adListener != null)
                            m_adListener.noAdFound();

                    }
                });
            }

            Intent adIntent = new Intent(m_context, PopADActivity.class);
            adIntent.putExtra("objectid", popAdObject.pvid);

            // FitSize passes the page and the server-given size. Any other type passes -1 for
            // width and height and adds the local image path, the joined report URL strings and
            // the link.
            if (m_adType.equals(PopAdType.FitSize)) {
                adIntent.putExtra("page", popAdObject.page);
                adIntent.putExtra("width", popAdObject.width);
                adIntent.putExtra("height", popAdObject.height);

            } else {
                adIntent.putExtra("page", popAdObject.page);
                adIntent.putExtra("width", -1);
                adIntent.putExtra("height", -1);
                adIntent.putExtra("imgsrc", popAdObject.picLocalPath);
                adIntent.putExtra("clickreporturl", popAdObject.clickReportUrl);
                adIntent.putExtra("displayreporturl", popAdObject.displayReportUrl);
                adIntent.putExtra("link", popAdObject.link);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction("popadclosed");
            filter.addAction("popadclicked");
            filter.addAction("addetailclosedforpopad");
            // Drops any receiver left from an earlier call, so isRegistered is false afterward and
            // the receiver ends up registered once.
            destory();

            if (!isRegistered) {
                m_context.registerReceiver(popADBroad, filter);
                isRegistered = true;
            }

            // The pvid is copied to a final local so the logging thread can capture it. The
            // popad-invoked log is sent off the calling thread, and its failures are only printed.
            final String pvid = popAdObject.pvid;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("action", "popad-invoked"));
                        params.add(new BasicNameValuePair("pvid", pvid));
                        LogUtils.sendLogWithoutDeviceInfo(m_context, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            m_context.startActivity(adIntent);

            // The stored ad is cleared after launch so the same ad is not shown twice.
            Ad.clearPopAd(m_context, m_adType);

            return popAdObject.pvid;
        } catch (Exception e) {
            // Here noAdFound is called directly, not posted. The return value falls back to the
            // pvid if an ad object was fetched before the failure.
            if (m_adListener != null)
                m_adListener.noAdFound();
        }

        return popAdObject == null ? "" : popAdObject.pvid;
    }

    static public enum PopAdType {
        FitSize, FullScreen
    }
}
