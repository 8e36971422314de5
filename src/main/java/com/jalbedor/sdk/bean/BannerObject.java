package com.jalbedor.sdk.bean;

/**
 * Banner广告对象实体类
 *
 */
public class BannerObject extends AdObject {
}
