/*
 * Counts the minutes that this started service stays alive. While the service exists, a receiver
 * registered for the system's once-a-minute time tick adds one to the minutesCounter preference on
 * each tick. The receiver is registered in onCreate and removed in onDestroy, so counting stops
 * when the service is destroyed. Binding is not supported.
 */
package com.renrimex.helpers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrimex.UIApplication;

public class UpdateService extends Service {
    private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                // Read-then-write increment of the stored value; when no value is stored yet, the
                // first tick writes 1.
                int minutesCounter = UIApplication.prefs.getInt("minutesCounter", 0);
                UIApplication.editor.putInt("minutesCounter", ++minutesCounter).apply();
                Log.d("puzzle_logic", "minutesCounter: " + " " + minutesCounter);
            }
        }
    };

    private static final IntentFilter sIntentFilter = new IntentFilter();

    static {
        sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mTimeChangedReceiver, sIntentFilter);
        Log.v("puzzle_logic", "UpdateService.onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mTimeChangedReceiver);
        Log.v("puzzle_logic", "UpdateService.onDestroy()");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
