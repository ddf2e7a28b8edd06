/*
 * Robolectric tests of how the app starts. The splash screen hands over to the game screen after
 * at least five seconds, the menu button pauses the game and opens the drawer, and pressing back
 * during the splash stops the game screen from opening.
 */
package com.brivovio.shieldking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class StartTest
{
    @Test
    public void splashHandsOverAfterFiveSecondsAndMenuOpensDrawer() throws Exception
    {
        long start = SystemClock.uptimeMillis();
        final ActivityController<GamePlayActivity> game = Game.start();
        // Game.start returns only after the splash has waited its five seconds.
        assertTrue(SystemClock.uptimeMillis() - start >= 5000);

        final GamePlayActivity activity = game.get();
        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        final View drawer = activity.findViewById(R.id.drawer);
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        activity.findViewById(R.id.ibMenu).performClick();
        // The menu click pauses the game at once. The drawer is then awaited until it is open.
        assertTrue(SplashActivity.gamePaused);
        Game.waitDrawer(activity, true);
        Game.finish(game);
    }

    @Test
    public void backDuringTheSplashOpensNoGameScreen() throws Exception
    {
        long start = SystemClock.uptimeMillis();
        final ActivityController<SplashActivity> splash = Game.splash();
        // Waits until the background work is done and the five-second start is scheduled.
        Game.until(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= start + 4000, 20000);
        // Back is pressed after the handover is scheduled but before it runs.
        splash.get().onBackPressed();
        Game.finish(splash);
        // Running the main looper six seconds forward passes the scheduled handover, and no
        // activity may start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
