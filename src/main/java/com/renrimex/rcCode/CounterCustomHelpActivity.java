/*
 * Help screen whose progress bar animates from 0 to 344 each time it resumes, driven by delayed
 * posts on one Handler that onStop cancels.
 */
package com.renrimex.rcCode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.ProgressBar;

import com.renrimex.R;

public class CounterCustomHelpActivity extends Activity {
	ProgressBar progressCounterCustomP;
	
	// Counts the bar up one value every 10 ms instead of all at once.
	Handler counter = new Handler();
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_counter_helpcustom);
		progressCounterCustomP = (ProgressBar) findViewById(R.id.progressCounterCustomP);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		progressCounterCustomP.setProgress(0);
		// Drops posts from an earlier resume so two runs never interleave; the 345 posts land 10
		// ms apart, the last at 3440 ms.
		counter.removeCallbacksAndMessages(null);
		for (int i = 0; i < 345; i++) {
			final int progress = i;
			counter.postDelayed(new Runnable() {
				@Override
				public void run() {
					progressCounterCustomP.setProgress(progress);
				}
			}, i * 10L);
		}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels pending posts so none update the bar after the screen stops, and resets the bar
		// for the next onResume.
		counter.removeCallbacksAndMessages(null);
		progressCounterCustomP.setProgress(0);
	}
	
}
