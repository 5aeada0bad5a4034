/*
 * Shows a full-screen shop dialog over a blurred background, with a list of shop rows and a
 * daily-reward footer. onCreate sizes the content box from the screen size and the enableInApps
 * string, then fills a RecyclerView through the inner adapter. The tab buttons rebuild that list
 * for the hints or puzzles tab and store the choice in UIApplication.SHOP_TAB_HINTS. Between
 * onStart and onStop the dialog is registered with DRManager and receives timer callbacks, which
 * switch the footer between a countdown and a collect state; collecting grants bonus hints and
 * restarts the timer. Dismissing notifies an optional listener.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.CMSMain;
import com.drmanager.helpers.DRManager;
import com.drmanager.helpers.DRObserver;
import com.renrimex.Constants;
import com.renrimex.R;
import com.renrimex.UIApplication;
import com.renrimex.adapters.VerticalSpaceItemDecoration;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.Utils;
import com.renrimex.models.ShopItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

/**
 * Serves as the click listener for the close button, both tab buttons and the footer, and as the
 * DRManager observer whose tick and finish callbacks update the footer.
 */
public class ShopDialog extends CustomPopupDialog implements View.OnClickListener, DRObserver {

    /**
     * Callback for the host, invoked after the dialog has been dismissed.
     */
    public interface IOnShopDialogChanges {
        public void onShopDialogDismiss();
    }


    /**
     * Registers with DRManager each time the dialog becomes visible, so timer callbacks reach it;
     * onStop undoes this.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DRManager.getInstance().onResume(this);
    }

    /**
     * Unregisters from DRManager when the dialog stops, matching the registration in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DRManager.getInstance().onStop(this);
    }

    /**
     * Activity returned by Utils.getActivity for the constructor's context; used for colours, for
     * the adapter and for the reward video call.
     */
    Activity context;
    IOnShopDialogChanges onShopDialogChangesListener;
    ImageView imgBluredBgd, btnHints, btnPuzzles, btnClose;
    RelativeLayout rlContentHolder, rlFooter, rlPuzzlesTabTitle;
    TextView txtNoInAppTitle, txtInAppTitle, txtNumOfHints;
    RecyclerView rvContent;
    AutoResizeTextView txtDailyRewardTimer;
    ArrayList<ShopItem> listOfShopItems;
    ArrayList<?> listOfInApps;

    public ShopDialog(Context context) {
        super(context);
        this.context = Utils.getActivity(context);
    }

    /**
     * The context must implement IOnShopDialogChanges, or the cast throws ClassCastException; if
     * this is never called, the listener stays null and dismiss notifies nobody.
     */
    public void setShopDialogChangesListener(Context context) {
        onShopDialogChangesListener = (IOnShopDialogChanges) context;
    }

