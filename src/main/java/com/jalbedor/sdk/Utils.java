/*
 * Static helpers that gather device, app, network and location details, turn them into a JSON
 * request, and DES-encrypt and hex-encode it through getRequestBody, which calls getRequestJson,
 * then encryptInternal, then toHexString. The same class downloads images into a folder on
 * external storage, appends log lines there, opens Google Play links, gzips and un-gzips bytes,
 * and reads and writes SharedPreferences. The public static fields act as process-wide settings:
 * expandDataOne and expandDataTwo are read while building each request, and APP_KEY is set by
 * updatePublisherID. initSDK expects credentials already saved in the "dx" preferences file, and
 * it ends the process when they are empty or verification fails.
 */
package com.jalbedor.sdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers share one copy of each mutable field across the whole
 * process.
 */
public class Utils {

    public static String androidID = null;
    /**
     * Sent as the integer sdkVersion in request JSON and appended as the last part of
     * getDefaultUserAgentString2, e.g. "...||205".
     */
    public static final int SDK_VERSION = 205;
    public static String APP_KEY = null;
    public static boolean Is9V = false;
    public static Context serviceContext = null;

    /**
     * The bare algorithm name leaves the mode and padding to the security provider's default for
     * both key creation and Cipher.getInstance.
     */
    private static final String DES_ALGORITHM = "DES";

    /**
     * 加密所使用的密匙。
     */
    public static final String KEY = "YOUR_DES_KEY";

    /**
     * getAndroidAdId hands back an empty string while this is still null.
     */
    private static String adId;

    /**
     * Returned when a value cannot be read, as distinct from DENIED_VALUE, which means the needed
     * permission is not granted.
     */
    private static final String UNKNOWN_VALUE = "unknown";
    private static final String DENIED_VALUE = "denied";

    private static final float KILO = 1000.0f;




    /**
     * 1200000 ms is 20 minutes.
     */
    private static final long SESSION_TIMEOUT_MILLIS = 1200000;

    /**
     * Optional caller-supplied extras; getRequestJson adds each one only when it is non-empty.
     */
    public static String expandDataOne = null;
    public static String expandDataTwo = null;

    /**
     * 关闭按钮位置，左上
     */
    public static final String CLOSE_BUTTON_LOCATION_LEFT_TOP = "LT";

    /**
     * 关闭按钮位置，左下
     */
    public static final String CLOSE_BUTTON_LOCATION_LEFT_BOTTOM = "LB";

    /**
     * 关闭按钮位置，右上
     */
    public static final String CLOSE_BUTTON_LOCATION_RIGHT_TOP = "RT";

    /**
     * 关闭按钮位置，右下
     */
    public static final String CLOSE_BUTTON_LOCATION_RIGHT_BOTTOM = "RB";

    /**
     * 不显示关闭按钮
     */
    public static final String CLOSE_BUTTON_LOCATION_NONE = "NONE";
    /**
     * Joins the pieces in getDefaultUserAgentString2: agent, version code and SDK version become
     * "agent||12||205".
     */
    public static final String USER_AGENT_SEPERATOR = "||";

    /**
     * 手机安装应用信息key
     */
    public static final String INSTALLED_APPS_KEY = "installed_apps_key";

    /**
     * 插页广告关闭后在广告详细页的动作
     */
    public static final String ADDETAILFROMPOPCLOSEDACTION = "addetailclosedforpopad";
    /**
     * 自适应banner广告关闭后在广告详细页的动作
     */
    public static final String ADDETAILFROMBANNERCLOSEDACTION = "addetailclosedforbanner";
    /**
     * 插页广告被点击的动作
     */
    public static final String POPADCLICKEDACTION = "popadclicked";

    /**
     * 插页广告被关闭的动作
     */
    public static final String POPADCLOSEDACTION = "popadclosed";

    /**
     * 下载文件夹名称
     */
    public static final String DOWNLOADFILENAME = "tint";

    /**
     * Matched against the URI scheme in isGooglePlayLink, so any "market:" URI counts as a Play
     * link.
     */
    public static final String GOOGLE_PLAY_SCHEMA = "market";
    public static final String GOOGLE_PLAY_HOST = "play.google.com";
    public static final String ANDROID_MARKET_HOST = "market.android.com";
    /**
     * Used to pin the view intent to the Play Store app and to report isPlayExist in request JSON.
     */
    public static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

