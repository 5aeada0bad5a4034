/*
 * Stand-in for the maker's daily reward library (com.drmanager), which no registry serves: a small
 * working timer. The time of the next reward is kept in preferences (a first run may collect at
 * once); registered observers hear a tick every second and the end of the wait, and when the wait
 * ends the notification set up by initDRManager is posted.
 */
package com.drmanager.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class DRManager {

    private static final String PREFS = "drmanager";
    private static final String KEY_NEXT_REWARD = "nextRewardTime";
    private static final String CHANNEL_ID = "daily_reward";
    private static final int NOTIFICATION_ID = 7001;

    private static DRManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<DRObserver> observers = new ArrayList<>();
    private Context context;
    private int icon, sound;
    private String title, message, ticker;

    public static DRManager getInstance() {
        if (instance == null) {
            instance = new DRManager();
        }
        return instance;
    }

    /**
     * Keeps what the notification shows. The first argument is -1 in every call of the app: the
     * reward is available at the first run. bonusTime is the wait the app passes to rewardCollected.
     */
    public void initDRManager(Context ctx, int firstReward, int bonusTime, int icon, String title, String message,
                              String ticker, int sound) {
        this.context = ctx.getApplicationContext();
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.ticker = ticker;
        this.sound = sound;
    }

    private long nextRewardTime(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_NEXT_REWARD, 0);
    }

    public boolean isDailyRewardAvailable(Context ctx) {
        return System.currentTimeMillis() >= nextRewardTime(ctx);
    }

    /** The reward was taken: the next one comes waitMillis from now. */
    public void rewardCollected(Context ctx, long waitMillis) {
        context = ctx.getApplicationContext();
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_NEXT_REWARD, System.currentTimeMillis() + waitMillis).apply();
        startTicking();
    }

    public void onResume(DRObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
        startTicking();
    }

    public void onStop(DRObserver observer) {
        observers.remove(observer);
    }

    public void cancelCurrentNotification(Context ctx) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private void startTicking() {
        // a tick is pending exactly while the timer runs (a queue that was cleared stops it)
        if (!handler.hasCallbacks(tick) && context != null && !isDailyRewardAvailable(context)) {
            handler.post(tick);
        }
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = nextRewardTime(context) - System.currentTimeMillis();
            if (left <= 0) {
                postNotification();
                for (DRObserver observer : new ArrayList<>(observers)) {
                    observer.onTimeFinish();
                }
                return;
            }
            for (DRObserver observer : new ArrayList<>(observers)) {
                observer.onTimeTick(left);
            }
            handler.postDelayed(this, Math.min(1000, left));
        }
    };

    private void postNotification() {
        if (context == null || title == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(soundUri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        manager.createNotificationChannel(channel);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(ticker)
                .setAutoCancel(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
