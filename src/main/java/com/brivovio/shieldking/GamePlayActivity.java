/*
 * Runs the game screen: it binds the views, offers two game modes, handles the drawer, purchase,
 * share and exit actions, and drives every timed job through one Handler that reschedules itself
 * by message code. Mode 1 tracks speed and mode 2 tracks a record against a countdown; the
 * switches between them, game over, retry and exit all work by setting static fields on
 * SplashActivity and posting handler messages. onResume starts the main loop (2) and the score
 * animation (11), and onPause and onStop remove them. Leaving the screen is a two-step flow: a
 * confirm dialog sets exitRequested and then calls onBackPressed again. A background task scrapes
 * the store page for the newest version and then either offers an update or may enable a review
 * prompt.
 */
package com.brivovio.shieldking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The game screen activity.
 */
public class GamePlayActivity extends Activity {
	
    // Controls and layouts
	private TextView noAdsText;
	/**
	 * Drawer entries: the share text and image both open the share chooser.
	 */
	private TextView snsText;
	/**
	 * Drawer entries: the developer text and image both start SplashActivity.developerUrlIntent.
	 */
	private TextView brivovioText;
	private ImageView noAdsImage;
	private ImageView snsImage;
	private ImageView brivovioImage;
    /**
     * Root layout; openDrawer and closeDrawers are called on it with the drawer view below.
     */
    private DrawerLayout drawerLayout;
    /**
     * Sliding panel inside drawerLayout; onCreate makes it consume every touch.
     */
    private View drawer;

    // Custom animations
    private Animation fabOpenAnim;
    /**
     * Played when the info bar hides (message 3). fabOpenAnim is played each time the bar is
     * shown.
     */
    private Animation fabCloseAnim;

    // Variables for version check
    private String latestVersion;
    /**
     * Filled from PackageInfo.versionName in applyLatestVersion; on lookup failure it is set to
     * latestVersion so that no update dialog appears.
     */
    private String currentVersion;
	/**
	 * Static, so the purchase listener can compare it with the SKU in the purchase result. It is
	 * set only when the no-ads item is clicked, just before purchaseItem.
	 */
	private static String sku;

	/**
	 * Read by mPurchaseFinishedListener to check that the finished purchase is the one this screen
	 * started.
	 */
	static String getSku()
	{
		return sku;
	}

	/**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Work runs in this order: bind views, load animations, attach listeners, reset the
        // scoreboard, restore the sound and ball icons, set up the review dates, then start the
        // version check. The click handlers and handler cases use the view fields set here.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gameplay);
        
		// While this screen is in front, the hardware volume keys change the music stream instead
		// of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Replaces the shared helper and dialog builder with ones tied to this activity, so
		// dialogs shown later from shared code attach to this window.
		SplashActivity.activityHelper = new ActivityHelper(this);
		SplashActivity.dialogBuilder = new AlertDialog.Builder(this);

        // Initialize our variables.
        gameView = findViewById(R.id.gameView);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.drawer);

        // Common controls
        noAdsText = findViewById(R.id.tv_noads);
        snsText = findViewById(R.id.tv_sns);
        brivovioText = findViewById(R.id.tv_brivovio);
        noAdsImage = findViewById(R.id.iv_noads);
        snsImage = findViewById(R.id.iv_sns);
        brivovioImage = findViewById(R.id.iv_brivovio);
        pauseButton = findViewById(R.id.ibPause);
        menuButton = findViewById(R.id.ibMenu);
        audioButton = findViewById(R.id.ibAudio);
        ballButton = findViewById(R.id.ibBall);
        speedButton = findViewById(R.id.btnSpeed);
        recordButton = findViewById(R.id.btnRecord);
		infoLayout = findViewById(R.id.LLInfo);
		info1Text = findViewById(R.id.tvInfo1);
		info2Text = findViewById(R.id.tvInfo2);
		info3Text = findViewById(R.id.tvInfo3);
		countDownText = findViewById(R.id.tvCountDown);
		bestRecordText = findViewById(R.id.tvBestRecord);
		newRecordText = findViewById(R.id.tvNewRecord);
		currentSpeedText = findViewById(R.id.tvCurrSpeed);
		highSpeedText = findViewById(R.id.tvHighSpeed);
		currentRecordText = findViewById(R.id.tvCurrRecord);
		highRecordText = findViewById(R.id.tvHighRecord);

        // The same anim resources are loaded again below into separate Animation objects. That
        // lets the info bar and the new-record label run open and close animations at the same
        // time without sharing one instance.
        fabOpenAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fabCloseAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);

        newRecordShowAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        newRecordHideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);

        // Plays once on each tap of the ball button, before the icon changes.
        ballSwingAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_swing);

        // Every callback of this listener is empty, so opening or closing the drawer does not
        // change game state. Pausing on open is done by the ibMenu click instead.
        drawerLayout.setDrawerListener(drawerListener);
        // Without this, taps on empty parts of the open drawer would pass through to the game view
        // underneath.
        drawer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume touches so they do not reach the game view
                return true;
            }
        });
        
        // All twelve clickable views share one listener, which dispatches on v.getId(). A new
        // control needs both a line here and a case there.
        noAdsText.setOnClickListener(clickListener);
        snsText.setOnClickListener(clickListener);
        brivovioText.setOnClickListener(clickListener);
        noAdsImage.setOnClickListener(clickListener);
        snsImage.setOnClickListener(clickListener);
        brivovioImage.setOnClickListener(clickListener);
        pauseButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
        audioButton.setOnClickListener(clickListener);
        ballButton.setOnClickListener(clickListener);
        speedButton.setOnClickListener(clickListener);
        recordButton.setOnClickListener(clickListener);

		// Each create starts in speed mode (gameMode 1) with both shown scores at 0 and the stored
		// highs displayed. remainingSeconds starts at 62, so the first countdown tick shows
		// nothing (61 > 60) and the second shows 60.
		SplashActivity.shownSpeed = 0;
		SplashActivity.shownRecord = 0;
		currentSpeedText.setText(String.valueOf(SplashActivity.shownSpeed));
		highSpeedText.setText(String.valueOf(SplashActivity.highSpeed));
		currentRecordText.setText(String.valueOf(SplashActivity.shownRecord));
		highRecordText.setText(String.valueOf(SplashActivity.highRecord));
		SplashActivity.gameMode = 1;
		SplashActivity.remainingSeconds = 62;
		// Red marks the score of the active mode and an orange background marks its button. The
		// mode-switch branches in clickListener swap these same four colors.
		currentSpeedText.setTextColor(getResources().getColor(R.color.red));
	    currentRecordText.setTextColor(getResources().getColor(R.color.TextColor));
		speedButton.setTextColor(getResources().getColor(R.color.bg_white));
		speedButton.setBackgroundColor(getResources().getColor(R.color.orange));
		recordButton.setTextColor(getResources().getColor(R.color.bg_white));
		recordButton.setBackgroundColor(getResources().getColor(R.color.bg_black));

        // A soundSetting of 1 means sound on; any other value shows the off icon.
        if (SplashActivity.soundSetting == 1)
        	audioButton.setImageResource(R.drawable.audio_on_18);
        else
        	audioButton.setImageResource(R.drawable.audio_off_18);

	    // Values 1 to 5 select the ball icon. Any other value leaves the icon set in the layout,
	    // because there is no default case.
	    switch (SplashActivity.ballSetting)
	    {
			case 1:
				ballButton.setImageResource(R.drawable.ball_round0);
				break;
			case 2:
				ballButton.setImageResource(R.drawable.ball_round1);
				break;
			case 3:
				ballButton.setImageResource(R.drawable.ball_round00);
				break;
			case 4:
				ballButton.setImageResource(R.drawable.ball_album1);
				break;
			case 5:
				ballButton.setImageResource(R.drawable.ball_toys0);
				break;
	    }

	    // The countdown label is drawn half transparent so it does not hide the game behind it.
	    countDownText.setAlpha(0.5f);
		// Message 6 runs at once. It clears newRecordVisible and hides the new-record label, so
		// the screen always opens without it.
		handler.sendEmptyMessage(6);
		// ballSpeed starts at 20 whichever mode is active.
		if (SplashActivity.gameMode == 1)
			SplashActivity.ballSpeed = 20;
		else
			SplashActivity.ballSpeed = 20;

		// Remember the date used for the review prompt
		try 
		{
			// The dateText pattern must stay the same as the one in daysBetween, or parsing fails
			// there and the interval counts as 0.
			SplashActivity.currentDate = new Date();
			SplashActivity.dateFormat = new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss", new Locale("en", "US"));
			SplashActivity.dateText = SplashActivity.dateFormat.format(SplashActivity.currentDate);
			// The review prompt stays off until the version check finds the app up to date and
			// more than 31 days have passed.
			SplashActivity.askForReview = false;
			SplashActivity.commentDateText = SplashActivity.prefs.getString("AppCommentDate", "");
			// On first run there is no stored AppCommentDate. It is set to now, so the 31-day
			// interval is counted from the first launch.
			if (SplashActivity.commentDateText == null || SplashActivity.commentDateText.equals(""))
			{
				SplashActivity.commentDateText = SplashActivity.dateText;
				SplashActivity.prefsEditor.putString("AppCommentDate", SplashActivity.dateText);
				// commit() writes synchronously, so the stored date is on disk before the screen
				// goes on.
				SplashActivity.prefsEditor.commit();
			}
		} 
		catch (Exception e) 
		{
			// With blank dates, daysBetween returns 0 and the review prompt never turns on during
			// this session.
			SplashActivity.dateText = "";
			SplashActivity.commentDateText = "";
		}

	    // Get current version number
		SplashActivity.dialogBuilder = new AlertDialog.Builder(this);
		// From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR lets the check run in
		// parallel with other AsyncTasks; older versions use plain execute(). In both cases the
		// task is created and started from a fresh Thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
	    	new Thread()
	        {
	            @Override
	            public void run() 
	            {
	    	        new VersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            }
	        }.start();
		}
		else
		{
	    	new Thread()
	        {
	            @Override
	            public void run() 
	            {
	    	        new VersionCheckTask().execute();
	            }
	        }.start();
		}

        //Play intro sound
		if (SplashActivity.soundSetting == 1)
		{
	        // SoundPool.play arguments: full left and right volume, priority 1, loop 0 (play once)
	        // and normal rate 1.
	        SplashActivity.introSoundPool.play(SplashActivity.introSoundId, 1.0f, 1.0f, 1, 0, 1f);
		}
    }

    /** 
     * Shows the information panel for the current game mode.
     */
	@Override
	protected void onStart() 
	{
		// Runs on each return to the foreground, not only on first launch. gamePaused is set so
		// play waits for the start tap shown in countDownText.
		super.onStart();

		SplashActivity.gamePaused = true;
		// Speed mode always shows the challenge panel. Record mode shows its level panel only when
		// no game is in progress, so a game interrupted mid-round keeps its state.
		if (SplashActivity.gameMode == 1)
		{
			countDownText.setText(getResources().getString(R.string.start));
			// Speed mode has no third info line, so it is cleared.
			info3Text.setText("");
			info1Text.setText(getResources().getString(R.string.challenge_high_speed));
			info2Text.setText(getResources().getString(R.string.my_high_speed) + " = " + SplashActivity.highSpeed);
			infoLayout.setVisibility(View.VISIBLE);
			infoLayout.startAnimation(fabOpenAnim);
			newRecordText.setVisibility(View.GONE);
			newRecordText.startAnimation(newRecordHideAnim);
			SplashActivity.infoVisible = true;
			// removeMessages before each send keeps a single chain of message 3 (and of 9 below),
			// even if onStart runs many times. A second chain would poll twice as often.
			handler.removeMessages(3);
			handler.sendEmptyMessage(3);
			handler.removeMessages(9);
			// Starts the one-second job (case 9) one second from now.
			handler.sendEmptyMessageDelayed(9, 1000);
		}
		else
		{
			if (!SplashActivity.gameInProgress)
			{
				countDownText.setText(getResources().getString(R.string.start));
				info1Text.setText(getResources().getString(R.string.point_level) + " " + String.valueOf(SplashActivity.level));
				info2Text.setText(getResources().getString(R.string.point_speed) + " = " + String.valueOf(SplashActivity.ballSpeed));
				// The obstacle line shows the stored count plus two; for example an obstacleCount
				// of 3 is shown as 5.
				info3Text.setText(getResources().getString(R.string.point_obstacle) + " = " + String.valueOf(SplashActivity.obstacleCount + 2));
				infoLayout.setVisibility(View.VISIBLE);
				infoLayout.startAnimation(fabOpenAnim);
				newRecordText.startAnimation(newRecordHideAnim);
				SplashActivity.infoVisible = true;
				handler.removeMessages(3);
				handler.sendEmptyMessage(3);
			}
			// In record mode the one-second job is restarted even when the panel is not shown.
			handler.removeMessages(9);
			handler.sendEmptyMessageDelayed(9, 1000);
		}
	}

