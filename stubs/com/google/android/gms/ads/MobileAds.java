// Stand-in for the ad SDK's MobileAds: no ad service is reached; it logs what it is asked to do.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String appId) {
        Log.i("Ads", "initialize " + appId);
    }
}
