package com.renrimex.rcCode;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ProgressBar;

import com.renrimex.R;

public class CounterCustomHelpActivity extends Activity {
	ProgressBar progressCounterCustomP;
	
	// One step of the count every 10 ms, up to 344 of the bar's 345.
	final Runnable step = new Runnable() {
		@Override
		public void run() {
			progressCounterCustomP.incrementProgressBy(1);
			if (progressCounterCustomP.getProgress() < 344) progressCounterCustomP.postDelayed(this, 10);
		}
	};
	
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
		progressCounterCustomP.removeCallbacks(step);
		progressCounterCustomP.postDelayed(step, 10);
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		progressCounterCustomP.removeCallbacks(step);
		progressCounterCustomP.setProgress(0);
	}
	
}
