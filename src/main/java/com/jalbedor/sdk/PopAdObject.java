/*
 * A plain holder for one pop ad's data, filled by PopAd.parsePopAd from server JSON and read by
 * showPopAD.
 */
package com.jalbedor.sdk;

public class PopAdObject {
    public String page;
    public String pvid;
    public int width = 0;
    public int height = 0;
    public String picSrcOriginal;
    public String picLocalPath;
    public PopAd.PopAdType adType;
    public String link;
    public String displayReportUrl;
    public String clickReportUrl;
    public String publisherId;

}
