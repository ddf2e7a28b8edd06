/*
 * Shows the animated splash screen while it prepares the app-wide state that the game screens read
 * through this class's public static fields, then hands over to GamePlayActivity. onCreate resets
 * the game flags, loads the sound, ball and no-ads settings from the "SK_DB" preferences, sets up
 * an AdMob interstitial and loads one SoundPool per effect. A background thread reads the stored
 * records and, while ads are still on, binds the in-app billing service and calls startSetup on
 * BillingHelper. When that setup succeeds, its callback runs checkNoAdsPurchase, which uses
 * isSignatureValid to verify the no-ads purchase. The thread then messages the main-thread
 * handler, which starts the game screen five seconds later and finishes this activity.
 */
package com.brivovio.shieldking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class SplashActivity extends Activity
{
    private ImageView shieldKingImage;
    private TextView developerText;
    private Animation shieldKingAnimation;
    private Animation developerAnimation;
    /**
     * Built in onCreate and started only by the handler's delayed runnable.
     */
    private Intent gameIntent;

    /**
     * Opened in onCreate on the private "SK_DB" file; the single shared editor lets any screen
     * write settings and records, and what is committed persists across launches.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    public static Vibrator vibrator;

    /**
     * Each effect has its own pool with a single stream, so a new play of one effect can stop only
     * that effect's earlier play and not a different effect.
     */
    public static SoundPool bubbleSoundPool;
    public static SoundPool hammeringSoundPool;
    public static SoundPool openSoundPool;
    public static SoundPool bulletShotSoundPool;
    public static SoundPool bulletCollisionSoundPool;
    public static SoundPool introSoundPool;
    public static SoundPool buttonClickSoundPool;

    /**
     * IDs returned by load in onCreate; each one is only meaningful with the pool that loaded it.
     */
    public static int bubbleSoundId;
    public static int hammeringSoundId;
    public static int openSoundId;
    public static int bulletShotSoundId;
    public static int bulletCollisionSoundId;
    public static int introSoundId;
    public static int buttonClickSoundId;

    public static int soundSetting;
    public static boolean isTouching;
    public static boolean isMoving;

    public static float scaleX;
    public static float scaleY;
    public static float offsetX;
    public static float offsetY;

    public static int ballSpeed;
    public static int obstacleCount;

    public static Intent developerUrlIntent;

    public static int level;
    public static boolean gameInProgress;
    public static boolean gameRunning;
    public static boolean gamePaused;
    public static boolean gameOver;
    public static boolean isShieldBroken;
    public static boolean isBulletFired;
    public static boolean roundCleared;
    public static boolean newRecordReached;
    public static int hitCount;
    public static int currentSpeed;
    public static int highSpeed;
    public static int currentRecord;
    public static int highRecord;
    public static int bonusCount;
    public static int missCount;
    public static int stageIndex;
    public static boolean isFirstPlay;
    public static boolean isAdShown;
    public static boolean isAdLoaded;
    public static boolean isDialogShown;
    public static boolean exitRequested;
    public static int adShowCount;

    public static int ballSetting;
    public static int noAdsFlag;        // 0:광고표시 1:광고표시안함

    /**
     * Set in onCreate to the SKU that checkNoAdsPurchase compares with each owned purchase's
     * productId.
     */
    public static String productId;
    public static int adSkipCount;

    /**
     * Set on the background thread only when ads are on; billingService stays null until the
     * binding connects and goes back to null on disconnect.
     */
    public static ServiceConnection serviceConnection;
    public static Intent billingServiceIntent;
    public static IInAppBillingService billingService;
    public static BillingHelper billingHelper;
    private ArrayList purchaseDataList;

    public static String purchaseData = null;
    public static ActivityHelper activityHelper;

    public static AlertDialog.Builder dialogBuilder;
    public static AlertDialog dialog;
    public static String toastText = "";

    public static boolean isDialogOpen;
    public static boolean isExitDialog;

    public static Date currentDate;
    public static SimpleDateFormat dateFormat;
    public static String dateText;
    public static String commentDateText;

    public static boolean isToastShown;
    public static Toast toast;
    public static ViewGroup rootView;
    public static TextView messageView;

    public static InterstitialAd interstitialAd;
    public static Bundle adExtras;
    public static AdRequest adRequest;

    // Game state shared by GamePlayActivity and GameView
    public static boolean activityResumed;
    public static boolean askForReview;
    public static boolean breakAllBlocks;
    public static boolean exitSelected;
    public static int gameMode;
    public static boolean infoVisible;
    public static boolean newRecordVisible;
    public static int remainingSeconds;
    public static boolean restartRequested;
    public static boolean retrySelected;
    public static int roundCount;
    public static boolean shareRequested;
    public static int shownRecord;
    public static int shownSpeed;
    public static boolean timeOver;
    public static boolean touchEnabled;
    public static boolean touchHandled;

    /**
     * Created during construction on the main thread, so its messages and posts run on the main
     * looper, which lets the background thread hand the screen switch back to the UI thread.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Message 1 is sent once, at the end of the background thread's run.
                case 1:
                {
                    // The 5000 ms count starts when message 1 is handled, so the splash lasts five
                    // seconds plus however long the background thread took to send it.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(gameIntent);
                            // Finishing removes the splash from the back stack, so Back from the
                            // game does not return here; the transition override then applies to
                            // this start and finish pair.
                            finish();
                            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                        }
                    }, 5000);
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        gameIntent = new Intent(this, GamePlayActivity.class);
        // A VIEW intent for a URL taken from a string resource, kept static so other screens can
        // start it.
        developerUrlIntent = new Intent(Intent.ACTION_VIEW);
        developerUrlIntent.setData(Uri.parse(getResources().getString(R.string.mm_brivovio_url)));

        // Hardware volume keys then adjust the music stream, the same stream every SoundPool below
        // plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        prefs = getSharedPreferences("SK_DB", Activity.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        productId = "shieldking_product";
        // 0 shows ads and 1 hides them; a 1 committed by an earlier verified purchase makes the
        // background thread skip all billing work.
        noAdsFlag = prefs.getInt("NoAds01", 0);

        // Static fields live as long as the process, not the activity, so they are reset on every
        // splash start to keep a relaunch in the same process from inheriting the last game's
        // state.
        isTouching = false;
        isMoving = false;
        scaleX = 0.0f;
        scaleY = 0.0f;
        offsetX = 0.0f;
        offsetY = 0.0f;

        adSkipCount = 0;

        obstacleCount = 4;

        gameInProgress = false;
        gamePaused = false;
        gameOver = false;
        isShieldBroken = false;
        isBulletFired = false;
        roundCleared = false;
        newRecordReached = false;

        hitCount = 0;

        level = 1;

        currentSpeed = 0;
        currentRecord = 0;
        ballSpeed = 0;
        obstacleCount = 4;

        isFirstPlay = true;
        isAdShown = false;
        isAdLoaded = false;
        isDialogShown = false;
        exitRequested = false;

        adShowCount = 0;

        // Both settings default to 1 when nothing has been saved yet.
        soundSetting = prefs.getInt("SOUND",1);
        ballSetting = prefs.getInt("BALL",1);

        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.ad_app_id));

        adExtras = new Bundle();
        // The PG cap limits the content rating of served ads, and the request is tagged as
        // child-directed; the same adRequest object is reused for every load.
        adExtras.putString("max_ad_content_rating", "PG");
        adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, adExtras).tagForChildDirectedTreatment(true).build();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_banner_ad_unit_id));
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // request the next interstitial
                interstitialAd.loadAd(adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
        });

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        shieldKingImage = findViewById(R.id.ivShieldKing);
        developerText = findViewById(R.id.tvBrivovio);

        shieldKingAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.anim_shieldking);
        developerAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_brivovio);

        shieldKingImage.startAnimation(shieldKingAnimation);
        shieldKingImage.setDrawingCacheEnabled(true);
        shieldKingImage.buildDrawingCache();
        developerText.startAnimation(developerAnimation);
        developerText.setDrawingCacheEnabled(true);
        developerText.buildDrawingCache();

        activityHelper = new ActivityHelper(this);

        // Arguments are one stream at most, the music stream to match the volume control, and
        // quality 0.
        introSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        bubbleSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        buttonClickSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        bulletShotSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        hammeringSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        bulletCollisionSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        openSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        // load returns the ID at once and decodes the sound in the background, so a play issued
        // before decoding ends may be silent.
        introSoundId = introSoundPool.load(getApplication(), R.raw.intro, 1);
        bubbleSoundId = bubbleSoundPool.load(getApplication(), R.raw.bubble, 1);
        buttonClickSoundId = buttonClickSoundPool.load(getApplication(), R.raw.button_click, 1);
        bulletShotSoundId = bulletShotSoundPool.load(getApplication(), R.raw.bullet_shot, 1);
        hammeringSoundId = hammeringSoundPool.load(getApplication(), R.raw.hammering, 1);
        bulletCollisionSoundId = bulletCollisionSoundPool.load(getApplication(), R.raw.bullet_collision, 1);
        openSoundId = openSoundPool.load(getApplication(), R.raw.open, 1);

        // Preference reads and the billing binding run off the main thread; the only hand-back to
        // the UI is message 1.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Both records default to 0 on a first launch.
                highRecord = prefs.getInt("HIGH_RECORD", 0);
                highSpeed = prefs.getInt("HIGH_SPEED", 0);

                // Billing is set up only while ads are on; once the purchase has been recorded,
                // none of this runs.
                if (noAdsFlag == 0)
                {
                    billingHelper = new BillingHelper(getApplication(), getResources().getString(R.string.my_public_key));

                    serviceConnection = new ServiceConnection()
                    {
                        @Override
                        public void onServiceDisconnected(ComponentName name)
                        {
                            billingService = null;
                        }

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service)
                        {
                            billingService = IInAppBillingService.Stub.asInterface(service);
                        }
                    };

                    billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    // The explicit package is needed because the platform rejects binding with an
                    // implicit service intent.
                    billingServiceIntent.setPackage("com.android.vending");
                    // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
                    // onServiceConnected, not during this call.
                    bindService(billingServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

                    if(billingHelper != null)
                    {
                        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener()
                        {
                            @Override
                            public void onSetupFinished(BillingResult result)
                            {
                                // The purchase check runs only after a successful setup; on
                                // failure noAdsFlag stays 0 and ads remain on for this launch.
                                if (result.isSuccess())
                                    checkNoAdsPurchase();
                            }
                        });
                    }
                }

                // Sent whether or not the billing branch ran, so the switch to the game screen
                // does not depend on billing.
                handler.sendEmptyMessage(1);
            }
        });

        thread.start();
    }

    // Marks ads as removed when the no-ads product is among the owned in-app purchases
    // and its purchase data carries a valid signature.
    public void checkNoAdsPurchase()
    {
        try
        {
            // API version 3, item type "inapp" and a null continuation token ask for the first
            // page of owned one-time products; if billingService is still null because the binding
            // has not connected, this call throws and the catch leaves ads on.
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");

            // 0 is the billing OK code; any other code leaves noAdsFlag unchanged.
            if(response == 0)
            {
                // The data and signature lists are parallel, so entry i of one belongs to entry i
                // of the other; a missing or shorter signature list gives a null signature, which
                // isSignatureValid rejects.
                purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String[] purchaseData = new String[purchaseDataList.size()];

                for(int i = 0; i < purchaseDataList.size(); i++)
                {
                    String purchase = (String)purchaseDataList.get(i);
                    String signature = (signatureList != null && i < signatureList.size()) ? signatureList.get(i) : null;
                    // Each entry is a purchase JSON string; an entry without productId throws,
                    // which ends the loop and falls into the catch.
                    purchaseData[i] = new JSONObject(purchase).getString("productId");

                    // Example: owned entries for another SKU and then for "shieldking_product"
                    // with a good signature; the first is skipped and the second sets the flag to
                    // 1 and commits it.
                    if(purchaseData[i].equals(productId) && isSignatureValid(purchase, signature))
                    {
                        noAdsFlag = 1;
                        prefsEditor.putInt("NoAds01", 1);
                        // commit writes synchronously, so the flag is on disk before the next
                        // launch reads it.
                        prefsEditor.commit();
                    }
                }
            }
        }
        catch(Exception e)
        {
            // This resets only the in-memory flag; a 1 already committed earlier in the loop stays
            // in preferences and takes effect on the next launch.
            noAdsFlag = 0;
            e.printStackTrace();
        }
    }

    /**
     * Verifies an RSA signature over the exact purchase JSON string, using the app's Base64 X.509
     * public key from resources; any failure, including bad Base64 or a bad key, gives false
     * instead of throwing.
     */
    private boolean isSignatureValid(String signedData, String signature)
    {
        // A null or empty signature is rejected before any crypto work.
        if (signedData == null || signature == null || signature.length() == 0)
            return false;
        try
        {
            byte[] keyBytes = Base64.decode(getResources().getString(R.string.my_public_key), Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes must match exactly what was signed, which is why the raw string is used
            // and not JSON parsed and written out again.
            verifier.update(signedData.getBytes("UTF-8"));
            // The signature arrives Base64-encoded, so it is decoded before verification.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch(Exception e)
        {
            return false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops messages and the delayed start still queued on this handler, so the game screen
        // cannot open after destruction.
        handler.removeCallbacksAndMessages(null);
    }
}
