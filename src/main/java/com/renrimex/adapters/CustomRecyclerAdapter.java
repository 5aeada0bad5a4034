/*
 * Fills a RecyclerView grid from mData, built on AdapterWithNative, whose constructor receives the
 * activity, data, native-ad settings and ad flag. Category and Item entries are sorted by getItem,
 * and createViewHolder inflates one of three tile layouts per type. bind loads images through the
 * shared ImageLoader, then wires the clicks. Category taps report the chosen category ID to the
 * hosting activity. Puzzle taps store the chosen puzzle in UIApplication statics and
 * SharedPreferences, then open the next screen. Ad taps open the Play Store page. Every click is
 * ignored while HeaderFragment.shopPressedLock is set.
 */
package com.renrimex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrimex.ChoosePuzzleModeActivity;
import com.renrimex.Constants;
import com.renrimex.LevelSetupActivity;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.customComponents.HeaderFragment;
import com.renrimex.helpers.ObjectSerializerHelper;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;
import com.renrimex.models.Item;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.models.PuzzleMode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class CustomRecyclerAdapter extends AdapterWithNative {

    /**
     * Thumbnail options: the loading_item drawable stands in while loading, for an empty URI and
     * on failure; images go to memory and disk caches as RGB_565, 2 bytes per pixel and no alpha.
     */
    DisplayImageOptions options;
    DisplayImageOptions originalOptions;
    /**
     * When true, category icons come from bundled assets instead of each category's icon URL.
     */
    boolean readInternal;
    boolean generateCategories;
    ICategorySelected categorySelectedListener;

    /**
     * A single LayoutParams instance, built once in the constructor, is applied to every image in
     * every tile.
     */
    RelativeLayout.LayoutParams paramsPuzzleImage;

    public CustomRecyclerAdapter(Activity activity, ArrayList<Object> inputData, NativeAdSettings nativeAdSettings, boolean enableAds, boolean readInternal, boolean generateCategories) {
        super(activity, inputData, nativeAdSettings, enableAds);

        this.generateCategories = generateCategories;
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading_item)
                .showImageForEmptyUri(R.drawable.loading_item)
                .showImageOnFail(R.drawable.loading_item)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        originalOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        this.readInternal = readInternal;

        // With generateCategories set, the activity must implement ICategorySelected or this cast
        // throws ClassCastException; otherwise the listener stays null and category taps do
        // nothing.
        if (this.generateCategories) {
            categorySelectedListener = ((ICategorySelected) activity);
        }
        // Three square columns share the width minus two gaps: with a 1080 px width and 46 px
        // spacing, (1080 - 92) / 3 = 329 px per side.
        int WH = ((UIApplication.screenWidth - 2 * UIApplication.gridCellSpacing) / 3);
        paramsPuzzleImage = new RelativeLayout.LayoutParams(WH, WH);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // 5 = category, 6 = puzzle item, 7 = master app ad item
        switch (viewType) {
            case Constants.TYPE_CATEGORY:
                viewHolder = new CategoryItemHolder((RelativeLayout) inflater.inflate(R.layout.category_item, parent, false));
                break;
            case Constants.TYPE_PUZZLE:
                viewHolder = new PuzzleItemHolder((RelativeLayout) inflater.inflate(R.layout.puzzle_item, parent, false));
                break;
            case Constants.TYPE_MASTER_APP_AD:
                viewHolder = new MasterAppAdItemHolder((RelativeLayout) inflater.inflate(R.layout.master_app_ad_item, parent, false));
                break;
            // Unknown view types get an empty RelativeLayout, so such rows bind to nothing.
            default:
                viewHolder = new ItemHolder(new RelativeLayout(mActivity));
                break;
        }
        return viewHolder;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == Constants.TYPE_CATEGORY) {
            final CategoryItemHolder categoryItemHolder = (CategoryItemHolder) holder;
            Category category = (Category) mData.get(position);

            // Remote mode loads category.icon; asset mode builds a path from the category ID, so a
            // category with ID "x" needs assets/categories/x.jpg.
            if (!readInternal) {
                ImageLoader.getInstance().displayImage(category.icon, categoryItemHolder.imgCategory, options, null);
            } else {
                ImageLoader.getInstance().displayImage("assets://categories/" + category.categoryID + ".jpg", categoryItemHolder.imgCategory, options);
            }
            categoryItemHolder.imgCategory.setLayoutParams(paramsPuzzleImage);

            categoryItemHolder.txtCategoryTitle.setText(category.categoryName);
            // The position is stored on the view and read back at click time, so the listener
            // looks up the entry at that position in mData rather than capturing a Category
            // object.
            categoryItemHolder.rlCategoryItemRoot.setTag(position);
            categoryItemHolder.rlCategoryItemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!HeaderFragment.shopPressedLock) {
                        if (categorySelectedListener != null) {
                            Category category = (Category) mData.get((Integer) v.getTag());
                            // The static receives the category ID, not its display name, and the
                            // listener is called with that same value.
                            UIApplication.currentCategoryName = category.categoryID;
                            categorySelectedListener.onCategorySelected(UIApplication.currentCategoryName);
                        }
                    }
                }
            });
        } else if (holder.getItemViewType() == Constants.TYPE_PUZZLE) {

            final PuzzleItemHolder puzzleItemHolder = (PuzzleItemHolder) holder;
            final Item tempItem = (Item) mData.get(position);
            // Items point into UIApplication.listOfPuzzles through indexInOriginList, so that list
            // must be filled and hold the index before binding.
            final PuzzleListItem tempPuzzleItem = UIApplication.listOfPuzzles.get(tempItem.indexInOriginList);

            // puzzle state 5 = locked, 6 = started, 7 = solved
            ImageLoader.getInstance().displayImage(tempPuzzleItem.icon, puzzleItemHolder.imgPuzzle, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The lock is hidden while loading and, for a locked puzzle, shown again only
                    // in onLoadingComplete; the status badge is hidden on every load start.
                    if (tempPuzzleItem.initialPuzzleState == 5) {
                        puzzleItemHolder.imgLocked.setVisibility(View.GONE);
                    }
                    puzzleItemHolder.rlPuzzleStatusHolder.setVisibility(View.GONE);

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Hides a lock left from a recycled row; a locked puzzle's lock is already
                    // hidden here.
                    puzzleItemHolder.imgLocked.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Only a completed load sets the final overlays. Locked puzzles show the lock
                    // and never a status. Paused or solved puzzles show the matching icon, and any
                    // other state keeps the status hidden from onLoadingStarted.
                    if (tempPuzzleItem.initialPuzzleState == 5) {
                        puzzleItemHolder.imgLocked.setVisibility(View.VISIBLE);
                    } else {
                        puzzleItemHolder.imgLocked.setVisibility(View.GONE);
                        if (tempPuzzleItem.lastPlayedPuzzleGameState == Constants.PUZZLE_STATE_PAUSED) {
                            puzzleItemHolder.rlPuzzleStatusHolder.setVisibility(View.VISIBLE);
                            puzzleItemHolder.imgPuzzleStatus.setImageResource(R.drawable.pause_btn);
                            // The stored dimension is offset by 3, so a stored 0 reads "3x3" and a
                            // stored 5 reads "8x8".
                            puzzleItemHolder.txtLastPlayedDimension.setText((tempPuzzleItem.lastPlayedDimension + 3) + "x" + (tempPuzzleItem.lastPlayedDimension + 3));
                        } else if (tempPuzzleItem.lastPlayedPuzzleGameState == Constants.PUZZLE_STATE_SOLVED) {
                            puzzleItemHolder.rlPuzzleStatusHolder.setVisibility(View.VISIBLE);
                            puzzleItemHolder.imgPuzzleStatus.setImageResource(R.drawable.puzzle_solved);
                            puzzleItemHolder.txtLastPlayedDimension.setText((tempPuzzleItem.lastPlayedDimension + 3) + "x" + (tempPuzzleItem.lastPlayedDimension + 3));
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            puzzleItemHolder.rlPuzzleItemRoot.setTag(position);
            puzzleItemHolder.rlPuzzleItemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!HeaderFragment.shopPressedLock) {
                        // Proceeds only when the tag holds an Integer position, as set on the line
                        // just above this listener.
                        if (v.getTag() != null) {
                            Item tmpItem = (Item) mData.get((Integer) v.getTag());
                            UIApplication.currentChosenIndexInList = tmpItem.indexInOriginList;
                            PuzzleListItem tmpPuzzleItem = UIApplication.listOfPuzzles.get(tmpItem.indexInOriginList);

                            // State 5 marks a locked puzzle: the tap only shows a short message
                            // and navigates nowhere, though currentChosenIndexInList has already
                            // been updated.
                            if (tmpPuzzleItem.initialPuzzleState == 5) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.puzzleLockedMessage), Toast.LENGTH_SHORT).show();
                            } else {
                                UIApplication.currentSelectedListItem = tmpPuzzleItem;
                                // The selection is kept both in the static and as a serialized
                                // string in preferences; apply() writes asynchronously.
                                UIApplication.prefs.edit().putString("currentSelectedListItem", ObjectSerializerHelper.objectToString(tmpPuzzleItem)).apply();

                                // Resets PUZZLE_MODE from the same two resource flags
                                // UIApplication.onCreate uses, overwriting any value set elsewhere
                                // since startup.
                                if (mActivity.getResources().getBoolean(R.bool.slide) && mActivity.getResources().getBoolean(R.bool.jigsaw)) {
                                    UIApplication.PUZZLE_MODE = PuzzleMode.COMBINATION;
                                } else {
                                    if (mActivity.getResources().getBoolean(R.bool.slide)) {
                                        UIApplication.PUZZLE_MODE = PuzzleMode.SLIDE;
                                    } else {
                                        UIApplication.PUZZLE_MODE = PuzzleMode.JIGSAW;
                                    }
                                }

                                // COMBINATION opens the mode chooser; SLIDE or JIGSAW skip it and
                                // open level setup directly.
                                Intent tmpIntent = new Intent(mActivity, UIApplication.PUZZLE_MODE == PuzzleMode.COMBINATION ? ChoosePuzzleModeActivity.class : LevelSetupActivity.class);

                                if (UIApplication.PUZZLE_MODE != PuzzleMode.COMBINATION) {
                                    // In a single mode the PuzzleGame is built here with that mode
                                    // and saved under "currentSelectedPuzzleItem"; in COMBINATION
                                    // the puzzle fields travel as intent extras instead, with the
                                    // ID converted to a String.
                                    UIApplication.currentSelectedPuzzle = new PuzzleGame(tmpPuzzleItem.puzzleID, tmpPuzzleItem.name, tmpPuzzleItem.icon, tmpPuzzleItem.image, UIApplication.PUZZLE_MODE);
                                    UIApplication.prefs.edit().putString("currentSelectedPuzzleItem", ObjectSerializerHelper.objectToString(UIApplication.currentSelectedPuzzle)).apply();
                                } else {
                                    tmpIntent.putExtra("puzzleName", tmpPuzzleItem.name);
                                    tmpIntent.putExtra("puzzleID", String.valueOf(tmpPuzzleItem.puzzleID));
                                    tmpIntent.putExtra("puzzleIcon", tmpPuzzleItem.icon);
                                    tmpIntent.putExtra("puzzleImage", tmpPuzzleItem.image);
                                }
                                mActivity.startActivity(tmpIntent);
                                // Called after startActivity so the transition animation applies
                                // to the activity just launched.
                                Utils.startActivityAnimation(mActivity);
                            }
                        }
                    }
                }

            });

            puzzleItemHolder.imgPuzzle.setLayoutParams(paramsPuzzleImage);
            puzzleItemHolder.imgLocked.setLayoutParams(paramsPuzzleImage);

        } else if (holder.getItemViewType() == Constants.TYPE_MASTER_APP_AD) {

            MasterAppAdItemHolder masterAppAdItemHolder = (MasterAppAdItemHolder) holder;

            masterAppAdItemHolder.imgMasterAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!HeaderFragment.shopPressedLock) {
                        // First tries the market: URI. If starting it throws, the same intent is
                        // retried with the web URL, and a toast is shown only when both attempts
                        // fail.
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + mActivity.getString(R.string.masterAppAdPackageName)));

                        try {
                            mActivity.startActivity(goToMarket);
                        } catch (Exception e) {
                            try {
                                goToMarket.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getString(R.string.masterAppAdPackageName)));
                                mActivity.startActivity(goToMarket);
                            } catch (Exception ex) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.gpError), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                }
            });

            masterAppAdItemHolder.imgMasterAd.setLayoutParams(paramsPuzzleImage);
        }
    }

    @Override
    public int getItem(int position) {
        // Category maps to TYPE_CATEGORY and Item to TYPE_PUZZLE; any other entry, including null,
        // returns -1.
        if (mData.get(position) instanceof Category) {
            return Constants.TYPE_CATEGORY;
        } else if (mData.get(position) instanceof Item) {
            return Constants.TYPE_PUZZLE;
        }

        return -1;
    }

    class CategoryItemHolder extends ItemHolder {
        ImageView imgCategory;
        TextView txtCategoryTitle;
        RelativeLayout rlCategoryItemRoot;

        public CategoryItemHolder(View itemView) {
            super(itemView);

            imgCategory = (ImageView) itemView.findViewById(R.id.imgCategory);
            txtCategoryTitle = (TextView) itemView.findViewById(R.id.txtCategoryTitle);
            rlCategoryItemRoot = (RelativeLayout) itemView.findViewById(R.id.rlCategoryItemRoot);
        }
    }

    class PuzzleItemHolder extends ItemHolder {
        ImageView imgPuzzle, imgPuzzleStatus, imgLocked;
        TextView txtLastPlayedDimension;
        RelativeLayout rlPuzzleItemRoot, rlPuzzleStatusHolder;

        public PuzzleItemHolder(View itemView) {
            super(itemView);

            imgPuzzleStatus = (ImageView) itemView.findViewById(R.id.imgPuzzleStatus);
            imgPuzzle = (ImageView) itemView.findViewById(R.id.imgPuzzle);
            imgLocked = (ImageView) itemView.findViewById(R.id.imgLocked);
            txtLastPlayedDimension = (TextView) itemView.findViewById(R.id.txtLastPlayedDimension);
            rlPuzzleItemRoot = (RelativeLayout) itemView.findViewById(R.id.rlPuzzleItemRoot);
            rlPuzzleStatusHolder = (RelativeLayout) itemView.findViewById(R.id.rlPuzzleStatusHolder);
        }
    }

    class MasterAppAdItemHolder extends ItemHolder {
        ImageView imgMasterAd;

        public MasterAppAdItemHolder(View itemView) {
            super(itemView);

            imgMasterAd = (ImageView) itemView.findViewById(R.id.imgMasterAd);
            // The image is picked once when the holder is created, SLIDE mode showing
            // main_ad_slide and any other mode master_app, so a reused holder keeps it after
            // PUZZLE_MODE changes.
            imgMasterAd.setImageResource(UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? R.drawable.main_ad_slide : R.drawable.master_app);
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Implemented by the activity when category tiles are shown; receives the category ID stored
     * in UIApplication.currentCategoryName.
     */
    public interface ICategorySelected {
        void onCategorySelected(String selectedCategoryName);
    }
}
