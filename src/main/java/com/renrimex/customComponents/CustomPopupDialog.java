package com.renrimex.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.renrimex.R;
import com.renrimex.helpers.SoundManager;

/**
 * Base of the game's popups: a full screen dialog with no title and a see-through window, so the
 * blurred picture of the screen it covers shows behind its content.
 */
public class CustomPopupDialog extends Dialog {

    public CustomPopupDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content is set, which happens in a subclass's onCreate after this
        // one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // A transparent window background lets the blurred picture in the subclass's layout fill
        // the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void show() {
        // Plays on every call, even if the dialog is already showing.
        SoundManager.getInstance(getContext()).playSounds(R.raw.popup_in);
        super.show();
    }

    @Override
    public void dismiss() {
        // A dismiss when nothing is showing makes no sound.
        if (isShowing()) {
            SoundManager.getInstance(getContext()).playSounds(R.raw.popup_out);
        }
        super.dismiss();
    }
}