    /**
     * Builds the whole view once: binds widgets, sizes the content box, sets up the footer, and
     * fills the list for whichever tab UIApplication.SHOP_TAB_HINTS last recorded.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_dialog_layout);
        // Makes the dialog window fill the screen so the blurred background covers it.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        imgBluredBgd = (ImageView) findViewById(R.id.imgBluredBgd);
        rlContentHolder = (RelativeLayout) findViewById(R.id.rlContentHolder);
        rlFooter = (RelativeLayout) findViewById(R.id.rlFooter);
        btnHints = (ImageView) findViewById(R.id.btnHints);
        btnPuzzles = (ImageView) findViewById(R.id.btnPuzzles);
        rvContent = (RecyclerView) findViewById(R.id.rvContent);
        txtInAppTitle = (TextView) findViewById(R.id.txtInAppTitle);
        // Both in-app titles are null-checked, so only those the layout provides are coloured.
        if (txtInAppTitle != null) {
            txtInAppTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.inappTitleColor));
        }

        txtNoInAppTitle = (TextView) findViewById(R.id.txtNoInAppTitle);
        if (txtNoInAppTitle != null) {
            txtNoInAppTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.inappTitleColor));
        }
        RelativeLayout.LayoutParams paramsContentHolder = (RelativeLayout.LayoutParams) rlContentHolder.getLayoutParams();
        // With in-app purchases off (the string is not YES, ignoring case), the tab row collapses:
        // both tabs and both spacers get weight 0 and the no-in-app title gets weight 206, so it
        // takes the row. Tab listeners are never attached in this branch.
        if (!getContext().getString(R.string.enableInApps).equalsIgnoreCase("YES")) {
            LinearLayout.LayoutParams paramsHintsTab = (LinearLayout.LayoutParams) findViewById(R.id.rlHints).getLayoutParams();
            paramsHintsTab.weight = 0;

            LinearLayout.LayoutParams paramsPuzzlesTab = (LinearLayout.LayoutParams) findViewById(R.id.rlPuzzles).getLayoutParams();
            paramsPuzzlesTab.weight = 0;
            findViewById(R.id.rlPuzzlesTabTitle).setVisibility(View.GONE);

            LinearLayout.LayoutParams paramsEmpty1 = (LinearLayout.LayoutParams) findViewById(R.id.viewShopDialogEmpty1).getLayoutParams();
            paramsEmpty1.weight = 0;

            LinearLayout.LayoutParams paramEmpty2 = (LinearLayout.LayoutParams) findViewById(R.id.viewShopDialogEmpty2).getLayoutParams();
            paramEmpty2.weight = 0;

            LinearLayout.LayoutParams paramsNoInAppTitle = (LinearLayout.LayoutParams) findViewById(R.id.rlInNoAppHintsTitle).getLayoutParams();
            paramsNoInAppTitle.weight = 206;


            // Example: a 1080 px wide screen gives 1080*9/10 = 972 px; the multiplication runs
            // before the integer division.
            paramsContentHolder.width = UIApplication.screenWidth * 9 / 10;
            paramsContentHolder.height = (int) getContext().getResources().getDimension(R.dimen.footerHeight) * 4;

            // Larger screens narrow the box: above 9 inches to 7/10 of the width (756 px of 1080),
            // otherwise to 8/10 (864 px). Height is footerHeight*350/100, so 100 px gives 350 px;
            // the int cast applies to the dimension before scaling.
            if (UIApplication.screenInches > 6.5) {
                paramsContentHolder.width = (UIApplication.screenInches > 9) ? (7 * UIApplication.screenWidth / 10) : (8 * UIApplication.screenWidth / 10);
                paramsContentHolder.height = (int) getContext().getResources().getDimension(R.dimen.footerHeight) * 350 / 100;
                // Above 9 inches the list gets 100 extra pixels on top of headerHeight.
                rvContent.getLayoutParams().height = (int) getContext().getResources().getDimension(R.dimen.headerHeight) + ((UIApplication.screenInches > 9) ? 100 : 0);
            } else {
                // Smaller screens give the list one footer height plus 20 dp.
                rvContent.getLayoutParams().height = (int) getContext().getResources().getDimension(R.dimen.footerHeight) + Utils.convertDipToPixels(20, getContext());
            }
            findViewById(R.id.rlContentHolder).setLayoutParams(paramsContentHolder);

        } else {
            findViewById(R.id.rlInNoAppHintsTitle).setVisibility(View.VISIBLE);

            // With in-app purchases on, the box takes 7/10 of the width above 6.5 inches and 9/10
            // otherwise; a screen of exactly 9 inches passes neither of the first two tests and
            // gets 9/10. Height is 8/10 of the screen, e.g. 1920 px gives 1536 px.
            if (UIApplication.screenInches > 9) {
                paramsContentHolder.width = 7 * UIApplication.screenWidth / 10;
            } else if (UIApplication.screenInches > 6.5 && UIApplication.screenInches < 9) {
                paramsContentHolder.width = 7 * UIApplication.screenWidth / 10;
            } else {
                paramsContentHolder.width = (9 * UIApplication.screenWidth) / 10;
            }
            paramsContentHolder.height = (UIApplication.screenHeight * 8) / 10;
            findViewById(R.id.rlContentHolder).setLayoutParams(paramsContentHolder);

            // Tab switching is wired only when in-app purchases are on.
            btnHints.setOnClickListener(this);
            btnPuzzles.setOnClickListener(this);
        }

        btnClose = (ImageView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);

        txtDailyRewardTimer = (AutoResizeTextView) findViewById(R.id.txtDailyRewardTimer);
        txtDailyRewardTimer.setTextColor(ContextCompat.getColor(context, R.color.dailyRewardTimerColor));

        txtNumOfHints = (TextView) findViewById(R.id.txtNumOfHints);
        txtNumOfHints.setTextColor(ContextCompat.getColor(context, R.color.dailyRewardRewardColor));
        // Shows the bonusHints integer resource as the reward amount; dailyRewardAvailable hides
        // it and collectDailyReward shows it again.
        txtNumOfHints.setText(getContext().getResources().getInteger(R.integer.bonusHints) + "");

        // The blurred bitmap comes from UIApplication; if it is null, the image view keeps
        // whatever the layout gives it.
        if (UIApplication.bluredBgdImage != null) {
            imgBluredBgd.setImageBitmap(UIApplication.bluredBgdImage);
            imgBluredBgd.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // Picks the footer state at creation: collectable, or a footer with no click handler whose
        // timer appears at the next onTimeTick.
        if (DRManager.getInstance().isDailyRewardAvailable(getContext())) {
            dailyRewardAvailable();
        } else {
            rlFooter.setOnClickListener(null);
        }

        // Vertical list with fixed size and 5 dp spacing between rows.
        rvContent.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvContent.setHasFixedSize(true);
        rvContent.addItemDecoration(new VerticalSpaceItemDecoration(Utils.convertDipToPixels(5.0F, getContext())));
        // create list of shop items
        fillShopListWitItems(UIApplication.SHOP_TAB_HINTS);
    }

    /**
     * Rebuilds the rows from scratch and sets a new adapter on each call. With in-app purchases
     * on, true gives six rows (video, two hint packs, category pack, remove ads, restore) and
     * false gives only the video row, with the tab images swapped to show the selection. With them
     * off, only the video row appears and the tab images are left as they are.
     */
    private void fillShopListWitItems(boolean shopTabSelection) {
        if (listOfShopItems != null) listOfShopItems.clear();
        listOfShopItems = new ArrayList<>();
        if (getContext().getString(R.string.enableInApps).equalsIgnoreCase("YES")) {
            if (shopTabSelection) {
                btnHints.setImageResource(R.drawable.hints_tab_sel);
                btnPuzzles.setImageResource(R.drawable.puzzles_tab);

                listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_WATCH_VIDEO, -1));

                listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_HINTS_PACK, -1));
                listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_HINTS_PACK, -1));

                listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_CATEGORY_PACK, -1));
                listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_REMOVE_ADS, -1));
                listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_RESTORE_PURCHASES, -1));
            } else {
                btnPuzzles.setImageResource(R.drawable.puzzles_tab_sel);
                btnHints.setImageResource(R.drawable.hints_tab);
                listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_WATCH_VIDEO, -1));
            }
        } else {
            listOfShopItems.add(new ShopItem(Constants.SHOP_ITEM_TYPE_WATCH_VIDEO, -1));
        }

        // The adapter's list is this same listOfShopItems object, which onBindViewHolder also
        // reads directly.
        rvContent.setAdapter(new ShopRecyclerAdapter(context, listOfShopItems, listOfInApps));
    }

    /**
     * Called by DRManager while the reward counts down; shows the timer and lets
     * Utils.displayTimer write the remaining milliseconds into it. Does nothing while the timer
     * view is unbound.
     */
    @Override
    public void onTimeTick(long millisUntilFinished) {
        if (txtDailyRewardTimer != null) {
            txtDailyRewardTimer.setVisibility(View.VISIBLE);
            Utils.displayTimer(millisUntilFinished, txtDailyRewardTimer, true);
        }
    }

    /**
     * When the countdown ends, the open dialog switches its footer to the collect state.
     */
    @Override
    public void onTimeFinish() {
        dailyRewardAvailable();
    }

    /**
     * Puts the footer into its collect state: hides the timer and hint count, shows the collect
     * background and makes the footer clickable. Null checks let it run even when the views are
     * not bound.
     */
    private void dailyRewardAvailable() {
        if (txtDailyRewardTimer != null)
            txtDailyRewardTimer.setVisibility(View.GONE);
        if (txtNumOfHints != null)
            txtNumOfHints.setVisibility(View.GONE);
        if (rlFooter != null) {
            rlFooter.setBackgroundResource(R.drawable.collect_reward_shop);
            rlFooter.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnClose:
                dismiss();
                break;
            case R.id.btnHints:
            case R.id.btnPuzzles:
                // Each tab button selects its own tab, so tapping the already selected tab keeps
                // it; the flag lives in UIApplication and so survives this dialog.
                UIApplication.SHOP_TAB_HINTS = v.getId() == R.id.btnHints;
                fillShopListWitItems(UIApplication.SHOP_TAB_HINTS);
                break;

            // Availability is checked again when tapped, so a tap grants the reward only while
            // DRManager still reports it available.
            case R.id.rlFooter:
                if (DRManager.getInstance().isDailyRewardAvailable(getContext())) {
                    collectDailyReward();
                }
                break;
        }
    }


    /**
     * Grants the daily reward: plays the sound, returns the footer to its counter look, adds
     * bonusHints hints through Utils and tells DRManager the reward was collected, with a new wait
     * of bonusTime times TICK_IN_MILLISEC. Clearing the footer listener at the end stops a second
     * tap from collecting again.
     */
    void collectDailyReward() {
        SoundManager.getInstance(getContext()).playSounds(R.raw.collect_reward);
        if (rlFooter != null)
            rlFooter.setBackgroundResource(R.drawable.reward_counter_shop);
        if (txtNumOfHints != null)
            txtNumOfHints.setVisibility(View.VISIBLE);

        txtDailyRewardTimer.setVisibility(View.VISIBLE);
        Utils.addRewardHints(getContext(), false, getContext().getResources().getInteger(R.integer.bonusHints));

        DRManager.getInstance().rewardCollected(getContext(), getContext().getResources().getInteger(R.integer.bonusTime) * Constants.TICK_IN_MILLISEC);
        rlFooter.setOnClickListener(null);

    }

    /**
     * Dismisses first, then tells the listener, if one was set, so the host sees the dialog
     * already gone.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (onShopDialogChangesListener != null) {
            onShopDialogChangesListener.onShopDialogDismiss();
        }
    }

    /**
     * Binds shop rows to shop_item views; each row's look and click behaviour come from its
     * ShopItem type, read in onBindViewHolder.
     */
    class ShopRecyclerAdapter extends RecyclerView.Adapter<ShopRecyclerAdapter.ItemHolder> {
        LayoutInflater layoutInflater;
        ArrayList<?> listOfItems;
        DisplayImageOptions options;
        Activity context;

        public ShopRecyclerAdapter(Activity context, ArrayList<ShopItem> listOfItems, ArrayList<?> listOfInApps) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            this.listOfItems = listOfItems;
            // Image options for category icons: the launcher icon is shown while loading, for an
            // empty URI and on failure; bitmaps are decoded as RGB_565 with corners rounded by 8
            // dp.
            this.options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_launcher).showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher).bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(Utils.convertDipToPixels(8.0F, context))).build();
        }


        @Override
        public ShopRecyclerAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(layoutInflater.inflate(R.layout.shop_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ShopRecyclerAdapter.ItemHolder holder, final int position) {
            // Every bind first resets the click listener, the title and price weights of
            // shop_item.xml, price visibility and both text colours, because recycled holders keep
            // whatever the previous row type set.
            holder.rlInAppItemRoot.setOnClickListener(null);
            ((LinearLayout.LayoutParams) holder.rlInAppTitle.getLayoutParams()).weight = 60;
            ((LinearLayout.LayoutParams) holder.rlInAppPrice.getLayoutParams()).weight = 20;
            holder.rlInAppPrice.setVisibility(View.VISIBLE);
            holder.txtInAppPrice.setTextColor(ContextCompat.getColor(context, R.color.packPriceColor));
            holder.txtInAppTitle.setTextColor(ContextCompat.getColor(context, R.color.nameTextColor));

            // Watch-video row: the price is hidden but still takes space (INVISIBLE), and the
            // title joins bonusHints, the hints word and the ad word.
            if (listOfShopItems.get(position).shopItemType == Constants.SHOP_ITEM_TYPE_WATCH_VIDEO) {
                holder.rlInAppItemRoot.setBackgroundResource(R.drawable.watch_video_tab);
                holder.rlInAppPrice.setVisibility(View.INVISIBLE);
                holder.txtInAppTitle.setText(getContext().getResources().getInteger(R.integer.bonusHints) + " " + getContext().getString(R.string.txtHints) + " " + getContext().getString(R.string.txtAD));
                // Only type 4 rows get a click listener; the reset above clears it when a recycled
                // holder is rebound as another type.
                holder.rlInAppItemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A true result means the reward video started, which is recorded in
                        // UIApplication.isRewardVideoStarted; false shows a toast instead.
                        if (CMSMain.showVideoRewardlForActionID(context, context.getString(R.string.cms_reward))) {
                            UIApplication.isRewardVideoStarted = true;
                        } else {
                            Toast.makeText(context, getContext().getString(R.string.rewardVideoUnavailable), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (listOfShopItems.get(position).shopItemType == Constants.SHOP_ITEM_TYPE_HINTS_PACK) {
                // Hint-pack rows change only the background here.
                holder.rlInAppItemRoot.setBackgroundResource(R.drawable.shop_tab_1);
            } else if (listOfShopItems.get(position).shopItemType == Constants.SHOP_ITEM_TYPE_REMOVE_ADS) {
                // Remove-ads row: its own title and a price colour, which the reset at the top
                // undoes for other rows.
                holder.rlInAppItemRoot.setBackgroundResource(R.drawable.remove_ads);
                holder.txtInAppTitle.setText(getContext().getString(R.string.inAppRemoveAds));
                holder.txtInAppPrice.setTextColor(ContextCompat.getColor(context, R.color.removeAdsPriceColor));
            } else if (listOfShopItems.get(position).shopItemType == Constants.SHOP_ITEM_TYPE_RESTORE_PURCHASES) {
                holder.rlInAppItemRoot.setBackgroundResource(R.drawable.restore_inapp);

                // Type 3 gives the title weight 115 and collapses the price to weight 0 and GONE;
                // the reset above restores them when a recycled holder is rebound as another type.
                LinearLayout.LayoutParams paramsTitle = (LinearLayout.LayoutParams) holder.rlInAppTitle.getLayoutParams();
                paramsTitle.weight = 115;
                holder.rlInAppTitle.setLayoutParams(paramsTitle);

                LinearLayout.LayoutParams paramsPrice = (LinearLayout.LayoutParams) holder.rlInAppPrice.getLayoutParams();
                paramsPrice.weight = 0;
                holder.rlInAppPrice.setLayoutParams(paramsPrice);
                holder.rlInAppPrice.setVisibility(View.GONE);

                holder.txtInAppTitle.setText(getContext().getString(R.string.inAppRestore));
            } else if (listOfShopItems.get(position).shopItemType == Constants.SHOP_ITEM_TYPE_CATEGORY_PACK) {
                holder.rlInAppItemRoot.setBackgroundResource(R.drawable.shop_tab_2);
                ImageLoader.getInstance().displayImage(UIApplication.listOfPuzzles.get(1).icon, holder.imgInAppImage, options);
                holder.txtInAppTitle.setText(UIApplication.listOfPuzzles.get(1).name);
            }
        }

        @Override
        public int getItemCount() {
            // Row count comes from the list given to the constructor.
            return listOfItems.size();
        }

        /**
         * Looks up the row's views once per inflated shop_item, so binding does no findViewById
         * calls.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            ImageView imgInAppImage;
            TextView txtInAppTitle, txtInAppPrice;
            RelativeLayout rlInAppTitle, rlInAppPrice, rlInAppItemRoot, rlInAppImage;

            public ItemHolder(View itemView) {
                super(itemView);

                rlInAppItemRoot = (RelativeLayout) itemView.findViewById(R.id.rlInAppItemRoot);
                rlInAppImage = (RelativeLayout) itemView.findViewById(R.id.rlInAppImage);
                rlInAppTitle = (RelativeLayout) itemView.findViewById(R.id.rlInAppTitle);
                rlInAppPrice = (RelativeLayout) itemView.findViewById(R.id.rlInAppPrice);
                imgInAppImage = (ImageView) itemView.findViewById(R.id.imgInAppImage);
                txtInAppTitle = (TextView) itemView.findViewById(R.id.txtInAppTitle);
                txtInAppPrice = (TextView) itemView.findViewById(R.id.txtInAppPrice);
            }
        }
    }
}
