/*
 * Delivers results to caller callbacks on the handler's thread: msg.what 0 reports failure and 1
 * reports success, while the type of msg.obj picks which callback runs. A ResBean carries an
 * InfoCallBack plus the item handed to success; a bare InitCallBack gets no payload. Other what
 * codes and other obj types are ignored.
 */
package com.jalbedor.sdk;

import android.os.Handler;
import android.os.Message;

public class SdkHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (msg.obj != null && msg.obj instanceof ResBean) {
                    InfoCallBack cb = ((ResBean) msg.obj).callback;
                    if (cb != null) {
                        cb.fail();
                    }
                } else if (msg.obj != null && msg.obj instanceof InitCallBack) {
                    InitCallBack cb = (InitCallBack) msg.obj;
                    if (cb != null) {
                        cb.fail();
                    }
                }
                return;
            case 1:
                if (msg.obj != null && msg.obj instanceof ResBean) {
                    ResBean resBean = (ResBean) msg.obj;
                    InfoCallBack cb = resBean.callback;
                    if (cb != null) {
                        // The item is passed on as stored, so it may be null.
                        cb.success(resBean.item);
                    }
                } else if (msg.obj != null && msg.obj instanceof InitCallBack) {
                    InitCallBack cb = (InitCallBack) msg.obj;
                    if (cb != null) {
                        cb.success();
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Non-static inner class, so building one needs an enclosing SdkHandler instance.
     */
    class ResBean {
        InfoCallBack callback;
        InfoAd.InfoItem item;
        
    }
}
