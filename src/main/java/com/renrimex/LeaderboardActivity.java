/*
 * Shows the online leaderboard for the puzzle size currently chosen and, when possible, first
 * uploads the player's best time for that size. The work runs as a chain of EllaVia callbacks:
 * registerGuest leads to onRegisterFinish, which either opens the name dialog or calls submitScore
 * or getScore. onSubmitScoreFinish then calls getScore, and onGetScoreFinish fills the views.
 * Choosing a name goes through onUserNameChanged and onChangeUsernameFinish and then rejoins the
 * submit-or-fetch step. All steps share one loading dialog and the loadingDialogIsCancelled flag,
 * and every callback returns early once the player has cancelled. Scores travel as 100000000 minus
 * the best time in whole seconds, so faster times rank higher.
 */
package com.renrimex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.CMSActivity;
import com.renrimex.adapters.VerticalSpaceItemDecoration;
import com.renrimex.customComponents.AutoResizeTextView;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.helpers.LoadingManagerNEW;
import com.renrimex.helpers.Utils;
import com.renrimex.models.PuzzleMode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ellavia.EllaVia;
import com.ellavia.models.WBGCUser;

import java.util.ArrayList;

/**
 * Acts as the listener for both the leaderboard service and the name dialog, so network results
 * and dialog choices arrive here.
 */
public class LeaderboardActivity extends CMSActivity implements EllaVia.EllaViaInterface, ChangeNameDialog.IOnUserNameChanged {

    /**
     * Progress dialog shown during each network step; cancelling it ends the activity.
     */
    ProgressDialog loading;
    boolean verticalDecorationSpaceAdded = false;
    /**
     * The local player's entry, taken from the head of a fetched list; it is not cleared between
     * fetches.
     */
    WBGCUser localUser;
    RecyclerView rvContent;
    /**
     * The same list instance is reused: it is cleared and refilled on each successful fetch, then
     * handed to a new adapter.
     */
    ArrayList<WBGCUser> localArrayList;
    ChangeNameDialog changeNameDialog;
    TextView txtLeaderBoardTitle;
    RelativeLayout rlLocalUserHolder;
    ImageView btnChangeName;
    /**
     * Set when the loading dialog is cancelled; each service callback checks it first and stops,
     * so no views are touched after finish().
     */
    boolean loadingDialogIsCancelled;
    /**
     * Leaderboard id sent with every submit and fetch; see onCreate for how it is derived.
     */
    int disciplineID;
    /**
     * Longest name shown before truncation; onCreate sets 14, or 20 on screens of 9 inches or
     * more.
     */
    int MAX_NAME_WIDTH = 14;

    EllaVia wbgcWorker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Example: a 4x4 slide puzzle uses id 40 and a 4x4 jigsaw uses 4. The x10 form applies
        // only when the app has both modes enabled and slide is the active mode.
        if(getResources().getBoolean(R.bool.slide) && getResources().getBoolean(R.bool.jigsaw) && UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE){
            //slide leaderboard ids are the dimension * 10
            disciplineID = UIApplication.currentChosenDimension*10;
        }else{
            //jigsaw leaderboard ids are the dimension itself
            disciplineID = UIApplication.currentChosenDimension;
        }

        // Reset here and raised for large screens before any list is bound, because the adapter
        // reads this field for each row.
        MAX_NAME_WIDTH = 14;
        if(UIApplication.screenInches >= 9){
            MAX_NAME_WIDTH = 20;
        }

        txtLeaderBoardTitle = (TextView) findViewById(R.id.txtLeaderBoardTitle);
        txtLeaderBoardTitle.setTextColor(ContextCompat.getColor(this,R.color.leaderboardTitleColor));
        rlLocalUserHolder = (RelativeLayout) findViewById(R.id.rlLocalUserHolder);
        btnChangeName = (ImageView) findViewById(R.id.btnChangeName);
        rvContent = (RecyclerView) findViewById(R.id.rvContent);
        loading = new ProgressDialog(this);
        loading.setMessage(getString(R.string.txtLoading));

