/*
 * Stand-in for the maker's daily reward library (com.drmanager), which no registry serves: what a
 * screen hears while it waits for the next reward.
 */
package com.drmanager.helpers;

public interface DRObserver {

    /** Called every second while the reward is not ready yet. */
    void onTimeTick(long millisUntilFinished);

    /** Called when the wait ends and the reward is ready. */
    void onTimeFinish();
}
