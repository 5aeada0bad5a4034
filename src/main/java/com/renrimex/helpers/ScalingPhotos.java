/*
 * Turns images from file paths, app assets or resources into bitmaps sized for a target width and
 * height. Loading first decodes only the bounds, then a downsampled decode whose factor comes from
 * calculateInSampleSize and isPowerOfTwo; the asset and blurry paths return null when reading
 * fails. The readImage, readBlurryImage and scaleBitmapToDimension methods then apply one uniform
 * scale from calculateFactor, while readImage565 stretches into an exact RGB_565 canvas.
 * checkRotationAngle maps an EXIF orientation tag to degrees for the angle parameter the sampling
 * helpers accept.
 */
package com.renrimex.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds no state; every method is static and builds its own Matrix and BitmapFactory.Options, so
 * calls do not depend on each other's order.
 */
public class ScalingPhotos {
	

	/**
	 * Scales srcBit uniformly, keeping its aspect ratio; context is not used.
	 */
	public static Bitmap scaleBitmapToDimension(Context context,Bitmap srcBit, int _dstWidth, int _dstHeight ) {
	  // Get the height for the source bitmap
		Matrix mat = new Matrix();
		mat.set(new Matrix());
		int _srcHeight=srcBit.getHeight();
		int _srcWidth=srcBit.getWidth();
		Log.v( "Ekran: ","Visina "+String.valueOf(_dstHeight)+"Sirina "+String.valueOf(_dstWidth));
		// With the identity matrix and full bounds this keeps srcBit's size, so the case checks
		// below read the source dimensions.
		Bitmap cropedBitmap = Bitmap.createBitmap(srcBit, 0, 0,srcBit.getWidth(),srcBit.getHeight(), mat, true);

		// 0 - nista nije bas skroz okej
		//1- ukoliko je bitmapa pravilna
		//2- ukoliko je visina zadovoljavajuca a sirina veca od zeljene
		//3- ukoliko je visina zadovoljavajuca a sirina nije veca od zeljene
		//4- ukoliko je sirina zadovoljavajuca a visina veca od zeljene
		//5- ukoliko je sirina zadovoljavajuca a visina nije veca od zeljene
		int isBitmapOK=0;
		float scaleFactor=1;

		// The checks are not exclusive and a later match overwrites an earlier one; for a 300x300
		// bitmap and a 400x300 target, case 1 is replaced by case 3, giving scale 1.
		if(cropedBitmap.getWidth()==cropedBitmap.getHeight())
			isBitmapOK=1;
		if(cropedBitmap.getWidth()>_dstWidth && cropedBitmap.getHeight()==_dstHeight)
			isBitmapOK=2;
		if(cropedBitmap.getWidth()<=_dstWidth && cropedBitmap.getHeight()==_dstHeight)
			isBitmapOK=3;
		if(cropedBitmap.getWidth()==_dstWidth && cropedBitmap.getHeight()>_dstHeight)
			isBitmapOK=4;
		if(cropedBitmap.getWidth()==_dstWidth && cropedBitmap.getHeight()<=_dstHeight)
			isBitmapOK=5;

		// For an 800x600 bitmap and a 400x300 target no check matches, so case 0 gives 400/800 =
		// 0.5 and the result is 400x300.
		scaleFactor=calculateFactor(isBitmapOK,cropedBitmap,_dstWidth,_dstHeight);	
		Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(cropedBitmap.getHeight())+"Sirina "+String.valueOf(cropedBitmap.getWidth()));

		mat.reset();
		// Equal x and y factors keep the aspect ratio; a square 500x500 bitmap in case 1 with
		// target width 400 becomes 400x400.
		mat.postScale(scaleFactor, scaleFactor);
		Bitmap res=Bitmap.createBitmap(cropedBitmap, 0, 0, cropedBitmap.getWidth(),cropedBitmap.getHeight(), mat, true);
		
