// Stand-in for the ad SDK's InterstitialAd: loading marks it loaded and showing logs the show,
// then reports it closed. Nothing real is loaded or shown and no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loaded;
    public int shown;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "load interstitial " + adUnitId);
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        Log.i("Ads", "show interstitial " + adUnitId);
        loaded = false;
        shown++;
        if (listener != null)
            listener.onAdClosed();
    }
}
