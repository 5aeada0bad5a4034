/*
 * Turns a solved-puzzle bitmap into a PNG in the app's cache directory and exposes it as a
 * FileProvider content URI. From there it either offers the image to share targets or sends it to
 * a crop app for saving. ShareImageTask runs both paths off the UI thread: it shows a progress
 * dialog and calls saveImageToInternalStorageAndGetUri. It then calls shareVia, loadGooglePlus or
 * startCropper depending on its flags, and turns a failure into a toast message. The static
 * shareableImageUri caches the share file between tasks and is cleared by the save-mode
 * constructor or by resetShareableImageUri.
 */
package com.renrimex.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.renrimex.Constants;
import com.renrimex.PuzzleSolvedActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.models.PuzzleMode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ShareHelper {

    public static Uri saveImageUri;
    /**
     * Share-file URI held across all tasks. While it is non-null, the share path reuses it instead
     * of rewriting the file, so it has to be reset whenever the image being shared changes.
     */
    public static Uri shareableImageUri;

    /**
     * Runs one save-and-share or save-and-crop request. doInBackground returns 1 on success and 0
     * on failure, and errorMessage holds the text that onPostExecute toasts.
     */
    public static class ShareImageTask extends AsyncTask<Void, Void, Integer> {
        Activity context;
        /**
         * View ID of the tapped share button; doInBackground's switch uses it to pick the share
         * target.
         */
        int pressedButtonID;
        File savedImagePath;
        Bitmap shareableImage;
        String savedImageName;
        String textToShare;
        /**
         * Null or empty means no toast; any other value is shown when the task returns 0.
         */
        String errorMessage;
        ProgressDialog loading;
        /**
         * True selects the crop-and-save path, false the share path.
         */
        boolean saveToGallery;

        public ShareImageTask(Activity context, int pressedButtonID, Bitmap shareableImage,
                              String savedImageName, boolean saveToGallery) {
            this.context = context;
            this.pressedButtonID = pressedButtonID;
            this.shareableImage = shareableImage;
            this.savedImageName = savedImageName;
            this.saveToGallery = saveToGallery;

            // The dialog is built here and shown in onPreExecute. Touching outside it does not
            // cancel it, so it stays up until onPostExecute dismisses it.
            loading = new ProgressDialog(context);
            loading.setMessage(context.getString(R.string.txtLoading));
            loading.setCanceledOnTouchOutside(false);
            errorMessage = null;

            // A save request drops the cached share URI, so the next share task writes the framed
            // image afresh.
            if (saveToGallery) shareableImageUri = null;
        }

        @Override
        protected void onPreExecute() {
            if (loading != null && !loading.isShowing())
                loading.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (!saveToGallery) {
                // Only the first share after a reset writes the framed file. Later shares reuse
                // the cached URI, even when a different button was pressed.
                if (shareableImageUri == null)
                    shareableImageUri = saveImageToInternalStorageAndGetUri(context,
                            shareableImage, savedImageName, saveToGallery);
                try {
                    // A null URI means the write or the FileProvider lookup failed and the save
                    // method swallowed the exception.
                    if (shareableImageUri == null) {
                        errorMessage = context.getString(R.string.sharedImageError);
                        return 0;
                    }
                    // Each named target first checks that its app is present and then passes
                    // shareVia a name fragment to match against package and activity names. The
                    // native button passes an empty fragment, which offers every send target.
                    switch (pressedButtonID) {
                        case R.id.btnNativeShare:
                            shareVia(context, "", shareableImageUri,
                                    context.getString(R.string.sharedImageMessage));
                            break;
                        case R.id.btnFbShare:
                            if (facebookInstalledOrNot(context))
                                shareVia(context, "facebook", shareableImageUri,
                                        context.getString(R.string.sharedImageMessage));
                            else {
                                errorMessage = context.getString(R.string.facebookNotInstalledMessage);
                                return 0;
                            }
                            break;
                        case R.id.btnTwitterShare:
                            if (isTwitterInstalled(context))
                                shareVia(context, "twi", shareableImageUri,
                                        context.getString(R.string.sharedImageMessage));
                            else {
                                errorMessage = context.getString(R.string.twitterNotInstalledMessage);
                                return 0;
                            }
                            break;
                        case R.id.btnInstagramShare:
                            if (instagramInstalledOrNot(context))
                                shareVia(context, "insta", shareableImageUri,
                                        context.getString(R.string.sharedImageMessage));
                            else {
                                errorMessage = context.getString(R.string.instagramNotInstalledMessage);
                                return 0;
                            }
                            break;
                        // This case launches the target package directly through loadGooglePlus
                        // instead of going through a chooser.
                        case R.id.btnGooglePlusShare:
                            if (isGooglePlusInstalled(context))
                                errorMessage = loadGooglePlus(context, shareableImageUri,
                                        context.getString(R.string.sharedImageMessage));
                            else {
                                errorMessage = context.getString(R.string.googlePlusNotInstalledMessage);
                                return 0;
                            }
                            break;
                    }
                } catch (Exception e) {
                    errorMessage = context.getString(R.string.sharedImageError);
                    return 0;
                }

            }
          else {
                // The cache file is passed straight to the cropper. A null URI from a failed write
                // is reported as a save error instead.
                Uri savedUri = saveImageToInternalStorageAndGetUri(context, shareableImage, savedImageName, saveToGallery);
                errorMessage = savedUri == null ? context.getString(R.string.saveImageError)
                        : startCropper(context, savedImageName, savedUri);
                // startCropper returns an empty string once its chooser has started, so only a
                // non-empty message marks failure.
                if (errorMessage != null && !errorMessage.equalsIgnoreCase("")) {
                    return 0;
                }
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer success) {
            // onPostExecute runs on the UI thread, so the dialog can be dismissed and the toast
            // shown here.
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
            // A failed run with no message stays silent.
            if (success <= 0 && errorMessage != null && !errorMessage.equalsIgnoreCase("")) {
                Toast toast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Forces the next share task to write the image file again.
     */
    public static void resetShareableImageUri() {
        shareableImageUri = null;
    }

    Uri getShareableUri() {
        return shareableImageUri;
    }

    /**
     * Writes a bitmap as a full-quality PNG into the cache directory and returns a FileProvider
     * content URI for it, or null if any step throws. Save mode writes the bitmap unchanged under
     * the fixed name Constants.SAVED_IMAGE_NAME. Share mode draws a frame over the image and
     * writes it under savedImageName.
     */
    public static Uri saveImageToInternalStorageAndGetUri(Context context, Bitmap shareableImage,
                                                          String savedImageName, boolean saveToGallery) {
        Uri contentUri = null;
        try {
            File imageFile = null;

            if (saveToGallery) {
                imageFile = new File(context.getCacheDir(), Constants.SAVED_IMAGE_NAME);
                FileOutputStream fos = new FileOutputStream(imageFile);
                // Writing the bitmap to the output stream
                shareableImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

            } else {
                // Integer division keeps this offset at 0 for any width under 20000. For a
                // 1080-pixel-wide bitmap the offset is 0, and the canvas side is 1080 * 10001 /
                // 10000 = 1080.
                int frameWidth = shareableImage.getWidth() / 20000;
                // Both sides come from the width, so the output bitmap is always square.
                Bitmap shareableBitmap = Bitmap.createBitmap(shareableImage.getWidth() * 10001 / 10000,
                        shareableImage.getWidth() * 10001 / 10000, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(shareableBitmap);
                canvas.drawBitmap(shareableImage, frameWidth, frameWidth, null);
                Paint paint = new Paint();
                // The frame drawable is looked up by name, with the slide variant chosen when the
                // app is in slide mode. It is requested at width × width of the source bitmap.
                int resId = context.getResources().getIdentifier(UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? "share_puzzle_slide" : "share_puzzle", "drawable", context.getPackageName());
                Bitmap shareableImageFrame = ScalingPhotos.readImage(context, resId, shareableImage.getWidth(), shareableImage.getWidth());
                // The frame is drawn after the image so that it lies on top of it.
                canvas.drawBitmap(shareableImageFrame, frameWidth, frameWidth, paint);
                imageFile = new File(context.getCacheDir(), savedImageName);
                FileOutputStream fos = new FileOutputStream(imageFile);
                shareableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();

                // Only the two bitmaps created here are recycled; the caller's bitmap stays usable
                // for later calls.
                if (shareableBitmap != null && !shareableBitmap.isRecycled())shareableBitmap.recycle();
                if (shareableImageFrame != null && !shareableImageFrame.isRecycled())shareableImageFrame.recycle();
            }
            // Get the saved Uri
            contentUri = FileProvider.getUriForFile(context, context.getPackageName(), imageFile);
        } catch (Exception e) {
        }
        return contentUri;
    }

    /**
     * Builds one ACTION_SEND intent per kept activity, carrying the image stream plus the message
     * and a store link. It then opens a chooser with the last intent as its target and the rest as
     * initial intents. An empty shareVia keeps every target. Otherwise a target is kept only if
     * its lowercased package or activity name contains shareVia; for example, "twi" keeps an
     * activity in a package named com.example.twiapp.
     */
    public static void shareVia(Activity context, String shareVia, Uri shareableImageUri,
                                String shareMessage) throws Exception {
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/*");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        HashSet<String> addedPackages = new HashSet<>();
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                // Read access is granted to every resolved package, whether or not the filter
                // later keeps it.
                context.grantUriPermission(info.activityInfo.packageName, shareableImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                targetedShare.setType("image/*");

                if (!shareVia.equalsIgnoreCase("")) {
                    if (info.activityInfo.packageName.toLowerCase().contains(shareVia)
                            || info.activityInfo.name.toLowerCase().contains(shareVia)) {
                        // This one package gets only the image stream, without the text extra.
                        if (!info.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
                            targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage
                                    + "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName());
                            targetedShare.putExtra(Intent.EXTRA_STREAM, shareableImageUri);
                        } else {
                            targetedShare.putExtra(Intent.EXTRA_STREAM, shareableImageUri);
                        }
                        // The flag carries read access to the stream URI along with the intent.
                        targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShare.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        targetedShareIntents.add(targetedShare);
                    }
                } else {
                    if (!info.activityInfo.packageName.equalsIgnoreCase("com.facebook.katana")) {
                        targetedShare.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage
                                + "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName());
                        targetedShare.putExtra(Intent.EXTRA_STREAM, shareableImageUri);
                    } else {
                        targetedShare.putExtra(Intent.EXTRA_STREAM, shareableImageUri);
                    }
                    targetedShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShare.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    // In the unfiltered case only the first activity of each package is kept. The
                    // filtered branch above keeps every matching activity.
                    if (addedPackages.contains(info.activityInfo.packageName)) {
                        continue;
                    } else {
                        addedPackages.add(info.activityInfo.packageName);
                    }
                    targetedShareIntents.add(targetedShare);
                }
            }
        }
        // The last collected intent becomes the chooser's main target. An empty list makes
        // remove(-1) throw, and the exception propagates to the caller.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove((targetedShareIntents.size() - 1)),
                context.getString(R.string.shareDialogTitle));
        chooserIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        // The result comes back to the activity's onActivityResult with request code
        // Constants.START_SHARE_INTENT.
        context.startActivityForResult(chooserIntent, Constants.START_SHARE_INTENT);
    }

    /**
     * Reports whether a fixed package is installed, treating getApplicationInfo's
     * NameNotFoundException as the negative answer.
     */
    public static boolean facebookInstalledOrNot(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Same installed-package check as facebookInstalledOrNot, for a different fixed package name.
     */
    public static boolean instagramInstalledOrNot(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo("com.instagram.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Unlike the other checks, this looks for any ACTION_SEND image/jpeg handler whose lowercased
     * package or activity name contains "twit". Any matching handler counts, whatever its package.
     */
    public static boolean isTwitterInstalled(Context context) {
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        boolean found = false;
        for (ResolveInfo info : resInfo) {
            Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
            targetedShare.setType("image/jpeg");
            if (info.activityInfo.packageName.toLowerCase().contains("twit")
                    || info.activityInfo.name.toLowerCase().contains("twit")) {
                found = true;
                targetedShare.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharedImageMessage));
                targetedShare.setPackage(info.activityInfo.packageName);
                targetedShareIntents.add(targetedShare);
            }
        }
        return found;
    }

    /**
     * Same installed-package check as facebookInstalledOrNot, for another fixed package name.
     */
    public static boolean isGooglePlusInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo("com.google.android.apps.plus", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the image and the message with a store link straight to one fixed package, with no
     * chooser. Returns an empty string when the activity starts, or the not-installed message if
     * startActivity throws.
     */
    public static String loadGooglePlus(Activity activity, Uri uri, String txtShare) {
        Intent shareIntent = null;
        shareIntent = ShareCompat.IntentBuilder.from(activity)
                .setText(txtShare + "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName())
                .setType("image/*")
                .setStream(uri)
                .getIntent()
                .setPackage("com.google.android.apps.plus");
        try {
            activity.startActivity(shareIntent);
            return "";
        } catch (Exception e) {
            return activity.getString(R.string.googlePlusNotInstalledMessage);
        }
    }

    /**
     * Offers the cached image to every activity that handles Constants.CROP_INTENT through a
     * chooser, asking for a square crop written to a timestamped JPEG in a public storage
     * directory. Returns an empty string when the chooser starts. It returns an error message when
     * no directory exists, no cropper resolves or the launch throws.
     */
    static String startCropper(Activity context, String savedImageName, Uri shareableImageUri) {
        Intent intent = new Intent(Constants.CROP_INTENT);
        intent.setType("image/*");

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        String errorMessage = "";
        String startTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        List<Intent> cropIntents = new ArrayList<>();


        File imgDir = null;
        // Uses the first directory that exists, checked in the order DCIM, Pictures, Documents,
        // Downloads.
        if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).exists()) {
            imgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        } else if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).exists()) {
            imgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).exists()) {
            imgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        } else if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()) {
            imgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        if (imgDir == null || !imgDir.exists()) {//nema internal storage
            return context.getString(R.string.saveImageError);
        }

        if (!list.isEmpty()) {
            // The target path is stored in the static PuzzleSolvedActivity.file before any intent
            // is built. For a savedImageName of puzzle it has the form puzzle_yyyyMMdd_HHmmss.jpg.
            PuzzleSolvedActivity.file = new File(imgDir.getAbsolutePath() + File.separator + savedImageName + "_" + startTime + ".jpg");
            HashSet<String> addedPackages = new HashSet<>();
            for (ResolveInfo res : list) {
                Intent anIntent = new Intent(Constants.CROP_INTENT);
                try {
                    anIntent.setType("image/*");
                    anIntent.setData(shareableImageUri);
                    // Every crop intent names this same output file.
                    anIntent.putExtra("output", Uri.fromFile(PuzzleSolvedActivity.file));
                    anIntent.putExtra("crop", "true");
                    anIntent.putExtra("aspectX", 1);
                    anIntent.putExtra("aspectY", 1);
                    // Width and height both use the screen width, which matches the 1:1 aspect set
                    // above.
                    anIntent.putExtra("outputX", UIApplication.screenWidth);
                    anIntent.putExtra("outputY", UIApplication.screenWidth);
                    anIntent.putExtra("return-data", false);
                    anIntent.putExtra("scale", true);
                    anIntent.putExtra("savedImageName", savedImageName + "_" + startTime + ".jpg");
                    anIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                anIntent.setPackage(res.activityInfo.packageName);
                anIntent.setClassName(res.activityInfo.packageName, res.activityInfo.name);
                // Only the first activity from each package is offered.
                if (addedPackages.contains(res.activityInfo.packageName)) {
                    continue;
                } else {
                    addedPackages.add(res.activityInfo.packageName);
                }
                cropIntents.add(anIntent);
            }
            // The list cannot be empty here, because the first resolved activity always passes the
            // package check and is added.
            Intent chooserIntent = Intent.createChooser(cropIntents.remove((cropIntents.size() - 1)),
                    context.getString(R.string.cropDialogTitle));
            chooserIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, cropIntents.toArray(new Parcelable[]{}));
            try {
                context.startActivityForResult(chooserIntent, Constants.START_CROP_INTENT);
            } catch (Exception e) {
                errorMessage = context.getString(R.string.noCropperAppError);
            }
        } else {
            errorMessage = context.getString(R.string.noCropperAppError);
        }
        // Empty on success, otherwise the message the task toasts.
        return errorMessage;
    }

}