		Log.v("Posle skaliranja bitmape","Visina "+String.valueOf(res.getHeight())+"Sirina "+String.valueOf(res.getWidth()));
		_srcHeight=res.getHeight();
		_srcWidth=res.getWidth();
		mat.reset();
		return res;

	}


	
	

	
	
	/**
	 * Decodes an asset downsampled to roughly the requested size with no rotation, then scales it
	 * with calculateFactor case 0, so width1 alone bounds the result. Null when the asset cannot
	 * be read.
	 */
	public static Bitmap readImage( Context context, String fileLocation, int _dstWidth, int _dstHeight ){

		// Arguments follow returnScaledResource's own order (angle, height, width), so the
		// sampling treats the image as unrotated.
		Bitmap res=returnScaledResource(context, fileLocation,0, _dstHeight, _dstWidth);
		if(res==null)
			return null;
		Matrix mat = new Matrix();
		mat.set(new Matrix());
		
	    int _srcHeight=res.getHeight();
	    int _srcWidth=res.getWidth();
	   
	    Log.v( "Ekran: ","Visina "+String.valueOf(_dstHeight)+"Sirina "+String.valueOf(_dstWidth));
	    
	    float scaleFactor=1;
	        
	  
	        // Case 0 is passed whatever the shape, so this path never uses the square or
	        // exact-height cases.
	        scaleFactor=calculateFactor(0,res,_dstWidth,_dstHeight);	
	        Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(res.getHeight())+"Sirina "+String.valueOf(res.getWidth()));

	        mat.reset();
	        mat.postScale(scaleFactor, scaleFactor);
	        Bitmap cropedBitmap = Bitmap.createBitmap(res, 0, 0, res.getWidth(),res.getHeight(), mat, true);
	        Log.v("Posle skaliranja bitmape","Visina "+String.valueOf(cropedBitmap.getHeight())+"Sirina "+String.valueOf(cropedBitmap.getWidth()));
	        _srcHeight=cropedBitmap.getHeight();
	        _srcWidth=cropedBitmap.getWidth();
	        mat.reset();
	        return cropedBitmap;

	    }
	
	/**
	 * Decodes a resource downsampled for the target, then draws it into a new RGB_565 bitmap of
	 * exactly the target size; RGB_565 stores no alpha, so transparent areas lose their
	 * transparency.
	 */
	public static Bitmap readImage565( Context context, int fileLocation, int _dstWidth, int _dstHeight ){
		
		Bitmap res=decodeSampledBitmapFromRes(context, fileLocation, _dstWidth, _dstHeight, 0);
		
		 // The output is dstWidth by dstHeight in RGB_565, and the matrix stretches res to fill it
		 // without keeping its aspect ratio.
		 Bitmap numberBitmap = Bitmap.createBitmap(_dstWidth,_dstHeight, Bitmap.Config.RGB_565);
	     // Separate factors per axis: a 500x250 decoded bitmap and a 400x300 target give xScale
	     // 0.8 and yScale 1.2.
	     float xScale = (float)_dstWidth/res.getWidth();
	     float yScale = (float)_dstHeight/res.getHeight();
	     Matrix scaleMatrix = new Matrix();
	     scaleMatrix.setScale(xScale, yScale, 0, 0);

	     Canvas canvas = new Canvas(numberBitmap);
	     canvas.setMatrix(scaleMatrix);
	     canvas.drawBitmap(res, 0, 0, null);
	    
	    return numberBitmap;

	    }
	
	
	/**
	 * Resource counterpart of scaleBitmapToDimension: decodes with sampling first, then applies
	 * the same case checks and uniform scale.
	 */
	public static Bitmap readImage( Context context, int fileLocation, int _dstWidth, int _dstHeight ){
		
		Bitmap res=decodeSampledBitmapFromRes(context, fileLocation, _dstWidth, _dstHeight, 0);
		Matrix mat = new Matrix();
		mat.set(new Matrix());
		
	    int _srcHeight=res.getHeight();
	    int _srcWidth=res.getWidth();
	   
	    Log.v( "Ekran: ","Visina "+String.valueOf(_dstHeight)+"Sirina "+String.valueOf(_dstWidth));
	    
	    float scaleFactor=1;

		 Bitmap cropedBitmap = Bitmap.createBitmap(res, 0, 0, res.getWidth(),res.getHeight(), mat, true);
		//0 - nista
		//1- pravilna
		//2- visina zadovoljavajuca, sirina veca od zeljene
		//3- visina zadovoljavajuca, sirina nije veca od zeljene
		//4- sirina zadovoljavajuca, visina veca od zeljene
		//5- sirina zadovoljavajuca, visina nije veca od zeljene
		int isBitmapOK=0;
	    
	    // As in scaleBitmapToDimension, the last matching check wins, so cases 3 and 5 can replace
	    // case 1.
	    if(cropedBitmap.getWidth()==cropedBitmap.getHeight())
	    	isBitmapOK=1;
	    if(cropedBitmap.getWidth()>_dstWidth && cropedBitmap.getHeight()==_dstHeight)
	    	isBitmapOK=2;
	    if(cropedBitmap.getWidth()<=_dstWidth && cropedBitmap.getHeight()==_dstHeight)
	    	isBitmapOK=3;
	    if(cropedBitmap.getWidth()==_dstWidth && cropedBitmap.getHeight()>_dstHeight)
	    	isBitmapOK=4;
	    if(cropedBitmap.getWidth()==_dstWidth && cropedBitmap.getHeight()<=_dstHeight)
	    	isBitmapOK=5;
	        scaleFactor=calculateFactor(isBitmapOK,cropedBitmap,_dstWidth,_dstHeight);	
	        Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(cropedBitmap.getHeight())+"Sirina "+String.valueOf(cropedBitmap.getWidth()));

	        mat.reset();
	        mat.postScale(scaleFactor, scaleFactor);
	        cropedBitmap = Bitmap.createBitmap(cropedBitmap, 0, 0, cropedBitmap.getWidth(),cropedBitmap.getHeight(), mat, true);
	  
	        Log.v("Posle skaliranja bitmape","Visina "+String.valueOf(cropedBitmap.getHeight())+"Sirina "+String.valueOf(cropedBitmap.getWidth()));
	        _srcHeight=cropedBitmap.getHeight();
	        _srcWidth=cropedBitmap.getWidth();
	        mat.reset();
	        return cropedBitmap;

	    }
	
	/**
	 * The asset is decoded at one eighth size and blurred, then goes through the same case 0
	 * scaling. Null when the asset cannot be read.
	 */
	public static Bitmap readBlurryImage( Context context, String fileLocation, int _dstWidth, int _dstHeight ){

		// Decoding, blurring and null on failure all happen in returnBlurryScaledResource; this
		// method only resizes.
		Bitmap res=returnBlurryScaledResource(context, fileLocation);
		if(res==null)
			return null;
		Matrix mat = new Matrix();
		mat.set(new Matrix());
	    int _srcHeight=res.getHeight();
	    int _srcWidth=res.getWidth();
	    Log.v( "Ekran: ","Visina "+String.valueOf(_dstHeight)+"Sirina "+String.valueOf(_dstWidth));
	    float scaleFactor=1;
	        scaleFactor=calculateFactor(0,res,_dstWidth,_dstHeight);	
	        Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(res.getHeight())+"Sirina "+String.valueOf(res.getWidth()));
	        mat.reset();
	        mat.postScale(scaleFactor, scaleFactor);
	        Bitmap cropedBitmap = Bitmap.createBitmap(res, 0, 0, res.getWidth(),res.getHeight(), mat, true);
	        Log.v("Posle skaliranja bitmape","Visina "+String.valueOf(cropedBitmap.getHeight())+"Sirina "+String.valueOf(cropedBitmap.getWidth()));
	        _srcHeight=cropedBitmap.getHeight();
	        _srcWidth=cropedBitmap.getWidth();
	        mat.reset();
	        return cropedBitmap;

	    }
	
	/**
	 * Opens an asset, decodes it at a fixed one-eighth sample and passes the result to
	 * Utils.fastblur with 10; any exception is logged and null is returned.
	 */
	private static Bitmap returnBlurryScaledResource(Context context, String path) {
	    Bitmap b;
	    int scale=8;
	    try {
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        Log.v("returnScaledResource","Asset path je: "+path);
	        InputStream is = context.getAssets().open(path);
	        // The sample size is fixed rather than computed from bounds, so a 1600x1200 asset
	        // decodes to about 200x150.
	        o.inSampleSize = scale;
	        o.inJustDecodeBounds = false;
	        o.inDither=false;
			o.inPurgeable = true;
			o.inInputShareable=true; 
	        // Rewinds the asset stream to its start before the decode.
	        is.reset();//RESETUJE STREAM
	        b = BitmapFactory.decodeStream(is, null, o);
	        is.close();
	        Log.v( "Prvo ucitavanje bitmape","Visina "+String.valueOf(b.getHeight())+"Sirina "+String.valueOf(b.getWidth()));
	        return Utils.fastblur( context,b, 10);

	    } catch (Exception e) {
	        // A missing asset, or a null decode that makes b.getHeight throw, ends here and the
	        // method returns null.
	        Log.v("ERROR", e.toString());
	    }

	    return null;
	}
	
	/**
	 * Two passes over one asset stream: a bounds-only decode fills o.outWidth and o.outHeight,
	 * then a sampled decode sized for width by height, taking angle into account.
	 */
	private static Bitmap returnScaledResource(Context context, String path,float angle,int height,int width) {
	    Bitmap b;

	    try {
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        Log.v("returnScaledResource","Asset path je: "+path);
	        InputStream is = context.getAssets().open(path);
	        // With inJustDecodeBounds set, decodeStream returns no pixels, so b stays null and
	        // only the out sizes are filled.
	        b = BitmapFactory.decodeStream(is, null, o);
	        
			o.inDither=true;
			o.inPurgeable = true;
			o.inInputShareable=true; 
	        // Must follow the bounds decode, since calculateInSampleSize reads outWidth and
	        // outHeight.
	        o.inSampleSize = calculateInSampleSize(o, width,  height,angle);
	        Log.v( "Original","Visina "+String.valueOf(o.outHeight)+"Sirina "+String.valueOf(o.outWidth));
 			// Rounds a sample size up to a power of two: a 2000x1500 image for 400x300 gives 5,
 			// which becomes 8 and decodes to about 250x188.
 			if((o.outHeight>=height || o.outWidth>=width) && !isPowerOfTwo(o.inSampleSize)){
				o.inSampleSize = (int)Math.pow(2, Math.ceil(Math.log(o.inSampleSize) /Math.log(2))); //zaokruzi na sledeci stepen dvojke: 1/2 1/4 1/8 1/16...
			}
	        
	        o.inJustDecodeBounds = false;
	        
	        // Rewinds the stream so the pixel decode starts from the first byte the bounds pass
	        // already consumed.
	        is.reset();//RESETUJE STREAM

	        b = BitmapFactory.decodeStream(is, null, o);
	        is.close();
	        Log.v( "Prvo ucitavanje bitmape","Visina "+String.valueOf(b.getHeight())+"Sirina "+String.valueOf(b.getWidth()));
	        return b;

	    } catch (Exception e) {
	        Log.v("ERROR", e.toString());
	    }

	    return null;
	}
    
    /**
     * Resource counterpart of readBlurryImage: a blurred one-eighth decode followed by the case 0
     * uniform scale.
     */
    public static Bitmap readBlurryImageFromResource( Context context, int fileLocation, int _dstWidth, int _dstHeight ){

    	Bitmap res = decodeBlurryBitmapFromRes(context, fileLocation,_dstWidth, _dstHeight);
    	Matrix mat = new Matrix();
    	mat.set(new Matrix());
    	int _srcHeight=res.getHeight();
    	int _srcWidth=res.getWidth();
    	Log.v( "Ekran: ","Visina "+String.valueOf(_dstHeight)+"Sirina "+String.valueOf(_dstWidth));
    	float scaleFactor=1;
    	scaleFactor=calculateFactor(0,res,_dstWidth,_dstHeight);	
    	Log.v("Pre skaliranja bitmape","Visina "+String.valueOf(res.getHeight())+"Sirina "+String.valueOf(res.getWidth()));
    	mat.reset();
    	mat.postScale(scaleFactor, scaleFactor);
    	Bitmap cropedBitmap = Bitmap.createBitmap(res, 0, 0, res.getWidth(),res.getHeight(), mat, true);
    	Log.v("Posle skaliranja bitmape","Visina "+String.valueOf(cropedBitmap.getHeight())+"Sirina "+String.valueOf(cropedBitmap.getWidth()));
    	_srcHeight=cropedBitmap.getHeight();
    	_srcWidth=cropedBitmap.getWidth();
    	mat.reset();
    	return cropedBitmap;

    }
    
    
    public static Bitmap decodeBlurryBitmapFromRes(Context containerContext, int id, int reqWidth, int reqHeight) {	
		Log.v("RES to decode",  String.valueOf(id));  
    	
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(containerContext.getResources(), id, options);
		// Sampling is fixed at 8 regardless of reqWidth and reqHeight, so a 1600x1200 resource
		// decodes to about 200x150 before the blur.
		final int scale = 8;
		options.inSampleSize = scale;
		options.inJustDecodeBounds = false;
		options.inDither=true;
		options.inPurgeable = true;
		options.inInputShareable=true; 
		
		Bitmap resBitmap =BitmapFactory.decodeResource(containerContext.getResources(), id, options);
		
			
		return Utils.fastblur( containerContext,resBitmap, 10);

		
	} 

	/**
	 * Bounds-only decode, then a sample size rounded up to a power of two when the image exceeds
	 * the request, then the pixel decode.
	 */
	public static Bitmap decodeSampledBitmapFromRes(Context containerContext, int id, int reqWidth, int reqHeight,float angle) {	
		Log.v("RES to decode",  String.valueOf(id));    
    	
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(containerContext.getResources(), id, options);
		
		 // Both calls get the same inputs, so scale equals inSampleSize here.
		 options.inSampleSize = calculateInSampleSize(options, reqWidth,  reqHeight,angle);
		    int scale = calculateInSampleSize(options, reqWidth,  reqHeight,angle);
		   
			// Strict comparisons here, unlike the >= in returnScaledResource; 1200x900 for 400x300
			// gives 3, rounded to 4, decoding 300x225.
			if((options.outHeight>reqHeight || options.outWidth>reqWidth) && !isPowerOfTwo(scale)){
				
				options.inSampleSize = (int)Math.pow(2, Math.ceil(Math.log(scale) /Math.log(2))); //zaokruzi na sledeci stepen dvojke: 1/2 1/4 1/8 1/16...
			}


		options.inJustDecodeBounds = false;
		options.inDither = true;
		options.inPurgeable = true;
		options.inInputShareable=true;
		
		return BitmapFactory.decodeResource(containerContext.getResources(), id, options);		
	}


	/**
	 * Halves x while it is even and above 1, then tests for 1: 8 goes 4, 2, 1 and is true; 12
	 * stops at 3 and is false; 0 and negative numbers stay below 1 and are false; 1 is true.
	 */
	public static boolean isPowerOfTwo(int x){
		while (((x % 2) == 0) && x > 1) {/* While x is even and > 1 */
			x /= 2;
		}
		return (x == 1);
	}

	/**
	 * Returns 1 when the bounds already fit, else the larger of the two rounded-up ratios, so both
	 * sides fit after sampling before any power-of-two rounding.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight,float angle) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			if (height < width) {
				// Only exact 90 or 270 swap the comparison: a 2000x1000 image for a 500x1000
				// request at 90 gives ceil(2000/1000)=2 and ceil(1000/500)=2, so 2.
				if (angle==90 || angle==270){
					int a = (int) Math.ceil((float)width/reqHeight);
					int b= (int) Math.ceil((float)height/reqWidth);
					inSampleSize=a>b ?a : b;
				}
				else {
					int a = (int) Math.ceil((float)height/reqHeight);
					int b= (int) Math.ceil((float)width/reqWidth);
					inSampleSize=a>b ? a :b;
				}
			} else {
				
				// Portrait and square images use the direct ratios; 1000x1000 for 300x300 gives
				// ceil(3.33)=4 on both sides.
				if (height>width){
					int a = (int) Math.ceil((float)height/reqHeight);
					int b= (int) Math.ceil((float)width/reqWidth);
					inSampleSize=a>b ?a : b;
				}
				else {
					int a = (int) Math.ceil((float)height/reqHeight);
					int b= (int) Math.ceil((float)width/reqWidth);
					inSampleSize=a>b ? a :b;
				}
				
			}
		
		}	
		return inSampleSize;
	}

	/**
	 *	Reads the EXIF orientation tag of the image and returns the matching rotation angle.
	 *  
	 * @param filePath
	 * @return angle by which the image should be rotated
	 */
	protected static int checkRotationAngle(String filePath){
		int angle=0;
		try{

			// An IOException here is printed and the angle stays 0.
			ExifInterface exif = new ExifInterface(filePath);
			String strOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			int orientation = strOrientation!= null ? Integer.parseInt(strOrientation) :
				ExifInterface.ORIENTATION_NORMAL;

			// Only tags 6, 3 and 8 give a rotation; any other value, or an absent tag read as
			// ORIENTATION_NORMAL, leaves 0.
			if (orientation == 6) {
				angle=90;
			}
			if (orientation == 3) {
				angle=180;
			}  
			if (orientation == 8) {    
				angle=270; 
			}
			Log.v( "WIDHH", exif.TAG_IMAGE_WIDTH);
			Log.v( "Lenght", exif.TAG_IMAGE_LENGTH);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return angle;
	}
	
	/**
	 * Turns a case code from the dimension checks into one uniform scale factor; every non-trivial
	 * case divides width1 by a side of the bitmap.
	 */
	private static float calculateFactor(int isBitmapOK, Bitmap bitmap, int width1,int height1){
        float scale =1;
        switch (isBitmapOK) {
            case 0:
                Log.v("Visina ekrana je",String.valueOf(width1));
                // Wide bitmaps shrink to width1: 800 wide with width1 400 gives 0.5.
                if (bitmap.getWidth()>width1){
                    Log.v("GetScaleFactor","sirina veca od visine bmp i sirine ekrana");
                    scale = (float)width1/bitmap.getWidth();
                }
                else if (bitmap.getHeight()>width1){
                    Log.v("GetScaleFactor drugi uslov","visina" +String.valueOf(bitmap.getHeight())+"veca od sirine bmp i visine ekrana");
                    Log.v("GetScaleFactor",String.valueOf(width1/bitmap.getHeight()));
                    scale = (float)width1/bitmap.getHeight();

                }
                else {
                    Log.v("GetScaleFactor", "ostalo");
                	// Both sides fit, so this factor is 1 or more and enlarges: 200x100 with
                	// width1 400 gives min(2, 4) = 2, so 400x200.
                	scale = Math.min((float) width1 / bitmap.getWidth(), (float) width1 / bitmap.getHeight());
                }
                break;
            case 1:
                // Square bitmaps become width1 on each side.
                scale = (float)width1/bitmap.getHeight();
                break;
            case 2:
            	scale = (float)width1/bitmap.getWidth();
                break;
            // Cases 3 and 5 keep scale 1, leaving the bitmap at its size.
            case 3:
                break;
            case 4:
                scale = (float)width1/bitmap.getHeight();
                break;
            case 5:
                break;
            default:
                break;
        }     
        return scale;
    }

}
