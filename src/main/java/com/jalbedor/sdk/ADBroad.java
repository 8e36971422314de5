package com.jalbedor.sdk;

import android.content.BroadcastReceiver;

/**
 * 广告事件广播的接收者
 */
public abstract class ADBroad extends BroadcastReceiver {
}