    /**
     * 开始特戳
     */
    public static final String _9v_StartBuszAction = "com.9v.SDK.START_DDT_BUSZ";
    /**
     * 特戳类名
     */
    public static final String _9v_ExtraClassName = "class_name";
    /**
     * 特戳广播类名
     */
    public static final String _9v_ExtraBroadcastClassName = "class_name";

    public static Class<?> _9v_ExtraBuszClassName = null;
    public static Class<?> _9v_BroadcastClass = null;
    public static final boolean isClearVersion = true;
    public static final String INFOADURL = "http://ads.example/v10/android/feedsad";
    public static final String HSADURL = "http://ads.example/v10/android/hsad";


    /**
     * 判断链接是否为GooglePlay的链接 .
     */
    public static boolean isGooglePlayLink(String url) {
        // A null or empty URL returns false before it is parsed.
        if (TextUtils.isEmpty(url))
            return false;
        Uri uri = Uri.parse(url);
        String schema = uri.getScheme();
        String host = uri.getHost();
        if (GOOGLE_PLAY_HOST.equals(host) || ANDROID_MARKET_HOST.equals(host) || GOOGLE_PLAY_SCHEMA.equals(schema)) {
            return true;
        }
        return false;
    }


    /**
     * 跳转到Google Play页面.
     *
     * @param link    要打开的链接，注意，该地址或是market://schema,或是http://play.google.com的地址
     * @param context the context
     */
    public static void launchGooglePlay(String link, final Context context) {
        // NEW_TASK lets the context be a non-Activity such as a service; the other flags keep the
        // launch out of recents and the back stack, with no transition.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        //强制判断intent是否是google play的
        String packageName = GOOGLE_PLAY_PACKAGE_NAME;
        PackageManager pm = context.getPackageManager();
        // Among all activities that can handle the intent, the first one owned by the Play Store
        // package becomes the explicit target; if there is none, the intent stays implicit and the
        // system chooses.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo info : activities) {
            if (packageName.equals(info.activityInfo.packageName)) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                break;
            }
        }
        try {
            // A failed launch, such as when nothing can handle the URI, is swallowed, so the
            // caller gets no signal.
            context.startActivity(intent);
        } catch (Exception e) {
        }

        String appid = Uri.parse(link).getQueryParameter("id");
        if (!TextUtils.isEmpty(appid)) {
        }
    }

    /**
     * Converts the unit of measurement to pixel size.
     *
     * @param unit    Of measure which to convert (e.g. TypedValue.COMPLEX_UNIT_*)
     * @param size    Number to be converted
     * @return Size in pixels
     */
    public static float getRawSize(Context context, final int unit, final float size) {
        Resources r;

        // With a null context the system resources are used, so the conversion follows the default
        // display's metrics and not the app's configuration; e.g. COMPLEX_UNIT_DIP with size 10 at
        // density 2.0 gives 20.0.
        if (context == null)
            r = Resources.getSystem();
        else
            r = context.getResources();
        return TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
    }


    /**
     * 获取Android手机设备名称.
     *
     * @return device model
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getOS() {
        return "android";
    }

    /**
     * 获取Android系统API等级.
     *
     * @return os version
     */
    public static String getFirmware() {
        // The API level as a decimal string, e.g. 21 becomes "21".
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * 获取Android系统发布的版本号.
     *
     * @return Android versionString
     */
    public static String getVersionString() {
        return Build.VERSION.RELEASE;
    }

    @SuppressLint("NewApi")
    public static String getSerial() {
        String serial = Build.SERIAL;
        // A null serial becomes an empty string so the request JSON always gets a string value.
        if (serial == null)
            serial = "";
        return serial;
    }


    public static void saveFile(Context context, String d, String msg) {
        // Logging is skipped unless external storage is mounted read-write.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Log.d("TestFile", "SD card is not avaiable/writeable right now.");
            return;
        }


        try {
            long timestamp = System.currentTimeMillis();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date(timestamp);
            String timeText = formatter.format(date);
            // The folder path ends in "/", so plain concatenation gives ".../tint/log.txt".
            String path = getDownloadFolder(context, true);
            String name = "log.txt";
            File f = new File(path + name);
            if (!f.exists()) {
                Log.d("logfile", "Create the file:" + name);
                f.createNewFile();
            }


            try {
                // Append mode keeps earlier entries; each line is the local time, a colon and the
                // message, ended with CRLF.
                FileWriter fr = new FileWriter(path + name, true);
                fr.write(timeText + ":" + msg + "\r\n");
                fr.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        } catch (Exception e) {
            Log.e("logfile", "Error on write log to sd.");
            e.printStackTrace();
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * Returns "" when the lookup fails, while getClientVersionDescription returns "unknown";
     * request JSON carries both, as appversion and vName.
     */
    public static String getVersion(Context context) {
        String versionName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;

    }

    /**
     * 获取Android手机当前语言环境
     *
     * @return config.locale.getLanguage() + "-" + config.local.getCountry
     */
    public static String getClientLanguage() {
        return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
    }


    /**
     * 获取客户端的应用版本号.
     *
     * @param context the context
     * @return client version code
     */
    public static String getClientVersionCode(Context context) {
        // The version code is turned into a decimal string; if the package lookup fails the result
        // stays "unknown".
        String version = UNKNOWN_VALUE;
        try {
            String pkgName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            version = "" + info.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }


    /**
     * 获取Android手机屏幕分辨率
     *
     * @param context the context
     * @return width:%d height:%d
     */
    public static String getClientResolution(Context context) {
        String resolution = UNKNOWN_VALUE;
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = manager.getDefaultDisplay();
        if (manager != null && disp != null) {
            int width = disp.getWidth();
            int height = disp.getHeight();
            // Produces text such as "width:1080 height:1920" in pixels of the default display.
            resolution = "width:" + width + " height:" + height;
        }

        return resolution;
    }


    public static String getClientDensity(Context context) {
        String density = UNKNOWN_VALUE;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm == null)
            return density;
        // Density as text, e.g. 2.0f becomes "2.0"; getFloatClientDensity returns the raw float
        // and 0 when metrics are absent.
        return Float.toString(dm.density);
    }
    public static float getFloatClientDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm == null)
            return 0;
        return dm.density;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            PackageManager pm = context.getPackageManager();
            // GET_UNINSTALLED_PACKAGES also counts packages that were removed but kept their data;
            // any exception, including NameNotFoundException, is read as not installed.
            pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    /**
     * 获取包名
     *
     * @param context the context
     * @return package name
     */
    public static String getPackageName(Context context) {
        String ret = UNKNOWN_VALUE;
        String name = context.getPackageName();
        // A null or empty package name is reported as "unknown".
        if (TextUtils.isEmpty(name)) {
            ret = UNKNOWN_VALUE;
        } else
            ret = name;

        return ret;
    }

    /**
     * 获取客户端的应用版本名.
     *
     * @param context the context
     * @return client version name
     */
    public static String getClientVersionDescription(Context context) {
        String version = UNKNOWN_VALUE;
        try {
            String pkgName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            // Concatenating with "" turns a null versionName into the text "null", not the
            // fallback "unknown".
            version = "" + info.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }


    public static String getLat(Context context) {
        // Only the GPS provider's last known fix is used; a disabled provider, no cached fix, or
        // an exception such as a missing location permission all give "".
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return "";
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (null == location) {
                return "";
            }

            // The double is turned into text by concatenation, e.g. 31.2304 becomes "31.2304".
            return location.getLatitude()+"";
        } catch (Exception e) {
            System.out.println("经纬度异常 ： " + e.getMessage());
            return  "";
        }

    }
    /**
     * Same rules as getLat, but it returns the longitude of the last GPS fix.
     */
    public static String getLon(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return "";
            }
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (null == location) {
                return "";
            }

            return location.getLongitude()+"";
        } catch (Exception e) {
            System.out.println("经纬度异常 ： " + e.getMessage());
            return  "";
        }

    }

    /**
     * 获取imei
     *
     * @param context the context
     * @return IMEI
     */
    public static String getIMEI(Context context) {
        // Three outcomes: "denied" without READ_PHONE_STATE, "unknown" when there is no telephony
        // service or the ID is empty, and otherwise the device ID.
        String imei = UNKNOWN_VALUE;
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return DENIED_VALUE;

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null)
            return imei;

        imei = telephonyManager.getDeviceId();
        if (TextUtils.isEmpty(imei))
            return UNKNOWN_VALUE;

        return imei;
    }

    /**
     * Same permission and fallback rules as getIMEI, applied to the subscriber ID.
     */
    public static String getIMSI(Context context) {
        String imsi = UNKNOWN_VALUE;
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return DENIED_VALUE;

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null)
            return imsi;

        imsi = telephonyManager.getSubscriberId();
        if (TextUtils.isEmpty(imsi))
            return UNKNOWN_VALUE;

        return imsi;
    }

    /**
     * 判断手机网络可用.
     *
     * @param context the context
     * @return true, if is network available
     */
    public static boolean isNetworkAvailable(Context context) {
        // Without ACCESS_NETWORK_STATE the answer is true, so callers proceed as if online.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null)
                return false;

            int type = info.getType();
            // Only Wi-Fi or mobile active networks count; any other active type, such as Ethernet,
            // gives false.
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE)
                return info.isConnected();

            return false;
        }

        return true;
    }

    /**
     * 判断WIFI可用.
     *
     * @param context the context
     * @return true, if is wifi available
     */
    public static boolean isWifiAvailable(Context context) {
        // Like isNetworkAvailable: true without the permission, and otherwise true only for a
        // connected Wi-Fi active network.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null)
                return false;

            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI)
                return info.isConnected();

            return false;
        }

        return true;
    }

    /**
     * 获取网络.
     *
     * @param context the context
     * @return network info
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        // Null means the permission is missing or no network is active; getConnectionType treats
        // both as "UNKNOWN".
        NetworkInfo info = null;
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm.getActiveNetworkInfo();
        }
        return info;
    }

    /**
     * 获取当前网络类型.
     *
     * @param context the context
     * @return connection type
     */
    public static String getConnectionType(Context context) {
        // The uppercase "UNKNOWN" here differs from UNKNOWN_VALUE and is what request JSON gets
        // for no network or a type other than Wi-Fi, WiMAX or mobile.
        String type = "UNKNOWN";
        NetworkInfo info = getNetworkInfo(context);
        if (info == null)
            return type;

        int t = info.getType();
        int subType = info.getSubtype();
        if (t == ConnectivityManager.TYPE_WIFI)
            return "WIFI";
        else if (t == ConnectivityManager.TYPE_WIMAX)
            return "WIMAX";
        else if (t == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes map to their constant names; any subtype not listed falls to the
            // generic "MOBILE".
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "1xRTT";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "CDMA";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "EDGE";
                case TelephonyManager.NETWORK_TYPE_EHRPD: // api 11
                    return "EHRPD";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "EVDO_0";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "EVDO_A";
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // api 9
                    return "EVDO_B";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "GPRS";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "HSPA";
                case TelephonyManager.NETWORK_TYPE_HSPAP: // api 13
                    return "HSPAP";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "HSUPA";
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "IDEN";
                case TelephonyManager.NETWORK_TYPE_LTE: // api 11
                    return "LTE";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "UMTS";

                default:
                    return "MOBILE";
            }
        }

        return type;
    }


    public static String getDownloadFolder(Context context, boolean createIfNotExist) {
        // The returned path always ends with "/" so callers can append a file name directly.
        String path = Environment.getExternalStorageDirectory() + "/" + DOWNLOADFILENAME + "/";
        if (!createIfNotExist)
            return path;

        // mkdir creates only the last level, under the external storage root; a failure is ignored
        // and the path is still returned, so the later file write is what fails.
        try {
            File f = new File(path);
            if (!f.exists())
                f.mkdir();
        } catch (Exception e) {
        }

        return path;
    }

    /**
     * Downloads one image to a UUID-named file in the download folder and returns its full path,
     * or null on a non-200 response or any exception.
     */
    public static String downloadImageByUrlForAd(Context context, String imgUrl) {
        HttpURLConnection con = null;
        try {

            String contentType = "";
            URL url = new URL(imgUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setReadTimeout(10000);
            con.setConnectTimeout(10000);
            con.connect();

            int responseCode = con.getResponseCode();
            // The status is checked before the body is read, so error pages are never saved.
            if (responseCode != HttpURLConnection.HTTP_OK)
                return null;

            int len = 0;
            String fileName = "";
            contentType = con.getContentType();
            String randomName = UUID.randomUUID().toString();
            // The extension comes from an exact Content-Type match: "image/jpeg" gives .jpg and
            // "image/gif" gives .gif, while any other value, including one with parameters, gives
            // .png. A missing header makes equals throw, which reaches the catch and returns null.
            if (contentType.equals("image/jpeg")) {
                fileName = randomName + ".jpg";
            } else if (contentType.equals("image/png")) {
                fileName = randomName + ".png";
            } else if (contentType.equals("image/gif")) {
                fileName = randomName + ".gif";
            } else
                fileName = randomName + ".png";


            if (fileName.trim().length() <= 0)
                return null;

            BufferedInputStream bis = new BufferedInputStream(con.getInputStream());

            String localFile = Utils.getDownloadFolder(context, true) + fileName;

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(localFile));

            byte[] b = new byte[1024];
            // Copies in 1 KB chunks until read returns -1.
            while ((len = bis.read(b)) > 0) {
                out.write(b, 0, len);
            }

            out.close();
            bis.close();

            return localFile;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs on every exit, including the early null return for a non-200 status.
            if (con != null)
                con.disconnect();
        }

        return null;
    }

    /**
     * Like downloadImageByUrlForAd, but it reads Content-Type from the header map first and checks
     * the status only after the file name is chosen.
     */
    public static String downloadImageByUrl(Context context, String imgUrl, String path) {
        HttpURLConnection con = null;
        try {

            String contentType = "";
            URL url = new URL(imgUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.connect();

            Map<String, List<String>> headerFields = con.getHeaderFields();
            List<String> contentTypeList = headerFields.get("Content-Type");
            // The map lookup uses the exact key "Content-Type"; if it is absent, get returns null
            // and the dereference lands in the catch, which returns null.
            contentType = contentTypeList.get(0);

            int len = 0;
            String fileName = "";
            String randomName = UUID.randomUUID().toString();
            if (contentType.equals("image/jpeg")) {
                fileName = randomName + ".jpg";
            } else if (contentType.equals("image/png")) {
                fileName = randomName + ".png";
            } else if (contentType.equals("image/gif")) {
                fileName = randomName + ".gif";
            } else
                fileName = randomName + ".png";


            if (fileName.trim().length() <= 0)
                return null;

            System.out.println("imgResponseCode : " + con.getResponseCode());
            // getResponseCode is called twice here; the connection caches the status, so both
            // calls see the same value.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            BufferedInputStream bis = new BufferedInputStream(con.getInputStream());

            String localFile = Utils.getDownloadFolder(context, true) + fileName;

            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(localFile));

            byte[] b = new byte[1024];
            while ((len = bis.read(b)) > 0) {
                out.write(b, 0, len);
            }

            out.close();
            bis.close();

            return localFile;
        } catch (Exception e) {
            System.out.println("缓存失败 ： " + e.getMessage());
            e.printStackTrace();

        } finally {
            if (con != null)
                con.disconnect();
        }

        return null;
    }

    /**
     * Returns the first non-loopback address of the first interface that has one, which may be an
     * IPv6 link-local address; null if none exists or enumeration fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumeration = networkInterface
                        .getInetAddresses(); enumeration.hasMoreElements(); ) {
                    InetAddress inetAddress = enumeration.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }

        } catch (SocketException ex) {
            Log.e(ex.toString());
        }
        return null;

    }



    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive results to the nearest integer, e.g. 11 dp
        // at density 1.5 is 16.5 + 0.5 = 17.0, giving 17.
        return (int) (dpValue * scale + 0.5f);
    }
    public static String getMACAddress(Context context) {

        String ret = UNKNOWN_VALUE;
        // "denied" without ACCESS_WIFI_STATE; otherwise whatever WifiInfo reports, which may be
        // null.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            WifiInfo info = wifiManager.getConnectionInfo();
            ret = info.getMacAddress();
            return ret;
        } else {
            return DENIED_VALUE;
        }
    }

    public static String getDefaultUserAgentString(Context context) {
        // Builds a throwaway WebView only to read its user agent, so this has to run on a thread
        // where a WebView may be created, normally the main thread.
        final WebView view = new WebView(context);
        WebSettings webSettings = view.getSettings();
        view.getSettings().setJavaScriptEnabled(true);
        return webSettings.getUserAgentString();
    }

    public static String getDefaultUserAgentString2(Context context) {
        // The system http.agent property, then the app's version code, then SDK_VERSION, joined by
        // "||".
        String agent = System.getProperty("http.agent");
        String versionCode = getClientVersionCode(context);
        return agent + USER_AGENT_SEPERATOR + versionCode + USER_AGENT_SEPERATOR + SDK_VERSION;
    }

    @SuppressLint("DefaultLocale")
    public static String buildUserAgent() {
        final String version = Build.VERSION.RELEASE;
        final String model = Build.MODEL;
        final String id = Build.ID;

        final Locale locale = Locale.getDefault();
        final String language = locale.getLanguage();

        String lang = "en";
        if (language != null) {
            lang = language.toLowerCase();
            final String country = locale.getCountry();
            // getCountry returns an empty string, not null, when unset, so lang can end with a
            // bare "-".
            if (country != null)
                lang += "-" + country.toLowerCase();
        }

        return String
                .format("Mozilla/5.0 (Linux; U; Android %1$s; %2$s; %3$s Build/%4$s) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1",
                        version, lang, model, id);
    }

    public static int getMemoryClass(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // The memory class, in megabytes, is read by reflection; any failure falls back to 16.
            Method method = ActivityManager.class.getMethod("getMemoryClass");
            Object result = method.invoke(am);
            return (Integer) result;
        } catch (Exception e) {
            return 16;
        }
    }

    public static String getAndroidAdId() {
        if (adId == null) {
            return "";
        }
        return adId;
    }

    /**
     * 判断文件夹是否存在,如果不存在则创建文件夹
     */
    public static boolean createFileFolder(String filePath) {
        File file = new File(filePath);
        // True if the directory already exists; otherwise the result of mkdirs, which is false
        // when a regular file occupies the path.
        if (file.exists() && file.isDirectory()) {
            return true;
        } else {
            return file.mkdirs();
        }
    }

    /**
     * 根据系统时间戳生成文件名
     *
     * @return 生成的文件名
     */
    public static String getFileNameBasedOnSystemTime() {
        long time = System.currentTimeMillis();
        // Milliseconds plus ".apk", so two calls in the same millisecond produce the same name.
        return time + ".apk";
    }

    /**
     * @param context               the context
     * @param lon                   the lon
     * @param lat                   the lat
     * @param app_key               the app_key
     * @param customLocationId      the customLocationId
     * @param isHsLocationId        hsid
     * @param pvid                  the pvid
     * @param requestTaskType the request task type
     * @return the requet body
     */
    public static String getRequestBody(Context context, double lon, double lat, String app_key, String customLocationId, boolean isHsLocationId, String pvid, String requestTaskType) {
        // Any failure, including a null JSON string from getRequestJson, is swallowed and gives a
        // null body.
        String requestBody = null;
        try {
            String requestJson = getRequestJson(context, lon, lat, app_key, customLocationId, isHsLocationId, pvid, requestTaskType);
            // The JSON's UTF-8 bytes are encrypted with KEY; toHexString then doubles the length,
            // so 16 cipher bytes become 32 hex characters.
            byte[] buffer = encryptInternal(KEY, requestJson.getBytes("utf-8"));
            requestBody = Utils.toHexString(buffer);
        } catch (Exception e) {

        }
        return requestBody;
    }

    /**
     * 请求的设备信息JSON（未加密）
     */
    static String getRequestJson(Context context, double lon, double lat, String app_key, String customLocationId, boolean isHsLocationId, String pvid, String requestTaskType) {
        String requestJson = null;
        JSONObject jObject = new JSONObject();
        try {
            // Coordinates go in only when both are non-zero, so a point exactly on the equator or
            // prime meridian is left out; GPS values are also added separately as lon and lat.
            if (lon != 0.0 && lat != 0.0) {
                jObject.put("longitude", Double.toString(lon));
                jObject.put("latitude", Double.toString(lat));
            }

            if (!TextUtils.isEmpty(expandDataOne))
                jObject.put("expandDataOne", expandDataOne);

            if (!TextUtils.isEmpty(expandDataTwo))
                jObject.put("expandDataTwo", expandDataTwo);

            jObject.put("isSystem", "-");
            if (Utils.isAppInstalled(context, GOOGLE_PLAY_PACKAGE_NAME)) {
                jObject.put("isPlayExist", "1");
            } else {
                jObject.put("isPlayExist", "0");
            }


            // org.json drops a key whose value is null, so fields such as pvid or a null androidId
            // are simply absent.
            jObject.put("packagename", Utils.getPackageName(context));
            jObject.put("vCode", Utils.getClientVersionCode(context));
            jObject.put("vName", Utils.getClientVersionDescription(context));
            jObject.put("MAC", Utils.getMACAddress(context));
            jObject.put("IMEI", Utils.getIMEI(context));

            jObject.put("lon", Utils.getLon(context));
            jObject.put("lat", Utils.getLat(context));
            jObject.put("IMSI", Utils.getIMSI(context));

            jObject.put("brand", Utils.getDeviceBrand());
            jObject.put("model", Utils.getDeviceModel());
            jObject.put("manufacturer", Utils.getDeviceManufacturer());
            jObject.put("androidVersion", Utils.getVersionString());
            jObject.put("aid", Utils.getSerial());
            jObject.put("language", Utils.getClientLanguage());
            jObject.put("resolution", Utils.getClientResolution(context));
            jObject.put("density", Utils.getClientDensity(context));
            jObject.put("netWork", Utils.getConnectionType(context));
            jObject.put("appKey", app_key);
            jObject.put("sdkVersion", Utils.SDK_VERSION);
            jObject.put("pvid", pvid);
            jObject.put("requestTaskType", requestTaskType);

            jObject.put("androidId", Utils.getAndroidId(context));


            jObject.put("appversion", Utils.getVersion(context));

            // A null customLocationId leaves locationID out; otherwise isHsLocationId adds a
            // prefix, e.g. "abc" becomes "HS_abc".
            if (customLocationId != null)
                if (isHsLocationId)
                    jObject.put("locationID", "HS_" + customLocationId);
                else
                    jObject.put("locationID", customLocationId);

            // Any exception while building the object leaves requestJson null, which
            // getRequestBody turns into a null body.
            requestJson = jObject.toString();
        } catch (JSONException e) {

        } catch (Exception e) {

        }
        return requestJson;
    }

    /**
     * Makes a new Cipher and derives the key again on every call, so calls share no cipher state.
     */
    public static byte[] encryptInternal(String key, byte[] bytes)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(DES_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(key));
        return cipher.doFinal(bytes);
    }

    public static Key getKey(String strKey) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        // DESKeySpec uses the first 8 bytes of the key string's default-charset bytes and throws
        // InvalidKeyException if there are fewer than 8.
        DESKeySpec desKeySpec = new DESKeySpec(strKey.getBytes());
        SecretKeyFactory factory = SecretKeyFactory.getInstance(DES_ALGORITHM);
        SecretKey secretKey = factory.generateSecret(desKeySpec);

        return secretKey;
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte element : b) {
            // "%02x" on a byte prints its unsigned value in lowercase, e.g. 10 gives "0a" and -1
            // gives "ff", so each byte is always two characters.
            sb.append(String.format("%02x", element));
        }
        return sb.toString();
    }


    /**
     * gzip解压缩
     *
     * @param gzip gzip数据
     * @return 解压后的数据
     * @throws Exception
     */
    public static byte[] unGZIP(byte[] gzip) throws Exception {
        // Inflates the whole input into memory in 2 KB reads; an IOException, such as input that
        // is not gzip, is wrapped as "unGZIP failed", and both streams are closed on every path.
        ByteArrayInputStream in = new ByteArrayInputStream(gzip);
        GZIPInputStream gis = null;
        try {
            gis = new GZIPInputStream(in);
            byte[] buf = new byte[2048];
            int n = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((n = gis.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
            out.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new Exception("unGZIP failed", e);
        } finally {
            if (gis != null) {
                gis.close();
            }
            if (in != null) {
                in.close();
            }

        }
    }

    /**
     * gzip压缩
     */
    public static byte[] gzip(String data) {
        try {
            // UTF-8 encodes the string, then delegates; any failure gives null and not an
            // exception.
            return gzip(data.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            // 这个函数必须加上，因为写入的是一个buf,不会把文件全部写入,所以要结束这个操作.
            gzip.finish();
            // The buffer is read only after finish, so it holds the complete stream with its
            // trailer; the close in finally comes after this value is taken.
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("gzip failed", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("gzip failed", e);
        } finally {
            if (gzip != null) {
                gzip.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }

    public static void updatePublisherID(Context context, String publisherID) {
        // Only the static APP_KEY is updated; nothing is saved.
        APP_KEY = publisherID;
    }

    /**
     * 保存安装应用信息到SharedPreferences
     */
    public static void storeInstalledAppList(String installedAppList, Context context) {
        // Writes to the app's default preferences; commit writes synchronously, and its success
        // result is not checked.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(INSTALLED_APPS_KEY, installedAppList);
        editor.commit();
    }

    /**
     * 获取保存在SharedPreferences中的安装应用信息
     */
    public static String getInstalledAppListStored(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Null if storeInstalledAppList was never called.
        return sharedPreferences.getString(INSTALLED_APPS_KEY, null);

    }

    /**
     * 反射获取R类中的资源id
     *
     * @param packageName
     * @param className
     * @param resName
     * @return id
     */
    public static int getResourseIdByName(String packageName, String className, String resName) {
        int id = 0;
        try {
            // Loads the R class of the given package by name, so the package must match the one
            // the resources were generated under.
            Class r = Class.forName(packageName + ".R");

            Class[] classes = r.getClasses();
            Class desireClass = null;
            LogUtils.i(LogUtils.ADTAG, "r class " + r.getName() + " package name " + packageName + "classes " + classes.length);
            for (int i = 0; i < classes.length; i++) {
                LogUtils.i(LogUtils.ADTAG, "class " + classes[i].getName());
                // Nested class names look like "pkg.R$drawable"; the part after "$" is compared
                // with className, e.g. "drawable".
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }

            if (desireClass != null) {
                // Reads the static int field named resName; a missing class or field gives 0,
                // which callers must treat as not found.
                id = desireClass.getField(resName).getInt(desireClass);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * 如果app_id和app_secret为null 或者未经过校验 ，结束应用。
     */
    public static void initSDK(Context serviceContext) {
        // Sends an "Init" log, then reads the credentials saved earlier with saveStringPreference
        // under the "dx" file.
        LogUtils.sendLog(serviceContext, "Init", null);
        String app_id = getStringPreference(serviceContext, "dx", "app_id", "");
        String app_secret = getStringPreference(serviceContext, "dx", "app_secret", "");
        if ((TextUtils.isEmpty(app_id) || TextUtils.isEmpty(app_secret))) {
            try {
                // Either credential empty ends the app's own process at once.
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Verification runs through LogUtils with a callback; success only prints, and fail
            // ends the process the same way as missing credentials.
            LogUtils.verifyApp(serviceContext, app_id, app_secret, new InitCallBack() {
                @Override
                public void success() {
                    System.out.println("校验数据成功");

                }

                @Override
                public void fail() {
                    try {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Writes one string to the named private preferences file with a synchronous commit; errors
     * are printed and otherwise ignored.
     */
    static void saveStringPreference(Context context, String fileName, String key, String value) {
        try {
            SharedPreferences userDetails =
                    context.getSharedPreferences(fileName, context.MODE_PRIVATE);
            SharedPreferences.Editor edit = userDetails.edit();
            edit.putString(key, value);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String getStringPreference(Context context, String fileName, String key, String defaultValue) {
        String v = null;
        try {
            SharedPreferences userDetails =
                    context.getSharedPreferences(fileName, context.MODE_PRIVATE);
            // Returns defaultValue for a missing key; a value stored under another type throws,
            // and that reaches the catch and returns null.
            v = userDetails.getString(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Boolean counterpart of saveStringPreference, with the same private mode and synchronous
     * commit.
     */
    static void saveBooleanPreference(Context context, String fileName, String key, boolean value) {
        try {
            SharedPreferences userDetails =
                    context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = userDetails.edit();
            edit.putBoolean(key, value);
            edit.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean getBooleanPreference(Context context, String fileName, String key, boolean defaultValue) {
        boolean value = false;
        try {
            SharedPreferences userDetails =
                    context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            // On any exception the result is false, even when defaultValue is true.
            value = userDetails.getBoolean(key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    @SuppressLint("NewApi")
    public static int getScreenWith(Context context) {
        int width = 0;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            width = point.x;
            return width;
        } catch (Exception e) {
            System.out.println("屏幕宽" + e.getMessage());
        }
        return width;
    }

    @SuppressLint("NewApi")
    public static int getScreenHeight(Context context){
        int height = 0;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            height = point.y;
            return height;
        }catch (Exception e){

        }
        return height;
    }


    static String md5Hex(String inStr) {

        MessageDigest md5;
        String retString = "";
        try {
            md5 = MessageDigest.getInstance("MD5");
            // Hashes the default-charset bytes of the input and returns 32 uppercase hex
            // characters, or "" on failure.
            md5.update(inStr.getBytes());
            byte[] digest = md5.digest();
            retString = bytesToHexUpper(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retString;
    }

    static String bytesToHexUpper(byte[] b) {
        StringBuffer buf = new StringBuffer();
        try {
            for (int offset = 0; offset < b.length; offset++) {
                int i = b[offset];
                // Adding 256 maps signed bytes to 0 to 255, and values below 16 get a leading
                // zero, e.g. -1 gives "FF" and 10 gives "0A".
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                String s = Integer.toHexString(i);
                buf.append(s.toUpperCase());
            }
        } catch (Exception e) {
        }
        return buf.toString();
    }
    /**
     * Synchronized on the class, so concurrent calls take turns, including the connect. It uses
     * whatever scheme the URL has and returns a connected connection for the caller to read and
     * disconnect.
     */
    public static synchronized HttpURLConnection doHttpsGet(String imgUrl,String osname) throws MalformedURLException {
        URL url = new URL(imgUrl);
        Log.d("imgUrl", imgUrl);
        HttpURLConnection connection = null;
        try{
             connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();

            // On failure the catch falls through and returns null if openConnection threw, or a
            // connection that never connected if a later step threw.
            return connection;
        }catch (Exception e){
            e.printStackTrace();
        }

        return  connection;


    }
}
