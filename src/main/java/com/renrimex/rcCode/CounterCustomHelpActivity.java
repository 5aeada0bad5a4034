package com.renrimex.rcCode;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ProgressBar;

import com.renrimex.R;

public class CounterCustomHelpActivity extends Activity {
	ProgressBar progressCounterCustomP;
	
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
		for (int i = 0; i < 345; i++) {
			progressCounterCustomP.setProgress(i);
		}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		progressCounterCustomP.setProgress(0);
	}
	
}