	/** 
     * Releases the shared sound pools.
     */
	private void releaseMedia()
	{
		// Each pool is released and its static field set to null, in this order. If any call
		// throws, for example because a pool is already null, the catch finishes the activity with
		// the slide-out animation, and the pools after the failing one are left as they are.
		try {
			SplashActivity.buttonClickSoundPool.release();
			SplashActivity.buttonClickSoundPool = null;
			SplashActivity.bubbleSoundPool.release();
			SplashActivity.bubbleSoundPool = null;
			SplashActivity.hammeringSoundPool.release();
			SplashActivity.hammeringSoundPool = null;
			SplashActivity.openSoundPool.release();
			SplashActivity.openSoundPool = null;
			SplashActivity.bulletShotSoundPool.release();
			SplashActivity.bulletShotSoundPool = null;
			SplashActivity.bulletCollisionSoundPool.release();
			SplashActivity.bulletCollisionSoundPool = null;
			SplashActivity.introSoundPool.release();
			SplashActivity.introSoundPool = null;
		}
		catch (Exception e) {
			finish();
			overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
		}
	}
	
	boolean storePurchase(Purchase p)
	{
		// Keeps the purchase data on SplashActivity. It always returns true, so the listener goes
		// on to the SKU check.
		SplashActivity.purchaseData = p.getData();
		return true;
	}

	private void purchaseItem(String sku)
	{
		try
		{
			// Asks the billing service (API version 3) for a buy intent for an "inapp" item,
			// passing purchaseData as the extra string. The returned PendingIntent is only tested
			// for presence. The purchase flow itself is started through billingHelper with request
			// code 1001, and its result comes back through onActivityResult.
			Bundle buyIntentBundle = SplashActivity.billingService.getBuyIntent(3, getPackageName(), sku, "inapp", SplashActivity.purchaseData);
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			if (pendingIntent != null)
			{
				SplashActivity.billingHelper.launchPurchaseFlow(this, sku, 1001, mPurchaseFinishedListener, SplashActivity.purchaseData);
			}
			else
			{
				// No buy intent was returned: a centered short toast reports that the purchase
				// failed, and nothing else changes.
				SplashActivity.toastText = getResources().getString(R.string.ma_purchasefailed);
				SplashActivity.toast = Toast.makeText(getApplicationContext(), SplashActivity.toastText, Toast.LENGTH_SHORT);
				SplashActivity.toast.setGravity(Gravity.CENTER, 0, 0);
				// The toast's root view is cast to a ViewGroup and its first child to a TextView
				// so the text can be enlarged to 16dip. Every toast in this class uses the same
				// steps.
				SplashActivity.rootView = (ViewGroup) SplashActivity.toast.getView();
				SplashActivity.messageView = (TextView) SplashActivity.rootView.getChildAt(0);
				SplashActivity.messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				SplashActivity.toast.show();
			}
		}
		catch (Exception e)
		{
			// Any exception from the billing calls gives the same failure toast as a missing buy
			// intent.
			SplashActivity.toastText = getResources().getString(R.string.ma_purchasefailed);
			SplashActivity.toast = Toast.makeText(getApplicationContext(), SplashActivity.toastText, Toast.LENGTH_SHORT);
			SplashActivity.toast.setGravity(Gravity.CENTER, 0, 0);
			SplashActivity.rootView = (ViewGroup) SplashActivity.toast.getView();
			SplashActivity.messageView = (TextView) SplashActivity.rootView.getChildAt(0);
			SplashActivity.messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			SplashActivity.toast.show();
		}
	}