        wbgcWorker = new EllaVia(this);
        wbgcWorker.setListener(this);
        // Starts the callback chain; slide and jigsaw use different identity strings, and the same
        // choice is repeated on every later call.
        wbgcWorker.registerGuest(UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));//start loading process
        // Skips showing the dialog if the activity is already finishing, which would otherwise
        // attach a window to a closing activity.
        if(!isFinishing())
            loading.show();

        // The dialog reports through a static field, so the activity registers itself and clears
        // the field again in onDestroy.
        ChangeNameDialog.onUserNameChangedListener = this;

        btnChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadChangeNameDialog();
            }
        });


        // Only the back key can cancel the dialog; cancelling sets the flag before finish() so
        // that late callbacks are ignored.
        loading.setCanceledOnTouchOutside(false);
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                loadingDialogIsCancelled = true;
                finish();
            }
        });
    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        Utils.addBannerToLayout(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder),actionID);
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        LoadingManagerNEW.getInstance().cmsStarted(this,getString(R.string.showLoadingAfterCMSRestart).equalsIgnoreCase("YES"), getString(R.string.cms_app_start));
    }

    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);
    }

    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        LoadingManagerNEW.getInstance().onPause(this);
    }

    @Override
    public void onDestroy() {
        // Clears the listener only if it still points here, so a newer instance that registered
        // itself is not unhooked.
        if(ChangeNameDialog.onUserNameChangedListener == this)
            ChangeNameDialog.onUserNameChangedListener = null;
        super.onDestroy();
    }

    @Override
    public void onNeedConsent() {
        LoadingManagerNEW.getInstance().showConsent(this,getString(R.string.privacyPolicyUrl));
    }

    /**
     * Hides the loading dialog so the name dialog is not covered, and creates the name dialog once
     * so repeated taps reuse it.
     */
    private void loadChangeNameDialog(){
        if(loading != null && loading.isShowing())
            loading.dismiss();
        if(changeNameDialog == null)
            changeNameDialog = new ChangeNameDialog(LeaderboardActivity.this);

        if(changeNameDialog != null && !changeNameDialog.isShowing())
            changeNameDialog.show();

    }

    @Override
    public void onRegisterFinish(boolean success) {

        // Late result after the player cancelled: the activity is already finishing, so nothing is
        // done.
        if(loadingDialogIsCancelled)
            return;

        if(success){

            // A stored "registerUser" name means the player has chosen a name before; without one,
            // the name dialog is shown before any score work.
            if(UIApplication.prefs.getString("registerUser",null) != null){
                //is registered so show his score
                if(!isFinishing() && loading != null && !loading.isShowing())
                    loading.show();

                // The times array is indexed from size 3, so a 3x3 puzzle reads index 0 and a 5x5
                // reads index 2. A value of Long.MAX_VALUE means no time is recorded, so the code
                // only fetches scores.
                if(UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension - 3] < Long.MAX_VALUE){

                    // Example: a best time of 95000 ms is 95 s, which is sent as 99999905. Integer
                    // division drops partial seconds.
                    if(!loadingDialogIsCancelled)
                        wbgcWorker.submitScore(String.valueOf(disciplineID),String.valueOf(100000000 - (UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension - 3] / 1000)) , false, UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
                }else{
                    if(!loadingDialogIsCancelled)
                        wbgcWorker.getScore(String.valueOf(disciplineID),"alltime",UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
                }
            }else{
                //show change name dialog
                loadChangeNameDialog();
            }
        }else{//failed
            // Registration failed: the leaderboard cannot load, so the player sees a message and
            // the activity closes.
            if(loading != null && loading.isShowing())
                loading.dismiss();
            Toast.makeText(this, getString(R.string.registerUserError), Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    public void onGetScoreFinish(boolean success, ArrayList<WBGCUser> scoreList) {
        if(loadingDialogIsCancelled)
            return;

        // A successful call that returns an empty or null list is treated the same as a failure.
        if(success && scoreList != null && scoreList.size() > 0){//OK

            if(localArrayList == null)
                localArrayList  = new ArrayList<>();
            else
                localArrayList.clear();

            localArrayList.addAll(scoreList);

            //check if localUser exist at first position
            if(localArrayList != null && localArrayList.size() > 0){
                // The service may put the local player first; that entry is moved out of the list
                // into the pinned header above the list.
                if(localArrayList.get(0).isLocalUser()){//is local user
                    localUser = localArrayList.remove(0);
                }
            }

            // The rank arrives as text and must parse as an integer; a rank of zero or less hides
            // the header.
            if(localUser != null && Integer.parseInt(localUser.getRank()) > 0){

                View itemLocal = (getLayoutInflater()).inflate(R.layout.leaderboard_item, null);
                AutoResizeTextView txtUserPosition = (AutoResizeTextView) itemLocal.findViewById(R.id.txtUserPosition);
                AutoResizeTextView txtUserName = (AutoResizeTextView) itemLocal.findViewById(R.id.txtUserName);
                AutoResizeTextView txtUserBestTime = (AutoResizeTextView) itemLocal.findViewById(R.id.txtUserBestTime);

                //Fill local user holder
                txtUserPosition.setText(localUser.getRank());

                txtUserPosition.setTextColor(ContextCompat.getColor(this, R.color.leaderboardUserRankColor));

                // Example: with a limit of 14, a 16-character name shows its first 14 characters
                // followed by "...". A name of exactly 14 characters also gets "...".
                txtUserName.setText(localUser.getName().toString().length() >= MAX_NAME_WIDTH ? localUser.getName().substring(0, MAX_NAME_WIDTH)+"..." : localUser.getName().toString());//limit user name to ...

                txtUserName.setTextColor(ContextCompat.getColor(this, R.color.leaderboardUserNameColor));

                // Small, narrow phones get a fixed 16sp name size, overriding the auto-resizing
                // text.
                if(UIApplication.screenInches < 6 && UIApplication.screenWidth < 720){
                    txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }

                final Chronometer chronometer = new Chronometer(LeaderboardActivity.this);

                // Reverses the score encoding. A score of 99999905 gives 95 s, or 95000 ms.
                // Setting the chronometer base 95000 ms in the past makes its text read 01:35,
                // which is copied into the label. The chronometer is never started.
                long bestTime = SystemClock.elapsedRealtime() - ((100000000 - Integer.parseInt(localUser.getScore())) * 1000);

                chronometer.setBase(bestTime);

                txtUserBestTime.setText(chronometer.getText());

                txtUserBestTime.setTextColor(ContextCompat.getColor(this, R.color.leaderboardUserScoreColor));

                ((RelativeLayout) itemLocal.findViewById(R.id.rlLeaderBordItemRoot)).setBackgroundResource(R.drawable.leaderboard_tab_green);

                rlLocalUserHolder.removeAllViews();
                rlLocalUserHolder.addView(itemLocal);
                rlLocalUserHolder.setVisibility(View.VISIBLE);

                // Example: on a tablet 1600 px wide, the pinned row becomes 1280 px wide and 70dp
                // tall. Smaller screens use the header height and a 5dp bottom margin.
                if(UIApplication.screenInches >= 6.5){
                    itemLocal.getLayoutParams().height = Utils.convertDipToPixels(70, getApplicationContext());
                    itemLocal.getLayoutParams().width  = (UIApplication.screenWidth * 8) / 10;
                }else{
                    itemLocal.getLayoutParams().height = (int)getResources().getDimension(R.dimen.headerHeight);
                    ((RelativeLayout.LayoutParams) itemLocal.getLayoutParams()).bottomMargin = Utils.convertDipToPixels(5, getApplicationContext());
                }

            }else{
                rlLocalUserHolder.setVisibility(View.GONE);
            }

            rvContent.setLayoutManager(new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.VERTICAL,false));
            rvContent.setHasFixedSize(true);

            // A decoration added on every fetch would stack, widening the gaps after each reload,
            // so it is added only once.
            if(!verticalDecorationSpaceAdded){
                verticalDecorationSpaceAdded = true;
                rvContent.addItemDecoration(new VerticalSpaceItemDecoration(Utils.convertDipToPixels(5, getApplicationContext())));
            }

            // A new adapter is created on each successful fetch and wraps the list that was just
            // refilled.
            rvContent.setAdapter(new LeaderboardRecyclerAdapter(LeaderboardActivity.this,localArrayList));

            // Uses a strict greater-than, so a screen of exactly 6.5 inches widens the pinned row
            // but not this list.
            if(UIApplication.screenInches > 6.5){
                rvContent.getLayoutParams().width  = (UIApplication.screenWidth * 8) / 10;
            }

            //dismiss the loading dialog after a short delay
            new CountDownTimer(500, 100) {

                public void onTick(long millisUntilFinished) {
                }

                // Runs when the timer built with 500 and 100 finishes, so the list is drawn before
                // the dialog goes away; the null and isShowing checks cover a dialog that is
                // already closed.
                public void onFinish() {
                    if(loading != null && loading.isShowing())
                        loading.dismiss();
                }
            }.start();

        }else{//not looks good
            Toast.makeText(this, getString(R.string.loadingLeaderboardError), Toast.LENGTH_SHORT).show();
            if(loading != null && loading.isShowing())
                loading.dismiss();
            finish();
        }
    }

    @Override
    public void onSubmitScoreFinish(boolean success,String positionString) {
        if(loadingDialogIsCancelled)
            return;

        // After a successful upload, the full list is fetched so the display includes the new
        // rank.
        if(success && wbgcWorker != null){//OK

            wbgcWorker.getScore(String.valueOf(disciplineID),"alltime",UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));

        }else{//not looks good
            Toast.makeText(this, getString(R.string.loadingLeaderboardError), Toast.LENGTH_SHORT).show();
            if(loading != null && loading.isShowing())
                loading.dismiss();
            finish();
        }
    }

    @Override
    public void onChangeUsernameFinish(boolean success) {

        if(loadingDialogIsCancelled)
            return;

        if(success && wbgcWorker != null){//OK
            // Saves the name the service now holds, so later visits skip the name dialog in
            // onRegisterFinish.
            UIApplication.editor.putString("registerUser",wbgcWorker.getUserName()).apply();

            if(!isFinishing() && loading != null && !loading.isShowing())
                loading.show();

            // Same submit-or-fetch choice and score encoding as in onRegisterFinish, now that the
            // player has a name.
            if(UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension - 3] < Long.MAX_VALUE){

                wbgcWorker.submitScore(String.valueOf(disciplineID),String.valueOf(100000000 - (UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension - 3] / 1000)) , false, UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
            }else{
                wbgcWorker.getScore(String.valueOf(disciplineID),"alltime",UIApplication.PUZZLE_MODE == PuzzleMode.SLIDE ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
            }

        }else{//not looks good
            Toast.makeText(this, getString(R.string.changeUserNameError), Toast.LENGTH_SHORT).show();
            if(loading != null && loading.isShowing())
                loading.dismiss();
            finish();
        }
    }

    @Override
    public void onUserNameChanged(String userName) {

        // Shows the loading dialog again, since loadChangeNameDialog hid it; the result arrives in
        // onChangeUsernameFinish.
        if(wbgcWorker != null){
            if(!isFinishing() && loading != null && !loading.isShowing())
                loading.show();

            wbgcWorker.changeUserName(userName);
        }

    }

    @Override
    public void onUserNameChangeCancelled() {

        if(loading != null && loading.isShowing())
            loading.dismiss();

        finish();
    }

    @Override
    public void onBackPressed() {

        // A registered player pressing back only closes the name dialog and stays on the
        // leaderboard. An unregistered player leaves the activity, since nothing can be shown
        // without a name.
        if(changeNameDialog != null && changeNameDialog.isShowing()){
            if(UIApplication.prefs.getString("registerUser",null) != null){
                changeNameDialog.dismiss();
            }else{
                changeNameDialog.dismiss();
                Utils.exitActivityAnimation(LeaderboardActivity.this);
                super.onBackPressed();
            }

        }else{
            Utils.exitActivityAnimation(LeaderboardActivity.this);

            super.onBackPressed();
        }
    }


    /**
     * Binds at most the first 100 leaderboard entries to rows built from the same layout as the
     * pinned local-player row.
     */
    class LeaderboardRecyclerAdapter extends RecyclerView.Adapter<LeaderboardRecyclerAdapter.ItemHolder>{

        public LeaderboardRecyclerAdapter(Activity context,ArrayList<WBGCUser> listOfItems){
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            this.listOfItems = listOfItems;
            // One chronometer is shared by all rows and is used only to format times, as in
            // onGetScoreFinish; it is never started.
            chronometer = new Chronometer(context);
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(layoutInflater.inflate(R.layout.leaderboard_item, parent,false));
        }

        @Override
        public void onBindViewHolder(ItemHolder viewHolder, int position) {
            WBGCUser user = (WBGCUser) listOfItems.get(position);
            viewHolder.txtUserPosition.setText(user.getRank());
            // Any exception while building the name, such as one thrown by a missing name, is
            // caught and printed; the row then keeps whatever name text it already had.
            try {
                viewHolder.txtUserName.setText(user.getName().toString().length() >= MAX_NAME_WIDTH ? user.getName().toString().substring(0, MAX_NAME_WIDTH)+"..." : user.getName().toString());//limit user name to ...
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(UIApplication.screenInches < 6 && UIApplication.screenWidth < 720){
                viewHolder.txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }

            // An empty or missing score shows "no data" instead of a decoded time; a non-empty
            // score must parse as an integer.
            if(user.getScore() != null && !user.getScore().equalsIgnoreCase("")){
                long bestTime = SystemClock.elapsedRealtime() - ((100000000 - Integer.parseInt(user.getScore())) * 1000);
                chronometer.setBase(bestTime);
                viewHolder.txtUserBestTime.setText(chronometer.getText());
            }else{
                viewHolder.txtUserBestTime.setText("no data");
            }

            // Colors and background are reset on every bind because rows are recycled; a row last
            // used for the local player would otherwise stay highlighted.
            viewHolder.txtUserBestTime.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardEntryScoreColor));
            viewHolder.txtUserName.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardEntryNameColor));
            viewHolder.rlLeaderBordItemRoot.setBackgroundResource(R.drawable.leaderboard_tab);
            viewHolder.txtUserPosition.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardEntryRankColor));

            // The local player can also appear inside the list, not only in the header, and is
            // highlighted with the same green tab and colors.
            if(user.isLocalUser()){
                viewHolder.rlLeaderBordItemRoot.setBackgroundResource(R.drawable.leaderboard_tab_green);
                viewHolder.txtUserPosition.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardUserRankColor));
                viewHolder.txtUserName.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardUserNameColor));
                viewHolder.txtUserBestTime.setTextColor(ContextCompat.getColor(LeaderboardActivity.this, R.color.leaderboardUserScoreColor));
            }


        }

        @Override
        public int getItemCount() {
            // Caps the list at 100 rows. Example: 250 entries show 100, and 40 entries show all
            // 40.
            return listOfItems.size() <= 100 ? listOfItems.size() : 100;
        }

        Chronometer chronometer;
        ArrayList<?> listOfItems;
        LayoutInflater layoutInflater;
        Activity context;
        DisplayImageOptions options;


        /**
         * Caches the four views of one row so onBindViewHolder does not repeat the lookups.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            AutoResizeTextView txtUserPosition;
            AutoResizeTextView txtUserName;
            AutoResizeTextView txtUserBestTime;
            RelativeLayout rlLeaderBordItemRoot;

            public ItemHolder(View itemView) {
                super(itemView);
                txtUserPosition = (AutoResizeTextView) itemView.findViewById(R.id.txtUserPosition);
                txtUserName = (AutoResizeTextView) itemView.findViewById(R.id.txtUserName);
                txtUserBestTime = (AutoResizeTextView) itemView.findViewById(R.id.txtUserBestTime);
                rlLeaderBordItemRoot = (RelativeLayout) itemView.findViewById(R.id.rlLeaderBordItemRoot);
            }
        }
    }


}
