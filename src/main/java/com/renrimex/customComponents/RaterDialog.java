/*
 * Decides from counters kept in the given preferences when to ask the player for a star rating,
 * and routes the answer. Every show() call adds one to the stored count; a rating dialog appears
 * only when both the count and the time since the stored start reach their limits, after which
 * both are reset. Any star tap marks the player as rated for good, then opens the store page or
 * offers a feedback mail depending on the stars. All shown texts come in through the constructor.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

/**
 * Asks the player to rate the game. It asks only after hoursBetweenAsks hours and
 * timesBetweenAsks calls of show() since it started counting or last asked, and never again once
 * the player gave a rating. Ratings of minStarsForStore stars or more open the store page; lower
 * ones offer to write to feedbackMail instead.
 */
public class RaterDialog {

    /**
     * Keys in the caller's preferences; they must not clash with the caller's own keys.
     */
    static final String KEY_COUNT = "raterCount";
    static final String KEY_LAST_TIME = "raterLastTime";
    static final String KEY_RATED = "raterRated";

    private final Activity activity;
    private final SharedPreferences prefs;
    private final int hoursBetweenAsks, timesBetweenAsks, minStarsForStore;
    private final String ratePopupMessage, ratingError, feedbackSubject, feedbackMail, feedbackPopupMessage,
            feedbackDialogSubject, feedbackYes, feedbackNo, writeFeedbackText, feedbackError;

    public RaterDialog(Activity activity, SharedPreferences prefs, int hoursBetweenAsks, int timesBetweenAsks,
                       int minStarsForStore, String ratePopupMessage, String ratingError, String feedbackSubject,
                       String feedbackMail, String feedbackPopupMessage, String feedbackDialogSubject,
                       String feedbackYes, String feedbackNo, String writeFeedbackText, String feedbackError) {
        this.activity = activity;
        this.prefs = prefs;
        this.hoursBetweenAsks = hoursBetweenAsks;
        this.timesBetweenAsks = timesBetweenAsks;
        this.minStarsForStore = minStarsForStore;
        this.ratePopupMessage = ratePopupMessage;
        this.ratingError = ratingError;
        this.feedbackSubject = feedbackSubject;
        this.feedbackMail = feedbackMail;
        this.feedbackPopupMessage = feedbackPopupMessage;
        this.feedbackDialogSubject = feedbackDialogSubject;
        this.feedbackYes = feedbackYes;
        this.feedbackNo = feedbackNo;
        this.writeFeedbackText = writeFeedbackText;
        this.feedbackError = feedbackError;
    }

    /** Counts this call and asks for a rating when the rules allow it. */
    public void show() {
        // Once rated, show() neither counts nor asks.
        if (prefs.getBoolean(KEY_RATED, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long lastTime = prefs.getLong(KEY_LAST_TIME, 0);
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        // The first call starts the clock at now, so with hoursBetweenAsks above 0 the first call
        // never asks and later calls are timed from it.
        if (lastTime == 0) {
            lastTime = now;
        }
        // Both limits must be met; e.g. with 3 calls and 24 hours, a third call 25 hours after the
        // start asks, while a third call after 2 hours does not but keeps the count at 3, so the
        // next call after 24 hours asks. The long literal makes the product long, so large hour
        // values do not overflow int.
        boolean ask = count >= timesBetweenAsks && now - lastTime >= hoursBetweenAsks * 3600000L;
        if (ask) {
            // Asking resets both, so the next ask again needs a full count and a full interval.
            count = 0;
            lastTime = now;
        }
        // Saved before the dialog opens, so the reset holds even if the player ignores it; apply
        // writes in the background.
        prefs.edit().putInt(KEY_COUNT, count).putLong(KEY_LAST_TIME, lastTime).apply();
        if (ask) {
            askForRating();
        }
    }

    private void askForRating() {
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        // Whole stars only, from 1 to 5.
        ratingBar.setStepSize(1);
        LinearLayout content = new LinearLayout(activity);
        content.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(ratePopupMessage)
                .setView(content)
                .setNeutralButton(writeFeedbackText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFeedback();
                    }
                })
                .create();
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                // Ignores changes made by code, so only a player's tap counts.
                if (!fromUser) {
                    return;
                }
                // Closed on the first tap; rounding the float rating gives the star count.
                dialog.dismiss();
                rated(Math.round(rating));
            }
        });
        dialog.show();
    }

    void rated(int stars) {
        // Marked rated before either route, so a failed store launch still stops later asks.
        prefs.edit().putBoolean(KEY_RATED, true).apply();
        // E.g. with minStarsForStore 4, four or five stars open the store and one to three offer
        // feedback.
        if (stars >= minStarsForStore) {
            // The market scheme needs an app that handles it; without one the launch throws and a
            // toast shows instead.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (Exception e) {
                Toast.makeText(activity, ratingError, Toast.LENGTH_SHORT).show();
            }
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(feedbackDialogSubject)
                    .setMessage(feedbackPopupMessage)
                    .setPositiveButton(feedbackYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendFeedback();
                        }
                    })
                    .setNegativeButton(feedbackNo, null)
                    .show();
        }
    }

    private void sendFeedback() {
        // mailto reaches only mail handlers; with none the launch throws and a toast shows
        // instead.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackMail));
        mail.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
        try {
            activity.startActivity(mail);
        } catch (Exception e) {
            Toast.makeText(activity, feedbackError, Toast.LENGTH_SHORT).show();
        }
    }
}
