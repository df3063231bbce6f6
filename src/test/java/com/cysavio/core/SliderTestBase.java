package com.cysavio.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cysavio.Game;
import com.cysavio.SdkTestBase;
import com.cysavio.system.ResUtils;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Asks for a register code with the slider check on, and drags on the dialog as a finger would. */
public abstract class SliderTestBase extends SdkTestBase {
    protected static final String REGISTER_CODE = "{\"uri\":\"sGetRegisterVaildNum\",\"mobile\":\"0955\"}";

    /** Sends the request with the slider check asked for, and returns the dialog that it shows. */
    protected Dialog openSlider() throws Exception {
        call(initMessage());
        platform.askSlider = true;
        assertEquals(-40031, call(REGISTER_CODE).getInt("rs"));
        Game.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    protected View view(Dialog dialog, String name) {
        return dialog.findViewById(ResUtils.getResourseId(dialog.getContext(), "id", name));
    }

    private static RelativeLayout.LayoutParams params(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    protected void touch(Dialog dialog, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view(dialog, "zk_vaild_ui").dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Puts a finger on the slider's centre, in screen coordinates. */
    protected void pressSlider(Dialog dialog) {
        RelativeLayout.LayoutParams move = params(view(dialog, "zk_vaild_move"));
        touch(dialog, MotionEvent.ACTION_DOWN, move.leftMargin + move.width / 2f, move.topMargin + move.width / 2f);
    }

    /** Drags the slider to the middle of the target's hit area, without lifting. */
    protected void dragOntoTarget(Dialog dialog) {
        pressSlider(dialog);
        onTarget(dialog, MotionEvent.ACTION_MOVE);
    }

    protected void liftOnTarget(Dialog dialog) {
        onTarget(dialog, MotionEvent.ACTION_UP);
    }

    private void onTarget(Dialog dialog, int action) {
        RelativeLayout.LayoutParams target = params(view(dialog, "zk_vaild_target"));
        int moveWidth = params(view(dialog, "zk_vaild_move")).width;
        touch(dialog, action, target.leftMargin + moveWidth, target.topMargin + moveWidth);
    }

    protected int backgroundOf(Dialog dialog, String name) {
        return shadowOf(view(dialog, name).getBackground()).getCreatedFromResId();
    }

    protected int drawable(Dialog dialog, String name) {
        return ResUtils.getResourseId(dialog.getContext(), "drawable", name);
    }

    /** Lifts the finger where it went down, off the target, and returns the -40032 that follows. */
    protected JSONObject dropWrong(Dialog dialog) throws Exception {
        ShadowLog.clear();
        pressSlider(dialog);
        RelativeLayout.LayoutParams move = params(view(dialog, "zk_vaild_move"));
        touch(dialog, MotionEvent.ACTION_UP, move.leftMargin + move.width / 2f, move.topMargin + move.width / 2f);
        return reply();
    }
}
