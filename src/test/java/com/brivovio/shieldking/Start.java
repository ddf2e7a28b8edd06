/*
 * Runs the app from the splash screen into the game screen and writes a PNG of each to
 * target/start.
 */
package com.brivovio.shieldking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches the game as its host does on a phone-sized display, from
 * SplashActivity to the game screen, and saves what each screen shows under target/start/.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    /**
     * Ninety frames give the splash screen time to draw. Game.start then hands over to the game
     * screen, which gets sixty frames before its capture.
     */
    @Test
    public void run() throws Exception
    {
        ActivityController<SplashActivity> splash = Game.splash();
        Game.frames(90);
        save(splash.get(), "splash.png");
        ActivityController<GamePlayActivity> game = Game.start(splash);
        Game.frames(60);
        save(game.get(), "gameplay.png");
        Game.finish(game);
    }

    private static void save(Activity activity, String name) throws Exception
    {
        // The decor view is measured and laid out at exactly the display size (1080 × 2340 here)
        // so that the whole window fits the bitmap it draws into.
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start", name);
        // Creates target/start if it does not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("saved " + file);
    }
}
