package com.brivovio.shieldking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;

import com.android.vending.billing.StandInBillingService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the game as the app does, and drives its looper, frames and touches. */
class Game
{
    static final StandInBillingService billing = new StandInBillingService();

    /** Registers the billing stand-in and creates SplashActivity, as the host does at launch. */
    static ActivityController<SplashActivity> splash()
    {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), billing);
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    /** Runs the splash until it starts the game screen, then creates that screen from its intent. */
    static ActivityController<GamePlayActivity> start() throws Exception
    {
        return start(splash());
    }

    static ActivityController<GamePlayActivity> start(final ActivityController<SplashActivity> splash) throws Exception
    {
        Intent next = until(new Callable<Intent>()
        {
            public Intent call()
            {
                return shadowOf(splash.get()).getNextStartedActivity();
            }
        }, 20000);
        splash.pause().stop().destroy();
        return Robolectric.buildActivity(GamePlayActivity.class, next).setup();
    }

    /** Idles the main looper in 16 ms frames, drawing the window between them, until the call
     * gives a non-null, non-false answer; fails after the given real-time bound. */
    static <T> T until(Callable<T> condition, long boundMillis) throws Exception
    {
        long end = System.currentTimeMillis() + boundMillis;
        while (true)
        {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            frames(1);
            Thread.sleep(2);
        }
    }

    static void frames(int count)
    {
        for (int i = 0; i < count; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Draws frames until the game screen's drawer is open, or closed. */
    static void waitDrawer(Activity activity, final boolean open) throws Exception
    {
        final DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        final View drawer = activity.findViewById(R.id.drawer);
        until(new Callable<Boolean>()
        {
            public Boolean call()
            {
                draw(drawer);
                return layout.isDrawerOpen(drawer) == open && layout.isDrawerVisible(drawer) == open;
            }
        }, 30000);
    }

    static void draw(View view)
    {
        View root = view.getRootView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A declared field of the game's own classes, opened for reading and writing. */
    static Field field(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Ends GameView's render and logic loops for good, and waits for both threads to end. */
    static void stopLoops(long boundMillis) throws Exception
    {
        SplashActivity.gameRunning = false;
        for (String name : new String[] {"renderThread", "logicThread"})
        {
            Thread thread = (Thread) field(GameView.class, name).get(null);
            thread.join(boundMillis);
            assertFalse(thread.isAlive());
        }
    }

    static void finish(ActivityController<?> controller)
    {
        if (!controller.get().isDestroyed())
            controller.pause().stop().destroy();
    }
}
