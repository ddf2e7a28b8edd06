/*
 * Runs a two-paddle ball game on an Android View whose whole state lives in static fields shared
 * by the UI thread and two worker threads. The first onSizeChanged builds the paddles and ten
 * pools of 25 burst pieces, then starts a render thread that advances the bursts and asks for a
 * redraw roughly every 10 ms, and a logic thread that moves blocks, paddles and the ball roughly
 * every 5 ms. Touch drags move the blue paddle, and lifting the finger launches a main ball with
 * ten fading trail copies; in mode 2 the lift also starts a spawner thread that drops moving
 * blocks. The ball reflects off walls, paddles and block arms, a block breaks after four
 * reflections and seeds a burst, and a Handler polls for round end and restarts and ends each
 * one-second "+1" flash. Settings, scores and cross-screen flags are read and written through
 * static fields of SplashActivity.
 */
package com.brivovio.shieldking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class GameView extends View {

    // ---- UI paints ----
    private static Paint ballPaint;
    /**
     * Carries only a per-shot alpha when the ball bitmaps are drawn; no colour is set, so the
     * bitmap pixels show as they are with their opacity scaled.
     */
    private static Paint shotPaint;
    private static Paint scoreTextPaint;
    private static Paint countTextPaint;
    private static Paint countTextPaintFaded;
    private static Paint upperBoundaryPaint;
    private static Paint lowerBoundaryPaint;
    private static Paint background1Paint;
    private static Paint background2Paint;
    private static Paint background0Paint;
    /**
     * These two are slots, not owned paints: for each block onDraw points them at one of the four
     * stroke paints below, black/white while the block has not yet reflected the ball and
     * gray/faint white after.
     */
    private static Paint lineOuterPaint;
    private static Paint lineInnerPaint;

    // ---- Launch geometry ----
    private static int launchAngle;
    /**
     * Velocity of the main ball, with launchAngle above giving its direction in degrees. The
     * actual shift per logic pass is ballDx times offsetX and ballDy times offsetY. Shot.step and
     * every Block.move flip these two values on reflections.
     */
    private static float ballDx;
    private static float ballDy;
    
    private static Context appContext;
    /**
     * A null renderThread means the game is not built for this attach: onSizeChanged rebuilds
     * paddles, pools and the round only when renderThread is null, and onDetachedFromWindow nulls
     * both references.
     */
    private static RenderThread renderThread;
    private static LogicThread logicThread;
    /**
     * View size in pixels, set in onSizeChanged. Nearly every bound, spawn range and paddle width
     * derives from these, so nothing that reads them may run before the first size callback.
     */
    private static float viewWidth;
    private static float viewHeight;
    /**
     * True while a spawner thread from startRound should keep adding blocks; cleared when the
     * quota is met, when the ball is lost and on restart.
     */
    private static boolean spawning;

    // ---- Bonus flashes ----
    private static int pinkBonusState;
    /**
     * pinkBonusState above and this field are flash states: 1 means a hit just scored, onDraw
     * turns 1 into 2 and schedules message 8 or 9, state 2 draws "+1", and the handler puts it
     * back to 0 one second later.
     */
    private static int blueBonusState;

    // ---- Blocks ----
    private static float spawnX;
    /**
     * Centre of the latest spawned block, written by the spawner thread just before the Block is
     * built from it.
     */
    private static float spawnY;
    private static int blockType;
    /**
     * Blocks spawned so far in the current round; the spawner stops once this reaches
     * obstacleCount.
     */
    private static int spawnCount;
    /**
     * Generation number of the latest startRound. Each spawner keeps the value it was started with
     * and stops at its next check once a newer round has raised this, so an older spawner does not
     * keep adding to a new round.
     */
    private static int spawnRound;

    // ---- Player paddles (pink=top, blue=bottom) ----
    private static float pinkStickX;
    /**
     * pinkStickX is only reset to mid-width; the drawn pink paddle follows the ball's x instead.
     * pinkStickY is fixed at 400 px and is the pink paddle's top, from which the ball's top
     * reflection line and the blocks' upper limit are derived.
     */
    private static float pinkStickY;
    private static float blueStickX;
    /**
     * blueStickX is the finger-driven centre of the blue paddle, kept within 0..viewWidth by
     * onTouchEvent. blueStickY sits 500 px above the view bottom; a 2340 px tall view puts it at
     * 1840.
     */
    private static float blueStickY;

    // ---- Paddle horizontal extents ----
    private static float blueStickRight;
    /**
     * blueStickRight above and this field are the blue paddle's current horizontal extents,
     * republished by BlueStick on every animation pass. Shot.step counts the ball as caught when
     * its centre x lies between them, ends included.
     */
    private static float blueStickLeft;

    // ---- Bonus labels ----
    private static float pinkBonusX;
    /**
     * Where the pink "+1" is drawn: x is the ball's x at the top hit, y is fixed 110 px below the
     * pink paddle top. The blue pair below uses the ball's x at the catch and 40 px above the blue
     * paddle centre line.
     */
    private static float pinkBonusY;
    private static float blueBonusX;
    private static float blueBonusY;

    // ---- Ball populations ----
    private static final float ballXs[] = new float[11];
    /**
     * Paired with ballXs: slot 0 is the main ball's centre and slots 1 to 10 its earlier
     * positions, shifted one slot per logic pass. Trail shot i draws slot i, so the trail shows
     * where the ball was up to ten passes back.
     */
    private static final float ballYs[] = new float[11];
    /**
     * Multiplier on block velocity; set to 1 on the first layout, so each block moves one unit per
     * pass, times offsetX/offsetY, in its random direction.
     */
    private static float speedScale;
    /**
     * Destroyed blocks since the view was built. resetGame leaves it alone, so the round-robin
     * choice of burst pool in Block.move keeps cycling across rounds.
     */
    private static int blocksBroken;
    private static final float bonusXs[] = new float[10];
    /**
     * One entry per burst pool: where that pool's "+10" label is drawn, the centre of the block
     * that last fed it.
     */
    private static final float bonusYs[] = new float[10];

    /**
     * Side length in pixels of every shot bitmap; half of it is the margin between a ball centre
     * and its reflection lines.
     */
    private static int ballSize;
    private static Random random = new Random();

    /**
     * Every list here is a synchronizedList: single calls lock the list, and each for-each loop in
     * this class wraps itself in synchronized(list), since the wrapper does not cover iteration.
     */
    private static List<Shot> shots = Collections.synchronizedList(new ArrayList<Shot>());
    private static List<BlueStick> blueSticks = Collections.synchronizedList(new ArrayList<BlueStick>());
    private static List<PinkStick> pinkSticks = Collections.synchronizedList(new ArrayList<PinkStick>());
    /**
     * Ten pools of 25 burst pieces, one per pool slot; a broken block restarts a whole pool at its
     * centre. They are filled in onSizeChanged and not resized anywhere else.
     */
    private static List<Target> row0Targets = Collections.synchronizedList(new ArrayList<Target>());
    private static List<Target> row1Targets = Collections.synchronizedList(new ArrayList<Target>());
    private static List<Target> row2Targets = Collections.synchronizedList(new ArrayList<Target>());
    private static List<Target> row3Targets = Collections.synchronizedList(new ArrayList<Target>());
    private static List<Target> row4Targets = Collections.synchronizedList(new ArrayList<Target>());
    private static List<Target> row5Targets = Collections.synchronizedList(new ArrayList<Target>());
    private static List<Target> row6Targets = Collections.synchronizedList(new ArrayList<Target>());
    private static List<Target> row7Targets = Collections.synchronizedList(new ArrayList<Target>());
    private static List<Target> row8Targets = Collections.synchronizedList(new ArrayList<Target>());
    private static List<Target> row9Targets = Collections.synchronizedList(new ArrayList<Target>());

    /**
     * Moving blocks of the current round. The spawner thread adds, the logic thread moves and
     * prunes, the UI thread draws, and resetGame, the restart path and the game-over pass empty
     * it.
     */
    private static List<Block> blocks = Collections.synchronizedList(new ArrayList<Block>());

    /**
     * Last pointer position seen. Each ACTION_MOVE measures the drag from here and then moves it
     * forward, so the paddle moves by relative steps rather than jumping to the finger.
     */
    private static float touchDownX;
    private static float touchDownY;
    private static float touchX;
    private static float touchY;

    /**
     * Pointer travel since the previous event, measured old minus new, so a drag to the right
     * gives a negative value, which is then subtracted from blueStickX.
     */
    private static float dragDx;
    private static float dragDy;

    /**
     * Set on launch and cleared by resetGame; while false the logic thread skips stepping shots
     * and onDraw skips drawing them.
     */
    private static boolean shotActive;

    /**
     * Set by the spawner on each spawn and cleared when the block list is emptied by pruning, game
     * over or reset; gates both drawing and moving blocks.
     */
    private static boolean blocksActive;

    /**
     * rowNActive says pool N has live pieces: set when a broken block feeds the pool, cleared by
     * checkRowNCleared once every piece is spent.
     */
    private static boolean row0Active;

    private static boolean row1Active;

    private static boolean row2Active;

    private static boolean row3Active;

    private static boolean row4Active;

    private static boolean row5Active;

    private static boolean row6Active;

    private static boolean row7Active;

    private static boolean row8Active;

    private static boolean row9Active;

    // 보드 선 색 (충돌 전/후)
    private static Paint blackStrokePaint;
    private static Paint whiteStrokePaint;
    private static Paint grayStrokePaint;
    private static Paint faintWhiteStrokePaint;

    /**
     * Five ball images scaled to ballSize. They are built in the constructor because every Target
     * created later in onSizeChanged copies one of them at random.
     */
    private static Bitmap[] shotBitmaps;
    /**
     * The bitmap for the current ball setting, picked in onDraw from shotBitmaps; a ballSetting
     * outside 1..5 leaves the earlier pick in place.
     */
    private static Bitmap shotBitmap;

    /**
     * Handles game events posted with delays: message 1 polls for an empty board and then sends 2,
     * which clears the round; 7 is a self-reposting restart check; 8 and 9 end the pink and blue
     * "+1" flashes.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {

                // Sent by the main ball when time runs out. It reposts itself every 300 ms until
                // the logic thread has pruned every block, which breakAllBlocks makes each block
                // do as it moves, so the round ends only once the board is empty.
                case 1:

                    // 남은 보드가 모두 사라질 때까지 대기
                    if (blocks.size() == 0) {

                        GameView.this.handler.sendEmptyMessage(2);

                        break;
                    }

                    GameView.this.handler.sendEmptyMessageDelayed(1, 300L);

                    break;

                // Marks the round cleared and counts it. roundCleared stops the logic thread
                // stepping the ball and stops blocks taking ball collisions until the next
                // touch-down clears it; roundCount parity picks the background in onDraw.
                case 2:

                    if (SplashActivity.soundSetting == 1)
                        SplashActivity.openSoundPool.play(SplashActivity.openSoundId, 1, 1, 0, 0, 1);

                    SplashActivity.roundCleared = true;
                    SplashActivity.roundCount++;

                    resetGame(appContext);

                    break;

                // First sent from onSizeChanged and reposted every 300 ms until
                // onDetachedFromWindow removes it. A restart request raised elsewhere is carried
                // out here: shots and blocks go, spawning stops and a fresh round is set up.
                case 7:

                    if (SplashActivity.restartRequested) {

                        SplashActivity.restartRequested = false;

                        // Removing from the end keeps each remove a tail removal, so no element
                        // shifts under the loop index.
                        for (int i = shots.size() - 1; i >= 0; i--) {

                            shots.remove(i);
                        }

                        for (int i = blocks.size() - 1; i >= 0; i--) {

                            blocks.remove(i);
                        }

                        blocksActive = false;
                        SplashActivity.breakAllBlocks = false;
                        // Stops a running spawner at its next check, after its current sleep, so
                        // it adds no more blocks to the restarted round.
                        spawning = false;

                        // A restart returns level and obstacleCount to their starting values, 1
                        // and 4.
                        SplashActivity.level = 1;
                        SplashActivity.obstacleCount = 4;

                        resetGame(appContext);
                    }

                    // Reposted whether or not a restart happened, so the check keeps running as
                    // long as the view stays attached.
                    GameView.this.handler.sendEmptyMessageDelayed(7, 300L);

                    break;

                case 8:

                    pinkBonusState = 0;

                    break;

                case 9:

                    blueBonusState = 0;

                    break;

                default:

                    break;
            }
        }
    };

    /**
     * Builds only the paints and the five scaled ball bitmaps; anything that needs the view size
     * waits for onSizeChanged. The paints are static, so a second GameView replaces the first
     * one's paints as well.
     */
    public GameView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        appContext = context;

        // 페인트 초기화
        ballPaint = new Paint();

        shotPaint = new Paint();

        scoreTextPaint = new Paint();
        scoreTextPaint.setColor(getResources().getColor(R.color.red));
        scoreTextPaint.setTextSize(70);

        countTextPaint = new Paint();
        countTextPaint.setColor(getResources().getColor(R.color.bg_blue_m));
        countTextPaint.setTextSize(70);
        countTextPaint.setAlpha(100);

        countTextPaintFaded = new Paint();
        countTextPaintFaded.setColor(getResources().getColor(R.color.bg_blue_m));
        countTextPaintFaded.setTextSize(70);
        countTextPaintFaded.setAlpha(100);

        // 배경 색상 초기화
        background1Paint = new Paint();
        background2Paint = new Paint();
        background0Paint = new Paint();
        background0Paint.setColor(getResources().getColor(R.color.background0));
        background1Paint.setColor(getResources().getColor(R.color.background1));
        background2Paint.setColor(getResources().getColor(R.color.background2));

        // 주황색 선 페인트
        upperBoundaryPaint = new Paint();
        upperBoundaryPaint.setAntiAlias(true);
        upperBoundaryPaint.setDither(true);
        upperBoundaryPaint.setStyle(Paint.Style.STROKE);
        upperBoundaryPaint.setColor(getResources().getColor(R.color.orange));
        upperBoundaryPaint.setStrokeJoin(Paint.Join.ROUND);
        upperBoundaryPaint.setStrokeCap(Paint.Cap.ROUND);
        upperBoundaryPaint.setStrokeWidth(50);
        upperBoundaryPaint.setAlpha(100);

        // 주황색 선 페인트
        lowerBoundaryPaint = new Paint();
        lowerBoundaryPaint.setAntiAlias(true);
        lowerBoundaryPaint.setDither(true);
        lowerBoundaryPaint.setStyle(Paint.Style.STROKE);
        lowerBoundaryPaint.setColor(getResources().getColor(R.color.orange));
        lowerBoundaryPaint.setStrokeJoin(Paint.Join.ROUND);
        lowerBoundaryPaint.setStrokeCap(Paint.Cap.ROUND);
        lowerBoundaryPaint.setStrokeWidth(50);
        lowerBoundaryPaint.setAlpha(100);

        // black 외부선 (충돌 전)
        blackStrokePaint = new Paint();
        blackStrokePaint.setAntiAlias(true);
        blackStrokePaint.setDither(true);
        blackStrokePaint.setStyle(Paint.Style.STROKE);
        blackStrokePaint.setColor(getResources().getColor(R.color.black));
        blackStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        blackStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        blackStrokePaint.setStrokeWidth(10);
        blackStrokePaint.setAlpha(150);

        // white 내부선 (충돌 전)
        whiteStrokePaint = new Paint();
        whiteStrokePaint.setAntiAlias(true);
        whiteStrokePaint.setDither(true);
        whiteStrokePaint.setStyle(Paint.Style.STROKE);
        whiteStrokePaint.setColor(getResources().getColor(R.color.bg_white));
        whiteStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        whiteStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        whiteStrokePaint.setStrokeWidth(6);
        whiteStrokePaint.setAlpha(150);

        // gray 외부선 (충돌 후)
        grayStrokePaint = new Paint();
        grayStrokePaint.setAntiAlias(true);
        grayStrokePaint.setDither(true);
        grayStrokePaint.setStyle(Paint.Style.STROKE);
        grayStrokePaint.setColor(getResources().getColor(R.color.bg_gray_m));
        grayStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        grayStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        grayStrokePaint.setStrokeWidth(10);
        grayStrokePaint.setAlpha(100);

        // faint white 내부선 (충돌 후, 반투명)
        faintWhiteStrokePaint = new Paint();
        faintWhiteStrokePaint.setAntiAlias(true);
        faintWhiteStrokePaint.setDither(true);
        faintWhiteStrokePaint.setStyle(Paint.Style.STROKE);
        faintWhiteStrokePaint.setColor(getResources().getColor(R.color.bg_white));
        faintWhiteStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        faintWhiteStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        faintWhiteStrokePaint.setStrokeWidth(6);
        faintWhiteStrokePaint.setAlpha(50);

        // Set before the bitmaps below, which are scaled to it, and before any Shot or Target
        // reads it.
        ballSize = 50;

        shotBitmaps = new Bitmap[5];

        shotBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.ball_round0);
        shotBitmaps[0] = Bitmap.createScaledBitmap(shotBitmaps[0], ballSize, ballSize, true);

        shotBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.ball_round1);
        shotBitmaps[1] = Bitmap.createScaledBitmap(shotBitmaps[1], ballSize, ballSize, true);

        shotBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.ball_round00);
        shotBitmaps[2] = Bitmap.createScaledBitmap(shotBitmaps[2], ballSize, ballSize, true);

        shotBitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.ball_album1);
        shotBitmaps[3] = Bitmap.createScaledBitmap(shotBitmaps[3], ballSize, ballSize, true);

        shotBitmaps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.ball_toys0);
        shotBitmaps[4] = Bitmap.createScaledBitmap(shotBitmaps[4], ballSize, ballSize, true);

        // Pools start closed; a pool is drawn and updated only after a broken block opens it.
        row0Active = false;
        row1Active = false;
        row2Active = false;
        row3Active = false;
        row4Active = false;
        row5Active = false;
        row6Active = false;
        row7Active = false;
        row8Active = false;
        row9Active = false;
    }

    /**
     * Runs on every size change but builds the game only when no render thread exists, that is on
     * the first layout after construction or after a detach. Later calls only record the new size,
     * set the run flags and send message 7 again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){

        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        if(renderThread == null) {

            // Moves the scale one third of the way from the screen-to-reference ratio towards 1,
            // against a 1328 x 2337 reference. Example: width 1080 gives (1080 + 248 / 3) / 1328 =
            // 1162.67 / 1328, about 0.876; width 1328 gives exactly 1.
            SplashActivity.scaleX = (viewWidth + (1328.0F - viewWidth) * 1.0F / 3.0F) / 1328.0F;
            SplashActivity.scaleY = (viewHeight + (2337.0F - viewHeight) * 1.0F / 3.0F) / 2337.0F;

            speedScale = 1;

            spawnX = 0;
            spawnY = 0;

            blueStickRight = 0;
            blueStickLeft = 0;

            blueStickX = (int) (viewWidth /2);
            blueStickY = (int) (viewHeight - 500);

            pinkStickX = (int) (viewWidth /2);
            pinkStickY = 400;

            blocksBroken = 0;

            // Each paddle list holds exactly one paddle; clearing first keeps a rebuild after a
            // detach from adding a second.
            blueSticks.clear();
            blueSticks.add(new BlueStick(appContext, blueStickX, blueStickY));

            pinkSticks.clear();
            pinkSticks.add(new PinkStick(appContext, pinkStickX, pinkStickY));

            // Cleared before filling so a rebuild replaces the 25 pieces instead of adding to
            // them; inserting at count++ simply appends in order. Each piece starts spent at (0,
            // 0).
            row0Targets.clear();

            synchronized(row0Targets) {

                int count = row0Targets.size();

                for (int i = 1; i <= 25; i++) {
                    row0Targets.add(count++, new Target(appContext, viewWidth, viewHeight, 0, 0));
                }
            }

            row1Targets.clear();

            synchronized(row1Targets) {

                int count = row1Targets.size();

                for (int i = 1; i <= 25; i++) {
                    row1Targets.add(count++, new Target(appContext, viewWidth, viewHeight, 0, 0));
                }
            }

            row2Targets.clear();

            synchronized(row2Targets) {

                int count = row2Targets.size();

                for (int i = 1; i <= 25; i++) {
                    row2Targets.add(count++, new Target(appContext, viewWidth, viewHeight, 0, 0));
                }
            }

            row3Targets.clear();

            synchronized(row3Targets) {

                int count = row3Targets.size();

                for (int i = 1; i <= 25; i++) {
                    row3Targets.add(count++, new Target(appContext, viewWidth, viewHeight, 0, 0));
                }
            }

            row4Targets.clear();

            synchronized(row4Targets) {

                int count = row4Targets.size();

                for (int i = 1; i <= 25; i++) {
                    row4Targets.add(count++, new Target(appContext, viewWidth, viewHeight, 0, 0));
                }
            }

            row5Targets.clear();

            synchronized(row5Targets) {

                int count = row5Targets.size();

                for (int i = 1; i <= 25; i++) {
                    row5Targets.add(count++, new Target(appContext, viewWidth, viewHeight, 0, 0));
                }
            }

            row6Targets.clear();

            synchronized(row6Targets) {

                int count = row6Targets.size();

                for (int i = 1; i <= 25; i++) {
                    row6Targets.add(count++, new Target(appContext, viewWidth, viewHeight, 0, 0));
                }
            }

            row7Targets.clear();

            synchronized(row7Targets) {

                int count = row7Targets.size();

                for (int i = 1; i <= 25; i++) {
                    row7Targets.add(count++, new Target(appContext, viewWidth, viewHeight, 0, 0));
                }
            }

            row8Targets.clear();

            synchronized(row8Targets) {

                int count = row8Targets.size();

                for (int i = 1; i <= 25; i++) {
                    row8Targets.add(count++, new Target(appContext, viewWidth, viewHeight, 0, 0));
                }
            }

            row9Targets.clear();

            synchronized(row9Targets) {

                int count = row9Targets.size();

                for (int i = 1; i <= 25; i++) {
                    row9Targets.add(count++, new Target(appContext, viewWidth, viewHeight, 0, 0));
                }
            }

            resetGame(appContext);
        }

        // Both flags must be true before the threads start, or their loops would exit at once
        // (gameRunning) or idle (activityResumed).
        SplashActivity.gameRunning = true;
        SplashActivity.activityResumed = true;

        // 렌더 쓰레드 실행
        if(renderThread == null) {

            renderThread = new RenderThread();
            renderThread.start();
        }

        //로직 쓰레드 시작
        if(logicThread == null) {

            logicThread = new LogicThread();
            logicThread.start();
        }
        // Starts the handler's restart polling loop.
        handler.sendEmptyMessage(7);


    }

    /**
     * Puts the field back to the start of a round: timer, labels, ball history, paddle centers,
     * and empty shot and block lists. Target rows and blocksBroken are left as they are.
     */
    private void resetGame(Context context){

        appContext = context;

        // 보너스 표시 초기화
        pinkBonusState = 0;
        blueBonusState = 0;

        // Shot.step ends the round once remainingSeconds drops below zero, so this value is the
        // round's time budget.
        SplashActivity.remainingSeconds = 62;

        // 점수 표시 좌표 초기화
        pinkBonusX = 0;
        // Label rows follow the paddles: with pinkStickY 400 the pink "+1" sits at y 510, and with
        // blueStickY 1840 the blue one at y 1800.
        pinkBonusY = pinkStickY + 110;

        blueBonusX = 0;
        blueBonusY = blueStickY - 40;

        // A launch overwrites all eleven slots, so these values matter only to readers before it,
        // chiefly the pink paddle, which follows slot 0's x and so returns to mid-width.
        for (int i = 0; i < ballXs.length; i++) {

            ballXs[i] = (int) (viewWidth / 2);
        }

        Arrays.fill(ballYs, 0);

        for (int i = 0; i < bonusXs.length; i++){

            bonusXs[i] = 0;
        }

        Arrays.fill(bonusYs, 0);

        // 막대 위치 초기화
        pinkStickX = viewWidth / 2;
        blueStickX = viewWidth / 2;

        // 모든 물체 초기화
        shots.clear();
        blocks.clear();

        shotActive = false;
        blocksActive = false;

        // gameOver is set again by the lost-ball path right after this call, and while it is set
        // ACTION_UP refuses to launch.
        SplashActivity.breakAllBlocks = false;
        SplashActivity.gameOver = false;
        SplashActivity.touchEnabled = true;

    }

    //드로잉
    @Override
    protected void onDraw(Canvas canvas) {

        // Draws back to front: background, blue paddle, pink paddle, blocks, the ten burst pools
        // with their "+10" labels, then the shots, so the ball is drawn over everything else.
        super.onDraw(canvas);

        // 배경 설정
        if(SplashActivity.gameMode == 1) {

            canvas.drawRect(0, 0, viewWidth, viewHeight, background0Paint);
        }
        else {

            if (SplashActivity.roundCount % 2 == 0) { //짝수번째 판

                canvas.drawRect(0, 0, viewWidth, viewHeight, background1Paint);

            } else {//홀수번째 판

                canvas.drawRect(0, 0, viewWidth, viewHeight, background2Paint);
            }
        }

        synchronized (blueSticks) {

            for (BlueStick blueStick : blueSticks) {

                // While timeOver is set the blue flash neither advances nor draws; the paddle
                // itself is still drawn.
                if(!SplashActivity.timeOver){ //시간 초과가 아닐 때

                    // State 1 becomes 2 here on the UI thread, so the one-second timer starts from
                    // the first frame that shows the label; dropping a pending message 9 first
                    // lets a second catch within that second restart the full second.
                    switch (blueBonusState) {
                        case 1:

                            blueBonusState = 2;

                            // 두 번 실행 방지
                            handler.removeMessages(9);
                            handler.sendEmptyMessageDelayed(9, 1000);

                            break;

                        case 2:

                            canvas.drawText("+1", blueBonusX, blueBonusY, scoreTextPaint);

                            break;
                    }
                }

                canvas.drawBitmap(blueStick.bitmap, blueStick.left, blueStick.top, null);
            }
        }

        synchronized (pinkSticks) {

            for (PinkStick pinkStick : pinkSticks) {

                // Same flash cycle for the pink paddle through message 8, but with no timeOver
                // check.
                switch (pinkBonusState){
                    case 1:

                        pinkBonusState = 2;

                        // 두 번 실행 방지
                        handler.removeMessages(8);
                        handler.sendEmptyMessageDelayed(8, 1000);

                        break;

                    case 2:
                        canvas.drawText("+1", pinkBonusX, pinkBonusY, scoreTextPaint);

                        break;
                }

                canvas.drawBitmap(pinkStick.bitmap, pinkStick.left, pinkStick.top, null);
            }
        }

        if (blocksActive) {

            if (blocks.size() > 0) {

                synchronized (blocks) {

                    for (Block block : blocks) {

                        // Each arm is stroked twice, a 10 px outer line and then a 6 px inner line
                        // shifted 2 px: black/white until the block first reflects the ball,
                        // gray/faint white afterwards.
                        if(block.bounceCount == 0){

                            lineOuterPaint = blackStrokePaint;
                            lineInnerPaint = whiteStrokePaint;
                        }
                        else {

                            lineOuterPaint = grayStrokePaint;
                            lineInnerPaint = faintWhiteStrokePaint;
                        }

                        // Each type draws the arms Block.move reflects from: full bars run edge to
                        // edge, half arms from the centre to one edge. The 5 and 3 px offsets put
                        // the lines slightly up or left of the centre lines that the collision
                        // test uses.
                        switch (block.type){

                            case 1: //ㅡ

                                canvas.drawLine(block.edgeLeft, block.centerY - 5, block.edgeRight, block.centerY - 5, lineOuterPaint);
                                canvas.drawLine(block.edgeLeft, block.centerY - 3, block.edgeRight, block.centerY - 3, lineInnerPaint);

                                break;

                            case 2: //ㅣ

                                canvas.drawLine(block.centerX - 5, block.edgeTop, block.centerX - 5, block.edgeBottom, lineOuterPaint);
                                canvas.drawLine(block.centerX - 3, block.edgeTop, block.centerX - 3, block.edgeBottom, lineInnerPaint);

                                break;

                            case 3: // +

                                canvas.drawLine(block.edgeLeft, block.centerY - 5, block.edgeRight, block.centerY - 5, lineOuterPaint);
                                canvas.drawLine(block.centerX - 5, block.edgeTop, block.centerX - 5, block.edgeBottom, lineOuterPaint);
                                canvas.drawLine(block.edgeLeft, block.centerY - 3, block.edgeRight, block.centerY - 3, lineInnerPaint);
                                canvas.drawLine(block.centerX - 3, block.edgeTop, block.centerX - 3, block.edgeBottom, lineInnerPaint);

                                break;

                            case 4: // ┬

                                canvas.drawLine(block.edgeLeft, block.centerY - 5, block.edgeRight, block.centerY - 5, lineOuterPaint);
                                canvas.drawLine(block.centerX - 5, block.centerY, block.centerX - 5, block.edgeBottom, lineOuterPaint);
                                canvas.drawLine(block.edgeLeft, block.centerY - 3, block.edgeRight, block.centerY - 3, lineInnerPaint);
                                canvas.drawLine(block.centerX - 3, block.centerY, block.centerX - 3, block.edgeBottom, lineInnerPaint);

                                break;

                            case 5: // ┤

                                canvas.drawLine(block.edgeLeft, block.centerY - 5, block.centerX, block.centerY - 5, lineOuterPaint);
                                canvas.drawLine(block.centerX - 5, block.edgeTop, block.centerX - 5, block.edgeBottom, lineOuterPaint);
                                canvas.drawLine(block.edgeLeft, block.centerY - 3, block.centerX, block.centerY - 3, lineInnerPaint);
                                canvas.drawLine(block.centerX - 3, block.edgeTop, block.centerX - 3, block.edgeBottom, lineInnerPaint);

                                break;

                            case 6: // ┴

                                canvas.drawLine(block.edgeLeft, block.centerY - 5, block.edgeRight, block.centerY - 5, lineOuterPaint);
                                canvas.drawLine(block.centerX - 5, block.edgeTop, block.centerX - 5, block.centerY, lineOuterPaint);
                                canvas.drawLine(block.edgeLeft, block.centerY - 3, block.edgeRight, block.centerY - 3, lineInnerPaint);
                                canvas.drawLine(block.centerX - 3, block.edgeTop, block.centerX - 3, block.centerY, lineInnerPaint);

                                break;

                            case 7: // ├

                                canvas.drawLine(block.centerX, block.centerY - 5, block.edgeRight, block.centerY - 5, lineOuterPaint);
                                canvas.drawLine(block.centerX - 5, block.edgeTop, block.centerX - 5, block.edgeBottom, lineOuterPaint);
                                canvas.drawLine(block.centerX, block.centerY - 3, block.edgeRight, block.centerY - 3, lineInnerPaint);
                                canvas.drawLine(block.centerX - 3, block.edgeTop, block.centerX - 3, block.edgeBottom, lineInnerPaint);

                                break;

                            default:

                                break;
                        }
                    }
                }
            }
        }

        // An open pool draws its 25 pieces centred on their positions with their fading alpha
        // through the shared ballPaint, then one "+10" at the centre of the block that fed it; the
        // label stays until every piece of the pool is spent.
        if(row0Active) {

            if (row0Targets.size() > 0) {

                synchronized (row0Targets) {

                    for (Target target : row0Targets) {

                        ballPaint.setAlpha(target.alpha);
                        canvas.drawBitmap(target.bitmap, target.centerX - target.size / 2, target.centerY - target.size / 2, ballPaint);
                    }

                    canvas.drawText("+10", bonusXs[0], bonusYs[0], scoreTextPaint);
                }
            }
        }

        if(row1Active) {

            if (row1Targets.size() > 0) {

                synchronized (row1Targets) {

                    for (Target target : row1Targets) {

                        ballPaint.setAlpha(target.alpha);
                        canvas.drawBitmap(target.bitmap, target.centerX - target.size / 2, target.centerY - target.size / 2, ballPaint);
                    }

                    canvas.drawText("+10", bonusXs[1], bonusYs[1], scoreTextPaint);
                }
            }
        }

        if(row2Active) {

            if (row2Targets.size() > 0) {

                synchronized (row2Targets) {

                    for (Target target : row2Targets) {

                        ballPaint.setAlpha(target.alpha);
                        canvas.drawBitmap(target.bitmap, target.centerX - target.size / 2, target.centerY - target.size / 2, ballPaint);
                    }

                    canvas.drawText("+10", bonusXs[2], bonusYs[2], scoreTextPaint);
                }
            }
        }

        if(row3Active) {

            if (row3Targets.size() > 0) {

                synchronized (row3Targets) {

                    for (Target target : row3Targets) {

                        ballPaint.setAlpha(target.alpha);
                        canvas.drawBitmap(target.bitmap, target.centerX - target.size / 2, target.centerY - target.size / 2, ballPaint);
                    }

                    canvas.drawText("+10", bonusXs[3], bonusYs[3], scoreTextPaint);
                }
            }
        }

        if(row4Active) {

            if (row4Targets.size() > 0) {

                synchronized (row4Targets) {

                    for (Target target : row4Targets) {

                        ballPaint.setAlpha(target.alpha);
                        canvas.drawBitmap(target.bitmap, target.centerX - target.size / 2, target.centerY - target.size / 2, ballPaint);
                    }

                    canvas.drawText("+10", bonusXs[4], bonusYs[4], scoreTextPaint);
                }
            }
        }

        if(row5Active) {

            if (row5Targets.size() > 0) {

                synchronized (row5Targets) {

                    for (Target target : row5Targets) {

                        ballPaint.setAlpha(target.alpha);
                        canvas.drawBitmap(target.bitmap, target.centerX - target.size / 2, target.centerY - target.size / 2, ballPaint);
                    }

                    canvas.drawText("+10", bonusXs[5], bonusYs[5], scoreTextPaint);
                }
            }
        }

        if(row6Active) {

            if (row6Targets.size() > 0) {

                synchronized (row6Targets) {

                    for (Target target : row6Targets) {

                        ballPaint.setAlpha(target.alpha);
                        canvas.drawBitmap(target.bitmap, target.centerX - target.size / 2, target.centerY - target.size / 2, ballPaint);
                    }

                    canvas.drawText("+10", bonusXs[6], bonusYs[6], scoreTextPaint);
                }
            }
        }

        if(row7Active) {

            if (row7Targets.size() > 0) {

                synchronized (row7Targets) {

                    for (Target target : row7Targets) {

                        ballPaint.setAlpha(target.alpha);
                        canvas.drawBitmap(target.bitmap, target.centerX - target.size / 2, target.centerY - target.size / 2, ballPaint);
                    }

                    canvas.drawText("+10", bonusXs[7], bonusYs[7], scoreTextPaint);
                }
            }
        }

        if(row8Active) {

            if (row8Targets.size() > 0) {

                synchronized (row8Targets) {

                    for (Target target : row8Targets) {

                        ballPaint.setAlpha(target.alpha);
                        canvas.drawBitmap(target.bitmap, target.centerX - target.size / 2, target.centerY - target.size / 2, ballPaint);
                    }

                    canvas.drawText("+10", bonusXs[8], bonusYs[8], scoreTextPaint);
                }
            }
        }

        if(row9Active) {

            if (row9Targets.size() > 0) {

                synchronized (row9Targets) {

                    for (Target target : row9Targets) {

                        ballPaint.setAlpha(target.alpha);
                        canvas.drawBitmap(target.bitmap, target.centerX - target.size / 2, target.centerY - target.size / 2, ballPaint);
                    }

                    canvas.drawText("+10", bonusXs[9], bonusYs[9], scoreTextPaint);
                }
            }
        }

        if(shotActive) {

            if (shots.size() > 0) {

                // ballSetting 1 to 5 maps to shotBitmaps[0] to [4]; any other value keeps the
                // bitmap chosen on an earlier frame.
                switch (SplashActivity.ballSetting) {

                    case 1:

                        shotBitmap = shotBitmaps[0];

                        break;

                    case 2:

                        shotBitmap = shotBitmaps[1];

                        break;

                    case 3:

                        shotBitmap = shotBitmaps[2];

                        break;

                    case 4:

                        shotBitmap = shotBitmaps[3];

                        break;

                    case 5:

                        shotBitmap = shotBitmaps[4];

                        break;

                    default:

                        break;
                }

                synchronized (shots) {

                    // All eleven shots share one bitmap and differ only in alpha, so the trail
                    // reads as fainter copies of the ball; the main shot is last in the list and
                    // so drawn on top.
                    for (Shot shot : shots) {

                        shotPaint.setAlpha(shot.alpha);
                        canvas.drawBitmap(shotBitmap, shot.left, shot.top, shotPaint);
                    }
                }
            }
        }
    }

    //상태 변화 이후 다시 그리기 전 모든 변수에 대한 업데이트
    private void updateGroup(int type) {

        // Runs one kind of update per call: 61 to 70 advance pool 0 to 9 and close it when spent,
        // 0 steps the shots, 1 and 2 pulse the blue and pink paddles, 3 moves blocks and then
        // prunes broken ones. The render thread calls only 61 to 70; the logic thread only 0 to 3.
        switch (type) {

            // ---- Per-row target updates ----
            case 61: {
                if (row0Active) {
                    synchronized (row0Targets) {
                        for (Target t : row0Targets) {
                            // Type 0 only moves and fades a piece; the zero coordinates are not
                            // read on that path.
                            t.update(0, 0.0f, 0.0f);
                        }
                    }
                    // Checked right after the update, so a pool whose last piece just expired
                    // closes in the same pass.
                    checkRow0Cleared();
                }
                break;
            }

            case 62: {
                if (row1Active) {
                    synchronized (row1Targets) {
                        for (Target t : row1Targets) {
                            t.update(0, 0.0f, 0.0f);
                        }
                    }
                    checkRow1Cleared();
                }
                break;
            }

            case 63: {
                if (row2Active) {
                    synchronized (row2Targets) {
                        for (Target t : row2Targets) {
                            t.update(0, 0.0f, 0.0f);
                        }
                    }
                    checkRow2Cleared();
                }
                break;
            }

            case 64: {
                if (row3Active) {
                    synchronized (row3Targets) {
                        for (Target t : row3Targets) {
                            t.update(0, 0.0f, 0.0f);
                        }
                    }
                    checkRow3Cleared();
                }
                break;
            }

            case 65: {
                if (row4Active) {
                    synchronized (row4Targets) {
                        for (Target t : row4Targets) {
                            t.update(0, 0.0f, 0.0f);
                        }
                    }
                    checkRow4Cleared();
                }
                break;
            }

            case 66: {
                if (row5Active) {
                    synchronized (row5Targets) {
                        for (Target t : row5Targets) {
                            t.update(0, 0.0f, 0.0f);
                        }
                    }
                    checkRow5Cleared();
                }
                break;
            }

            case 67: {
                if (row6Active) {
                    synchronized (row6Targets) {
                        for (Target t : row6Targets) {
                            t.update(0, 0.0f, 0.0f);
                        }
                    }
                    checkRow6Cleared();
                }
                break;
            }

            case 68: {
                if (row7Active) {
                    synchronized (row7Targets) {
                        for (Target t : row7Targets) {
                            t.update(0, 0.0f, 0.0f);
                        }
                    }
                    checkRow7Cleared();
                }
                break;
            }

            case 69: {
                if (row8Active) {
                    synchronized (row8Targets) {
                        for (Target t : row8Targets) {
                            t.update(0, 0.0f, 0.0f);
                        }
                    }
                    checkRow8Cleared();
                }
                break;
            }

            case 70: {
                if (row9Active) {
                    synchronized (row9Targets) {
                        for (Target t : row9Targets) {
                            t.update(0, 0.0f, 0.0f);
                        }
                    }
                    checkRow9Cleared();
                }
                break;
            }

            // ---- Core engine updates ----
            case 0: { // moving shots
                // Shots step in list order and the main shot is last, so the trail shots read
                // their slots before the main ball moves and shifts the history; trail shot i thus
                // shows where the main ball was i passes earlier.
                if (shotActive) {
                    synchronized (shots) {
                        for (Shot shot : shots) {
                            shot.step();
                        }
                    }
                }
                break;
            }

            case 1: { // blue paddle pulsation
                // Paddles pulse in every logic pass that is not a game-over pass, including
                // between rounds while the ball stands still.
                synchronized (blueSticks) {
                    for (BlueStick blueStick : blueSticks) {
                        blueStick.animateWidth();
                    }
                }
                break;
            }

            case 2: { // pink paddle pulsation
                synchronized (pinkSticks) {
                    for (PinkStick pinkStick : pinkSticks) {
                        pinkStick.animateWidth();
                    }
                }
                break;
            }

            // Every block moves first, which also tests the ball against it and may mark it
            // destroyed; pruning comes after the loop, so nothing is removed while the for-each
            // loop is walking the list.
            case 3: { // boards (bricks)
                if (blocksActive) {
                    synchronized (blocks) {
                        for (Block block : blocks) {
                            block.move();
                        }
                    }
                    pruneBlocks();
                }
                break;
            }

            default:
                break;
        }
    }

    // 라운드 시작: 볼 속도 증가 및 보드 생성 쓰레드 시작
    private synchronized void startRound() {

        // Each mode-2 launch raises ballSpeed by 2, the block quota by 2 and the level by 1. The
        // main shot has already taken its velocity at ACTION_UP, so the faster speed first shows
        // at the next top reflection. Example: obstacleCount 4 becomes 6, so six blocks spawn this
        // round.
        SplashActivity.ballSpeed = SplashActivity.ballSpeed + 2;
        SplashActivity.obstacleCount = SplashActivity.obstacleCount + 2;
        SplashActivity.level++;

        spawnCount = 0;
        spawning = true;
        // A fresh generation number lets an older spawner that is still asleep see round !=
        // spawnRound and stop, even though spawning has just been set true again. The method locks
        // the view, the same monitor as pruneBlocks and the checkRow methods.
        final int round = ++spawnRound;

        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    while(spawning && round == spawnRound){

                        spawnCount++;

                        if(SplashActivity.soundSetting == 1)
                            SplashActivity.bubbleSoundPool.play(SplashActivity.bubbleSoundId, 1, 1, 0, 0, 1);

                        // 보드 스폰
                        spawnX = random.nextInt((int) (viewWidth - 300)) + 150;
                        spawnY = random.nextInt((int) (blueStickY - pinkStickY) - 300) + pinkStickY + 150;

                        blocksActive = true;
                        // Types 1 to 7 are equally likely; the type fixes the arm shape for both
                        // onDraw and Block.move.
                        blockType = random.nextInt(7) + 1;

                        // Added from this thread while others iterate; the synchronizedList
                        // wrapper makes the add wait for any loop holding the list lock.
                        blocks.add(new Block(appContext, spawnX, spawnY, blockType));

                        // The loop stops after obstacleCount spawns. Clearing spawning elsewhere,
                        // or a later round's start, also ends it after the current sleep.
                        if(SplashActivity.obstacleCount <= spawnCount){

                            spawning = false;
                        }
                        else{

                            Thread.sleep(1000L);
                        }
                    }
                }
                catch (Exception e) {}
            }
        }).start();

    }

    // 분리 시 쓰레드 종료 및 핸들러 메시지 제거
    @Override
    protected void onDetachedFromWindow() {

        // Clearing gameRunning ends both thread loops after their current sleep, and nulling the
        // references makes the next onSizeChanged rebuild the game and start new threads. Only
        // message 7 is removed; messages 1, 8 and 9 stay queued.
        SplashActivity.gameRunning = false;

        renderThread = null;
        logicThread = null;

        handler.removeMessages(7);

        super.onDetachedFromWindow();
    }

    // 렌더 쓰레드 (타깃 업데이트 및 다시 그리기)
    class RenderThread extends Thread {

        /**
         * Advances the burst pools and requests redraws. It is also the only place in this class
         * that writes offsetX/offsetY, which the logic thread's ball and block moves read, so both
         * threads move things by the same frame-scaled step.
         */
        public void run() {

            while(SplashActivity.gameRunning) {

                try {
                    if(SplashActivity.activityResumed) {

                        // 프레임 속도 보정
                        FrameClock.tick();

                        // 50 units per frame-clock unit, scaled per axis. Example: with scaleX
                        // 0.875 and a FrameClock.scale of 0.02, offsetX is 0.875, so a ball with
                        // ballDx 20 moves 17.5 px per logic pass.
                        SplashActivity.offsetX = SplashActivity.scaleX * 50  * FrameClock.scale;
                        SplashActivity.offsetY = SplashActivity.scaleY * 50  * FrameClock.scale;

                        updateGroup(61);
                        updateGroup(62);
                        updateGroup(63);
                        updateGroup(64);
                        updateGroup(65);
                        updateGroup(66);
                        updateGroup(67);
                        updateGroup(68);
                        updateGroup(69);
                        updateGroup(70);

                        // postInvalidate may be called off the UI thread; onDraw then runs on the
                        // UI thread and reads the same static state, guarded only by each list's
                        // own lock.
                        postInvalidate();
                    }

                    // Sleeps 10 ms per pass whether or not the screen is resumed, as the logic
                    // thread does; a loop without it would spin and never see the flags change.
                    sleep(10L);
                }
                catch (Exception e) {}
            }
        }
    }

    //로직 쓰레드
    class LogicThread extends Thread {

        /**
         * Runs the game step with a 5 ms sleep against the render thread's 10 ms, picking one of
         * three modes each pass: wipe blocks after a lost ball, keep only paddles and blocks
         * moving between rounds, or full play.
         */
        public void run() {
            while (SplashActivity.gameRunning) {

                try {
                    if (SplashActivity.activityResumed) {

                        // While gameOver is set, each pass empties the block list. This thread
                        // never clears the flag.
                        if(SplashActivity.gameOver){ //볼이 하단 경계를 넘으면 화면에 남은 보드를 모두 제거

                            if(blocks.size() > 0) {

                                for (int i = blocks.size() - 1; i >= 0; i--) {

                                    blocks.remove(i);
                                }

                                blocksActive = false;

                                SplashActivity.breakAllBlocks = false;
                            }
                        }
                        else {

                            // Between rounds the ball stands still, while paddles pulse and blocks
                            // keep moving; Block.move skips ball collisions while roundCleared is
                            // set.
                            if(SplashActivity.roundCleared){ //라운드 종료 후에는 볼을 움직이지 않음

                                updateGroup(1);
                                updateGroup(2);
                                updateGroup(3);
                            }
                            else{

                                // In play, blocks move and test the ball's position from the
                                // previous pass first, then the paddles refresh their extents,
                                // then the ball steps, so the blue paddle's catch test sees this
                                // pass's paddle edges.
                                updateGroup(3);
                                updateGroup(1);
                                updateGroup(2);
                                updateGroup(0); //볼 업데이트
                            }
                        }
                    }

                    sleep(5L);
                }
                catch (Exception e) {}
            }
        }
    }

    // 터치 처리: 패들 이동 및 볼 발사
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // A touch-down clears the round, time-over, pause and info flags, so it is what
                // lets ball movement and block collisions resume after a round ends; the down
                // point is kept for the drag.
                if(SplashActivity.touchEnabled) {

                    SplashActivity.roundCleared = false;
                    SplashActivity.touchHandled = false;

                    SplashActivity.timeOver = false;
                    SplashActivity.gamePaused = false;
                    SplashActivity.infoVisible = false;

                    touchDownX = event.getX();
                    touchDownY = event.getY();
                }

                break;

            case MotionEvent.ACTION_MOVE:

                // Only the blue paddle moves, and only during play with touch on. Example: a
                // finger going from x 500 to 530 gives dragDx -30, so blueStickX grows by 30; the
                // clamp to 0..viewWidth lets the paddle centre reach an edge with half the paddle
                // off screen.
                if(SplashActivity.roundCleared == false && SplashActivity.timeOver == false && SplashActivity.touchEnabled){

                    touchX = event.getX();
                    touchY = event.getY();

                    dragDx = touchDownX - touchX;
                    dragDy = touchDownY - touchY;

                    touchDownX = touchX;
                    touchDownY = touchY;

                    // blue paddle movement
                    blueStickX = blueStickX - dragDx;

                    if (blueStickX < 0) {

                        blueStickX = 0;
                    } else if (blueStickX > viewWidth) {

                        blueStickX = viewWidth;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:

                // A launch needs touch on, no round end, no time-out, no lost game and no shots
                // left on the field; any one of those makes lifting the finger do nothing.
                if (SplashActivity.roundCleared || SplashActivity.timeOver || !SplashActivity.touchEnabled || SplashActivity.gameOver || shots.size() > 0) {

                    break;
                }

                // Marks a game as under way; the lost-ball path in Shot.step clears it.
                SplashActivity.gameInProgress = true;

                if(SplashActivity.soundSetting == 1)
                    SplashActivity.buttonClickSoundPool.play(SplashActivity.buttonClickSoundId, 1, 1, 0, 0, 1);

                // The ball starts 100 px above the blue paddle centre line, 75 px above
                // bottomBound, so it begins clear of the paddle line.
                ballXs[0] = blueStickX;
                ballYs[0] = blueStickY - 100;

                shotActive = true;

                // Trail shots 10 down to 1 are built first and the main shot last. Only the
                // index-0 constructor sets launchAngle, ballDx/ballDy and the bounds, and in mode
                // 1 each constructor resets ballSpeed to 20 beforehand, so the main shot's launch
                // speed is always 20 in that mode.
                for(int i = 10; i >= 1; i--){

                    ballXs[i] = ballXs[0];
                    ballYs[i] = ballYs[0];

                    shots.add(new Shot(appContext, ballXs[i], ballYs[i], i));
                }

                shots.add(new Shot(appContext, ballXs[0], ballYs[0], 0));

                // startRound is called only here, so blocks spawn only in mode 2.
                if(SplashActivity.gameMode == 2){
                    
                    startRound();
                }

                break;

            default:

                break;
        }

        return true;
    }

    // ---- Band completion checks ----
    private synchronized void checkRow0Cleared() {

        // Closes pool 0 once all 25 of its pieces are spent; an empty pool would pass the test at
        // once. Locks the view, while the pool's own lock is taken per get call only.
        int count = 0;

        for(int i = row0Targets.size() - 1; i >= 0; i--) {

            if(row0Targets.get(i).hit) {

                count++;
            }
        }

        if(count == row0Targets.size()) { // all hit? close the band

            row0Active = false;
        }
    }

    /**
     * Same test for pool 1; each checkRowN method differs only in the pool and flag it uses.
     */
    private synchronized void checkRow1Cleared() {

        int count = 0;

        for(int i = row1Targets.size() - 1; i >= 0; i--) {

            if(row1Targets.get(i).hit) {

                count++;
            }
        }

        if(count == row1Targets.size()) {

            row1Active = false;
        }
    }

    private synchronized void checkRow2Cleared() {

        int count = 0;

        for(int i = row2Targets.size() - 1; i >= 0; i--) {

            if(row2Targets.get(i).hit) {

                count++;
            }
        }

        if(count == row2Targets.size()) {

            row2Active = false;
        }
    }

    private synchronized void checkRow3Cleared() {

        int count = 0;

        for(int i = row3Targets.size() - 1; i >= 0; i--) {

            if(row3Targets.get(i).hit) {

                count++;
            }
        }

        if(count == row3Targets.size()) {

            row3Active = false;
        }
    }

    private synchronized void checkRow4Cleared() {

        int count = 0;

        for(int i = row4Targets.size() - 1; i >= 0; i--) {

            if(row4Targets.get(i).hit) {

                count++;
            }
        }

        if(count == row4Targets.size()) {

            row4Active = false;
        }
    }

    private synchronized void checkRow5Cleared() {

        int count = 0;

        for(int i = row5Targets.size() - 1; i >= 0; i--) {

            if(row5Targets.get(i).hit) {

                count++;
            }
        }

        if(count == row5Targets.size()) {

            row5Active = false;
        }
    }

    private synchronized void checkRow6Cleared() {

        int count = 0;

        for(int i = row6Targets.size() - 1; i >= 0; i--) {

            if(row6Targets.get(i).hit) {

                count++;
            }
        }

        if(count == row6Targets.size()) {

            row6Active = false;
        }
    }

    private synchronized void checkRow7Cleared() {

        int count = 0;

        for(int i = row7Targets.size() - 1; i >= 0; i--) {

            if(row7Targets.get(i).hit) {

                count++;
            }
        }

        if(count == row7Targets.size()) {

            row7Active = false;
        }
    }

    private synchronized void checkRow8Cleared() {

        int count = 0;

        for(int i = row8Targets.size() - 1; i >= 0; i--) {

            if(row8Targets.get(i).hit) {

                count++;
            }
        }

        if(count == row8Targets.size()) {

            row8Active = false;
        }
    }

    private synchronized void checkRow9Cleared() {

        int count = 0;

        for(int i = row9Targets.size() - 1; i >= 0; i--) {

            if(row9Targets.get(i).hit) {

                count++;
            }
        }

        if(count == row9Targets.size()) {

            row9Active = false;
        }
    }

    // 파괴된 보드 제거
    private synchronized void pruneBlocks() {

        // Removes destroyed blocks from the end backwards so indices still to be visited stay
        // valid. destroyed is set only by Block.move on this same thread, so the second scan
        // counts zero and the test holds only when no block remains; that empty board is what
        // message 1 waits for.
        int count = 0;

        for(int i = blocks.size() - 1; i >= 0; i--) {

            if(blocks.get(i).destroyed) {

                blocks.remove(i);
            }
        }

        for(int i = blocks.size() - 1; i >= 0; i--) {

            if(blocks.get(i).destroyed) {

                count++;
            }
        }

        if(count == blocks.size()) {

            blocksActive = false;

            SplashActivity.breakAllBlocks = false;

        }
    }

    // ---- Paddle (pink) ----
    public class PinkStick {

        /**
         * Pink paddle at the top. Its drawn centre follows the main ball's x every pass, so it
         * always sits above the ball, while its width pulses between a quarter and a half of the
         * view width.
         */
        private Bitmap bitmap;

        int width;
        int height;
        int widthStep;

        private float top;
        private float left;

        private float centerX;
        private float baseY;

        public PinkStick(Context context, float centerX, float baseY) {

            this.centerX = centerX;
            this.baseY = baseY;

            // Width starts at a quarter of the view width; height is a fixed 20 px and top is
            // baseY, so with pinkStickY 400 the bar spans y 400..420.
            width = (int) (viewWidth / 4);
            height = 20;

            widthStep = 1;

            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stick_pink);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        
            left = this.centerX - width / 2;
            top = this.baseY;
        }

        // 핑크 막대기 애니메이션
        public void animateWidth() {

            // Grows or shrinks one pixel per logic pass and turns round past the limits. Example:
            // in a 1080 px view the width climbs from 270 to 541, falls to 269, then climbs again.
            // The bitmap is rescaled from the previous scaled one each pass.
            if(width > viewWidth / 2) {

                widthStep = -1;
            }
            else if(width < viewWidth / 4) {

                widthStep = 1;
            }

            width = width + widthStep;

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

            // The ball reflects when its centre reaches pinkStickY + 25, where a 50 px ball's top
            // edge reaches the paddle's top y.
            centerX = ballXs[0];

            left = centerX - width / 2;
        }
    }

    // ---- Paddle (blue, player-controlled) ----
    public class BlueStick {

        /**
         * Blue paddle the player drags. Same width pulse as the pink one, but centred on
         * blueStickX and vertically on baseY, and it republishes its left and right edges for the
         * catch test in Shot.step.
         */
        private Bitmap bitmap;

        int width;
        int height;
        int widthStep;

        private float top;
        private float left;

        private float centerX;
        private float baseY;

        public BlueStick(Context context, float centerX, float baseY) {

            this.centerX = centerX;
            this.baseY = baseY;

            width = (int) (viewWidth / 4);
            height = 20;

            widthStep = 1;

            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stick_blue);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        
            left = this.centerX - width / 2;
            // top is baseY - 10, so the 20 px bar is centred on blueStickY; a ball at bottomBound,
            // blueStickY - 25, has its bottom edge on that centre line.
            top = this.baseY - height / 2;

            // Published at once so the catch test has extents before the first animation pass.
            blueStickLeft = left;
            blueStickRight = left + width;
        }

        // 블루 막대기 애니메이션
        public void animateWidth() {

            if(width > viewWidth / 2) {

                widthStep = -1;
            }
            else if(width < viewWidth / 4) {

                widthStep = 1;
            }

            width = width + widthStep;

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

            centerX = blueStickX;

            left = centerX - width / 2;

            // Edges follow the current width, so in a 1080 px view the catchable span varies
            // between 269 and 541 px.
            blueStickLeft = left;
            blueStickRight = left + width;
        }
    }

    // ---- Mobile shot (ball) ----
    public class Shot {

        /**
         * index 0 is the main ball, which owns the physics and the shared ballXs/ballYs history;
         * indices 1 to 10 only copy their history slot and fade with distance.
         */
        private int index;

        private float top;
        private float left;

        private float centerX;
        private float centerY;

        private int size;
        private int alpha = 255; // 이거를 통해 불투명도를 조절합니다. 255가 기본값(완전 불투명)

        /**
         * The four bounds are set only for the main shot; trail shots keep them at 0 and never
         * read them.
         */
        private float topBound;
        private float bottomBound;

        private float leftBound;
        private float rightBound;

        /**
         * landed means the ball passed the blue paddle line outside the paddle and now flies on
         * without wall or paddle tests; finished means this shot is done and step returns at once.
         */
        private boolean landed;
        private boolean finished;


        public Shot(Context context, float centerX, float centerY, int index) {

            this.centerX = centerX;
            this.centerY = centerY;
            this.index = index;

            landed = false;
            finished = false;

            // Indices 0 and 1 stay fully opaque; others get 255 / (3 * index) in integer
            // arithmetic. Example: index 2 gives 42, index 3 gives 28, index 10 gives 8.
            alpha = this.index < 2 ? alpha : alpha / (3 * this.index);

            // Mode 1 resets ballSpeed to 20 for every shot built, undoing the speed gained from
            // top hits in the last game.
            if(SplashActivity.gameMode == 1) {

                SplashActivity.ballSpeed = 20;
            }

            size = ballSize;

            left = this.centerX - size / 2;
            top = this.centerY - size / 2;

            if(this.index == 0){ // 메인 볼: 발사 방향과 경계 설정

                // 220 to 319 degrees gives a negative sine, so the main ball always starts upward.
                // Cosine is negative below 270 and positive above, so it may lean either way.
                // The ball moves at ballSpeed: at 270 degrees ballDx is 0 and ballDy is -ballSpeed.
                launchAngle = random.nextInt(100) + 220;

                ballDx = (float) Math.cos(Math.toRadians(launchAngle)) * SplashActivity.ballSpeed;
                ballDy = (float) Math.sin(Math.toRadians(launchAngle)) * SplashActivity.ballSpeed;

                // Reflection lines for the ball centre, half a ball inside the pink paddle top,
                // the blue paddle centre line and the side edges. Example: viewWidth 1080 gives
                // side bounds 25 and 1055.
                topBound = pinkStickY + size / 2;
                bottomBound = blueStickY - size / 2;

                leftBound = size / 2;
                rightBound = viewWidth - size / 2;
            }
        }

        // 볼 이동
        public void step() {

            // Trail shots only copy their history slot. The main shot checks time and loss, moves
            // by velocity times offset, reflects off sides, top and blue paddle, and then shifts
            // the history.
            if(finished) {

                return;
            }

           if(index == 0){ //main ball!

                // A time-out ends the round without losing: the trail collapses onto the paddle,
                // all shots go, touch is locked and breakAllBlocks makes every block break, while
                // message 1 waits for the board to empty before clearing the round.
                if(SplashActivity.remainingSeconds < 0) {

                    for(int i = 0; i <= 10; i++) {

                        ballXs[i] = blueStickX;
                        ballYs[i] = blueStickY;
                    }

                    SplashActivity.timeOver = true;

                    for(int i = shots.size() - 1; i >= 0; i--){

                        shots.remove(i);
                    }

                    finished = true;
                    SplashActivity.touchEnabled = false;
                    SplashActivity.breakAllBlocks = true;

                    handler.sendEmptyMessage(1);

                    return;
                }

                // The ball counts as lost once its center is a full ball size below the screen
                // bottom. Losing drops level back to 1 and obstacleCount to 4, resets the board
                // and ends the game.
                if(ballYs[0] > viewHeight + ballSize) {

                    for(int i = 0; i <= 10; i++) {

                        ballXs[i] = blueStickX;
                        ballYs[i] = blueStickY;
                    }

                    finished = true;
                    SplashActivity.gameInProgress = false;
                    // Clearing spawning stops the block spawner after its current sleep; resetGame
                    // below empties the block list.
                    spawning = false;


                    for(int i = shots.size() - 1; i >= 0; i--){

                        shots.remove(i);
                    }

                    if(SplashActivity.soundSetting == 1)
                        SplashActivity.bulletShotSoundPool.play(SplashActivity.bulletShotSoundId, 1, 1, 0, 0, 1);

                    SplashActivity.level = 1;
                    SplashActivity.obstacleCount = 4;

                    resetGame(appContext);
                    // Set after resetGame, which clears gameOver, so the flag survives the reset
                    // and the logic thread starts wiping blocks.
                    SplashActivity.gameOver = true;

                    return;
                }

                // Moves first and tests the bounds on the new position.
                ballXs[0] += ballDx * SplashActivity.offsetX;
                ballYs[0] += ballDy * SplashActivity.offsetY;

                // After a miss the ball keeps its velocity with no wall or paddle tests, so it may
                // leave through a side; only the below-screen test above ends it.
                if(landed) {

                    for(int i = 10; i >= 1; i--){ //각 볼의 좌표값 관리

                        ballXs[i] = ballXs[i - 1];
                        ballYs[i] = ballYs[i - 1];
                    }

                    centerX = ballXs[index];
                    centerY = ballYs[index];

                    left = centerX - size / 2;
                    top = centerY - size / 2;

                    return;
                }

                // A side hit flips ballDx and takes one extra step with the new sign, pushing the
                // ball back toward the field.
                if(ballXs[0] <= leftBound || ballXs[0] >= rightBound) { // 사이드월 반사

                    ballDx = -ballDx;
                    ballXs[0] += ballDx * SplashActivity.offsetX;

                }

                // Top line: in mode 1 each hit scores, shows the pink "+1" and raises ballSpeed,
                // which speeds every later launch and top reflection.
                if(ballYs[0] <= topBound) { // 상단 반사

                    // The flip and extra y step happen, but the new angle below replaces both
                    // velocity components.
                    ballDy = -ballDy;
                    ballYs[0] += ballDy * SplashActivity.offsetY;

                    if(SplashActivity.gameMode == 1) {

                        if(SplashActivity.soundSetting == 1)
                        SplashActivity.buttonClickSoundPool.play(SplashActivity.buttonClickSoundId, 1, 1, 0, 0, 1);

                        pinkBonusState = 1;

                        pinkBonusX = ballXs[0];

                        SplashActivity.currentSpeed++;
                        SplashActivity.ballSpeed++;
                    }

                    // 새로운 반사각 설정
                    launchAngle = random.nextInt(100) + 40;

                    // The new angle is 40 to 139 degrees, whose sine is positive, so ballDy points
                    // down the screen toward the player; the horizontal sign is a coin toss.
                    // Example: 60 degrees at ballSpeed 20 gives ballDx of +10 or -10 and ballDy
                    // about 17.3.
                    if(random.nextInt(2) == 0) {

                        ballDx = (float) Math.cos(Math.toRadians(launchAngle)) * SplashActivity.ballSpeed;
                    }
                    else {

                        ballDx = (float) -Math.cos(Math.toRadians(launchAngle)) * SplashActivity.ballSpeed;
                    }

                    ballXs[0] += ballDx * SplashActivity.offsetX;

                    ballDy = (float) Math.sin(Math.toRadians(launchAngle)) * SplashActivity.ballSpeed;
                    // For angles 40 to 139 the sine is positive, so this test always takes its
                    // first branch.
                    if(ballDy >= 0) {

                        ballDy = (float) Math.sin(Math.toRadians(launchAngle)) * SplashActivity.ballSpeed;
                    }
                    else {

                        ballDy = (float) -Math.sin(Math.toRadians(launchAngle)) * SplashActivity.ballSpeed;
                    }
                }
                else if(ballYs[0] >= bottomBound) { // 하단(플레이어) 패들 상호작용

                    // Caught when the ball centre lies within the paddle's current extents, ends
                    // included; the flip plus an extra step moves it back up. Only mode 2 scores
                    // the catch and shows the blue "+1".
                    if(ballXs[0] >= blueStickLeft && ballXs[0] <= blueStickRight) { // 플레이어 히트 - 반사

                        ballDy = -ballDy;
                        ballYs[0] += ballDy * SplashActivity.offsetY;

                        if(SplashActivity.gameMode == 2) {

                            if(SplashActivity.soundSetting == 1)
                                SplashActivity.buttonClickSoundPool.play(SplashActivity.buttonClickSoundId, 1, 1, 0, 0, 1);

                            blueBonusState = 1;

                            blueBonusX = ballXs[0];

                            SplashActivity.currentRecord++;
                        }
                    }
                    else { // 패들 미스

                        // A miss marks the ball landed; the history shift below still runs this
                        // pass.
                        landed = true;
                    }

                }

                // Shifts from the oldest slot down so each copy reads its source before it is
                // overwritten; slot 1 ends equal to slot 0 for this pass.
                for(int i = 10; i >= 1; i--){ //각 볼의 좌표값 관리
                    ballXs[i] = ballXs[i - 1];
                    ballYs[i] = ballYs[i - 1];
                }
            }

            // For the main shot this is its new position; for trail shot i it is slot i, where the
            // main ball was i passes earlier.
            centerX = ballXs[index];
            centerY = ballYs[index];

            left = centerX - size / 2;
            top = centerY - size / 2;
        }
    }

    // ---- Brick (block) ----
    public class Block {

        /**
         * A 150 px square obstacle drifting in a random direction between the paddles. Its arms,
         * set by type, reflect the main ball when the ball centre crosses them inside the square,
         * and after maxBounces reflections it breaks and seeds a burst pool.
         */
        private int type;

        private boolean destroyed;

        private int width;
        private int height;

        /**
         * Direction of travel in degrees, 0 to 359.
         */
        private int angle;

        /**
         * Quadrant of the square holding the ball centre: 1 upper right, 2 upper left, 3 lower
         * left, 4 lower right and any point on a centre line, with y growing downward; 0 means
         * outside. prevHitSide is the quadrant the ball last settled in, and a change between the
         * two is a crossing.
         */
        private int hitSide;
        private int prevHitSide;

        /**
         * Reflections so far; prevBounceCount holds the value at the start of the pass so a new
         * reflection plays a sound. With maxBounces 4 the block breaks on the fourth.
         */
        private int bounceCount;
        private int prevBounceCount;
        private int maxBounces;

        private float left;
        private float top;

        private float centerX;
        private float centerY;

        private float edgeLeft;
        private float edgeRight;
        private float edgeTop;
        private float edgeBottom;

        /**
         * Limits for the block centre, half a block inside the paddle lines and the side edges.
         * Example: pinkStickY 400 and blueStickY 1840 give a vertical range of 475 to 1765.
         */
        private float topLimit;
        private float bottomLimit;

        private float leftLimit;
        private float rightLimit;

        /**
         * Unit direction times speedScale; move scales it by offsetX/offsetY each pass.
         */
        private float velocityX;
        private float velocityY;

        public Block(Context context, float centerX, float centerY, int type) {

            this.centerX = centerX;
            this.centerY = centerY;

            this.type = type;

            destroyed = false;

            hitSide = 0;
            prevHitSide = 0;

            bounceCount = 0;
            prevBounceCount = 0;

            maxBounces = 4;

            width = 150;
            height = 150;

            angle = random.nextInt(360);

            left = this.centerX - width / 2;
            top = this.centerY - height / 2;

            edgeLeft = left;
            edgeRight = left + width;
            edgeTop = top;
            edgeBottom = top + height;

            topLimit = pinkStickY + width / 2;
            bottomLimit = blueStickY - width / 2;

            leftLimit = width / 2;
            rightLimit = viewWidth - width / 2;

            velocityX = (float) Math.cos(Math.toRadians(angle)) * speedScale;
            velocityY = (float) Math.sin(Math.toRadians(angle)) * speedScale;
        }

        /**
         * Moves the block, reflects it off its limits and, only in a pass without a wall
         * reflection, tests the main ball. The edges are taken from the centre before any wall
         * correction.
         */
        public void move() {

            centerX += velocityX * SplashActivity.offsetX;
            centerY += velocityY * SplashActivity.offsetY;

            left = centerX - width / 2;
            top = centerY - height / 2;

            edgeLeft = left;
            edgeRight = left + width;
            edgeTop = top;
            edgeBottom = top + height;

            // Side and top/bottom reflections exclude each other: a corner pass flips only x, and
            // the y flip waits for a later pass.
            if(centerX <= leftLimit || centerX > rightLimit) { // 사이드 벽 반사

                velocityX = -velocityX;
                centerX += velocityX * SplashActivity.offsetX;

            }
            else if(centerY < topLimit || centerY > bottomLimit) { // 탑 및 보텀 반사

                velocityY = -velocityY;
                centerY += velocityY * SplashActivity.offsetY;

            }
            else { // 볼과의 충돌 처리

                // No ball collisions, scoring or breaking between rounds.
                if(!SplashActivity.roundCleared) {

                    prevBounceCount = bounceCount;

                    // The ball centre must lie within the square's edges, ends included.
                    if(ballXs[0] >= edgeLeft && ballXs[0] <= edgeRight && ballYs[0] >= edgeTop && ballYs[0] <= edgeBottom) {

                        if(ballXs[0] > centerX && ballYs[0] < centerY) {
                            hitSide = 1;
                        }
                        else if(ballXs[0] < centerX && ballYs[0] < centerY) {
                            hitSide = 2;
                        }
                        else if(ballXs[0] < centerX && ballYs[0] > centerY) {
                            hitSide = 3;
                        }
                        else {
                            hitSide = 4;
                        }

                        // A reflection needs a quadrant change since the last settled one.
                        // prevHitSide is updated only on first entry or while the ball stays in
                        // one quadrant, so after a crossing without reflection it keeps the old
                        // quadrant and a later crossing is judged against it.
                        if(hitSide != prevHitSide && prevHitSide != 0) {

                            // Each case reflects only on crossings of a centre line that carries
                            // an arm of that shape: crossing a horizontal arm flips ballDy, a
                            // vertical arm flips ballDx, a diagonal move over both flips both.
                            // Each reflection adds one bounce and takes one extra step with the
                            // new sign.
                            switch(type) {

                                case 1: // ㅡ

                                    // Full horizontal bar: any move between the upper quadrants
                                    // 1-2 and the lower quadrants 3-4 flips ballDy; moving
                                    // sideways within a half passes freely.
                                    if(prevHitSide == 1 || prevHitSide == 2) {

                                        if(hitSide == 3 || hitSide == 4) {

                                            ballDy = -ballDy;
                                            ballYs[0] += ballDy * SplashActivity.offsetY;

                                            bounceCount++;
                                        }
                                    }
                                    else if(hitSide == 1 || hitSide == 2) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }

                                    break;

                                case 2: // ㅣ

                                    // Full vertical bar: any move between the right quadrants 1-4
                                    // and the left quadrants 2-3 flips ballDx.
                                    if(prevHitSide == 1 || prevHitSide == 4) {

                                        if(hitSide == 2 || hitSide == 3) {

                                            ballDx = -ballDx;
                                            ballXs[0] += ballDx * SplashActivity.offsetX;

                                            bounceCount++;
                                        }
                                    }
                                    else if(hitSide == 1 || hitSide == 4) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }

                                    break;

                                case 3: // +

                                    // Full cross: side-by-side moves (1-2, 3-4) flip ballDx,
                                    // up-down moves (1-4, 2-3) flip ballDy, diagonal moves flip
                                    // both. Example: prevHitSide 1 and hitSide 3 means the ball
                                    // went from upper right to lower left over the centre, so both
                                    // components turn.
                                    if(prevHitSide == 1 && hitSide == 2) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 4 && hitSide == 3) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 2 && hitSide == 1) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 3 && hitSide == 4) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 1 && hitSide == 4) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 2 && hitSide == 3) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 4 && hitSide == 1) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 3 && hitSide == 2) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 1 && hitSide == 3) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 2 && hitSide == 4) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 3 && hitSide == 1) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 4 && hitSide == 2) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }

                                    break;

                                case 4: // ┬

                                    // Full horizontal bar with the vertical arm only below the
                                    // centre: top-to-bottom moves flip ballDy, 3-4 moves flip
                                    // ballDx, diagonal moves starting below flip both, and 1-2
                                    // moves pass freely.
                                    if(prevHitSide == 1 || prevHitSide == 2) {

                                        if(hitSide == 3 || hitSide == 4) {

                                            ballDy = -ballDy;
                                            ballYs[0] += ballDy * SplashActivity.offsetY;

                                            bounceCount++;
                                        }
                                    }
                                    else if(prevHitSide == 4 && hitSide == 3) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 3 && hitSide == 4) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 4 && hitSide == 1) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 3 && hitSide == 2) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 3 && hitSide == 1) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 4 && hitSide == 2) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }

                                    break;

                                case 5: // ┤

                                    // Full vertical bar with the horizontal arm only left of
                                    // centre: right-to-left moves and 1-2 or 3-4 moves flip
                                    // ballDx, 2-3 moves flip ballDy, and 1-4 moves pass freely.
                                    if(prevHitSide == 1 || prevHitSide == 4) {

                                        if(hitSide == 2 || hitSide == 3) {

                                            ballDx = -ballDx;
                                            ballXs[0] += ballDx * SplashActivity.offsetX;

                                            bounceCount++;
                                        }
                                    }
                                    else if(prevHitSide == 2 && hitSide == 1) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 3 && hitSide == 4) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 2 && hitSide == 3) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 3 && hitSide == 2) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 2 && hitSide == 4) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 3 && hitSide == 1) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }

                                    break;

                                case 6: // ┴

                                    // Full horizontal bar with the vertical arm only above the
                                    // centre: bottom-to-top moves flip ballDy, 1-2 moves flip
                                    // ballDx, diagonal moves starting above flip both, and 3-4
                                    // moves pass freely.
                                    if(prevHitSide == 3 || prevHitSide == 4) {

                                        if(hitSide == 1 || hitSide == 2) {

                                            ballDy = -ballDy;
                                            ballYs[0] += ballDy * SplashActivity.offsetY;

                                            bounceCount++;
                                        }
                                    }
                                    else if(prevHitSide == 1 && hitSide == 2) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 2 && hitSide == 1) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 1 && hitSide == 4) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 2 && hitSide == 3) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 1 && hitSide == 3) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 2 && hitSide == 4) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }

                                    break;

                                case 7: // ├

                                    // Full vertical bar with the horizontal arm only right of
                                    // centre: left-to-right moves and 1-2 or 3-4 moves flip
                                    // ballDx, 1-4 moves flip ballDy, and 2-3 moves pass freely.
                                    if(prevHitSide == 2 || prevHitSide == 3) {

                                        if(hitSide == 1 || hitSide == 4) {

                                            ballDx = -ballDx;
                                            ballXs[0] += ballDx * SplashActivity.offsetX;

                                            bounceCount++;
                                        }
                                    }
                                    else if(prevHitSide == 1 && hitSide == 2) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 4 && hitSide == 3) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 1 && hitSide == 4) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 4 && hitSide == 1) {

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 1 && hitSide == 3) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }
                                    else if(prevHitSide == 4 && hitSide == 2) {

                                        ballDx = -ballDx;
                                        ballXs[0] += ballDx * SplashActivity.offsetX;

                                        ballDy = -ballDy;
                                        ballYs[0] += ballDy * SplashActivity.offsetY;

                                        bounceCount++;
                                    }

                                    break;

                                default:

                                    break;
                            }
                        }
                        else {
                            // Records the settled quadrant; on first entry this is where the ball
                            // came in.
                            prevHitSide = hitSide;
                        }
                    }
                    else {
                        // Leaving the square forgets both quadrants, so the next entry starts
                        // fresh without a reflection.
                        hitSide = 0;
                        prevHitSide = 0;
                    }

                    // Breaks on the pass of the fourth reflection, or at once while breakAllBlocks
                    // is set after a time-out. The block is only marked here; pruneBlocks removes
                    // it after all blocks have moved.
                    if(SplashActivity.breakAllBlocks || bounceCount >= maxBounces) { // 충돌 횟수 초과 또는 전체 파괴

                        destroyed = true;

                        if(SplashActivity.gameMode == 2) {

                            // In mode 2 each broken block adds 10 to the record, on top of 1 per
                            // paddle catch.
                            SplashActivity.currentRecord = SplashActivity.currentRecord + 10;
                        }

                        blocksBroken++;

                        if(SplashActivity.soundSetting == 1)
                            SplashActivity.hammeringSoundPool.play(SplashActivity.hammeringSoundId, 1, 1, 0, 0, 1);


                        // The ten target rows are used round-robin by blocksBroken. The 1st
                        // destroyed block feeds row1, the 10th row0, and the 11th row1 again,
                        // overwriting that row's label position.
                        switch (blocksBroken % 10) {

                            case 0:

                                synchronized(row0Targets) {
                                    for(Target target : row0Targets) {
                                        // Restarts all 25 pieces of the pool at the block centre,
                                        // each with its own random direction and speed, and moves
                                        // the pool's "+10" label there.
                                        target.update(1, centerX, centerY);
                                    }
                                    
                                    bonusXs[0] = centerX;
                                    bonusYs[0] = centerY;
                                    
                                    row0Active = true;
                                }

                                break;

                            case 1:

                                synchronized(row1Targets) {
                                    for(Target target : row1Targets) {
                                        target.update(1, centerX, centerY);
                                    }
                                    
                                    bonusXs[1] = centerX;
                                    bonusYs[1] = centerY;
                                    
                                    row1Active = true;
                                }

                                break;

                            case 2:

                                synchronized(row2Targets) {
                                    for(Target target : row2Targets) {
                                        target.update(1, centerX, centerY);
                                    }
                                    
                                    bonusXs[2] = centerX;
                                    bonusYs[2] = centerY;
                                    
                                    row2Active = true;
                                }

                                break;

                            case 3:

                                synchronized(row3Targets) {
                                    for(Target target : row3Targets) {
                                        target.update(1, centerX, centerY);
                                    }
                                    
                                    bonusXs[3] = centerX;
                                    bonusYs[3] = centerY;
                                    
                                    row3Active = true;
                                }

                                break;

                            case 4:

                                synchronized(row4Targets) {
                                    for(Target target : row4Targets) {
                                        target.update(1, centerX, centerY);
                                    }
                                    
                                    bonusXs[4] = centerX;
                                    bonusYs[4] = centerY;
                                    
                                    row4Active = true;
                                }

                                break;

                            case 5:

                                synchronized(row5Targets) {
                                    for(Target target : row5Targets) {
                                        target.update(1, centerX, centerY);
                                    }
                                    
                                    bonusXs[5] = centerX;
                                    bonusYs[5] = centerY;
                                    
                                    row5Active = true;
                                }

                                break;

                            case 6:

                                synchronized(row6Targets) {
                                    for(Target target : row6Targets) {
                                        target.update(1, centerX, centerY);
                                    }
                                    
                                    bonusXs[6] = centerX;
                                    bonusYs[6] = centerY;
                                    
                                    row6Active = true;
                                }

                                break;

                            case 7:

                                synchronized(row7Targets) {
                                    for(Target target : row7Targets) {
                                        target.update(1, centerX, centerY);
                                    }
                                    
                                    bonusXs[7] = centerX;
                                    bonusYs[7] = centerY;
                                    
                                    row7Active = true;
                                }

                                break;

                            case 8:

                                synchronized(row8Targets) {
                                    for(Target target : row8Targets) {
                                        target.update(1, centerX, centerY);
                                    }
                                    
                                    bonusXs[8] = centerX;
                                    bonusYs[8] = centerY;
                                    
                                    row8Active = true;
                                }

                                break;

                            case 9:

                                synchronized(row9Targets) {
                                    for(Target target : row9Targets) {
                                        target.update(1, centerX, centerY);
                                    }
                                    
                                    bonusXs[9] = centerX;
                                    bonusYs[9] = centerY;
                                    
                                    row9Active = true;
                                }

                                break;

                            default:

                                break;
                        }
                    }
                    else{

                        // A reflection this pass that did not break the block plays the collision
                        // sound.
                        if(prevBounceCount != bounceCount){

                            if(SplashActivity.soundSetting == 1)
                              SplashActivity.bulletCollisionSoundPool.play(SplashActivity.bulletCollisionSoundId, 1, 1, 0, 0, 1);

                        }

                    }
                }
            }
        }
    }

    // ---- Burst piece (shown where a block broke) ----
    public class Target {

        /**
         * A small ball image used as one burst piece. hit means spent: it no longer moves and has
         * alpha 0, though it is still drawn at alpha 0 while its pool is open.
         */
        private Bitmap bitmap;

        private float centerX;
        private float centerY;

        private int size;
        private int alpha;

        private boolean hit;

        private float fieldWidth;
        private float fieldHeight;

        private float velocityX;
        private float velocityY;

        /**
         * Remaining life from 1 down to 0; alpha is 255 times life.
         */
        private float life;

        public Target(Context context, float fieldWidth, float fieldHeight, int centerX, int centerY) {

            this.fieldWidth = fieldWidth;
            this.fieldHeight = fieldHeight;
            this.centerX = centerX;
            this.centerY = centerY;

            // A piece of 10 to 29 px in one of the five ball colours, spent until a block feeds it.
            size = random.nextInt(20) + 10;
            // Copies one of the five ball bitmaps, so shotBitmaps must exist before any Target is
            // built, as the view constructor ensures.
            bitmap = Bitmap.createScaledBitmap(shotBitmaps[random.nextInt(5)], size, size, true);

            // Built spent, so a fresh pool stays closed until a block feeds it.
            alpha = 0;
            hit = true;
        }

        // Type 1 restarts the piece at (x, y) in a fresh direction. Type 0 moves it and fades it
        // out over one second; it is spent then, or once it leaves the field.
        public void update(int type, float x, float y) {

            if(type == 1) {

                centerX = x;
                centerY = y;

                int angle = random.nextInt(360);
                // Speed is 2 to 6 units, scaled each pass by offsetX/offsetY. Example: angle 90
                // and speed 4 move the piece straight down by 4 times offsetY per pass.
                float speed = random.nextInt(5) + 2;

                velocityX = (float) Math.cos(Math.toRadians(angle)) * speed;
                velocityY = (float) Math.sin(Math.toRadians(angle)) * speed;

                life = 1;
                alpha = 255;
                hit = false;

                return;
            }

            if(hit) {

                return;
            }

            centerX += velocityX * SplashActivity.offsetX;
            centerY += velocityY * SplashActivity.offsetY;

            // Example: if FrameClock.scale were 0.25 on every pass, life would run 0.75, 0.5,
            // 0.25, 0, giving alpha 191, 127, 63 and then a spent piece.
            life -= FrameClock.scale;

            // A piece that leaves the field is spent at once, whatever life remains.
            if(life <= 0 || centerX < 0 || centerX > fieldWidth || centerY < 0 || centerY > fieldHeight) {

                alpha = 0;
                hit = true;
            }
            else {

                alpha = (int) (255 * life);
            }
        }
    }
}
