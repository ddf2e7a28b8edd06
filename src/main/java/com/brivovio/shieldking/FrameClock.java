package com.brivovio.shieldking;

/**
 * Frame-rate correction for the render thread: scale is the time in seconds between the last two
 * ticks, so speeds multiplied by it are the same whatever the frame rate. A frame counts for at
 * most MAX_SCALE, so the first tick after the loops idled, or after a stall, moves nothing far.
 */
class FrameClock
{
    private static final float MAX_SCALE = 0.05f;

    static float scale;
    private static long lastTick;

    static void tick()
    {
        long now = System.nanoTime();
        scale = lastTick == 0 ? 0 : Math.min((now - lastTick) / 1e9f, MAX_SCALE);
        lastTick = now;
    }
}
