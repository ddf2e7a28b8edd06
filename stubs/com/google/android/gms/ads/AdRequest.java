// Stand-in for the ad SDK's AdRequest: the builder takes what the game passes and builds a plain
// request; no ad service is reached.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public static class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean flag) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
