// Stand-in for the AdMob mediation adapter of the ad SDK: only its class is used, as the key of
// the extras bundle. No ad service is reached.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
