/*
 * Drives repeated ticks on a Handler. The constructor calls onStart at once. Each run then
 * increments counter and either calls onTick and reposts itself after delay milliseconds, or calls
 * onComplete once counter passes time. The caller must start the first run, and the no-argument
 * Handler binds to the constructing thread's Looper.
 */
package com.norvivia.smartmall.Utils;

import android.os.Handler;

public class CountdownTimer implements Runnable{
    Handler handler;
    int time = 0;
    int delay = 1000;
    int counter = 0;
    TimerTickListener timerTickListener;
public CountdownTimer(int time, int delay, TimerTickListener timerTickListener){
    this.time = time;
    this.delay = delay;
    this.timerTickListener =timerTickListener;
    handler = new Handler();
    timerTickListener.onStart();
}

    @Override
    public void run() {
        counter ++;
        // With time 3, runs one to three tick and repost, and the fourth run completes without
        // reposting.
        if(counter>time){
            timerTickListener.onComplete();
        } else{
            timerTickListener.onTick();
            handler.postDelayed(this,delay);
        }
    }
}
