// Stand-in for the ad SDK's AdRequest: it holds the extras it is given; no ad service is reached.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    public final Bundle extras;
    public final boolean flag;

    AdRequest(Bundle extras, boolean flag) {
        this.extras = extras;
        this.flag = flag;
    }

    public static class Builder {

        private Bundle extras = new Bundle();
        private boolean flag;

        public Builder a(Class<?> adapter, Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder a(boolean flag) {
            this.flag = flag;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(extras, flag);
        }
    }
}
