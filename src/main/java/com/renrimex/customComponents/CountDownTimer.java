package com.renrimex.customComponents;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts down to a time in the future, with ticks on the way, like android.os.CountDownTimer,
 * but start() hands back this class so a started timer can be kept in a field of this type.
 * Callbacks run on the main thread.
 */
public abstract class CountDownTimer {

    private final long millisInFuture;
    private final long countDownInterval;
    /**
     * Bound to the main looper, so ticks and the finish run on the main thread whichever thread
     * calls start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long stopTimeInFuture;
    private boolean cancelled;

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final synchronized void cancel() {
        cancelled = true;
        handler.removeCallbacks(step);
    }

    /**
     * Restarts the timer, dropping any pending step. A zero or negative length calls onFinish at
     * once on the calling thread.
     */
    public final synchronized CountDownTimer start() {
        cancelled = false;
        handler.removeCallbacks(step);
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        // The first tick is posted rather than run here, so onTick never runs on the caller's
        // thread.
        handler.post(step);
        return this;
    }

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            synchronized (CountDownTimer.this) {
                if (cancelled) {
                    return;
                }
                long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    onFinish();
                    return;
                }
                onTick(millisLeft);
                // onTick may call cancel. This check stops the loop from posting again.
                if (cancelled) {
                    return;
                }
                // The wait is capped by the time left so the finish is not late. An interval of
                // 1000 with 300 ms left waits 300.
                handler.postDelayed(this, Math.min(countDownInterval, millisLeft));
            }
        }
    };
}
