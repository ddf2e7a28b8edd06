/*
 * Robolectric tests for record mode, which the record button turns on: level and ball-speed steps,
 * the countdown shown in the best-record label, block spawning and breaking, scoring, clean-up at
 * time over, switching modes mid-game, and retry after a lost ball. Each test starts the game
 * screen with startRecord. It then either plays live, with play moving a touch so the paddle
 * follows the first ball, or calls stop and drives Block and Shot objects by hand. State is read
 * and written by reflection on static GameView fields and on static SplashActivity fields, so the
 * tests depend on those names. The finish method ends the activity after each test.
 */
package com.brivovio.shieldking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The qualifiers give a 1080 × 2340 pixel screen (360 × 780 dp at 3×), so x = 540 is the
 * horizontal middle of the view used by launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class RecordModeTest
{
    /**
     * Filled in by startRecord; finish ends it after each test and only acts when it is non-null.
     */
    private ActivityController<GamePlayActivity> game;
    private GamePlayActivity activity;
    private GameView view;

    @Test
    public void recordRoundPlaysThroughToTheNextLevel() throws Exception
    {
        startRecord();
        assertBackground(R.color.orange, R.id.btnRecord);
        assertBackground(R.color.bg_black, R.id.btnSpeed);
        assertEquals(activity.getColor(R.color.red), ((TextView) activity.findViewById(R.id.tvCurrRecord)).getCurrentTextColor());
        assertInfo("Level 1", "Speed = 20", "Obstacles = 6");
        // Snapshots taken before launch, so that later checks count only what this round adds.
        int rounds = SplashActivity.roundCount;
        int broken = (Integer) field("blocksBroken");
        long launched = System.currentTimeMillis();
        // A launch already moves the level counters one ahead: level 2 and speed 22, while the
        // obstacle count stays at 6 until the round ends.
        launch();
        assertLevel(2, 22, 6);
        // In record mode the best-record label shows the seconds left; it reads 60 once the info
        // panel has been hidden.
        play(() -> text(R.id.tvBestRecord).equals("60") && !infoShown());
        // About 63 more polls of the play loop let the shown value drop by one second, to 59.
        play(63);
        assertEquals("59", text(R.id.tvBestRecord));
        play(() -> !spawning());
        // The spawner needs at least five seconds to finish placing this round's blocks.
        assertTrue(System.currentTimeMillis() - launched >= 5000);
        // Broken plus still-alive blocks must be exactly the obstacle count of 6, and each spawn
        // plays the bubble sound once.
        assertEquals(6, spawned(broken));
        assertEquals(6, played(SplashActivity.bubbleSoundPool, R.raw.bubble));

        // Setting the clock to zero ends the round without waiting a full minute.
        SplashActivity.remainingSeconds = 0;
        play(() -> SplashActivity.timeOver);
        assertEquals("", text(R.id.tvBestRecord));
        Game.until(() -> SplashActivity.roundCleared, 30000);
        assertTrue(list("shots").isEmpty() && list("blocks").isEmpty());
        // Time over breaks every remaining block, so all six count as broken and each one plays
        // the hammering sound.
        assertEquals(broken + 6, field("blocksBroken"));
        assertEquals(6, played(SplashActivity.hammeringSoundPool, R.raw.hammering));
        // The six broken blocks give 60 points at 10 each (see the next test); the click-sound
        // count minus one is taken as the number of one-point hits. For example, 4 clicks give an
        // expected record of 63.
        int record = 60 + played(SplashActivity.buttonClickSoundPool, R.raw.button_click) - 1;
        assertEquals(record, SplashActivity.currentRecord);
        assertEquals(1, played(SplashActivity.openSoundPool, R.raw.open));
        assertEquals(rounds + 1, SplashActivity.roundCount);
        assertEquals(62, SplashActivity.remainingSeconds);
        Game.until(() -> infoShown() && text(R.id.tvCurrRecord).equals(String.valueOf(record)), 20000);
        // Clearing level 1 raises the obstacle count from 6 to 8.
        assertInfo("Level 2", "Speed = 22", "Obstacles = 8");
        Game.frames(125);
        assertEquals(62, SplashActivity.remainingSeconds);
        assertTrue(infoShown());

        broken = (Integer) field("blocksBroken");
        launch();
        assertLevel(3, 24, 8);
        // The launch puts all 11 shots on the field.
        assertEquals(11, list("shots").size());
        play(() -> text(R.id.tvBestRecord).equals("60") && !infoShown());
        play(() -> !spawning());
        // The second round spawns its 8 obstacles, counted the same way as before.
        assertEquals(8, spawned(broken));
    }

    @Test
    public void blockBreaksAfterFourCountedBouncesIntoABurstThatCloses() throws Exception
    {
        startRecord();
        // With the loops stopped, only the test's own move calls change the block and the ball.
        stop();
        float x = (Float) field("blueStickX");
        // The block sits at the blue paddle's x, halfway between the pink and blue paddle lines.
        float y = ((Float) field("pinkStickY") + (Float) field("blueStickY")) / 2;
        GameView.Block block = view.new Block(activity, x, y, 1);
        set("ballDy", -10f);
        int record = SplashActivity.currentRecord;
        // Ball positions 10 above the centre, on either side, do not count as a bounce.
        move(block, x + 20, y - 10);
        move(block, x - 20, y - 10);
        assertEquals(0, get(block, "bounceCount"));
        // Each pass puts the ball 10 below the centre, which counts a bounce and flips ballDy (-10
        // to 10, then to -10, and so on). It then moves the ball back above, so the next pass can
        // count again.
        for (int i = 1; i <= 4; i++)
        {
            move(block, x + 20, y + 10);
            assertEquals(i, get(block, "bounceCount"));
            assertEquals(i % 2 == 1 ? 10f : -10f, (Float) field("ballDy"), 0f);
            assertEquals(i == 4, get(block, "destroyed"));
            // Only the fourth bounce breaks the block and adds 10 points. The first three each
            // play the bullet-collision sound, and the break plays the hammering sound once.
            assertEquals(i == 4 ? record + 10 : record, SplashActivity.currentRecord);
            if (i < 4)
                move(block, x + 20, y - 10);
        }
        assertEquals(3, played(SplashActivity.bulletCollisionSoundPool, R.raw.bullet_collision));
        assertEquals(1, played(SplashActivity.hammeringSoundPool, R.raw.hammering));

        // The burst uses one of ten row groups, picked by blocksBroken modulo 10. For example, 13
        // breaks select row 3 and the field row3Targets.
        int row = (Integer) field("blocksBroken") % 10;
        List<?> pieces = list("row" + row + "Targets");
        assertEquals(25, pieces.size());
        for (Object piece : pieces)
        {
            assertEquals(x, (Float) get(piece, "centerX"), 0f);
            assertEquals(y, (Float) get(piece, "centerY"), 0f);
            assertEquals(255, get(piece, "alpha"));
        }
        // The bonus marker for this row is placed where the block broke.
        assertEquals(x, ((float[]) field("bonusXs"))[row], 0f);
        assertEquals(y, ((float[]) field("bonusYs"))[row], 0f);
        Method update = GameView.class.getDeclaredMethod("updateGroup", int.class);
        update.setAccessible(true);
        // At scale 0.4, each updateGroup call lowers every piece's alpha by 102 (0.4 × 255): 255
        // goes to 153, then 51, then 0. After the third call the row is no longer active.
        FrameClock.scale = 0.4f;
        for (int i = 1; i <= 3; i++)
        {
            assertTrue((Boolean) field("row" + row + "Active"));
            // The group number passed is 61 plus the row.
            update.invoke(view, 61 + row);
            for (Object piece : pieces)
                assertEquals(new int[] {153, 51, 0}[i - 1], get(piece, "alpha"));
        }
        assertFalse((Boolean) field("row" + row + "Active"));
    }

    @Test
    public void paddleHitScoresOneButTheBallWithdrawnAtTimeOverDoesNot() throws Exception
    {
        startRecord();
        stop();
        float paddleX = (Float) field("blueStickX");
        float paddleY = (Float) field("blueStickY");
        // A shot starting 100 above the paddle. It does not need to be in the shots list, because
        // step moves ball 0 directly.
        GameView.Shot ball = view.new Shot(activity, paddleX, paddleY - 100, 0);
        int record = SplashActivity.currentRecord;
        // A ball 20 above the paddle, moving down at 10, is returned upward at -10. This scores
        // one point and shows the blue bonus at the paddle's x.
        step(ball, paddleX, paddleY - 20);
        assertEquals(-10f, (Float) field("ballDy"), 0f);
        assertEquals(record + 1, SplashActivity.currentRecord);
        assertEquals(1, field("blueBonusState"));
        assertEquals(paddleX, (Float) field("blueBonusX"), 0f);

        // A negative clock makes the next step handle time over. The ball is pinned to the paddle
        // line, touch is turned off and no point is added.
        SplashActivity.remainingSeconds = -1;
        step(ball, paddleX, paddleY - 20);
        assertTrue(SplashActivity.timeOver && SplashActivity.breakAllBlocks && !SplashActivity.touchEnabled);
        assertEquals(paddleY, ((float[]) field("ballYs"))[0], 0f);
        assertEquals(record + 1, SplashActivity.currentRecord);
    }

    @Test
    public void modeChangeMidGameAsksThenClearsTheField() throws Exception
    {
        startRecord();
        launch();
        // A block must be on the field so that the game counts as in progress when the mode button
        // is pressed.
        play(() -> list("blocks").size() > 0);
        activity.findViewById(R.id.btnSpeed).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ongame_nochange), shadowOf(ask).getMessage().toString());
        // The negative answer keeps record mode, and play goes on with all 11 shots.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        play(40);
        assertEquals(2, SplashActivity.gameMode);
        assertEquals(11, list("shots").size());

        activity.findViewById(R.id.btnSpeed).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertLabel(R.string.b_change, ask, AlertDialog.BUTTON_POSITIVE);
        // The positive answer, labelled as a change, switches to speed mode and resets the level,
        // obstacle count and labels.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        play(() -> list("shots").isEmpty() && list("blocks").isEmpty() && !SplashActivity.restartRequested);
        assertEquals(1, SplashActivity.gameMode);
        assertEquals(1, SplashActivity.level);
        assertEquals(4, SplashActivity.obstacleCount);
        assertFalse(SplashActivity.gameInProgress);
        assertFalse(spawning());
        assertBackground(R.color.orange, R.id.btnSpeed);
        assertEquals(activity.getString(R.string.challenge_high_speed), text(R.id.tvInfo1));
        assertEquals("", text(R.id.tvBestRecord));
        // Even 125 frames later, nothing is left from the abandoned record round: the clock is
        // untouched and no block appears.
        Game.frames(125);
        assertEquals(62, SplashActivity.remainingSeconds);
        assertTrue(list("blocks").isEmpty());

        // Speed mode launches all 11 shots but never starts the spawner.
        launch();
        assertEquals(11, list("shots").size());
        assertFalse(spawning());
        assertEquals(1, SplashActivity.level);
        // Record mode must be able to start again on a fresh activity after the switch. The After
        // method ends this second one.
        Game.finish(game);
        startRecord();
    }

    @Test
    public void lostBallEndsTheGameAndRetrySavesTheHighRecord() throws Exception
    {
        startRecord();
        launch();
        stop();
        List<?> shots = list("shots");
        GameView.Shot ball = (GameView.Shot) shots.get(shots.size() - 1);
        float paddleY = (Float) field("blueStickY");
        // One paddle hit first, so the lost game has a score above zero to save.
        step(ball, (Float) field("blueStickX"), paddleY - 20);
        int score = SplashActivity.currentRecord;
        assertTrue(score > 0);
        lose(ball);
        assertTrue(SplashActivity.gameOver);
        // The list fetched before the loss is now empty, so the game clears the same shots list
        // object.
        assertTrue(shots.isEmpty());
        assertFalse(SplashActivity.gameInProgress);
        assertEquals(1, played(SplashActivity.bulletShotSoundPool, R.raw.bullet_shot));

        // Waits for the game-over dialog. Its message, and its exit, share and retry buttons, are
        // checked below.
        AlertDialog over = Game.until(ShadowAlertDialog::getLatestAlertDialog, 20000);
        assertEquals(activity.getString(R.string.notrecord), shadowOf(over).getMessage().toString());
        assertLabel(R.string.b_exit, over, AlertDialog.BUTTON_NEGATIVE);
        assertLabel(R.string.b_share, over, AlertDialog.BUTTON_NEUTRAL);
        assertLabel(R.string.b_retry, over, AlertDialog.BUTTON_POSITIVE);
        over.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retry saves the score under HIGH_RECORD, shows it as the high record and resets the
        // current record to 0.
        Game.until(() -> !SplashActivity.gameOver && text(R.id.tvHighRecord).equals(String.valueOf(score)), 20000);
        assertEquals(score, SplashActivity.prefs.getInt("HIGH_RECORD", 0));
        assertEquals("0", text(R.id.tvCurrRecord));
        assertTrue(infoShown());
        assertInfo("Level 1", "Speed = 20", "Obstacles = 6");
        // No block appears within 1.5 s, because spawning waits for a launch.
        Thread.sleep(1500);
        assertTrue(list("blocks").isEmpty());
    }

    @Test
    public void quickRelaunchAfterALostBallSpawnsOneRoundAtItsPace() throws Exception
    {
        startRecord();
        launch();
        stop();
        List<?> shots = list("shots");
        lose((GameView.Shot) shots.get(shots.size() - 1));
        // Retry and launch again while the lost round's spawner still sleeps.
        Game.until(ShadowAlertDialog::getLatestAlertDialog, 20000).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.until(() -> !SplashActivity.gameOver, 20000);
        long launched = System.currentTimeMillis();
        launch();
        // Relaunching still takes at least five seconds of spawning and gives exactly 6 blocks. A
        // second spawner from the lost round would have added more.
        play(() -> !spawning());
        assertTrue(System.currentTimeMillis() - launched >= 5000);
        assertEquals(6, list("blocks").size());
    }

    @After
    public void finish()
    {
        if (game != null)
            Game.finish(game);
    }

    /**
     * Clicking the record button switches gameMode from speed (1) to record (2).
     */
    private void startRecord() throws Exception
    {
        game = Game.start();
        activity = game.get();
        view = (GameView) activity.findViewById(R.id.gameView);
        activity.findViewById(R.id.btnRecord).performClick();
        assertEquals(2, SplashActivity.gameMode);
    }

    private void launch()
    {
        // A press and release in the middle of the screen launches the ball.
        Game.touch(view, MotionEvent.ACTION_DOWN, 540, 2000);
        Game.touch(view, MotionEvent.ACTION_UP, 540, 2000);
    }

    /**
     * Halts the game loops, waiting up to 20 s. Zero offsets then give hand-driven steps a fixed
     * start; lose later raises offsetY.
     */
    private static void stop() throws Exception
    {
        Game.stopLoops(20000);
        SplashActivity.offsetX = 0;
        SplashActivity.offsetY = 0;
    }

    private void play(Callable<Boolean> condition) throws Exception
    {
        // Each poll moves the finger so that the paddle sits under ball 0. The paddle shifts by
        // the finger's distance from touchDownX. Example: ball at 600, paddle at 540 and
        // touchDownX at 540 give a finger x of 600, which moves the paddle by 60 to 600.
        Game.until(() ->
        {
            float x = ((float[]) field("ballXs"))[0] - (Float) field("blueStickX") + (Float) field("touchDownX");
            Game.touch(view, MotionEvent.ACTION_MOVE, x, 2000);
            return condition.call();
        }, 30000);
    }

    private void play(int frames) throws Exception
    {
        // A one-element array so that the lambda can change the counter. The condition is true on
        // poll number frames + 1; for example, frames = 2 gives false, false, then true.
        int[] count = {0};
        play(() -> count[0]++ == frames);
    }

    private static int spawned(int broken) throws Exception
    {
        List<?> blocks = list("blocks");
        // The logic thread moves and breaks blocks only while holding this lock.
        synchronized (blocks)
        {
            // Starts from the blocks broken since the snapshot, then adds each live block after
            // checking that its type is in 1 to 7.
            int count = (Integer) field("blocksBroken") - broken;
            for (Object block : blocks)
                if (!(Boolean) get(block, "destroyed"))
                {
                    assertTrue((Integer) get(block, "type") >= 1 && (Integer) get(block, "type") <= 7);
                    count++;
                }
            return count;
        }
    }

    private void assertLevel(int level, int speed, int obstacles)
    {
        assertEquals(level, SplashActivity.level);
        assertEquals(speed, SplashActivity.ballSpeed);
        assertEquals(obstacles, SplashActivity.obstacleCount);
    }

    private void assertInfo(String level, String speed, String obstacles)
    {
        assertEquals(level, text(R.id.tvInfo1));
        assertEquals(speed, text(R.id.tvInfo2));
        assertEquals(obstacles, text(R.id.tvInfo3));
    }

    private boolean infoShown()
    {
        return activity.findViewById(R.id.LLInfo).getVisibility() == View.VISIBLE;
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertLabel(int text, AlertDialog dialog, int which)
    {
        assertEquals(activity.getString(text), dialog.getButton(which).getText().toString());
    }

    private void assertBackground(int color, int id)
    {
        assertEquals(activity.getColor(color), ((ColorDrawable) activity.findViewById(id).getBackground()).getColor());
    }

    private static int played(SoundPool pool, int sound)
    {
        // Counts the shadow SoundPool's recorded playbacks of that resource.
        return shadowOf(pool).getResourcePlaybacks(sound).size();
    }

    /**
     * Puts ball 0 at the given point and lets the block run its collision check against it.
     */
    private static void move(GameView.Block block, float x, float y) throws Exception
    {
        place(x, y);
        block.move();
    }

    /** Sends the ball past the paddle and off the bottom of the field. */
    private static void lose(GameView.Shot ball) throws Exception
    {
        // Past the paddle's right end, the first step misses the paddle. offsetY 200 then makes
        // the next two steps carry the ball off the bottom.
        step(ball, (Float) field("blueStickRight") + 60, (Float) field("blueStickY") - 20);
        SplashActivity.offsetY = 200;
        ball.step();
        ball.step();
    }

    /**
     * ballDy is set to 10 (downward) before each step, so each call starts from the same
     * direction.
     */
    private static void step(GameView.Shot shot, float x, float y) throws Exception
    {
        set("ballDy", 10f);
        place(x, y);
        shot.step();
    }

    private static void place(float x, float y) throws Exception
    {
        ((float[]) field("ballXs"))[0] = x;
        ((float[]) field("ballYs"))[0] = y;
    }

    private static List<?> list(String name) throws Exception
    {
        return (List<?>) field(name);
    }

    private static boolean spawning() throws Exception
    {
        return (Boolean) field("spawning");
    }

    /**
     * The null receiver works because every GameView field read here is static.
     */
    private static Object field(String name) throws Exception
    {
        return Game.field(GameView.class, name).get(null);
    }

    private static Object get(Object owner, String name) throws Exception
    {
        return Game.field(owner.getClass(), name).get(owner);
    }

    private static void set(String name, Object value) throws Exception
    {
        Game.field(GameView.class, name).set(null, value);
    }
}
