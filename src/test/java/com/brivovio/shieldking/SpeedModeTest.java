/*
 * Robolectric tests for speed mode, the mode the game screen opens in. In this mode each bounce
 * off the top raises the shown speed and the ball's speed, and the best value is stored as
 * HIGH_SPEED. The tests cover a full game with share, retry and exit, holding the ball while
 * paused, the paddle's reach, sound only while audio is on, and how long the new-record label
 * shows. They drive the game with touches through the Game helper or step the main shot by hand
 * after stopping the loops, reading static GameView fields by reflection. The After method checks
 * that the render and logic threads end once the activity is finished.
 */
package com.brivovio.shieldking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class SpeedModeTest
{
    private ActivityController<GamePlayActivity> game;

    private GamePlayActivity start() throws Exception
    {
        game = Game.start();
        return game.get();
    }

    @After
    public void finishStopsGameThreads() throws Exception
    {
        if (game == null)
            return;
        // Both threads are read before finishing, so the test joins the threads that were actually
        // running. Each must stop within 2 s.
        Thread[] threads = {(Thread) get(null, "renderThread"), (Thread) get(null, "logicThread")};
        Game.finish(game);
        for (Thread thread : threads)
        {
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void speedGamePlaysThroughShareRetryAndExit() throws Exception
    {
        GamePlayActivity a = start();
        GameView view = a.findViewById(R.id.gameView);
        View info = a.findViewById(R.id.LLInfo);
        View label = a.findViewById(R.id.tvNewRecord);
        // Before the first launch, the info panel shows the start prompt, the speed challenge and
        // a high speed of 0, and the intro sound has played.
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(a.getString(R.string.start), text(a, R.id.tvCountDown));
        assertEquals(a.getString(R.string.challenge_high_speed), text(a, R.id.tvInfo1));
        assertEquals(a.getString(R.string.my_high_speed) + " = 0", text(a, R.id.tvInfo2));
        assertTrue(shadowOf(SplashActivity.introSoundPool).wasResourcePlayed(R.raw.intro));

        float paddle = (Float) get(null, "blueStickX");
        Game.touch(view, MotionEvent.ACTION_DOWN, 500, 1500);
        Game.touch(view, MotionEvent.ACTION_MOVE, 620, 1400);
        // The paddle moves by the finger's x distance: 620 − 500 = 120. The y change is ignored.
        assertEquals(paddle + 120, (Float) get(null, "blueStickX"), 0.01f);
        Game.touch(view, MotionEvent.ACTION_UP, 620, 1400);
        assertFalse(SplashActivity.gamePaused);
        // Releasing the press launches the game unpaused, with 11 shots.
        assertEquals(11, shots().size());
        Game.until(() -> drag(view, false) && info.getVisibility() == View.GONE, 5000);
        Game.until(() -> drag(view, false) && SplashActivity.currentSpeed >= 1
                && text(a, R.id.tvCurrSpeed).equals(String.valueOf(SplashActivity.currentSpeed)), 10000);

        // Moving the paddle away from the ball loses it and ends the game.
        Game.until(() -> drag(view, true) && SplashActivity.gameOver, 30000);
        int first = SplashActivity.currentSpeed;
        AlertDialog over = gameOver(null);
        assertEquals(a.getString(R.string.notrecord), shadowOf(over).getMessage().toString());
        assertEquals(View.GONE, label.getVisibility());
        assertTrue(shadowOf(SplashActivity.bulletShotSoundPool).wasResourcePlayed(R.raw.bullet_shot));
        long clicked = SystemClock.uptimeMillis();
        over.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent chooser = Game.until(() -> shadowOf(a).getNextStartedActivity(), 5000);
        // The share chooser must open within 1100 ms of the click.
        assertTrue(SystemClock.uptimeMillis() - clicked <= 1100);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        // Example: a speed of 7 gives sns_contents0 + "(7) " + sns_contents2 + app_url.
        assertEquals(a.getString(R.string.sns_contents0) + "(" + first + ") " + a.getString(R.string.sns_contents2)
                + a.getString(R.string.app_url), send.getStringExtra(Intent.EXTRA_TEXT));
        // After sharing, a new game-over dialog is shown. Seventy frames later no second activity
        // has started.
        over = gameOver(over);
        Game.frames(70);
        assertNull(shadowOf(a).getNextStartedActivity());
        // Retry saves the first speed as the high speed and shows no interstitial ad.
        over.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.until(() -> info.getVisibility() == View.VISIBLE, 5000);
        assertEquals(String.valueOf(first), text(a, R.id.tvHighSpeed));
        assertEquals(first, SplashActivity.prefs.getInt("HIGH_SPEED", 0));
        assertEquals("0", text(a, R.id.tvCurrSpeed));
        assertEquals(0, SplashActivity.interstitialAd.shown);

        launch(view);
        assertEquals(11, shots().size());
        Game.until(() -> drag(view, false) && SplashActivity.currentSpeed > first, 30000);
        // Beating the saved high speed shows the new-record label.
        Game.until(() -> drag(view, false) && label.getVisibility() == View.VISIBLE, 5000);
        Game.until(() -> drag(view, true) && SplashActivity.gameOver, 30000);
        int second = SplashActivity.currentSpeed;
        over = gameOver(over);
        // A new record changes the dialog message. Exit then finishes the activity, shows the
        // interstitial ad once and leaves a fresh ad loaded.
        assertEquals(a.getString(R.string.proud_my_record_to_sns), shadowOf(over).getMessage().toString());
        over.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Game.until(() -> a.isFinishing(), 5000);
        assertEquals(second, SplashActivity.prefs.getInt("HIGH_SPEED", 0));
        assertEquals(1, SplashActivity.interstitialAd.shown);
        assertTrue(SplashActivity.interstitialAd.isLoaded());
    }

    @Test
    public void ballHoldsWhilePausedAndGoesOnWithoutAJump() throws Exception
    {
        GamePlayActivity a = start();
        GameView view = a.findViewById(R.id.gameView);
        // The same array object that the game writes to, so later reads see live positions.
        float[] ys = (float[]) get(null, "ballYs");
        launch(view);
        game.pause();
        // The short sleep lets the pause take effect before the ball is placed.
        Thread.sleep(50);
        // Ball 0 is placed at y 900, heading down at 20, with the paddle far away. While paused it
        // must not move for 1.5 s.
        place(540, 900, 0, 20);
        drag(view, true);
        Thread.sleep(1500);
        assertEquals(900, ys[0], 0f);

        game.resume();
        long resumed = System.currentTimeMillis();
        float jump = 0, last = 900;
        for (long now = resumed; now < resumed + 1000; now = System.currentTimeMillis())
        {
            // The paddle stays away at first, so a ball thrown far down is lost.
            if (now > resumed + 100)
                drag(view, false);
            // Records the largest change in y between polls.
            jump = Math.max(jump, Math.abs(ys[0] - last));
            last = ys[0];
            Game.frames(1);
        }
        // After resume the ball must move, but by less than 200 in any single poll, so the paused
        // time is not made up in one jump.
        assertTrue("ball jumped " + jump, jump > 0 && jump < 200);
        assertFalse(SplashActivity.gameOver);
        assertEquals(11, shots().size());
    }

    @Test
    public void topBounceScoresSpeedsUpAndSoundsOnlyWhileOn() throws Exception
    {
        GamePlayActivity a = start();
        GameView view = a.findViewById(R.id.gameView);
        // With the loops stopped, only topBounce moves the ball. The launch itself plays one
        // click.
        Game.stopLoops(2000);
        launch(view);
        ShadowSoundPool click = shadowOf(SplashActivity.buttonClickSoundPool);
        assertEquals(1, click.getResourcePlaybacks(R.raw.button_click).size());
        topBounce();
        // One top bounce raises the speed count from 0 to 1 and the ball speed from 20 to 21. The
        // ball now heads down with a velocity of length 21, and the click sound plays again.
        assertEquals(1, SplashActivity.currentSpeed);
        assertEquals(21, SplashActivity.ballSpeed);
        float dy = (Float) get(null, "ballDy");
        assertTrue(dy > 0);
        assertEquals(21, Math.hypot((Float) get(null, "ballDx"), dy), 0.01);
        assertEquals(2, click.getResourcePlaybacks(R.raw.button_click).size());
        assertEquals(1, get(null, "pinkBonusState"));
        // The pink bonus goes from state 1 to 2 on a draw and returns to 0 after that.
        Game.draw(view);
        assertEquals(2, get(null, "pinkBonusState"));
        Game.until(() -> text(a, R.id.tvCurrSpeed).equals("1") && (Integer) get(null, "pinkBonusState") == 0, 5000);

        // With audio turned off, the next bounce still counts (speed 2, ball speed 22) but adds no
        // click.
        a.findViewById(R.id.ibAudio).performClick();
        topBounce();
        assertEquals(2, SplashActivity.currentSpeed);
        assertEquals(22, SplashActivity.ballSpeed);
        assertEquals(2, click.getResourcePlaybacks(R.raw.button_click).size());
        Game.until(() -> text(a, R.id.tvCurrSpeed).equals("2"), 5000);
    }

    @Test
    public void paddleReturnsBallOnlyWithinItsExtent() throws Exception
    {
        GamePlayActivity a = start();
        GameView view = a.findViewById(R.id.gameView);
        Game.stopLoops(2000);
        float paddle = (Float) get(null, "blueStickX");
        float line = (Float) get(null, "blueStickY");
        launch(view);
        // A second launch adds no balls. All 11 wait at the paddle's x, 100 above its line.
        launch(view);
        assertEquals(11, shots().size());
        float[] xs = (float[]) get(null, "ballXs");
        float[] ys = (float[]) get(null, "ballYs");
        for (int i = 0; i <= 10; i++)
            assertEquals(paddle + "," + (line - 100), xs[i] + "," + ys[i]);

        // Audio is turned off here, so the loss below must play no bullet-shot sound.
        a.findViewById(R.id.ibAudio).performClick();
        Object ball = mainShot();
        float bottom = (Float) get(ball, "bottomBound");
        float left = (Float) get(null, "blueStickLeft");
        float right = (Float) get(null, "blueStickRight");
        // Just above the bottom bound, the paddle's left and right ends still return the ball
        // upward.
        step(left, bottom - 1, 0, 20);
        assertTrue((Float) get(null, "ballDy") < 0);
        step(right, bottom - 1, 0, 20);
        assertTrue((Float) get(null, "ballDy") < 0);
        assertFalse((Boolean) get(ball, "landed"));

        // One pixel beyond the right end, the ball is marked as landed. It then keeps falling,
        // with ballDy staying positive, until the game ends within 100 steps.
        step(right + 1, bottom - 1, 0, 20);
        assertTrue((Boolean) get(ball, "landed"));
        for (int i = 0; i < 100 && !SplashActivity.gameOver; i++)
        {
            assertTrue((Float) get(null, "ballDy") > 0);
            step();
        }
        assertTrue(SplashActivity.gameOver);
        assertTrue(shots().isEmpty());
        assertFalse(SplashActivity.gameInProgress);
        assertFalse(shadowOf(SplashActivity.bulletShotSoundPool).wasResourcePlayed(R.raw.bullet_shot));
    }

    @Test
    public void newRecordLabelShowsOnlyAboveSavedHighSpeedForTwoSeconds() throws Exception
    {
        // Stores a saved high speed of 1 in SK_DB before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("SK_DB", Context.MODE_PRIVATE)
                .edit().putInt("HIGH_SPEED", 1).commit();
        GamePlayActivity a = start();
        View label = a.findViewById(R.id.tvNewRecord);
        assertEquals("1", text(a, R.id.tvHighSpeed));
        assertEquals(a.getString(R.string.my_high_speed) + " = 1", text(a, R.id.tvInfo2));
        Game.stopLoops(2000);
        launch(a.findViewById(R.id.gameView));
        topBounce();
        Game.until(() -> text(a, R.id.tvCurrSpeed).equals("1"), 5000);
        // Reaching speed 1 only ties the saved value, so the label stays hidden.
        Game.frames(25);
        assertEquals(View.GONE, label.getVisibility());

        // Speed 2 is above 1, so the label shows and must hide again after about two seconds (1950
        // to 2100 ms).
        topBounce();
        Game.until(() -> label.getVisibility() == View.VISIBLE, 5000);
        long shown = SystemClock.uptimeMillis();
        Game.until(() -> label.getVisibility() == View.GONE, 10000);
        long lasted = SystemClock.uptimeMillis() - shown;
        assertTrue("label lasted " + lasted, lasted >= 1950 && lasted <= 2100);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object get(Object owner, String name) throws Exception
    {
        // A null owner means a static GameView field.
        return Game.field(owner == null ? GameView.class : owner.getClass(), name).get(owner);
    }

    private static List<?> shots() throws Exception
    {
        return (List<?>) get(null, "shots");
    }

    /**
     * The tests treat the last entry of the shots list as the main ball.
     */
    private static Object mainShot() throws Exception
    {
        List<?> shots = shots();
        return shots.get(shots.size() - 1);
    }

    private static void launch(GameView view)
    {
        Game.touch(view, MotionEvent.ACTION_DOWN, 540, 1500);
        Game.touch(view, MotionEvent.ACTION_UP, 540, 1500);
    }

    private static void place(float x, float y, float dx, float dy) throws Exception
    {
        ((float[]) get(null, "ballXs"))[0] = x;
        ((float[]) get(null, "ballYs"))[0] = y;
        Game.field(GameView.class, "ballDx").set(null, dx);
        Game.field(GameView.class, "ballDy").set(null, dy);
    }

    private static void step() throws Exception
    {
        Object ball = mainShot();
        Method step = ball.getClass().getDeclaredMethod("step");
        step.setAccessible(true);
        // Offsets of 1 are set before every hand-driven step.
        SplashActivity.offsetX = 1;
        SplashActivity.offsetY = 1;
        step.invoke(ball);
    }

    private static void step(float x, float y, float dx, float dy) throws Exception
    {
        place(x, y, dx, dy);
        step();
    }

    private static void topBounce() throws Exception
    {
        // Ball 0 is placed 10 below the main shot's top bound, moving straight up at the current
        // ball speed.
        step(540, (Float) get(mainShot(), "topBound") + 10, 0, -SplashActivity.ballSpeed);
    }

    // Drags the paddle under the ball, or away to the far edge (the paddle is at most half the view wide).
    private static boolean drag(GameView view, boolean away) throws Exception
    {
        float ball = ((float[]) get(null, "ballXs"))[0], width = (Float) get(null, "viewWidth");
        // Away means the far edge from the ball: 0 when the ball is right of centre, otherwise the
        // full width. The finger then moves from touchDownX by the gap between that target and the
        // paddle. Returning true lets the call be chained with && inside conditions.
        float x = !away ? ball : ball > width / 2 ? 0 : width;
        float finger = (Float) get(null, "touchDownX");
        Game.touch(view, MotionEvent.ACTION_MOVE, finger + x - (Float) get(null, "blueStickX"), 1500);
        return true;
    }

    private static AlertDialog gameOver(final AlertDialog previous) throws Exception
    {
        return Game.until(() ->
        {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Returns null until a showing dialog other than previous appears. This keeps the wait
            // going past a dialog that was already handled.
            return dialog != previous && dialog != null && dialog.isShowing() ? dialog : null;
        }, 10000);
    }
}