	// Activity result callback
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// With no billing helper, the result is dropped entirely, including the Activity default
		// handling.
		if (SplashActivity.billingHelper == null) return;

		// billingHelper gets the result first (request 1001 from purchaseItem). Only results it
		// does not claim go to the Activity default.
		if (!SplashActivity.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// Purchase finished listener callback
	BillingHelper.OnPurchaseFinishedListener mPurchaseFinishedListener = new BillingHelper.OnPurchaseFinishedListener() 
	{
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) 
		{
			// The helper may be gone by the time this callback fires; then the result is ignored.
			if (SplashActivity.billingHelper == null) return;

			// Failed or cancelled purchases show nothing and change no state.
			if (!result.isFailure()) 
			{
				if (purchase == null || storePurchase(purchase)) 
				{
					String localSKU = purchase.getSku();
					// The no-ads flag is granted only when the finished SKU matches both the SKU
					// this screen asked for and SplashActivity.productId.
					if (localSKU.equals(getSku()))
					{
						if (localSKU.equals(SplashActivity.productId))
						{
							// The flag is stored under NoAds01. The noAdsFlag == 0 checks before
							// each interstitial use it, and the drawer item uses it to refuse a
							// second purchase.
							SplashActivity.noAdsFlag = 1;
							SplashActivity.prefsEditor.putInt("NoAds01", SplashActivity.noAdsFlag);
							SplashActivity.prefsEditor.commit();

							SplashActivity.toastText = getResources().getString(R.string.ma_startgame);
							SplashActivity.toast = Toast.makeText(getApplicationContext(), SplashActivity.toastText, Toast.LENGTH_SHORT);
							SplashActivity.toast.setGravity(Gravity.CENTER, 0, 0);
							SplashActivity.rootView = (ViewGroup) SplashActivity.toast.getView();
							SplashActivity.messageView = (TextView) SplashActivity.rootView.getChildAt(0);
							SplashActivity.messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
							SplashActivity.toast.show();
						}
					}
				}
			} 
		}
	};

