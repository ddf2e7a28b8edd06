/*
 * Connects to the billing service, launches a purchase and checks what comes back. startSetup
 * binds IInAppBillingService and keeps the binder in service; launchPurchaseFlow needs that
 * connection, remembers the request code and listener, and starts the service's buy intent. The
 * host activity's result must then be handed to handleActivityResult, which answers the remembered
 * request once, verifies the purchase with isSignatureValid and gives the listener a BillingResult
 * plus, on success, a Purchase. Failures in these paths reach the listener as non-zero codes.
 */
package com.brivovio.shieldking;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * In-app billing (API 3) client over IInAppBillingService. A purchase is reported as a success
 * only when its signature verifies against the key given here.
 */
public class BillingHelper
{
    public interface OnSetupFinishedListener
    {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener
    {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private final Context context;
    private final String base64Key;
    private IInAppBillingService service;
    private int requestCode;
    private OnPurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64Key)
    {
        this.context = context;
        this.base64Key = base64Key;
    }

    // Binds the billing service and reports success once it is connected, else a failure
    // (3 is BILLING_UNAVAILABLE).
    public void startSetup(final OnSetupFinishedListener listener)
    {
        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Once this is null, a later launchPurchaseFlow throws on the service call and
                // reports code 6 through its catch.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                service = IInAppBillingService.Stub.asInterface(binder);
                // asInterface gives null for a null binder, which is reported as 3.
                listener.onSetupFinished(new BillingResult(service == null ? 3 : 0));
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to that package means only that package's service can answer the
        // bind.
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            listener.onSetupFinished(new BillingResult(3));
    }

    // Starts the service's buy intent for result; handleActivityResult reports the outcome.
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener, String payload)
    {
        try
        {
            Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", payload);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Request code and listener are stored only after getBuyIntent succeeded, and before
            // the flow starts, so handleActivityResult can match the result that comes back.
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        }
        catch (Exception e)
        {
            // A failed launch leaves no listener pending, so a later result with the same code is
            // not taken.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(6), null);
        }
    }

    // Takes the result of the purchase flow's own request only. 1 is USER_CANCELED and -1003 a
    // purchase whose signature does not verify.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        OnPurchaseFinishedListener listener = purchaseListener;
        if (requestCode != this.requestCode || listener == null)
            return false;
        // Clearing the listener first means each launch is reported once; a second delivery with
        // the same code returns false.
        purchaseListener = null;

        int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
        // Example: RESULT_CANCELED with RESPONSE_CODE 0 becomes 1, a failure with no purchase.
        if (resultCode != Activity.RESULT_OK && response == 0)
            response = 1;
        Purchase purchase = null;
        if (response == 0)
        {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            try
            {
                // A missing data or signature extra makes getBytes or Base64.decode throw, and
                // that lands in the catch, ending as -1003.
                if (isSignatureValid(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE")))
                    purchase = new Purchase(purchaseData);
            }
            catch (Exception e)
            {
                purchase = null;
            }
            if (purchase == null)
                response = -1003;
        }
        listener.onPurchaseFinished(new BillingResult(response), purchase);
        return true;
    }

    // The key is Base64 of an X.509 SubjectPublicKeyInfo; any decoding or crypto error refuses.
    private boolean isSignatureValid(String signedData, String signature) throws Exception
    {
        // Verification uses the raw UTF-8 bytes of the purchase JSON exactly as received.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT))));
        verifier.update(signedData.getBytes("UTF-8"));
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }
}
