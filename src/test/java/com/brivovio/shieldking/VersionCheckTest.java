package com.brivovio.shieldking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class VersionCheckTest
{
    /**
     * The test asserts that the store intent carries exactly this string; its host and port match
     * the server bound in setUp.
     */
    private static final String URL = "http://127.0.0.1:18931/details?id=com.brivovio.shieldking";
    /**
     * One day in milliseconds, so 40 * DAY backdates the saved comment date by forty days.
     */
    private static final long DAY = 86400000L;

    /**
     * requests and tasksDone are written from server and pool threads, so they are atomics; status
     * and page are volatile for the same reason.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger tasksDone = new AtomicInteger();
    /**
     * Defaults to 200; the not-found test sets 404 before starting the game.
     */
    private volatile int status = 200;
    private volatile String page;
    private HttpServer server;
    private ActivityController<GamePlayActivity> game;

    @Before
    public void setUp() throws Exception
    {
        // Other test runs on this machine may hold the port for a while.
        long end = System.currentTimeMillis() + 60000;
        // Retries binding for up to 60000 ms, sleeping 200 ms per try; once the deadline passes,
        // the assertTrue fails the test instead of looping forever.
        while (server == null)
        {
            try
            {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18931), 0);
            }
            catch (BindException e)
            {
                assertTrue("port 18931 busy", System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                // Counted first, so awaitVersionCheck can show the app made a request even when it
                // is answered with a 404.
                requests.incrementAndGet();
                // page must be set before the game starts; a null page would throw here.
                byte[] body = page.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                // The body is sent with whatever status is set, so the 404 response still holds a
                // version "9.9" page that the game must ignore.
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Same pool as the app asks for; counts finished tasks so a test can wait for the check.
        final Executor pool = AsyncTask.THREAD_POOL_EXECUTOR;
        // Each task runs on the real pool and is counted only after run() returns, so tasksDone >
        // 0 means at least one background task has finished.
        ShadowPausedAsyncTask.overrideExecutor(new Executor()
        {
            public void execute(final Runnable task)
            {
                pool.execute(new Runnable()
                {
                    public void run()
                    {
                        task.run();
                        tasksDone.incrementAndGet();
                    }
                });
            }
        });
    }

    @After
    public void tearDown()
    {
        // game stays null if the test failed before assigning it, so only an assigned game is
        // finished.
        if (game != null)
            Game.finish(game);
        server.stop(0);
    }

    @Test
    public void otherVersionShowsUpdateDialogAndGoUpdateOpensStore() throws Exception
    {
        page = versionPage("9.9");
        game = Game.start();
        final GamePlayActivity activity = game.get();
        // The version check runs off the main thread, so the dialog is awaited with a 20000 limit
        // instead of read at once.
        AlertDialog dialog = Game.until(new Callable<AlertDialog>()
        {
            public AlertDialog call()
            {
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }, 20000);
        assertEquals(activity.getString(R.string.version_update), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.go_update), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Clicking the positive button must start a view intent for URL and finish the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = Game.until(new Callable<Intent>()
        {
            public Intent call()
            {
                return shadowOf(activity).getNextStartedActivity();
            }
        }, 5000);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(URL, store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionAndOldCommentDateAsksForReviewOnBack() throws Exception
    {
        page = versionPage("1.0");
        ActivityController<SplashActivity> splash = Game.splash();
        // The date is written after the splash and before the game starts, forty days in the past,
        // in the same pattern that format and parse use.
        SplashActivity.prefs.edit().putString("AppCommentDate", format(new Date(System.currentTimeMillis() - 40 * DAY))).commit();
        game = Game.start(splash);
        awaitVersionCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        game.get().onBackPressed();
        assertEquals(game.get().getString(R.string.ma_reviewexit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void firstStartSavesTodayAndSameVersionAsksToExitOnBack() throws Exception
    {
        page = versionPage("1.0");
        game = Game.start();
        String saved = SplashActivity.prefs.getString("AppCommentDate", "");
        // The saved date must parse and lie within one minute of now, which shows that a first
        // start stores the current time.
        assertTrue(saved, Math.abs(parse(saved).getTime() - System.currentTimeMillis()) < 60000);
        awaitVersionCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        game.get().onBackPressed();
        assertEquals(game.get().getString(R.string.exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pageNotFoundShowsNothingAndGameGoesOn() throws Exception
    {
        status = 404;
        page = versionPage("9.9");
        game = Game.start();
        awaitVersionCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(game.get().isFinishing());
    }

    @Test
    public void pageWithoutCurrentVersionShowsNothingAndGameGoesOn() throws Exception
    {
        // This page shows "9.9" without a "Current Version" label, so no update must be offered.
        page = "<html><body><div><span>Updated</span><span>9.9</span></div></body></html>";
        game = Game.start();
        awaitVersionCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(game.get().isFinishing());
    }

    private void awaitVersionCheck() throws Exception
    {
        Game.until(new Callable<Boolean>()
        {
            public Boolean call()
            {
                // Any finished pool task counts here, not only the version check.
                return tasksDone.get() > 0;
            }
        }, 20000);
        // After the task ends, two frames pass before the dialog and request asserts are made.
        Game.frames(2);
        assertTrue(requests.get() > 0);
    }

    private static String versionPage(String version)
    {
        // A "Current Version" label followed by a span holding the version, for example "9.9" for
        // the update case and "1.0" for the same-version tests.
        return "<html><body><div><div>Current Version</div><span>" + version + "</span></div></body></html>";
    }

    private static String format(Date date)
    {
        // A fixed pattern and the en-US locale keep month names such as "Jan" the same on any
        // machine; parse uses the same pattern to read the value back.
        return new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss", new Locale("en", "US")).format(date);
    }

    private static Date parse(String text) throws Exception
    {
        return new SimpleDateFormat("dd.MMM.yyyy HH:mm:ss", new Locale("en", "US")).parse(text);
    }
}