    /**
     * Handles the drawer items, the Pause and Exit dialogs and the mode buttons.
     */
	View.OnClickListener clickListener = new View.OnClickListener() 
	{
    	@Override
        public void onClick(View v) 
    	{
    		// Each case works from v.getId(); ids with no case fall through to default and do
    		// nothing.
    		switch (v.getId())
    		{
        	case R.id.tv_noads:
        	case R.id.iv_noads:
        		// Any value of 1 or more counts as already purchased, and no purchase is started.
        		if (SplashActivity.noAdsFlag >= 1)
        		{
            		SplashActivity.toastText = getResources().getString(R.string.ma_alreadypurchased);
    				SplashActivity.toast = Toast.makeText(getApplicationContext(), SplashActivity.toastText, Toast.LENGTH_SHORT);
    				SplashActivity.toast.setGravity(Gravity.CENTER, 0, 0);
    				SplashActivity.rootView = (ViewGroup) SplashActivity.toast.getView();
    				SplashActivity.messageView = (TextView) SplashActivity.rootView.getChildAt(0);
    				SplashActivity.messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    				SplashActivity.toast.show();
       
        		}
        		else
        		{
        			// sku is stored before the purchase starts so the finish listener can match
        			// it.
        			sku = SplashActivity.productId;
	        		purchaseItem(SplashActivity.productId);
        		}
        		// The drawer closes after either branch, so the toast or the purchase screen is
        		// seen over the game.
        		drawerLayout.closeDrawers();
        		break;
        	case R.id.tv_sns:
        	case R.id.iv_sns:
            	drawerLayout.closeDrawers();
        		String title = getResources().getString(R.string.sns_title);
        		String contents = getResources().getString(R.string.sns_contents) 
        				+ getResources().getString(R.string.app_url);
        	    Intent snsIntent = new Intent(Intent.ACTION_SEND);
        	    snsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	    snsIntent.putExtra(Intent.EXTRA_TEXT, contents);
        	    snsIntent.setType("text/plain");
        	    // createChooser shows the app picker on every share, with the sns_title string as
        	    // its heading. The shared text is the share message followed by the store link.
        	    Intent shareIntent = Intent.createChooser(snsIntent, title);
        	    startActivity(shareIntent);
            	break;
        	case R.id.tv_brivovio:
        	case R.id.iv_brivovio:
        		// Start brivovio activity.
                startActivity(SplashActivity.developerUrlIntent);
                // The slide animation is applied to the opening of the developer page.
                overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_slide_out_bottom);
                drawerLayout.closeDrawers();
        		break;
        	case R.id.ibPause:
    			// The game is paused before the dialog appears. Continue only resets the label to
    			// start, so play resumes on the next start tap.
    			SplashActivity.gamePaused = true;
				// dialogBuilder is shared and keeps its settings between uses. Each dialog in this
				// class sets its message and both buttons again, which replaces whatever the last
				// dialog left.
				SplashActivity.dialogBuilder.setMessage(getResources().getString(R.string.exit)).setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.b_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                    	// Set a starting point on the screen label.
                    	countDownText.setText(getResources().getString(R.string.start));
                    }
                })
                .setPositiveButton(getResources().getString(R.string.b_exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) 
                    {
                    	SplashActivity.gameRunning = false;
						SplashActivity.activityResumed = false;
                    	// Interstitials appear only for users without the no-ads flag, and only on
                    	// every second exit. adSkipCount goes 0 to 1 on the first exit without an
                    	// ad; on the second exit the ad is shown (or loaded if not ready) and the
                    	// count goes back to 0.
                    	if (SplashActivity.noAdsFlag == 0)
                    	{
    						if (SplashActivity.adSkipCount >= 1)
    						{
    							if (SplashActivity.interstitialAd.isLoaded())
    		                		SplashActivity.interstitialAd.show();
    		                	else
    		                		SplashActivity.interstitialAd.loadAd(SplashActivity.adRequest);
    							SplashActivity.adSkipCount = 0;
    						}
    						else
    							SplashActivity.adSkipCount++;
                    	}
                    	// Setting exitRequested before calling onBackPressed sends that call down
                    	// its leaving branch instead of showing another confirm dialog.
                    	SplashActivity.exitRequested = true;
                		onBackPressed();
                    }
                });
                SplashActivity.dialog = SplashActivity.dialogBuilder.create();
                SplashActivity.dialog.show();
        		break;
        	case R.id.ibMenu:
    			// The game is paused before the drawer opens; the drawer listener does nothing
    			// itself.
    			SplashActivity.gamePaused = true;
            	drawerLayout.openDrawer(drawer);
        		break;
        	case R.id.ibAudio:
        		// A 50 ms vibration confirms the tap, then soundSetting toggles between 1 and 0
        		// and is saved under SOUND.
        		SplashActivity.vibrator.vibrate(50L);
        		if (SplashActivity.soundSetting == 1)
        		{
        			SplashActivity.soundSetting = 0;
        			audioButton.setImageResource(R.drawable.audio_off_18);
        		}
        		else
        		{
        			SplashActivity.soundSetting = 1;
        			audioButton.setImageResource(R.drawable.audio_on_18);
        		}
    			SplashActivity.prefsEditor.putInt("SOUND", SplashActivity.soundSetting);
    			SplashActivity.prefsEditor.commit();
        		break;
        	case R.id.ibBall:
		        ballButton.startAnimation(ballSwingAnim);
		        // The setting cycles 1, 2, 3, 4, 5 and back to 1; for example 5 becomes 6, which
		        // wraps to 1. It is saved under BALL.
		        SplashActivity.ballSetting++;
		        if (SplashActivity.ballSetting >= 6)
		        	SplashActivity.ballSetting = 1;
		        switch (SplashActivity.ballSetting)
		        {
					case 1:
						ballButton.setImageResource(R.drawable.ball_round0);
						break;
					case 2:
						ballButton.setImageResource(R.drawable.ball_round1);
						break;
					case 3:
						ballButton.setImageResource(R.drawable.ball_round00);
						break;
					case 4:
						ballButton.setImageResource(R.drawable.ball_album1);
						break;
					case 5:
						ballButton.setImageResource(R.drawable.ball_toys0);
						break;
		        }
    			SplashActivity.prefsEditor.putInt("BALL", SplashActivity.ballSetting);
    			SplashActivity.prefsEditor.commit();
        		break;
        	case R.id.btnSpeed:
        		// A tap on the mode that is already active does nothing. While a game is running,
        		// switching needs confirmation because it throws away the current scores.
        		if (SplashActivity.gameMode != 1)
        		{
        			SplashActivity.gamePaused = true;
        			if (SplashActivity.gameInProgress)
        			{
        				SplashActivity.dialogBuilder.setMessage(getResources().getString(R.string.ongame_nochange)).setCancelable(false)
        	            .setNegativeButton(getResources().getString(R.string.b_continue), new DialogInterface.OnClickListener() {
        	                public void onClick(DialogInterface dialog, int id) {
        	                }
        	            })
        	            .setPositiveButton(getResources().getString(R.string.b_change), new DialogInterface.OnClickListener() {
        	                public void onClick(DialogInterface dialog, int id) {
    	        				// Confirming raises restartRequested and clears game over, exit
    	        				// and new-record state. Both shown and current scores are zeroed
    	        				// in speed and record, so a stale value does not animate back up
    	        				// through message 11.
    	        				SplashActivity.restartRequested = true;
    	        				SplashActivity.gameInProgress = false;
    	        				SplashActivity.gameOver = false;
    	        				SplashActivity.exitRequested = false;
    	        				SplashActivity.newRecordReached = false;
    	        				SplashActivity.shownSpeed = 0;
    	        				SplashActivity.currentSpeed = 0;
    	        				currentSpeedText.setText(String.valueOf(SplashActivity.shownSpeed));
    	        				highSpeedText.setText(String.valueOf(SplashActivity.highSpeed));
    	        				SplashActivity.shownRecord = 0;
    	        				SplashActivity.currentRecord = 0;
    	        				currentRecordText.setText(String.valueOf(SplashActivity.shownRecord));
    	        				highRecordText.setText(String.valueOf(SplashActivity.highRecord));
    	        				countDownText.setText(getResources().getString(R.string.start));
    	        				info3Text.setText("");
    	        				info1Text.setText(getResources().getString(R.string.challenge_high_speed));
    	        				info2Text.setText(getResources().getString(R.string.my_high_speed) + " = " + SplashActivity.highSpeed);
    	        				// The mode and the highlight colors are switched together, so the
    	        				// red score always belongs to the active mode.
    	        				SplashActivity.gameMode = 1;
    	        				currentSpeedText.setTextColor(getResources().getColor(R.color.red));
    	        			    currentRecordText.setTextColor(getResources().getColor(R.color.TextColor));
    	        				SplashActivity.roundCleared = false;
    	        				speedButton.setTextColor(getResources().getColor(R.color.bg_white));
    	        				speedButton.setBackgroundColor(getResources().getColor(R.color.orange));
    	        				recordButton.setTextColor(getResources().getColor(R.color.bg_white));
    	        				recordButton.setBackgroundColor(getResources().getColor(R.color.bg_black));
    	        				infoLayout.setVisibility(View.VISIBLE);
    	        				infoLayout.startAnimation(fabOpenAnim);
    	        				SplashActivity.infoVisible = true;
    	        				handler.removeMessages(3);
    	        				handler.sendEmptyMessage(3);
    	        				// Speed mode has no countdown, so its label is cleared and the
    	        				// message 10 chain is stopped.
    	        				bestRecordText.setText("");
    	        				handler.removeMessages(10);
        	                }
        	            });
        				SplashActivity.dialog = SplashActivity.dialogBuilder.create();
        				SplashActivity.dialog.show();
        			}
        			else
        			{
        				// No game is running, so no scores need resetting; only the panel, mode
        				// and colors switch to speed mode.
        				countDownText.setText(getResources().getString(R.string.start));
        				bestRecordText.setText("");
        				info3Text.setText("");
        				info1Text.setText(getResources().getString(R.string.challenge_high_speed));
        				info2Text.setText(getResources().getString(R.string.my_high_speed) + " = " + SplashActivity.highSpeed);
        				infoLayout.setVisibility(View.VISIBLE);
        				infoLayout.startAnimation(fabOpenAnim);
        				SplashActivity.infoVisible = true;
        				handler.removeMessages(3);
        				handler.sendEmptyMessage(3);
        				SplashActivity.gameMode = 1;
        				currentSpeedText.setTextColor(getResources().getColor(R.color.red));
        				currentRecordText.setTextColor(getResources().getColor(R.color.TextColor));
        				SplashActivity.roundCleared = false;
        				speedButton.setTextColor(getResources().getColor(R.color.bg_white));
        				speedButton.setBackgroundColor(getResources().getColor(R.color.orange));
        				recordButton.setTextColor(getResources().getColor(R.color.bg_white));
        				recordButton.setBackgroundColor(getResources().getColor(R.color.bg_black));
        			}
            	}
        		break;
        	case R.id.btnRecord:
        		// Mirror of the speed-mode switch for record mode (gameMode 2). It also resets
        		// ballSpeed to 20 and starts the countdown chain (message 10) one second later.
        		if (SplashActivity.gameMode != 2)
        		{
        			SplashActivity.gamePaused = true;
        			if (SplashActivity.gameInProgress)
        			{
        				SplashActivity.dialogBuilder.setMessage(getResources().getString(R.string.ongame_nochange)).setCancelable(false)
        	            .setNegativeButton(getResources().getString(R.string.b_continue), new DialogInterface.OnClickListener() {
        	                public void onClick(DialogInterface dialog, int id) {
        	                }
        	            })
        	            .setPositiveButton(getResources().getString(R.string.b_change), new DialogInterface.OnClickListener() {
        	                public void onClick(DialogInterface dialog, int id) {
    	        				SplashActivity.restartRequested = true;
    	        				SplashActivity.gameInProgress = false;
    	        				SplashActivity.gameOver = false;
    	        				SplashActivity.exitRequested = false;
    	        				SplashActivity.newRecordReached = false;
    	        				SplashActivity.shownSpeed = 0;
    	        				SplashActivity.currentSpeed = 0;
    	        				currentSpeedText.setText(String.valueOf(SplashActivity.shownSpeed));
    	        				highSpeedText.setText(String.valueOf(SplashActivity.highSpeed));
    	        				SplashActivity.shownRecord = 0;
    	        				SplashActivity.currentRecord = 0;
    	        				currentRecordText.setText(String.valueOf(SplashActivity.shownRecord));
    	        				highRecordText.setText(String.valueOf(SplashActivity.highRecord));
    	        				// ballSpeed is reset before the info lines are built, so the panel
    	        				// shows the starting speed of 20.
    	        				SplashActivity.ballSpeed = 20;
    	        				countDownText.setText(getResources().getString(R.string.start));
    	        				info1Text.setText(getResources().getString(R.string.point_level) + " " + String.valueOf(SplashActivity.level));
    	        				info2Text.setText(getResources().getString(R.string.point_speed) + " = " + String.valueOf(SplashActivity.ballSpeed));
    	        				info3Text.setText(getResources().getString(R.string.point_obstacle) + " = " + String.valueOf(SplashActivity.obstacleCount + 2));
    	        				SplashActivity.gameMode = 2;
    	        				currentSpeedText.setTextColor(getResources().getColor(R.color.TextColor));
    	        			    currentRecordText.setTextColor(getResources().getColor(R.color.red));
    	        				SplashActivity.roundCleared = false;
    	        				speedButton.setTextColor(getResources().getColor(R.color.bg_white));
    	        				speedButton.setBackgroundColor(getResources().getColor(R.color.bg_black));
    	        				recordButton.setTextColor(getResources().getColor(R.color.bg_white));
    	        				recordButton.setBackgroundColor(getResources().getColor(R.color.orange));
    	        				infoLayout.setVisibility(View.VISIBLE);
    	        				infoLayout.startAnimation(fabOpenAnim);
    	        				SplashActivity.infoVisible = true;
    	        				handler.removeMessages(3);
    	        				handler.sendEmptyMessage(3);
    	        				handler.removeMessages(10);
    	        				handler.sendEmptyMessageDelayed(10, 1000);
        	                }
        	            });
    					SplashActivity.dialog = SplashActivity.dialogBuilder.create();
    					SplashActivity.dialog.show();
        			}
        			else
        			{
        				// No game is running: the panel, mode and colors switch without a confirm
        				// dialog, and the countdown chain restarts after removeMessages so only
        				// one chain exists.
        				SplashActivity.roundCleared = false;
        				SplashActivity.ballSpeed = 20;
        				countDownText.setText(getResources().getString(R.string.start));
        				bestRecordText.setText("");
        				info1Text.setText(getResources().getString(R.string.point_level) + " " + String.valueOf(SplashActivity.level));
        				info2Text.setText(getResources().getString(R.string.point_speed) + " = " + String.valueOf(SplashActivity.ballSpeed));
        				info3Text.setText(getResources().getString(R.string.point_obstacle) + " = " + String.valueOf(SplashActivity.obstacleCount + 2));
        				infoLayout.setVisibility(View.VISIBLE);
        				infoLayout.startAnimation(fabOpenAnim);
        				SplashActivity.infoVisible = true;
        				handler.removeMessages(3);
        				handler.sendEmptyMessage(3);
        				SplashActivity.gameMode = 2;
        				currentSpeedText.setTextColor(getResources().getColor(R.color.TextColor));
        				currentRecordText.setTextColor(getResources().getColor(R.color.red));
        				speedButton.setTextColor(getResources().getColor(R.color.bg_white));
        				speedButton.setBackgroundColor(getResources().getColor(R.color.bg_black));
        				recordButton.setTextColor(getResources().getColor(R.color.bg_white));
        				recordButton.setBackgroundColor(getResources().getColor(R.color.orange));
        				// The earlier chain is removed first; two chains of message 10 would count
        				// down twice per second.
        				handler.removeMessages(10);
        				handler.sendEmptyMessageDelayed(10, 1000);
        			}
        		}
        		break;
        	default:
        		break;
    		}
        }
    };
	
	/**
	 * Restarts the main loop and the score animation.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Starts the 300 ms main loop (message 2) and the score animation (message 11) 10 ms after
		// the screen resumes.
		handler.sendEmptyMessageDelayed(2, 10);
		handler.sendEmptyMessageDelayed(11, 10);
		SplashActivity.activityResumed = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// These two chains repost themselves, so they must be removed here. Otherwise each resume
		// would add another chain and the loops would run several times faster.
		handler.removeMessages(2);
		handler.removeMessages(11);
		SplashActivity.gamePaused = true;
		SplashActivity.activityResumed = false;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Same cleanup as onPause, covering the case where onStop runs without a matching resume
		// in between.
		handler.removeMessages(2);
		handler.removeMessages(11);
		SplashActivity.gamePaused = true;
		SplashActivity.activityResumed = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// A null token removes every pending message and callback. This ends the self-reposting
		// chains 3, 9 and 10, which onPause leaves running.
		handler.removeCallbacksAndMessages(null);
		SplashActivity.gameRunning = false;
		SplashActivity.activityResumed = false;
	}
	
	@Override
	public void onBackPressed()
	{
		// exitRequested is set only by the exit paths (dialog buttons and game-over handlers).
		// Only then does the screen actually close and release the sound pools.
		if (SplashActivity.exitRequested)
		{
			super.onBackPressed();
			
			// Release media
			releaseMedia();
			
			this.finish();				            
			// Play an animation
			this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
		}
		else
		{
			// askForReview is turned on by the version check once more than 31 days have passed
			// since AppCommentDate. While it is on, Back shows the review dialog instead of the
			// exit confirm.
			if (SplashActivity.askForReview)
			{
				// Ask the user for a review before leaving
				SplashActivity.dialogBuilder.setMessage(getResources().getString(R.string.ma_reviewexit))
	            .setPositiveButton(getResources().getString(R.string.cd_review_yes), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int id) 
	                {
	                	//Review
	                    Intent intent = new Intent(Intent.ACTION_VIEW);
	                    intent.setData(Uri.parse(getResources().getString(R.string.app_url)));
	                    startActivity(intent);
	                    overridePendingTransition(R.anim.anim_slide_in_top, R.anim.anim_slide_out_bottom);

	                    SplashActivity.askForReview = false;
		    			// Either answer stores today's date, which restarts the 31-day interval,
		    			// and then calls the Activity implementation directly, so the
		    			// exitRequested check above is not repeated.
		    			SplashActivity.prefsEditor.putString("AppCommentDate", SplashActivity.dateText);
		    			SplashActivity.prefsEditor.commit();
		    			GamePlayActivity.super.onBackPressed();
	                }
	            })
	            .setNegativeButton(getResources().getString(R.string.cd_review_no), new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int id) 
	                {
						SplashActivity.askForReview = false;
		    			SplashActivity.prefsEditor.putString("AppCommentDate", SplashActivity.dateText);
		    			SplashActivity.prefsEditor.commit();
		    			GamePlayActivity.super.onBackPressed();
	                }
	            });

				SplashActivity.dialog = SplashActivity.dialogBuilder.create();
				SplashActivity.dialog.show();
			}
			else
			{
				// Ask the user if they want to exit
		    	SplashActivity.gamePaused = true;
		        // The confirm dialog cannot be dismissed by tapping outside; the user must pick
		        // continue or exit.
		        SplashActivity.dialogBuilder.setMessage(getResources().getString(R.string.exit)).setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.b_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	countDownText.setText(getResources().getString(R.string.start));
                    }
                })
                .setPositiveButton(getResources().getString(R.string.b_exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	SplashActivity.gameRunning = false;
						SplashActivity.activityResumed = false;
                    	// Same every-second-exit interstitial rule as the pause dialog.
                    	if (SplashActivity.noAdsFlag == 0)
                    	{
    						if (SplashActivity.adSkipCount >= 1)
    						{
    							if (SplashActivity.interstitialAd.isLoaded())
    		                		SplashActivity.interstitialAd.show();
    		                	else
    		                		SplashActivity.interstitialAd.loadAd(SplashActivity.adRequest);
    							SplashActivity.adSkipCount = 0;
    						}
    						else
    							SplashActivity.adSkipCount++;
                    	}
                    	SplashActivity.exitRequested = true;
		    			// A second call, now with exitRequested set, takes the leaving branch.
		    			onBackPressed();
                    }
                });

		        SplashActivity.dialog = SplashActivity.dialogBuilder.create();
		        SplashActivity.dialog.show();
			}
		}
    }

    /**
	 * Handler that drives the game screen's loops and timers.
	 */
	Handler handler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			// Message codes: 2 main loop, 3 info bar watch, 4/5 speed game over, 6 hide new-record
			// label, 7/8 record game over, 9 one-second job, 10 countdown, 11 score count-up, 12
			// retry or exit wait. All run on the thread that created the handler.
			switch(msg.what)
			{
				// Main loop
				case 2:
					if (SplashActivity.gameMode == 1)
					{
				    	if (!SplashActivity.newRecordReached)
				    	{
				    		// This fires once per game because newRecordReached latches it. It
				    		// needs an earlier high above 0, so the very first game never shows
				    		// the label. Example: with highSpeed 35, the label appears when
				    		// shownSpeed reaches 36 and hides 2 s later through message 6.
				    		if ((SplashActivity.shownSpeed > SplashActivity.highSpeed) && (SplashActivity.highSpeed > 0))
				    		{
					        	SplashActivity.newRecordVisible = true;
				    			newRecordText.setVisibility(View.VISIBLE);
				    			newRecordText.startAnimation(newRecordShowAnim);
				    			handler.removeMessages(6);
				    			handler.sendEmptyMessageDelayed(6, 2000);
								SplashActivity.newRecordReached = true;
				    		}
				    	}
						// On game over the loop stops reposting itself and hands off to message 4.
						// A retry from message 5 restarts it.
						if (SplashActivity.gameOver)
							handler.sendEmptyMessage(4);
						else
				            handler.sendEmptyMessageDelayed(2, 300);
					}
					// Record-mode version of the same check, against highRecord, handing off to
					// message 7. If gameMode is neither 1 nor 2, the loop stops.
					if (SplashActivity.gameMode == 2)
					{
				    	if (!SplashActivity.newRecordReached)
				    	{
				    		if ((SplashActivity.shownRecord > SplashActivity.highRecord) && (SplashActivity.highRecord > 0))
				    		{
					        	SplashActivity.newRecordVisible = true;
				    			newRecordText.setVisibility(View.VISIBLE);
				    			newRecordText.startAnimation(newRecordShowAnim);
				    			handler.removeMessages(6);
				    			handler.sendEmptyMessageDelayed(6, 2000);
								SplashActivity.newRecordReached = true;
				    		}
				    	}
						if (SplashActivity.gameOver)
							handler.sendEmptyMessage(7);
						else
				            handler.sendEmptyMessageDelayed(2, 300);
					}
					break;
					
				// Hide the information bar (paused)
				case 3:
					// Polls every 300 ms while the bar counts as visible. Once infoVisible is
					// cleared, the bar is hidden with the close animation and polling stops until
					// something sends 3 again.
					if (SplashActivity.infoVisible)
					{
						handler.removeMessages(3);
						handler.sendEmptyMessageDelayed(3, 300);
					}
					else
					{
						infoLayout.setVisibility(View.GONE);
						infoLayout.startAnimation(fabCloseAnim);
					}
					break;
					
				// Speed game over message
				case 4:
					// Both choice flags are cleared before the result message appears, so message
					// 5 waits for a fresh choice rather than reusing the last game's.
					SplashActivity.retrySelected = false;
					SplashActivity.exitSelected = false;
					if (SplashActivity.newRecordReached)
						SplashActivity.activityHelper.showMessage(getResources().getString(R.string.proud_my_record_to_sns),
								"", 2);
					else
						SplashActivity.activityHelper.showMessage(getResources().getString(R.string.notrecord), "", 2);
					// Cleared here because the message text has already been chosen.
					SplashActivity.newRecordReached = false;
					handler.sendEmptyMessage(5);
					break;
					
				case 5:
					// Polls every 100 ms until a choice is made. Exit is checked first, so it wins
					// if both flags are set.
					if (SplashActivity.exitSelected)
					{
						SplashActivity.gameRunning = false;
						SplashActivity.activityResumed = false;
						// The speed high is saved on both exit and retry, and only if it was
						// beaten.
						if (SplashActivity.currentSpeed > SplashActivity.highSpeed)
						{
							SplashActivity.highSpeed = SplashActivity.currentSpeed;
			    			SplashActivity.prefsEditor.putInt("HIGH_SPEED", SplashActivity.highSpeed);
			    			SplashActivity.prefsEditor.commit();
						}
						
						if (SplashActivity.noAdsFlag == 0)
						{
							if (SplashActivity.adSkipCount >= 1)
							{
								if (SplashActivity.interstitialAd.isLoaded())
			                		SplashActivity.interstitialAd.show();
			                	else
			                		SplashActivity.interstitialAd.loadAd(SplashActivity.adRequest);
								SplashActivity.adSkipCount = 0;
							}
							else
								SplashActivity.adSkipCount++;
						}
						
	                	SplashActivity.exitRequested = true;
	                    onBackPressed();
					}
					else
					{
						if (SplashActivity.retrySelected)
						{
							if (SplashActivity.currentSpeed > SplashActivity.highSpeed)
							{
								SplashActivity.highSpeed = SplashActivity.currentSpeed;
				    			SplashActivity.prefsEditor.putInt("HIGH_SPEED", SplashActivity.highSpeed);
				    			SplashActivity.prefsEditor.commit();
							}
							// The retry path zeroes both shown and current speed and leaves the
							// game paused until the start tap. It then restarts the main loop (2)
							// and the count-up (11), which game over had stopped.
							SplashActivity.gameOver = false;
							SplashActivity.exitRequested = false;
							SplashActivity.gamePaused = true;
							SplashActivity.newRecordReached = false;
							bestRecordText.setText("");
							SplashActivity.shownSpeed = 0;
							SplashActivity.currentSpeed = 0;
							currentSpeedText.setText(String.valueOf(SplashActivity.shownSpeed));
							highSpeedText.setText(String.valueOf(SplashActivity.highSpeed));
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessage(11);
							
							if (SplashActivity.noAdsFlag == 0)
							{
								if (SplashActivity.adSkipCount >= 1)
								{
									if (SplashActivity.interstitialAd.isLoaded())
				                		SplashActivity.interstitialAd.show();
				                	else
				                		SplashActivity.interstitialAd.loadAd(SplashActivity.adRequest);
									SplashActivity.adSkipCount = 0;
								}
								else
									SplashActivity.adSkipCount++;
							}
							
							countDownText.setText(getResources().getString(R.string.start));
							info3Text.setText("");
							info1Text.setText(getResources().getString(R.string.challenge_high_speed));
							info2Text.setText(getResources().getString(R.string.my_high_speed) + " = " + SplashActivity.highSpeed);
							infoLayout.setVisibility(View.VISIBLE);
							infoLayout.startAnimation(fabOpenAnim);
							SplashActivity.infoVisible = true;
							handler.removeMessages(3);
							handler.sendEmptyMessage(3);
						}
						else
							handler.sendEmptyMessageDelayed(5, 100);
					}
					break;
					
				case 6:
					// Clears the flag and hides the label; this is sent 2 s after a new record
					// appears and once from onCreate.
					SplashActivity.newRecordVisible = false;
					newRecordText.setVisibility(View.GONE);
					newRecordText.startAnimation(newRecordHideAnim);
					break;
											
				// Record game over message
				case 7:
					// The record game is over, so the countdown chain stops.
					handler.removeMessages(10);
					SplashActivity.retrySelected = false;
					SplashActivity.exitSelected = false;
					if (SplashActivity.newRecordReached)
						SplashActivity.activityHelper.showMessage(getResources().getString(R.string.proud_my_record_to_sns),
								"", 2);
					else
						SplashActivity.activityHelper.showMessage(getResources().getString(R.string.notrecord), "", 2);
					SplashActivity.newRecordReached = false;
					handler.sendEmptyMessage(8);
					break;
					
				case 8:
					// Record-mode counterpart of message 5: it polls every 100 ms and saves
					// highRecord when beaten.
					if (SplashActivity.exitSelected)
					{
						SplashActivity.gameRunning = false;
						SplashActivity.activityResumed = false;
						if (SplashActivity.currentRecord > SplashActivity.highRecord)
						{
							SplashActivity.highRecord = SplashActivity.currentRecord;
			    			SplashActivity.prefsEditor.putInt("HIGH_RECORD", SplashActivity.highRecord);
			    			SplashActivity.prefsEditor.commit();
						}
						
						if (SplashActivity.noAdsFlag == 0)
						{
							if (SplashActivity.adSkipCount >= 1)
							{
								if (SplashActivity.interstitialAd.isLoaded())
			                		SplashActivity.interstitialAd.show();
			                	else
			                		SplashActivity.interstitialAd.loadAd(SplashActivity.adRequest);
								SplashActivity.adSkipCount = 0;
							}
							else
								SplashActivity.adSkipCount++;
						}
						
	                	SplashActivity.exitRequested = true;
	                    onBackPressed();
					}
					else
					{
						if (SplashActivity.retrySelected)
						{
							if (SplashActivity.currentRecord > SplashActivity.highRecord)
							{
								SplashActivity.highRecord = SplashActivity.currentRecord;
				    			SplashActivity.prefsEditor.putInt("HIGH_RECORD", SplashActivity.highRecord);
				    			SplashActivity.prefsEditor.commit();
							}
							SplashActivity.gameOver = false;
							SplashActivity.exitRequested = false;
							SplashActivity.gamePaused = true;
							SplashActivity.newRecordReached = false;
							bestRecordText.setText("");
							SplashActivity.shownRecord = 0;
							SplashActivity.currentRecord = 0;
							currentRecordText.setText(String.valueOf(SplashActivity.shownRecord));
							highRecordText.setText(String.valueOf(SplashActivity.highRecord));
							handler.sendEmptyMessage(2);
							handler.sendEmptyMessage(11);
							
							if (SplashActivity.noAdsFlag == 0)
							{
								if (SplashActivity.adSkipCount >= 1)
								{
									if (SplashActivity.interstitialAd.isLoaded())
				                		SplashActivity.interstitialAd.show();
				                	else
				                		SplashActivity.interstitialAd.loadAd(SplashActivity.adRequest);
									SplashActivity.adSkipCount = 0;
								}
								else
									SplashActivity.adSkipCount++;
							}
							
							SplashActivity.ballSpeed = 20;
							countDownText.setText(getResources().getString(R.string.start));
							info1Text.setText(getResources().getString(R.string.point_level) + " " + String.valueOf(SplashActivity.level));
		    				info2Text.setText(getResources().getString(R.string.point_speed) + " = " + String.valueOf(SplashActivity.ballSpeed));
		    				info3Text.setText(getResources().getString(R.string.point_obstacle) + " = " + String.valueOf(SplashActivity.obstacleCount + 2));
							infoLayout.setVisibility(View.VISIBLE);
							infoLayout.startAnimation(fabOpenAnim);
							SplashActivity.infoVisible = true;
							handler.removeMessages(3);
							handler.sendEmptyMessage(3);
							// The next record game starts again from 62 seconds, and the countdown
							// chain restarts at once.
							SplashActivity.remainingSeconds = 62;
							handler.sendEmptyMessage(10);
						}
						else
							handler.sendEmptyMessageDelayed(8, 100);
					}
					break;
					
				// 1 second job
				case 9:
					// When a round is cleared and the panel is hidden, the panel for the next
					// level is shown. A current record above the in-memory high is written to
					// storage under HIGH_RECORD; highRecord in memory is left unchanged.
					if (!SplashActivity.infoVisible && SplashActivity.roundCleared)
					{
						countDownText.setText(getResources().getString(R.string.start));
						info1Text.setText(getResources().getString(R.string.point_level) + " " + String.valueOf(SplashActivity.level));
	    				info2Text.setText(getResources().getString(R.string.point_speed) + " = " + String.valueOf(SplashActivity.ballSpeed));
	    				info3Text.setText(getResources().getString(R.string.point_obstacle) + " = " + String.valueOf(SplashActivity.obstacleCount + 2));
						infoLayout.setVisibility(View.VISIBLE);
						infoLayout.startAnimation(fabOpenAnim);
						if (SplashActivity.currentRecord > SplashActivity.highRecord)
						{
			    			SplashActivity.prefsEditor.putInt("HIGH_RECORD", SplashActivity.currentRecord);
			    			SplashActivity.prefsEditor.commit();
						}
						SplashActivity.infoVisible = true;
						handler.removeMessages(3);
						handler.sendEmptyMessage(3);
					}
					// Share when my practice is over
					else if (SplashActivity.shareRequested)
					{
						SplashActivity.shareRequested = false;
	                	String title = getResources().getString(R.string.sns_title);
	                	String contents = null;
	                	// The score goes in parentheses after the mode's lead text; for example a
	                	// currentSpeed of 42 adds "(42) " before the closing text and store link.
	                	if (SplashActivity.gameMode == 1)
	                		contents = getResources().getString(R.string.sns_contents0)
	                				+ "(" + String.valueOf(SplashActivity.currentSpeed) + ") "
			        				+ getResources().getString(R.string.sns_contents2) 
			        				+ getResources().getString(R.string.app_url);
	                	else
	                		contents = getResources().getString(R.string.sns_contents1)
	                				+ "(" + String.valueOf(SplashActivity.currentRecord) + ") "
		        				+ getResources().getString(R.string.sns_contents2) 
		        				+ getResources().getString(R.string.app_url);
	                    Intent intent = new Intent(Intent.ACTION_SEND);
	                    intent.addCategory(Intent.CATEGORY_DEFAULT);
	                    intent.putExtra(Intent.EXTRA_TEXT, contents);
	                    intent.setType("text/plain");
	                    Intent shareIntent = Intent.createChooser(intent, title);
	                    startActivity(shareIntent);
					}
					// This job reposts itself every second until removed, whichever branch ran.
					handler.sendEmptyMessageDelayed(9, 1000);
					break;
					
				// 1 second counter down
				case 10:
					// A tick counts down only while play is live: not paused, not over, not
					// exiting, not sharing and the round not cleared. The chain keeps reposting
					// even when these conditions stop ticks.
					if (!SplashActivity.gamePaused && !SplashActivity.gameOver && !SplashActivity.exitRequested &&
						!SplashActivity.shareRequested && !SplashActivity.roundCleared)
					{
						if (SplashActivity.gameMode == 2)
						{
							SplashActivity.remainingSeconds--;
							// Starting at 62 gives one blank tick at 61. Then 60 down to 0 are
							// shown, and below 0 the label is blank again.
							if (SplashActivity.remainingSeconds > 60)
								bestRecordText.setText("");
							else
							{
								if (SplashActivity.remainingSeconds >= 0)
									bestRecordText.setText(String.valueOf(SplashActivity.remainingSeconds));
								else
									bestRecordText.setText("");
							}
						}
					}
					// The chain continues in speed mode as well; the mode switches remove it with
					// removeMessages(10).
					handler.sendEmptyMessageDelayed(10, 1000);
					break;
					
				// Score animations
				case 11:
					if (SplashActivity.gameMode == 1)
					{
						// The shown value climbs by 1 per tick toward the current score, for
						// example from 0 to 40 in at least 40 ticks, about 200 ms at 5 ms each.
						// The chain stops on game over, and a retry restarts it.
						if (SplashActivity.shownSpeed < SplashActivity.currentSpeed)
							SplashActivity.shownSpeed++;
						currentSpeedText.setText(String.valueOf(SplashActivity.shownSpeed));
						if (!SplashActivity.gameOver)
			            	handler.sendEmptyMessageDelayed(11, 5);
					}
					if (SplashActivity.gameMode == 2)
					{
						// Record mode counts up the same way with a 3 ms delay.
						if (SplashActivity.shownRecord < SplashActivity.currentRecord)
							SplashActivity.shownRecord++;
						currentRecordText.setText(String.valueOf(SplashActivity.shownRecord));
						if (!SplashActivity.gameOver)
			            	handler.sendEmptyMessageDelayed(11, 3);
					}
					break;
					
				case 12:
					// Polls every 100 ms: retry only resets the label to start, while exit applies
					// the interstitial rule and leaves.
					if (SplashActivity.retrySelected)
					{
						// Show first screen
						countDownText.setText(getResources().getString(R.string.start));
					}
					else
					{
						if (SplashActivity.exitSelected)
						{
							SplashActivity.gameRunning = false;
							SplashActivity.activityResumed = false;
							if (SplashActivity.noAdsFlag == 0)
							{
								if (SplashActivity.adSkipCount >= 1)
								{
									if (SplashActivity.interstitialAd.isLoaded())
				                		SplashActivity.interstitialAd.show();
				                	else
				                		SplashActivity.interstitialAd.loadAd(SplashActivity.adRequest);
									SplashActivity.adSkipCount = 0;
								}
								else
									SplashActivity.adSkipCount++;
							}
		                	SplashActivity.exitRequested = true;
		                    onBackPressed();
						}
						else
				            handler.sendEmptyMessageDelayed(12, 100);
					}
					break;
			}
		}
	};
	
    /**
     * Drawer listener; nothing is done when the drawer changes.
     */
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() 
    {
		// Empty; slide progress does not affect the game.
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) 
		{
		}
		
		// Empty; drawer state changes are ignored.
		@Override
		public void onDrawerStateChanged(int newState) 
		{
		}
		
		// Empty; the game is paused by the menu button before the drawer opens.
		@Override
		public void onDrawerOpened(View drawerView) 
		{
			
		}
		
		// Empty; closing the drawer does not resume play, so the user taps start again.
		@Override
		public void onDrawerClosed(View drawerView) 
		{
			
		}
	};
	
    /*
     * Background task to check if the app is already the latest version.
     */
    private class VersionCheckTask extends AsyncTask<String, Void, String> 
    {
        /**
         * Adds nothing to the default pre-execute step.
         */
        @Override
        protected void onPreExecute() 
        {
        	super.onPreExecute();
        }

        @Override
		protected String doInBackground(String... params) 
		{
            // Runs off the main thread; params is empty because the task is started with no
            // arguments.
            return fetchLatestVersion(params);
        }

        @Override
        protected void onPostExecute(String result) 
        {
            // Runs on the main thread, where it can show the update dialog.
            applyLatestVersion(result);
        }
        
        protected String fetchLatestVersion(String... params)
        {
            // Loads the store page at app_url with "&hl=en" added so the page text is in English,
            // allowing up to 30 s for the request. It then finds each element whose own text
            // contains "Current Version" and takes the text of its sibling elements. When there
            // are several siblings, the last one read wins.
            String result = null;
        	
        	try
        	{
                // Check Google Play server for the latest version
	            Document doc = Jsoup.connect(getResources().getString(R.string.app_url) + "&hl=en")
        			.timeout(30000)
        			.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
        			.referrer("http://www.google.com")
        			.get();
		
        		if (doc != null)
        		{
	                // Use a selector to get the correct node in the DOM tree.
	                for (Element version : doc.getElementsContainingOwnText("Current Version")) 
	                {
	                	if (version.siblingElements() != null)
	                	{
		                	for (Element e : version.siblingElements())
		                	{
		                		// Retrieve the version and save it.
			                	latestVersion = e.text();
		                	}
	                	}
	                }
        		}
        		
        		// If no element matched, latestVersion keeps its earlier value, which is null on a
        		// fresh activity.
        		result = latestVersion;
            } 
            catch (Exception e) 
            {
            	// Any network or parse failure yields null, which makes applyLatestVersion do
            	// nothing.
            	latestVersion = null;
           		result = latestVersion;
            }

        	return result;
		}
		
        protected void applyLatestVersion(String result)
        {
            // The latestVersion field, set in fetchLatestVersion, decides whether anything
            // happens; with no version found there is neither an update dialog nor a review check.
            if (latestVersion != null)
            {
	            latestVersion = result;
	            
	            // Get the current version number to see if we are out of date.
	            try 
	            {
	                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	                currentVersion = pInfo.versionName;
	            } 
	            catch (PackageManager.NameNotFoundException e) 
	            {
	                // If the package cannot be found, the installed version counts as equal to the
	                // latest, so no update dialog appears.
	                currentVersion = latestVersion;
	            }
	
	            // Comparison is exact string equality; for example "1.2" and "1.2.0" count as
	            // different and trigger the update dialog.
	            if (!(currentVersion.equals(latestVersion)))
            	{
            		// The update dialog cannot be cancelled and has only one button. It opens the
            		// store page and finishes this screen.
            		SplashActivity.dialogBuilder.setMessage(getResources().getString(R.string.version_update)).setCancelable(false)
                       .setPositiveButton(getResources().getString(R.string.go_update), new DialogInterface.OnClickListener() 
                       {
                           public void onClick(DialogInterface dialog, int id) 
                           {
	    	                	//Now for Google play store
	    	                    Intent intent = new Intent(Intent.ACTION_VIEW);
	    	                    intent.setData(Uri.parse(getResources().getString(R.string.app_url)));
	    	                    startActivity(intent);
	    	                    finish();
                           }
                       });
            		
     		        AlertDialog alert = SplashActivity.dialogBuilder.create();
     		        alert.show();
            	}
            	else
            	{
            		// Ask for a review once more than a month has passed
            		long interval = daysBetween(SplashActivity.dateText, SplashActivity.commentDateText);
    				// Example: 2,764,800,000 ms between the dates gives 32 days, which is over 31,
    				// so the next Back press shows the review dialog.
    				if (interval > 31) SplashActivity.askForReview = true;
            	}

	            // Calls the AsyncTask default post-execute step after the result is handled.
	            super.onPostExecute(result);
            }
        }
	}

	public long daysBetween(String date1, String date2)
    {
		// Returns date1 minus date2 in whole days. Long division truncates toward zero, so 1.9
		// days counts as 1, and the result is negative when date1 is the earlier date.
		long daysBetween = 0;
        Date startDate = null, endDate = null;
        long startDateToMilliSecond = 0, endDateToMilliSecond = 0, diffDateToMilliSecond = 0;
      
        try
        {
        	// Blank or null inputs give 0 before any parsing.
        	if (date1 == null || date1.equals("")) return 0;
        	if (date2 == null || date2.equals("")) return 0;
        	
	        // The pattern and locale must match those used in onCreate to write dateText; English
	        // month names are needed for the MMM field.
	        SimpleDateFormat sdFormat = new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss", new Locale("en", "US"));
	        startDate = sdFormat.parse(date1);
	        endDate = sdFormat.parse(date2); 
	        // convert to milliseconds
	        startDateToMilliSecond = startDate.getTime();
	        endDateToMilliSecond = endDate.getTime();
	        // find the difference between 2 dates
	        diffDateToMilliSecond = startDateToMilliSecond - endDateToMilliSecond;
	        // 86,400,000 is the number of milliseconds in a day (24 × 60 × 60 × 1000).
	        daysBetween = diffDateToMilliSecond / 86400000;
        }
        catch(ParseException e)
        {
        	// Unparsable dates count as zero days
        }
      
        // A parse failure returns 0 days, so the review prompt stays off.
        return daysBetween;
    }
    
	// Fields
    private GameView gameView;
    /**
     * Shows the stored high speed; it is refreshed on mode switches and speed retries.
     */
    private TextView highSpeedText;
    /**
     * Red in record mode; counted up by message 11 toward currentRecord.
     */
    private TextView currentRecordText;
    /**
     * Shows the stored high record; it is refreshed on mode switches and record retries.
     */
    private TextView highRecordText;
    private ImageButton pauseButton;
    private ImageButton menuButton;
    private ImageButton audioButton;
    private ImageButton ballButton;
    private Button speedButton;
    private Button recordButton;
    /**
     * The level or challenge panel, shown with fabOpenAnim and hidden by message 3 once
     * infoVisible is cleared.
     */
    private LinearLayout infoLayout;
    private TextView info1Text;
    private TextView info2Text;
    private TextView info3Text;
    /**
     * Set to the start text whenever the game waits for a start tap; drawn at half opacity.
     */
    private TextView countDownText;
    /**
     * In record mode it shows the remaining seconds from 60 to 0; other paths clear it.
     */
    private TextView bestRecordText;
    private TextView newRecordText;
    /**
     * Red in speed mode; counted up by message 11 toward currentSpeed.
     */
    private TextView currentSpeedText;
    /**
     * Shows the new-record label; hidden again 2 s later by message 6.
     */
    private Animation newRecordShowAnim;
    private Animation newRecordHideAnim;
    /**
     * Plays on each tap of the ball button before the icon changes.
     */
    private Animation ballSwingAnim;
}
