package com.jalbedor.sdk;

import java.util.TimerTask;

/**
 * Timer task that loads the next ad into the view.
 */
class ReloadTask extends TimerTask {

    private final AdView mWebView;

    public ReloadTask(AdView adView) {
        mWebView = adView;
    }

    @Override
    public void run() {
        mWebView.loadNextAd();
    }
}
