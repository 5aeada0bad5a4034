/*
 * Full-screen name prompt over a blurred copy of the screen that opened it. The picture and the
 * listener live in static fields that the opener fills before showing; they are shared by every
 * instance and stay set after the dialog closes. OK trims the input and, if anything is left,
 * dismisses and reports the name; Cancel dismisses and reports the cancel. Back is passed on to
 * the host activity.
 */
package com.renrimex.customComponents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.renrimex.R;
import com.renrimex.helpers.Utils;

/**
 * Asks the player for the name shown on the leaderboard, over a blurred picture of the screen
 * that opened it.
 */
public class ChangeNameDialog extends CustomPopupDialog {

    /**
     * Shown only when set and not recycled; otherwise the layout's own background stays.
     */
    public static Bitmap bmpBlurredBgdImage;
    /**
     * May be null; the buttons then just close the dialog.
     */
    public static IOnUserNameChanged onUserNameChangedListener;

    public interface IOnUserNameChanged {
        void onUserNameChanged(String userName);

        void onUserNameChangeCancelled();
    }

    public ChangeNameDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_name_dialog_layout);
        // Stretches the window over the whole screen on top of the base class's translucent theme.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView imgBluredBgd = (ImageView) findViewById(R.id.imgBluredBgd);
        if (bmpBlurredBgdImage != null && !bmpBlurredBgdImage.isRecycled()) {
            imgBluredBgd.setImageBitmap(bmpBlurredBgdImage);
            imgBluredBgd.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        final EditText edtUserName = (EditText) findViewById(R.id.edtUserName);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only leading and trailing spaces are removed; a blank entry shows a toast and
                // keeps the dialog open.
                String userName = edtUserName.getText().toString().trim();
                if (userName.length() == 0) {
                    Toast.makeText(getContext(), getContext().getString(R.string.emptyUserNameError), Toast.LENGTH_SHORT).show();
                    return;
                }
                // On both buttons the dialog closes before the listener is called.
                dismiss();
                if (onUserNameChangedListener != null) {
                    onUserNameChangedListener.onUserNameChanged(userName);
                }
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onUserNameChangedListener != null) {
                    onUserNameChangedListener.onUserNameChangeCancelled();
                }
            }
        });
    }

    /** Back is decided by the screen that opened the dialog. */
    @Override
    public void onBackPressed() {
        // Without an activity the dialog closes itself as usual; with one, the dialog stays open
        // unless the activity's back handling closes it.
        Activity activity = Utils.getActivity(getContext());
        if (activity != null) {
            activity.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
