package com.norvivia.smartmall.Utils;

/**
 * Events of a CountdownTimer: start, each tick, and completion.
 */
public interface TimerTickListener {
    void onStart();

    void onTick();

    void onComplete();
}
