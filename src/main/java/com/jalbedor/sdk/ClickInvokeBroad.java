package com.jalbedor.sdk;

import android.content.BroadcastReceiver;

/**
 * 点击广播的接收者
 */
public abstract class ClickInvokeBroad extends BroadcastReceiver {
}
