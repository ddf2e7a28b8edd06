// Stand-in for the Play Store's billing service: it answers unpaid, with no owned items and no
// buy intent, unless a test's own call sets ownedItems or buyIntent.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {

    public ArrayList<String> ownedItems = new ArrayList<String>();
    public ArrayList<String> ownedSignatures = new ArrayList<String>();
    public PendingIntent buyIntent;

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", ownedItems);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ownedSignatures);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        // 3 is BILLING_UNAVAILABLE: the stand-in sells nothing unless a test offers a buy intent.
        bundle.putInt("RESPONSE_CODE", buyIntent == null ? 3 : 0);
        bundle.putParcelable("BUY_INTENT", buyIntent);
        return bundle;
    }
}
