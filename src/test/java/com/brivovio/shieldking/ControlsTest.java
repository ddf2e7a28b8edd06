/*
 * Robolectric tests that drive GamePlayActivity through the Game helper: drawer items, the audio
 * and ball buttons, the pause and back exit dialogs, and the review prompt. Each test starts the
 * game as the app does via Game.start, taps views or sends touches to gameView, and advances the
 * main looper in 16 ms frames so posted work runs. Results are read from the static SplashActivity
 * fields, the SK_DB preferences and Robolectric's records of started activities, dialogs, sound
 * pools and the vibrator. The last controller started is kept in game so tearDown can destroy it
 * even after a failed assertion.
 */
package com.brivovio.shieldking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class ControlsTest
{
    /**
     * Game.finish skips a controller already destroyed, so tests that finish it themselves are not
     * destroyed twice.
     */
    private ActivityController<GamePlayActivity> game;

    @After
    public void tearDown()
    {
        if (game != null)
            Game.finish(game);
    }

    @Test
    public void drawerItemsShareAndOpenDeveloperPageAndCloseDrawer() throws Exception
    {
        GamePlayActivity activity = start();
        // Each drawer entry is tried through both its text and its icon; click opens the drawer
        // first and waits for it to close after the tap.
        for (int id : new int[] { R.id.tv_sns, R.id.iv_sns })
        {
            click(activity, id);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(activity.getString(R.string.sns_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(activity.getString(R.string.sns_contents) + activity.getString(R.string.app_url),
                    send.getStringExtra(Intent.EXTRA_TEXT));
        }
        for (int id : new int[] { R.id.tv_brivovio, R.id.iv_brivovio })
        {
            click(activity, id);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(activity.getString(R.string.mm_brivovio_url)), view.getData());
            // Opening the page also has to slide the new screen in from the top.
            assertEquals(R.anim.anim_slide_in_top, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        }
    }

    @Test
    public void audioButtonVibratesAndFlipsSavedSoundThatGameAndNewStartFollow() throws Exception
    {
        GamePlayActivity activity = start();
        // Sound is on at the first start, so the intro plays; the later start with sound saved off
        // must not play it.
        assertTrue(shadowOf(SplashActivity.introSoundPool).wasResourcePlayed(R.raw.intro));
        tapAudio(activity, 0, R.drawable.audio_off_18);
        // With sound off, starting play must not play the button click; the same launch after
        // switching back on must play it.
        launch(activity);
        assertFalse(shadowOf(SplashActivity.buttonClickSoundPool).wasResourcePlayed(R.raw.button_click));
        Game.finish(game);

        activity = start();
        // The saved SOUND value of 0 is read back at the new start and sets both the setting and
        // the button image.
        assertEquals(0, SplashActivity.soundSetting);
        assertEquals(R.drawable.audio_off_18, resId(activity, R.id.ibAudio));
        assertFalse(shadowOf(SplashActivity.introSoundPool).wasResourcePlayed(R.raw.intro));
        tapAudio(activity, 1, R.drawable.audio_on_18);
        launch(activity);
        assertTrue(shadowOf(SplashActivity.buttonClickSoundPool).wasResourcePlayed(R.raw.button_click));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void ballButtonStepsSavedBallThatFieldAndNewStartFollow() throws Exception
    {
        // Indexed by ball setting minus one, so setting 3 shows ball_round00.
        int[] images = { R.drawable.ball_round0, R.drawable.ball_round1, R.drawable.ball_round00,
                R.drawable.ball_album1, R.drawable.ball_toys0 };
        GamePlayActivity activity = start();
        assertEquals(images[0], resId(activity, R.id.ibBall));
        // Each tap steps the setting by one and wraps from 5 back to 1; starting at 1, taps give
        // 2, 3, 4, 5, 1, and the extra tap after the loop leaves 2.
        for (int ball : new int[] { 2, 3, 4, 5, 1 })
        {
            activity.findViewById(R.id.ibBall).performClick();
            assertNotNull(activity.findViewById(R.id.ibBall).getAnimation());
            assertEquals(ball, SplashActivity.ballSetting);
            assertEquals(images[ball - 1], resId(activity, R.id.ibBall));
            assertEquals(ball, prefs(activity).getInt("BALL", 0));
            launch(activity);
            assertBallDrawn(activity, images[ball - 1]);
            // Losing the ball and retrying returns the field to a state where the next launch
            // draws the newly chosen ball.
            loseBallAndRetry(activity);
        }
        activity.findViewById(R.id.ibBall).performClick();
        Game.finish(game);

        activity = start();
        // The value 2 saved by the last tap must survive into a fresh start.
        assertEquals(2, SplashActivity.ballSetting);
        assertEquals(images[1], resId(activity, R.id.ibBall));
        launch(activity);
        assertBallDrawn(activity, images[1]);
    }

    @Test
    public void pauseAsksExitContinueReturnsAndExitLeavesWithoutAdTheFirstTime() throws Exception
    {
        GamePlayActivity activity = start();
        // The interstitial count is taken before exiting so the check can show that no ad was
        // shown.
        int shown = SplashActivity.interstitialAd.shown;
        activity.findViewById(R.id.ibPause).performClick();
        assertTrue(SplashActivity.gamePaused);
        AlertDialog dialog = exitDialog(activity);
        // The negative button continues: the dialog closes, the activity stays, and the countdown
        // view shows the start text again.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.start), ((TextView) activity.findViewById(R.id.tvCountDown)).getText().toString());

        activity.findViewById(R.id.ibPause).performClick();
        press(exitDialog(activity), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // Exiting without any retry leaves the interstitial count unchanged.
        assertEquals(shown, SplashActivity.interstitialAd.shown);
    }

    @Test
    public void backAsksExitAndExitAfterRetryShowsInterstitial() throws Exception
    {
        GamePlayActivity activity = start();
        launch(activity);
        loseBallAndRetry(activity);
        int shown = SplashActivity.interstitialAd.shown;
        activity.onBackPressed();
        assertTrue(SplashActivity.gamePaused);
        press(exitDialog(activity), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // After one retry, exiting raises the interstitial count by exactly one.
        assertEquals(shown + 1, SplashActivity.interstitialAd.shown);
    }

    @Test
    public void backAsksForDueReviewAndBothAnswersSaveTodayAndLeave() throws Exception
    {
        for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
        {
            GamePlayActivity activity = start();
            // Forcing the review flag makes back ask for a review instead of showing the plain
            // exit dialog.
            SplashActivity.askForReview = true;
            activity.onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.ma_reviewexit), shadowOf(dialog).getMessage().toString());
            int label = button == DialogInterface.BUTTON_POSITIVE ? R.string.cd_review_yes : R.string.cd_review_no;
            assertEquals(activity.getString(label), dialog.getButton(button).getText().toString());
            // An older stored date is written just before the press, so the check below shows the
            // press itself saved the current dateText.
            prefs(activity).edit().putString("AppCommentDate", "01.Jan.2020 00:00:00").commit();
            press(dialog, button);
            // Only the positive answer opens the app's store page; the negative one starts
            // nothing, yet both leave.
            Intent store = shadowOf(activity).getNextStartedActivity();
            if (button == DialogInterface.BUTTON_POSITIVE)
            {
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals(Uri.parse(activity.getString(R.string.app_url)), store.getData());
            }
            else
                assertNull(store);
            assertEquals(SplashActivity.dateText, prefs(activity).getString("AppCommentDate", ""));
            assertFalse(SplashActivity.askForReview);
            assertTrue(activity.isFinishing());
            Game.finish(game);
        }
    }

    private GamePlayActivity start() throws Exception
    {
        game = Game.start();
        return game.get();
    }

    private static SharedPreferences prefs(Activity activity)
    {
        return activity.getSharedPreferences("SK_DB", Activity.MODE_PRIVATE);
    }

    private static int resId(Activity activity, int id)
    {
        // Reads which drawable resource the button's current image was created from.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog exitDialog(Activity activity)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.exit), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        // One frame lets work posted by the click run before the test checks its effects.
        Game.frames(1);
    }

    private static void click(Activity activity, int id) throws Exception
    {
        activity.findViewById(R.id.ibMenu).performClick();
        Game.waitDrawer(activity, true);
        activity.findViewById(id).performClick();
        Game.waitDrawer(activity, false);
    }

    private static void tapAudio(Activity activity, int sound, int image)
    {
        activity.findViewById(R.id.ibAudio).performClick();
        assertTrue(shadowOf(SplashActivity.vibrator).isVibrating());
        // Each tap must vibrate for 50 ms, the setting, the image and the saved SOUND must agree,
        // and after four 16 ms frames, 64 ms in all, the vibration has ended.
        assertEquals(50, shadowOf(SplashActivity.vibrator).getMilliseconds());
        assertEquals(sound, SplashActivity.soundSetting);
        assertEquals(image, resId(activity, R.id.ibAudio));
        // The -1 default makes a missing SOUND key fail rather than pass as 0.
        assertEquals(sound, prefs(activity).getInt("SOUND", -1));
        Game.frames(4);
        assertFalse(shadowOf(SplashActivity.vibrator).isVibrating());
    }

    private static void launch(Activity activity)
    {
        View field = activity.findViewById(R.id.gameView);
        // A press and release at the field's horizontal centre, 300 px above its bottom edge.
        Game.touch(field, MotionEvent.ACTION_DOWN, field.getWidth() / 2, field.getHeight() - 300);
        Game.touch(field, MotionEvent.ACTION_UP, field.getWidth() / 2, field.getHeight() - 300);
    }

    private static void loseBallAndRetry(Activity activity) throws Exception
    {
        View field = activity.findViewById(R.id.gameView);
        Game.touch(field, MotionEvent.ACTION_DOWN, field.getWidth() / 2, field.getHeight() - 300);
        // Drags to twice the field width left of its edge, far outside the field, and then waits
        // for the ball to be lost.
        Game.touch(field, MotionEvent.ACTION_MOVE, -2 * field.getWidth(), field.getHeight() - 300);
        final String share = activity.getString(R.string.b_share);
        // Waits up to a minute for a showing dialog whose neutral button reads Share, the
        // game-over message, and presses its positive Retry button.
        press(Game.until(new Callable<AlertDialog>()
        {
            public AlertDialog call()
            {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && share.equals(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString()) ? dialog : null;
            }
        }, 60000), DialogInterface.BUTTON_POSITIVE);
        // Retry is complete only once the game-over state has cleared.
        Game.until(new Callable<Boolean>()
        {
            public Boolean call()
            {
                return !SplashActivity.gameOver;
            }
        }, 20000);
    }

    private static void assertBallDrawn(Activity activity, int image)
    {
        final List<Bitmap> drawn = new ArrayList<Bitmap>();
        // Draws the field into a 1×1 canvas that keeps only bitmaps 50 px wide, the size the ball
        // is compared at below.
        activity.findViewById(R.id.gameView).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
            {
                if (bitmap.getWidth() == 50)
                    drawn.add(bitmap);
            }
        });
        // The expected ball is the resource scaled to 50×50 with filtering, so sameAs compares
        // pixel for pixel.
        Bitmap expected = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(activity.getResources(), image), 50, 50, true);
        // Required because the loop below would pass if no ball had been drawn at all.
        assertFalse("no ball in the field", drawn.isEmpty());
        for (Bitmap bitmap : drawn)
            assertTrue(expected.sameAs(bitmap));
    }
}
