package com.brivovio.shieldking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.View;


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
        assertTrue(SystemClock.uptimeMillis() - start >= 5000);

        final GamePlayActivity activity = game.get();
        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        final View drawer = activity.findViewById(R.id.drawer);
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        activity.findViewById(R.id.ibMenu).performClick();
        assertTrue(SplashActivity.gamePaused);
        Game.waitDrawer(activity, true);
        Game.finish(game);
    }
}
