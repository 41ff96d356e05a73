package com.dorrivan.aghani7;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis once posted, while started stays true: the screen blinks the
 * current time with it while playback is paused.
 */
public class DelayedHider {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long delayMillis = 500L;
    public boolean started;
    public final Runnable runnable;

    public DelayedHider(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (started) {
                    action.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
