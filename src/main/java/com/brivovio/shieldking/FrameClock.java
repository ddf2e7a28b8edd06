package com.brivovio.shieldking;

/**
 * Frame-rate correction for the render thread: scale is the time in seconds between the last two
 * ticks, so speeds multiplied by it are the same whatever the frame rate.
 */
class FrameClock
{
    static float scale;
    private static long lastTick;

    static void tick()
    {
        long now = System.nanoTime();
        scale = lastTick == 0 ? 0 : (now - lastTick) / 1e9f;
        lastTick = now;
    }
}
