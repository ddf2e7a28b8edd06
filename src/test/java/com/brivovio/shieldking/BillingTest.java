package com.brivovio.shieldking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi", shadows = TextToast.class)
public class BillingTest
{
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String OWNED = "{\"productId\":\"shieldking_product\",\"purchaseToken\":\"token\"}";
    /**
     * Base64 of plain text rather than a signature of OWNED, so verification of the owned item or
     * of a delivered purchase refuses it; NO_WRAP keeps it one line.
     */
    private static final String BAD_SIGNATURE = Base64.encodeToString("not signed".getBytes(), Base64.NO_WRAP);

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<BillingResult> results = new ArrayList<BillingResult>();
    private final List<Purchase> purchases = new ArrayList<Purchase>();
    /**
     * Wraps the owned signatures so a test can tell whether anything read them.
     */
    private Read signatures;

    @Before
    public void setUp()
    {
        // Game.billing is static and shared by every test, so its lists are replaced before each
        // test as well as after it.
        reset();
        Game.billing.ownedItems.add(OWNED);
        signatures = new Read(BAD_SIGNATURE);
        Game.billing.ownedSignatures = signatures;
    }

    @After
    public void reset()
    {
        Game.billing.ownedItems = new ArrayList<String>();
        Game.billing.ownedSignatures = new ArrayList<String>();
        Game.billing.buyIntent = null;
    }

    @Test
    public void startUpCheckRefusesOwnedItemWithBadSignature() throws Exception
    {
        launch(Game.splash());
        // Reads above zero show that the start-up check looked at the owned item's signature; ads
        // staying on shows that the bad signature was refused.
        assertTrue(signatures.reads > 0);
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        assertAdsOn();
    }

    @Test
    public void failedSetupOrUnservedBindLeavesAdsAsSaved() throws Exception
    {
        // Built without Game.splash, so no service is registered for the bind intent and the
        // signatures are never read.
        launch(Robolectric.buildActivity(SplashActivity.class).setup());
        assertEquals(0, signatures.reads);
        assertAdsOn();
        shadowOf(app).declareActionUnbindable(BIND);
        launch(Game.splash());
        assertEquals(0, signatures.reads);
        assertAdsOn();
    }

    @Test
    public void adsRemovedSkipsBillingAndDrawerSaysAlreadyPurchased() throws Exception
    {
        // The saved flag alone must switch ads off at start: no service is bound, and tapping the
        // no-ads icon only toasts, with no purchase flow started.
        prefs().edit().putInt("NoAds01", 1).commit();
        ActivityController<GamePlayActivity> game = Game.start();
        assertEquals(1, SplashActivity.noAdsFlag);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        tap(game.get(), R.id.iv_noads);
        assertEquals(app.getString(R.string.ma_alreadypurchased), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game.get()).getLastIntentSenderRequest());
        Game.finish(game);
    }

    @Test
    public void purchaseFromDrawerRefusesBadSignature() throws Exception
    {
        ActivityController<GamePlayActivity> game = startWithBuyIntent();
        ShadowActivity.IntentSenderRequest request = shadowOf(game.get()).getLastIntentSenderRequest();
        assertEquals(1001, request.requestCode);
        assertEquals(Game.billing.buyIntent.getIntentSender(), request.intentSender);
        // Delivers a well-formed OK result whose signature fails, so handleActivityResult turns
        // response 0 into -1003 and passes a null purchase.
        deliver(game.get(), 1001, Activity.RESULT_OK, purchaseResult());
        assertEquals(1, results.size());
        assertTrue(results.get(0).isFailure());
        assertNull(purchases.get(0));
        assertAdsOn();
        assertEquals(0, ShadowToast.shownToastCount());
        Game.finish(game);
    }

    @Test
    public void noBuyIntentSaysPurchaseFailed() throws Exception
    {
        ActivityController<GamePlayActivity> game = Game.start();
        tap(game.get(), R.id.tv_noads);
        assertEquals(app.getString(R.string.ma_purchasefailed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game.get()).getLastIntentSenderRequest());
        assertAdsOn();
        Game.finish(game);
    }

    @Test
    public void otherRequestCodeIsNotTakenAndCancelChangesNothing() throws Exception
    {
        ActivityController<GamePlayActivity> game = startWithBuyIntent();
        // A different request code is not taken, so nothing is recorded and the purchase stays
        // pending for the 1001 result that follows.
        deliver(game.get(), 1002, Activity.RESULT_OK, purchaseResult());
        assertTrue(results.isEmpty());
        // RESULT_CANCELED with RESPONSE_CODE 0 is turned into a cancel, a failure with no
        // purchase.
        deliver(game.get(), 1001, Activity.RESULT_CANCELED, purchaseResult());
        assertEquals(1, results.size());
        assertTrue(results.get(0).isFailure());
        assertNull(purchases.get(0));
        assertAdsOn();
        Game.finish(game);
    }

    private ActivityController<GamePlayActivity> startWithBuyIntent() throws Exception
    {
        Game.billing.buyIntent = PendingIntent.getActivity(app, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE);
        ActivityController<GamePlayActivity> game = Game.start();
        // Wraps the activity's listener after start but before the tap, so the flow launched by
        // the tap reports to the recorder while the activity still gets the same calls.
        final BillingHelper.OnPurchaseFinishedListener listener = game.get().mPurchaseFinishedListener;
        game.get().mPurchaseFinishedListener = (result, purchase) ->
        {
            results.add(result);
            purchases.add(purchase);
            listener.onPurchaseFinished(result, purchase);
        };
        tap(game.get(), R.id.tv_noads);
        // Starting the flow reports nothing yet; the outcome arrives only through a delivered
        // activity result.
        assertTrue(results.isEmpty());
        return game;
    }

    private static void tap(GamePlayActivity activity, int item) throws Exception
    {
        activity.findViewById(R.id.ibMenu).performClick();
        Game.waitDrawer(activity, true);
        activity.findViewById(item).performClick();
    }

    private static void launch(ActivityController<SplashActivity> splash) throws Exception
    {
        // Polls for up to twenty seconds of real time until the splash starts the next screen,
        // then destroys the splash.
        Game.until(() -> shadowOf(splash.get()).getNextStartedActivity(), 20000);
        Game.finish(splash);
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data)
    {
        // Activity.dispatchActivityResult, as the framework hands a result back
        shadowOf(activity).internalCallDispatchActivityResult(null, requestCode, resultCode, data);
    }

    private static Intent purchaseResult()
    {
        // RESPONSE_CODE 0 with OWNED data makes handleActivityResult reach the signature check,
        // where BAD_SIGNATURE fails.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", OWNED)
                .putExtra("INAPP_DATA_SIGNATURE", BAD_SIGNATURE);
    }

    private void assertAdsOn()
    {
        // Ads count as on only when the flag is 0 and NoAds01 is absent, not merely saved as 0.
        assertEquals(0, SplashActivity.noAdsFlag);
        assertFalse(prefs().contains("NoAds01"));
    }

    private SharedPreferences prefs()
    {
        return app.getSharedPreferences("SK_DB", Context.MODE_PRIVATE);
    }

    private static class Read extends ArrayList<String>
    {
        int reads;

        Read(String item)
        {
            add(item);
        }

        /**
         * Only indexed get(int) calls are counted; reads through an iterator are not.
         */
        @Override
        public String get(int index)
        {
            reads++;
            return super.get(index);
        }
    }
}
