/*
 * Pre-game screen for the selected puzzle. It shows a blurred preview of the puzzle icon, a grid
 * overlay for the chosen board size, the best or last time for that size, and play or
 * resume/restart buttons. onCreate restores the puzzle if needed, sizes the preview from the
 * screen, and then loads the full puzzle image (in slide mode only after grid PNGs are written on
 * a background task). The image load ends in resolveCurrentPuzzleState, which the seek bar also
 * calls when the size changes. State is shared through UIApplication statics and the play
 * activities' static listener fields, which call back onResolveNewState.
 */
package com.renrimex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.CMSFragmentActivity;
import com.cms.CMSMain;
import com.drmanager.helpers.DRManager;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.helpers.InternetHelper;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.ObjectSerializerHelper;
import com.renrimex.helpers.ScalingPhotos;
import com.renrimex.helpers.ScalingUtilities;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.models.PuzzleMode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Registers itself as the state listener of both play activities, so a finished or paused game
 * refreshes this screen through onResolveNewState.
 */
public class LevelSetupActivity extends CMSFragmentActivity implements View.OnClickListener,
		com.renrimex.customComponents.IPuzzleStateChanged {
	ImageView					btnLeaderboard;
	ImageView					imgLoading;
	ImageView 					imgPuzzlePreview;
	ImageView 					imgPuzzleSchema;
	ImageView					imgPuzzleStatus;
	SeekBar						seekBar;
	ImageView					btnRestart;
	ImageView					btnPlay;
	ImageView					btnResume;
	/**
	 * Board size, 3 to Constants.MAX_DIMENSION. The seek bar progress is this value minus 3, and
	 * the per-size arrays on the puzzle are indexed the same way.
	 */
	int     					lastPuzzleDimensionPlayed;
	TextView					txtLastPlayedDimension;
	TextView					txtBestTime;
	/**
	 * Guards against double taps. The leaderboard lock is released by a timer when there is no
	 * network, otherwise in onResume. The start lock is released by a 1 s timer.
	 */
	boolean						leaderboardPressedLock = false;
	boolean						startPuzzlePressedLock = false;
	/**
	 * False until the first resolveCurrentPuzzleState call has faded out the loading overlay. In
	 * slide mode it also makes that first call skip decoding the grid, because
	 * LoadSlidePuzzleSchemas.onPostExecute has already set it.
	 */
	boolean						puzzleAlreadyLoaded = false;
	String   					puzzleID = "";
	RelativeLayout				rlPlay;
	RelativeLayout				rlPuzzlePreview;
	LinearLayout				llResumeRestart;
	AlertDialog					dialog;
	int							previewImageDim;
	/**
	 * Kept so the previous grid bitmap can be recycled before a new one replaces it.
	 */
	Bitmap 						curentSlideSchema;
	List<Bitmap>				tempBitmapList;
	/**
	 * Icon preview is cached in memory and on disk, so loadPuzzlePreviewPicture can find it
	 * through MemoryCacheUtils on later visits.
	 */
	DisplayImageOptions 		previewOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	/**
	 * Full puzzle image and jigsaw grids are cached on disk only, and decoded exactly at the
	 * requested target size.
	 */
	DisplayImageOptions 		originalOptions = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
	String   					puzzleImageURI;
	String   					puzzleThumbNailURI;
	/**
    * Called when the activity is first created.
    */
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_setup);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        DRManager.getInstance().initDRManager(this, -1, getResources().getInteger(R.integer.bonusTime)*Constants.TICK_IN_MILLISEC, R.drawable.ic_launcher, getString(R.string.notificationTitle), getString(R.string.notificationMessage), getString(R.string.notificationMessage), R.raw.reward_ready);
        
        // Falls back to the puzzle serialized in preferences. Everything below dereferences
        // currentSelectedPuzzle, so it must be non-null after this step.
        if(UIApplication.currentSelectedPuzzle == null) {
    	   UIApplication.currentSelectedPuzzle = (PuzzleGame) ObjectSerializerHelper.stringToObject(UIApplication.prefs.getString("currentSelectedPuzzleItem", null));        
       }
       
       puzzleAlreadyLoaded = false;
       SoundManager.getInstance(this).loadSounds(R.raw.use_hint, R.raw.no_hints, R.raw.puzzle_connect, R.raw.puzzle_drop, R.raw.puzzle_pickup, R.raw.puzzle_solved);
       
       // An explicit puzzleID extra wins; otherwise the id of the selected puzzle is used as text.
       puzzleID = (getIntent().getStringExtra("puzzleID") != null ? getIntent().getStringExtra("puzzleID") : String.valueOf(UIApplication.currentSelectedPuzzle.puzzleID));
       imgLoading = (ImageView) findViewById(R.id.imgLoading);
       imgPuzzlePreview = (ImageView) findViewById(R.id.imgPuzzlePreview);	       
       imgPuzzleSchema = (ImageView) findViewById(R.id.imgPuzzleSchema);
	   imgPuzzleStatus = (ImageView) findViewById(R.id.imgPuzzleStatus);
       seekBar = (SeekBar) findViewById(R.id.seekBar);
       btnPlay = (ImageView) findViewById(R.id.btnPlay);
       btnPlay.setOnClickListener(this);
       btnRestart = (ImageView) findViewById(R.id.btnRestart);
       btnRestart.setOnClickListener(this);
       btnResume = (ImageView) findViewById(R.id.btnResume);
       btnResume.setOnClickListener(this);
       btnLeaderboard = (ImageView) findViewById(R.id.btnLeaderboard);
       btnLeaderboard.setOnClickListener(this);
       txtLastPlayedDimension = (TextView) findViewById(R.id.txtLastPlayedDimension);
       txtLastPlayedDimension.setTextColor(ContextCompat.getColor(this, R.color.puzzleSizeTextColor));
       txtBestTime = (TextView) findViewById(R.id.txtBestTime);
       txtBestTime.setTextColor(ContextCompat.getColor(this,R.color.timeTextColor));
       
       rlPlay = (RelativeLayout) findViewById(R.id.rlPlay);
       rlPuzzlePreview = (RelativeLayout) findViewById(R.id.rlPuzzlePreview);
       llResumeRestart = (LinearLayout) findViewById(R.id.llResumeRestart);
       PlayPuzzleActivity.puzzleStateChangedListener = this;
       PlaySlideActivity.puzzleStateChangedListener = this;
      
       // The saved preference is used only when this puzzle has no recorded size and no recorded
       // state; the chosen size is then written back so it persists.
       lastPuzzleDimensionPlayed = UIApplication.prefs.getInt("lastPuzzleDimensionPlayed", Constants.LAST_DIMENSION_PLAYED_DEFAULT);
       if(UIApplication.currentSelectedPuzzle.lastPlayedDimension > 0 || UIApplication.currentSelectedPuzzle.lastPlayedPuzzleGameState != Constants.PUZZLE_STATE_NONE) {
    	   // lastPlayedDimension is stored as an offset from 3 (see startPuzzleGame), so adding 3
    	   // gives the board size; a puzzle never played (offset 0, state 4) uses the saved
    	   // preference, default 4.
    	   lastPuzzleDimensionPlayed = UIApplication.currentSelectedPuzzle.lastPlayedDimension + 3;
       }
       UIApplication.currentChosenDimension = lastPuzzleDimensionPlayed;
       UIApplication.editor.putInt("lastPuzzleDimensionPlayed", lastPuzzleDimensionPlayed).apply();
	   // Preview side as a share of screen width. Example: a 5-inch screen that is 720 wide and
	   // 1280 high gets 90%, which is 648 px. Screens of 6 up to 10 inches, and other sizes whose
	   // height is at most 900 or over 1280, get 85%.
	   if(UIApplication.screenInches >= 6.0d && UIApplication.screenInches < 10.0d) {
		   previewImageDim = (UIApplication.screenWidth*85/100);
	   } else
	   if(UIApplication.screenInches < 6.0d || UIApplication.screenInches >= 10.0d) {
		   if(UIApplication.screenHeight <= 900) {
			   previewImageDim = (UIApplication.screenWidth*85/100);
		   } else
		   if(UIApplication.screenHeight > 900 && UIApplication.screenHeight <= 1280) {
			   previewImageDim = (UIApplication.screenWidth*90/100);
		   } 
		   else {
			   previewImageDim = (UIApplication.screenWidth*85/100);
		   }
	   }
	   
	   // Shared target size used when loading the full image and the jigsaw grid drawables, so
	   // both match the preview square.
	   UIApplication.targetSize =  new ImageSize(previewImageDim, previewImageDim);	       
       imgPuzzlePreview.setLayoutParams(new RelativeLayout.LayoutParams(previewImageDim, previewImageDim));
       imgPuzzlePreview.setScaleType(ImageView.ScaleType.FIT_XY);
       imgPuzzleSchema.setLayoutParams(new RelativeLayout.LayoutParams(previewImageDim, previewImageDim));
       
       // Retry dialog for a failed image load. Retry repeats the load, while Cancel, Back and the
       // two flags set below all end the activity.
       dialog = new AlertDialog.Builder(this)
	   .setMessage(getString(R.string.noInternetError))
	   .setPositiveButton(getString(R.string.dialogRetry), new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				tryToLoadPuzzlePicture();
			}
		})
		.setNegativeButton(getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
				
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		}).create();
		
	   // Slide mode writes grid PNGs first and starts the image load from onPostExecute. On
	   // Honeycomb and later the task runs on the thread pool, so other AsyncTasks do not queue
	   // behind it.
	   if(UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) {
		   if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			   (new LoadSlidePuzzleSchemas()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);			
		   } else {
			   (new LoadSlidePuzzleSchemas()).execute();
		   }
       } else {
    	   tryToLoadPuzzlePicture();
       }   
       /** 
       * Seekbar implementation to adjust the puzzle dimension starting from 3x3
       * Max value is (Constants.MAX_DIMENSION -3)
       **/ 
       seekBar.setMax(Constants.MAX_DIMENSION -3);
       // Example: a 5 x 5 board sets progress 2.
       seekBar.setProgress(lastPuzzleDimensionPlayed -3);
       seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {                
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}           
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Snap to nearest value
            		int valueToStore = Math.round(progress / 1) * 1;
                    seekBar.setProgress(valueToStore);
                    // With a step of 1 the stored value equals progress. For example, progress 4
                    // gives a 7 x 7 board, which is saved to preferences and shown at once.
                    lastPuzzleDimensionPlayed = valueToStore + 3;
                    UIApplication.currentChosenDimension = lastPuzzleDimensionPlayed;
                    UIApplication.editor.putInt("lastPuzzleDimensionPlayed", lastPuzzleDimensionPlayed).apply();                    
                    resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);                    
           }
       });
       
       dialog.setCanceledOnTouchOutside(false);
       dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
    } 
    
   /**
    * Uses the icon from the memory cache if any copy is there; otherwise loads it with
    * previewOptions. Both paths blur with radius 10, scale to previewImageDim square, show the
    * preview and then call resolveCurrentPuzzleState.
    */
   private void loadPuzzlePreviewPicture() {    
	   tempBitmapList = MemoryCacheUtils.findCachedBitmapsForImageUri(UIApplication.currentSelectedPuzzle.icon, ImageLoader.getInstance().getMemoryCache());
	   if(tempBitmapList == null || tempBitmapList.size() <= 0) {
		   ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.icon, previewOptions, new ImageLoadingListener() {
			
			boolean cacheFound = false;
			View    loadingView;
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				loadingView = view;
				cacheFound = !MemoryCacheUtils.findCacheKeysForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache()).isEmpty();
				if(!cacheFound) {
					File discCache = DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
					if(discCache != null) {
						cacheFound = discCache.exists();
					}
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {			
				// A failed icon load still fills in size, time and buttons, so the screen stays
				// usable.
				resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {		
				// The preview appears only after the icon loads; on failure the preview stays
				// hidden, but the size, time and buttons are still shown.
				imgPuzzlePreview.setImageBitmap(ScalingPhotos.scaleBitmapToDimension(getApplicationContext(), Utils.fastblur(getApplicationContext(), loadedImage, 10), previewImageDim, previewImageDim));
				rlPuzzlePreview.setVisibility(View.VISIBLE);
				resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
					
			}
		   });
		   
	   } else {
		   if(tempBitmapList.size() > 0) {
			   imgPuzzlePreview.setImageBitmap(ScalingPhotos.scaleBitmapToDimension(getApplicationContext(), Utils.fastblur(getApplicationContext(), tempBitmapList.get(0), 10), previewImageDim, previewImageDim));
			   rlPuzzlePreview.setVisibility(View.VISIBLE);
			   resolveCurrentPuzzleState(lastPuzzleDimensionPlayed);
		   }
	   }
   }
   
   /**
    * Loads the full puzzle image at targetSize. On success it stores the image in
    * UIApplication.currentPuzzleImage, which startPuzzleGame requires, and then moves on to the
    * preview. On failure it shows the retry dialog, unless the dialog is already up or the
    * activity is finishing.
    */
   void tryToLoadPuzzlePicture() {
	   ImageLoader.getInstance().loadImage(UIApplication.currentSelectedPuzzle.image, UIApplication.targetSize, originalOptions, new SimpleImageLoadingListener() {
			boolean cacheFound = false;			
			@Override
			public void onLoadingStarted(String imageUri, View view) {					
			}
					
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				DiskCacheUtils.findInCache(imageUri, ImageLoader.getInstance().getDiskCache());
				if(dialog != null && !dialog.isShowing() && !LevelSetupActivity.this.isFinishing()) {
					dialog.show();
				}													
			}
					
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {	
				UIApplication.currentPuzzleImage = loadedImage;
				loadPuzzlePreviewPicture();				
			}
					
	   });
   }
   /**
    * Returning from the leaderboard or a game re-enables the leaderboard button. It also
    * re-registers this instance, since another screen may have replaced the static listeners.
    */
   @Override
   public void onResume() {
       super.onResume();
       leaderboardPressedLock = false;
       PlayPuzzleActivity.puzzleStateChangedListener = this;
       PlaySlideActivity.puzzleStateChangedListener = this;
   }
   /**
    * Clears the listeners only if they still point here, so a newer instance's registration is
    * kept.
    */
   @Override
   public void onDestroy() {
       if(PlayPuzzleActivity.puzzleStateChangedListener == this)
           PlayPuzzleActivity.puzzleStateChangedListener = null;
       if(PlaySlideActivity.puzzleStateChangedListener == this)
           PlaySlideActivity.puzzleStateChangedListener = null;
       super.onDestroy();
   }
   
   /**
    * Draws a square grid of glow tiles. dim is moved to a multiple of puzzleDimensions. Example:
    * 648 with 5 leaves rest 3, and (648+3)%5 is 1, so dim becomes 645 and cells are 129 px. With
    * 650 and 4, rest is 2 and 652%4 is 0, so dim becomes 652 with 163 px cells. Callers pass sizes
    * of 3 or more.
    */
   private Bitmap getSchemaBitmapForDimension(Context context, int puzzleDimensions, int maxWidth)
   {
	    int dim = maxWidth;
	    int restDim = dim % puzzleDimensions;
	    dim += (((dim + restDim) % puzzleDimensions) != 0 ? restDim*(-1) : restDim);
	    int cellSize = dim/puzzleDimensions;
	    Bitmap tmpBgdImage = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
	    // Decodes the glow drawable near the cell size, then scales it exactly to cellSize so the
	    // tiles meet without gaps.
	    Bitmap pieceBitmap = ScalingUtilities.decodeResource(context.getResources(), R.drawable.glow, cellSize, cellSize,  ScalingUtilities.ScalingLogic.FIT);
		pieceBitmap = ScalingUtilities.createScaledBitmap(pieceBitmap, cellSize, cellSize, ScalingUtilities.ScalingLogic.FIT);
	    Canvas canvas = new Canvas(tmpBgdImage);
	    // Row i, column j: each tile's top-left corner is (j*cellSize, i*cellSize).
	    for(int i=0;i<puzzleDimensions;i++)
	    	for(int j=0;j<puzzleDimensions;j++) {
	    		canvas.drawBitmap(pieceBitmap, j*cellSize, i*cellSize, null);
	    	}
	    
	    pieceBitmap.recycle();
	    return tmpBgdImage;
   }
   
   /**
    * Writes schema_N.png under files/slide_schemas only if it is absent, so the grids persist
    * across launches. The PNG quality argument has no effect because PNG is lossless. I/O errors
    * are rethrown unchecked.
    */
   void saveSlideSchema(Context ctx, int puzzledimension, int maxWidth) {
		String OUTPUT_PATH = ctx.getFilesDir() + "/slide_schemas";
		FileOutputStream schemaStream;
		try { 
			File schemaFile = new File(OUTPUT_PATH, "schema_" + puzzledimension + ".png");
			if (!schemaFile.exists()){
				(new File(OUTPUT_PATH)).mkdirs();
				schemaFile.createNewFile();
				
				schemaStream = new FileOutputStream(schemaFile);
				getSchemaBitmapForDimension(ctx, puzzledimension, maxWidth).compress(Bitmap.CompressFormat.PNG, 90, schemaStream);
				schemaStream.close();
			}
		}  catch (IOException e) {
			throw new RuntimeException(e);
		}   
   }
   
   
   
   /**
    * Refreshes size label, time, grid overlay and buttons for one board size. Every per-size array
    * is indexed by dimensionValue - 3.
    */
   private void resolveCurrentPuzzleState(int dimensionValue) {
	   int sliderCurrentProgress = dimensionValue;
	   txtLastPlayedDimension.setText(String.format("%d x %d", sliderCurrentProgress, sliderCurrentProgress));	  
	   // The Chronometer is used only as a formatter. Setting its base to now minus the stored
	   // milliseconds makes its text the elapsed time; for example, 83000 ms reads 01:23.
	   Chronometer chron = new Chronometer(this);
	   // Long.MAX_VALUE marks "no best time", in which case the last played time is shown instead.
	   if(UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[sliderCurrentProgress -3] < Long.MAX_VALUE) {
		   chron.setBase(SystemClock.elapsedRealtime()-UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[sliderCurrentProgress -3]);
	   } else {
		   chron.setBase(SystemClock.elapsedRealtime()-UIApplication.currentSelectedPuzzle.arrayOfPuzzlePlayedTimesInMillisec[sliderCurrentProgress -3]);
	   }	   
	   txtBestTime.setText(chron.getText().toString());
	   // Jigsaw grids are bundled drawables named schema_N and looked up by name. Slide grids come
	   // from the generated files.
	   if(UIApplication.PUZZLE_MODE == PuzzleMode.JIGSAW) {
		   	ImageLoader.getInstance().loadImage("drawable://" + getResources().getIdentifier("schema_" + sliderCurrentProgress, "drawable", getPackageName()), UIApplication.targetSize, originalOptions, new SimpleImageLoadingListener() {
				boolean cacheFound = false;
				@Override
				public void onLoadingStarted(String imageUri, View view) {					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {	
					imgPuzzleSchema.setImageBitmap(loadedImage);
					// On the first grid load only, the loading overlay fades out over 500 ms and
					// is then removed from the layout.
					if(!puzzleAlreadyLoaded) {
						puzzleAlreadyLoaded = true;
						Animation anim = new AlphaAnimation(1.00f, 0.00f); // Change alpha from fully visible to invisible
						anim.setDuration(500); // duration - half a second
				        imgLoading.startAnimation(anim);
				        anim.setAnimationListener(new Animation.AnimationListener() {					
					        @Override
					        public void onAnimationStart(Animation anim) {}
					        @Override
					        public void onAnimationRepeat(Animation anim) {}
					        @Override
					        public void onAnimationEnd(Animation anim) {
					           imgLoading.setVisibility(View.GONE);
					        }
					        
				        });
					}					
				}
			});		   	
	   } else {
		   if(!puzzleAlreadyLoaded) {
			   puzzleAlreadyLoaded = true;
			   Animation anim = new AlphaAnimation(1.00f, 0.00f); // Change alpha from fully visible to invisible
			   anim.setDuration(500); // duration - half a second
		        imgLoading.startAnimation(anim);
		        anim.setAnimationListener(new Animation.AnimationListener() {					
			        @Override
			        public void onAnimationStart(Animation anim) {}
			        @Override
			        public void onAnimationRepeat(Animation anim) {}
			        @Override
			        public void onAnimationEnd(Animation anim) {
			           imgLoading.setVisibility(View.GONE);
			        }
				        
				});
		   } else {		
			   // Recycles the old grid before decoding the new one. If the file is missing or
			   // unreadable, the grid is drawn in memory instead.
			   if(curentSlideSchema != null) {
				   if(!curentSlideSchema.isRecycled())
					   curentSlideSchema.recycle();
				   curentSlideSchema = null;
			   }		      
			   curentSlideSchema = BitmapFactory.decodeFile(getFilesDir() + "/slide_schemas/schema_" + dimensionValue + ".png");
			   if(curentSlideSchema == null) {
				   curentSlideSchema = getSchemaBitmapForDimension(getApplicationContext(), dimensionValue, previewImageDim);
			   }
			   imgPuzzleSchema.setImageBitmap(curentSlideSchema);		   		   
		   }
	   }	  	   	   	      

      // Solved and never-played sizes show a single play button, with a solved or play icon. Any
      // other state shows resume/restart and the pause icon.
      if(UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[sliderCurrentProgress -3] == Constants.PUZZLE_STATE_SOLVED 
	      || UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[sliderCurrentProgress -3] == Constants.PUZZLE_STATE_NONE) {	    	  
	      llResumeRestart.setVisibility(View.GONE);
	      rlPlay.setVisibility(View.VISIBLE);
	      if(UIApplication.currentSelectedPuzzle.arrayOfPuzzleStates[sliderCurrentProgress -3] == Constants.PUZZLE_STATE_NONE) {
	    	 imgPuzzleStatus.setImageResource(R.drawable.puzzle_play);
	      } else {
	         imgPuzzleStatus.setImageResource(R.drawable.puzzle_solved);
	      }	     
      } else {
    	  llResumeRestart.setVisibility(View.VISIBLE);
    	  rlPlay.setVisibility(View.GONE);
    	  imgPuzzleStatus.setImageResource(R.drawable.pause_btn);
      }
   }
   	
   
   /**
    * Handle onClick event
    */
    @Override
    public void onClick(View view) {
  	   // Restart is the default; only btnResume switches to resume mode.
  	   int puzzleGameMode = Constants.RESTART_PUZZLE_MODE;  
  	   switch (view.getId()) {  	   
  	   case R.id.btnLeaderboard:
  		 // Takes a screenshot of this screen, blurred with radius 20, for the next dialog's
  		 // background. It then waits 150 ms before opening the leaderboard. Without network it
  		 // shows a toast and unlocks after 2 s.
  		 if(!leaderboardPressedLock) {
  			leaderboardPressedLock = true;
  			SoundManager.getInstance(this).playSounds(R.raw.click);
  			if(InternetHelper.isNetworkAvailableSimple(this.getApplicationContext())) {		   
  				 View activityRootView = Utils.getRootViewForActivity(LevelSetupActivity.this);
		         if (activityRootView != null) {
		        	 ChangeNameDialog.bmpBlurredBgdImage = Utils.loadBitmapFromView(activityRootView);		        		
		        	 if(ChangeNameDialog.bmpBlurredBgdImage != null) {
		        		 ChangeNameDialog.bmpBlurredBgdImage = Utils.blurImage(getApplicationContext(), ChangeNameDialog.bmpBlurredBgdImage, 20);
		        	 }		        		
		         } 
		         (new CountDownTimer(150, 10) {						
					 @Override
					 public void onTick(long millisUntilFinished) {
					 }
					 @Override
					 public void onFinish() {
						 startActivity(new Intent(LevelSetupActivity.this, LeaderboardActivity.class));							 
					  }
					}).start();
  			} else {
  				Toast.makeText(getApplicationContext(), getString(R.string.noInternetError), Toast.LENGTH_SHORT).show();
  				(new CountDownTimer(2000,1000) {
					@Override
					public void onTick(long millisUntilFinished) {		 					 
					} 				
					@Override
					public void onFinish() {		 					
						leaderboardPressedLock = false;
					} 			
				}).start();
  			}
  	      }
  	      break;
  	    // Play and Restart both start a fresh game in restart mode.
  	    case R.id.btnPlay:
  	    case R.id.btnRestart:
  	      if(!startPuzzlePressedLock) {
		      startPuzzlePressedLock = true;
		      puzzleGameMode = Constants.RESTART_PUZZLE_MODE; 
		      startPuzzleGame(puzzleGameMode);
		      
		      (new android.os.CountDownTimer(1000,100) {						
				@Override
				public void onTick(long millisUntilFinished) {
				} 				
				@Override
				public void onFinish() {
					startPuzzlePressedLock = false;
				} 			
			  }).start(); 		    
  		  }
          break;
    	case R.id.btnResume:
    	   if(!startPuzzlePressedLock) {
    		   startPuzzlePressedLock = true;
			   puzzleGameMode = Constants.RESUME_PUZZLE_MODE;
			   startPuzzleGame(puzzleGameMode);
			   
			   (new android.os.CountDownTimer(1000,100) {						
					@Override
					public void onTick(long millisUntilFinished) {
					} 				
					@Override
					public void onFinish() {
						startPuzzlePressedLock = false;
					} 			
				}).start();
  		   }  		   
  		   break;		     
  		default:
	        break;  	  	   
  	   }
    }
    
  
   /**
    * Static listener told the puzzle id whenever a game starts or a new state is resolved; while
    * it is null, nobody is notified.
    */
   public static IPuzzleStateChanged puzzleStateChanged;
   /**
    * Needs the full image loaded first; otherwise it shows the retry dialog. It records the chosen
    * size (as size - 3) as paused on both the puzzle and its list item before launching. Slide
    * mode opens PlaySlideActivity and other modes open PlayPuzzleActivity, passing size, id and
    * mode.
    */
   private void startPuzzleGame(int puzzleGameMode) {	
	   if(UIApplication.currentPuzzleImage != null) {
	 	   SoundManager.getInstance(this).playSounds(R.raw.click);
	 	   if(UIApplication.currentSelectedPuzzle != null) {		 	    
		 	    UIApplication.currentSelectedPuzzle.lastPlayedDimension = (lastPuzzleDimensionPlayed -3);
		 	    UIApplication.currentSelectedPuzzle.savePuzzleState(UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_PAUSED, 0L, UIApplication.PUZZLE_MODE);			 	    
	 	   }
	 	   if(UIApplication.currentSelectedListItem != null) {
	 		   // If the list item is missing, it is restored from preferences and saved the same
	 		   // way.
	 		   UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_PAUSED);	    	  
	 	   } else {
	 		   // Restores the list item from preferences when the static copy is gone, then saves
	 		   // the paused state on it.
	 		   String listItem = UIApplication.prefs.getString("currentSelectedListItem", null);
	           UIApplication.currentSelectedListItem = (PuzzleListItem) ObjectSerializerHelper.stringToObject(listItem);
	           if(UIApplication.currentSelectedListItem != null)
	        	   UIApplication.currentSelectedListItem.saveListItemState(4, UIApplication.currentSelectedPuzzle.lastPlayedDimension, Constants.PUZZLE_STATE_PAUSED);
	 	   }
	 	   if(puzzleStateChanged != null)
	 		  puzzleStateChanged.onPuzzleStateChanged(UIApplication.currentSelectedPuzzle.puzzleID);		 	    
	 	   Intent intent;
	 	   if(UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE) {
	 		   intent = new Intent(this, PlaySlideActivity.class);
	 	   }
	 	   else {
	 		   intent = new Intent(this, PlayPuzzleActivity.class);
	 	   }		 	   
	 	   intent.putExtra("puzzleDimension", lastPuzzleDimensionPlayed);
	   	   intent.putExtra("puzzleID", puzzleID);
	   	   intent.putExtra("puzzleGameMode", puzzleGameMode);
	   	   // Started for a result under Constants.START_PUZZLE_GAME.
	   	   startActivityForResult(intent, Constants.START_PUZZLE_GAME);
	   	   Utils.startActivityAnimation(this);
	    } else {
	   	  if(dialog != null && !dialog.isShowing() && !LevelSetupActivity.this.isFinishing()) {
	   		 dialog.show();
	   	  }			   	
	    }	  
    }

	/**
	 * Called by the play activities with a board size. It redraws this screen for that size and
	 * passes the change on.
	 */
	@Override
	public void onResolveNewState(int puzzledimension) {
		resolveCurrentPuzzleState(puzzledimension);
		if(puzzleStateChanged != null) {
			puzzleStateChanged.onPuzzleStateChanged(UIApplication.currentSelectedPuzzle.puzzleID);
		}		
	}
	
	@Override
	public void bannerAvaiableForActionID(String pActionID) {
		// Banners are added only on screens taller than 480 px.
		if(UIApplication.screenHeight > 480) {
			Utils.addBannerToLayout(LevelSetupActivity.this,  (RelativeLayout) findViewById(R.id.rlAdViewHolder), pActionID);	         
	    }
	}
	
	@Override 
	public void bannerUnavaibleForActionID(String pActionID) {
		super.bannerUnavaibleForActionID(pActionID);
		// Only the cms_banner action hides the ad holder.
		if(pActionID.equalsIgnoreCase(getString(R.string.cms_banner))) {
	         findViewById(R.id.rlAdViewHolder).setVisibility(View.GONE);
	    }
	} 
	
	@Override
	public void onPause() {
		super.onPause();
		LoadingManagerNEW.getInstance().onPause(this);
	}	
	
	@Override
	public void onNeedConsent() {
		LoadingManagerNEW.getInstance().showConsent(this, getString(R.string.privacyPolicyUrl));		
	}
	
	@Override
	public void cmsStarted() {
		super.cmsStarted();
	    // A string resource equal to "YES", ignoring case, makes the loading screen show after a
	    // CMS restart.
	    LoadingManagerNEW.getInstance().cmsStarted(this, (getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES") ? true : false), getString(R.string.cms_app_start));   
	}
	
	@Override
	public void startInterstitialAvaiableForActionID(String pActionID) {
		super.startInterstitialAvaiableForActionID(pActionID);
		LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this); 
	}
	@Override 
	public void startInterstitialUnavaiableForActionID(String pActionID) {
		super.startInterstitialUnavaiableForActionID(pActionID);
		LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
	}
	
	@Override
	public void videoRewardedForActionID(String pActionID) {
		super.videoRewardedForActionID(pActionID);
		  // Adds the reward hints and clears the flag, so a new rewarded video can be started.
		  Utils.addRewardHints(this, true, Constants.WATCH_VIDEO_REWARD_HINTS);
		  UIApplication.isRewardVideoStarted = false;	  	  
	}
	
	@Override 
	public void onBackPressed() {	  
		// If an interstitial is shown for the back action, the activity stays open until
		// takeoverADhiddenForActionID finishes it.
		if(!CMSMain.showInterstitialForActionID(LevelSetupActivity.this, getString(R.string.cms_back))){
			super.onBackPressed();
		}
	}
	
	@Override
	public void takeoverADhiddenForActionID(String pActionID) {
		super.takeoverADhiddenForActionID(pActionID);
		// Completes a back press that was held for the cms_back interstitial.
		if(pActionID.equalsIgnoreCase(getString(R.string.cms_back))) {
			finish();
		}
	}
	
	@Override
	public void finish() {
		// Every close, including the dialog's Cancel and the ad-hidden path, plays the exit
		// animation.
		super.finish();
		Utils.exitActivityAnimation(this);
	}
   
  @Override
  public void onPuzzleLoaded() {
		
	}
	
  @Override
  public void onPuzzleSolved() {
		
		
  }
  
  /**
   * Checks only the current size's file. If it is missing, the task writes grids for every size
   * from 3 to MAX_DIMENSION at previewImageDim, skipping files that already exist. It then shows
   * the current grid on the UI thread and starts the puzzle image load.
   */
  private class LoadSlidePuzzleSchemas extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... nothing) {				
		    String OUTPUT_PATH = getApplicationContext().getFilesDir() + "/slide_schemas";
			File schemaFile = new File(OUTPUT_PATH, "schema_" + lastPuzzleDimensionPlayed + ".png");
		    if (!schemaFile.exists()){			
				 for(int i=3;i<=Constants.MAX_DIMENSION;i++) {
					 saveSlideSchema(getApplicationContext(), i, previewImageDim);
				 }
		    }			     
			return null;
		}
		
		@Override
		protected void onPostExecute(Void nothing) { 					
			 if(curentSlideSchema != null) {
				 if(!curentSlideSchema.isRecycled())
					 curentSlideSchema.recycle();
				 curentSlideSchema = null;
			 }
			 // Same decode-or-draw fallback as resolveCurrentPuzzleState, for the size chosen in
			 // onCreate.
			 curentSlideSchema = BitmapFactory.decodeFile(getFilesDir() + "/slide_schemas/schema_" + lastPuzzleDimensionPlayed + ".png");
			 if(curentSlideSchema == null) {
				 curentSlideSchema = getSchemaBitmapForDimension(getApplicationContext(), lastPuzzleDimensionPlayed, previewImageDim);
			 }
			 imgPuzzleSchema.setImageBitmap(curentSlideSchema);
			 // The image load starts only after the grid is set, so the first
			 // resolveCurrentPuzzleState call in slide mode finds it in place.
			 tryToLoadPuzzlePicture();
		}

	}
  
  /**
   * Callback carrying the id of the puzzle whose saved state changed.
   */
  public interface IPuzzleStateChanged {
		public void onPuzzleStateChanged(int puzzleID);
  }
}
