/*
 * Runs a slider-style human check in a single full-screen dialog. A target square and a draggable
 * slider are placed at random in the lower three quarters of the screen, and the user must drop
 * the slider so it covers the inner 30% of the target. onCreate sizes and places both views,
 * installs the touch listener and starts a 60-second timeout. A failed drop or a timeout records
 * an error, shows the error alert and goes through delayUpdate, which after a second either starts
 * a new round or closes with -40035; success shows a success alert and closes a second later. The
 * static dialog and isClose fields hold the single instance and whether closing should report a
 * manual close, and every result goes out as sGetRegisterVaildNumCall via
 * SDKManager.sendMessageToClinet.
 */
package com.cysavio.core;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavio.json.MJsonObject;
import com.cysavio.system.ResUtils;

public class VaildDialog extends Dialog {
    /**
     * The one instance, created by showSinglePayDialog and set back to null by
     * closeSinglePayDialog.
     */
    private static VaildDialog dialog;
    /**
     * True means the result has already been sent, so closing must not send the manual-close
     * -40033; showSinglePayDialog resets it to false.
     */
    private static boolean isClose = false;

    //目标点；
    private TargetSize targetSize;
    private ImageView targetView;
    //移动点；
    private TargetSize moveSize;
    private ImageView moveView;

    /**
     * Slider start position in band coordinates, which every reset returns the slider to.
     */
    private int moveStartX;
    private int moveStartY;
    /**
     * Height of the top band, a quarter of the display, where nothing is placed; y values in
     * TargetSize are measured from the bottom of this band.
     */
    private int emptyHeight;
    /**
     * True only while a drag that started on the slider is in progress.
     */
    private boolean isOnMoveBtn = false;
    /**
     * True while the slider's latest move position covers the target's inner square; ACTION_UP
     * reads it to decide success.
     */
    private boolean isVaildOk = false;
    /**
     * While true, touches that go down are ignored. It stays set after a drop, so no new drag can
     * start until delayUpdate's retry clears it a second later, and after a success it is never
     * cleared.
     */
    private boolean isLock;
    /**
     * Bound to the looper of the thread that creates the dialog, and used to bring each background
     * timer's result back to that thread.
     */
    private Handler handler = new Handler();
    /**
     * delayUpdate resets this, so timeout threads from earlier rounds find it less than 60 s old
     * when they wake.
     */
    private long newStartTime = 0;//开始时间点；


    //自创函数=========================================================================================
    /// 单例模式 ==================================================
    public static void showSinglePayDialog(Context context) {
        // An existing instance is shown again, so its placement and round state are kept.
        if (VaildDialog.dialog == null) {
            VaildDialog.dialog = new VaildDialog(context);
        }
        VaildDialog.isClose = false;
        VaildDialog.dialog.show();
    }

    public static void closeSinglePayDialog() {
        // Closing doesn't depend on the call's source: a tap on home closes through this path too.
        if (VaildDialog.dialog != null) {
            VaildDialog.dialog.dismiss();
            // The check ends with its dialog, so a request it still holds is dropped and the next
            // request is checked anew.
            VaildUtils.sendVaildInfo = null;
        }

        // 手动点击关闭发送的关闭效验；
        if (!VaildDialog.isClose) {
            MJsonObject message = new MJsonObject();
            message.put("uri", "sGetRegisterVaildNumCall");
            message.put("rs", "-40033");

            SDKManager.sendMessageToClinet(message);
        }

        // A second call sends nothing, because the first already set isClose.
        VaildDialog.isClose = true;
        VaildDialog.dialog = null;
    }

    /// 构造函数 ==================================================
    private VaildDialog(Context context) {
        // Private, so instances come only from showSinglePayDialog; the style is looked up by name
        // through ResUtils.
        super(context, ResUtils.getResourseId(context, "style", "PayDialog"));
    }

    //准备创建ui
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below depends on this layout, since each view is found by its resource name.
        setContentView(ResUtils.getResourseId(getContext(), "layout", "zk_vaild"));

        this.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Neither a touch outside nor back closes the dialog, so a result is only sent by the
        // paths that call closeSinglePayDialog.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        this.initAlert();
        // The band must be known before placement, as both calc methods subtract it from the
        // usable height. Example: a 1920-pixel-high display gives 480.
        this.emptyHeight = (int) (this.getWindow().getWindowManager().getDefaultDisplay().getHeight() * 0.25f);

        this.targetView = (ImageView) findView("zk_vaild_target");
        this.moveView = (ImageView) findView("zk_vaild_move");

        // The target is placed before the slider, because the slider's placement loop checks for a
        // collision with it.
        this.calcTargeSize();
        this.calcMoveSize();

        this.ensureTargetView();
        this.ensureMoveView();

        this.onMoveListen();
        // The start time is set just before the first timer, which compares against it.
        this.newStartTime = System.currentTimeMillis();
        this.onCheckTimeOut();
    }

    /**
     * One-minute timeout. Every call starts a new thread. A thread fires only if the dialog is still
     * showing and newStartTime is still at least 60 s old when it wakes, so threads from rounds
     * restarted by delayUpdate, or from a closed dialog, do nothing. The sleep ignores interrupts.
     */
    private void onCheckTimeOut() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(60 * 1000);
                } catch (Exception e) {
                }

                VaildDialog.this.handler.post(new Runnable() {
                    public void run() {
                        if (VaildDialog.this.isShowing() && (System.currentTimeMillis() - VaildDialog.this.newStartTime) >= 60 * 1000) {
                            //超时时间设置成立；
                            VaildUtils.pushVaildError(System.currentTimeMillis(),2);
                            VaildDialog.this.showErrorAlert();
                            VaildDialog.this.delayUpdate();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Each failure first sends -40032, then restarts the timeout clock and waits a second before
     * deciding whether another round may start.
     */
    private void delayUpdate() {
        MJsonObject message = new MJsonObject();
        message.put("uri", "sGetRegisterVaildNumCall");
        message.put("rs", "-40032");

        SDKManager.sendMessageToClinet(message);

        this.newStartTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1 * 1000);
                } catch (Exception e) {
                }

                VaildDialog.this.handler.post(new Runnable() {
                    public void run() {
                        int errLength = VaildUtils.errors.size();
                        //上次错误为超时则不再重试；
                        boolean canRetry = true;

                        // A last entry with errID 2 is a timeout, and a timeout is never retried.
                        if (errLength > 0) {
                            VaildUtils.VaildError error = VaildUtils.errors.get(VaildUtils.errors.size() - 1);
                            if (error != null && error.getErrID() == 2) {
                                canRetry = false;
                            }
                        }

                        // With fewer than five entries and a last error that isn't a timeout, a
                        // new round starts with the same target and slider positions. Example:
                        // after a third failed drop the round restarts, but a fifth entry sends
                        // -40035 and closes.
                        if (canRetry && VaildUtils.errors.size() < 5) {
                            VaildDialog.this.isLock = false;
                            VaildDialog.this.closeAlert();
                            VaildDialog.this.onCheckTimeOut();
                        } else {
                            MJsonObject message = new MJsonObject();
                            message.put("uri", "sGetRegisterVaildNumCall");
                            message.put("rs", "-40035");

                            SDKManager.sendMessageToClinet(message);

                            // -40035 already ends the check, so closing sends no manual-close -40033.
                            VaildDialog.isClose = true;
                            VaildDialog.closeSinglePayDialog();
                        }
                    }
                });
            }
        }).start();
    }

    /// alert 提示信息；
    private void initAlert() {
        RelativeLayout alertView = (RelativeLayout) this.findView("vaild_alert");
        // mutate gives this view its own copy of the background, so the alpha of 20 out of 255
        // doesn't change other users of that drawable.
        alertView.getBackground().mutate().setAlpha(20);
        // On large screens the alert is scaled by 1.75 in both directions.
        if (this.isPad(this.getContext())) {
            alertView.setScaleX(1.75f);
            alertView.setScaleY(1.75f);
        }
        alertView.setVisibility(View.INVISIBLE);
    }

    private void showAlert(boolean typeId, String text) {
        RelativeLayout alertView = (RelativeLayout) this.findView("vaild_alert");
        alertView.setVisibility(View.VISIBLE);

        ImageView alertImg = (ImageView) this.findView("vaild_result");
        // true shows the success icon and false the failure icon; both reuse the same alert view,
        // which stays visible until closeAlert.
        if (typeId) {
            alertImg.setBackgroundResource(ResUtils.getResourseId(this.getContext(), "drawable", "ui_opening_check"));
        } else {
            alertImg.setBackgroundResource(ResUtils.getResourseId(this.getContext(), "drawable", "delet_white"));
        }

        TextView alertText = (TextView) this.findView("vaild_text");
        alertText.setText(text);
    }

    private void closeAlert() {
        RelativeLayout alertView = (RelativeLayout) this.findView("vaild_alert");
        alertView.setVisibility(View.INVISIBLE);
    }

    /// ================ 对外开放；
    public void showSuccAlert() {
        // Runs from ACTION_UP after a hit; the slider stays locked, so the user can't drag during
        // the one-second pause before closing.
        int vaildSucc = ResUtils.getResourseId(this.getContext(), "string", "vaild_succ");
        this.showAlert(true, this.getContext().getResources().getString(vaildSucc));

        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1 * 1000);
                } catch (Exception e) {
                }

                VaildDialog.this.handler.post(new Runnable() {
                    public void run() {
                        // 发送效验结束了；
                        MJsonObject message = new MJsonObject();
                        message.put("uri", "sGetRegisterVaildNumCall");
                        message.put("rs", "-40033");

                        SDKManager.sendMessageToClinet(message);

                        // vaildSucc runs after the -40033 message has been sent and before the
                        // dialog is dismissed.
                        VaildUtils.vaildSucc();
                        // The -40033 above ends the check, so closing doesn't send it again.
                        VaildDialog.isClose = true;
                        VaildDialog.closeSinglePayDialog();
                    }
                });
            }
        }).start();
    }

    public void showErrorAlert() {
        int vaildError = ResUtils.getResourseId(this.getContext(), "string", "vaild_faild");
        // The count is the size of VaildUtils.errors at the moment of display. Example: after
        // three failures the text ends with "(3/5)".
        this.showAlert(false, this.getContext().getResources().getString(vaildError) + "(" + VaildUtils.errors.size() + "/5)");
    }

    /// 移动过程中的监听；
    private void onMoveListen() {
        RelativeLayout uiView = (RelativeLayout) this.findView("zk_vaild_ui");
        // tX, tY and tWidth are computed once from the placement done in onCreate, which must come
        // first.
        final Display display = this.getWindow().getWindowManager().getDefaultDisplay();

        // imgview 标注的矩形体；shifted by half the slider, because the hit test below measures the
        // slider box from the finger, which is the slider's centre.
        final float tX = this.moveSize.width / 2 + this.targetSize.getScaleX(0.3f);
        final float tY = (this.emptyHeight + this.targetSize.getScaleY(0.3f)) + this.moveSize.width / 2;
        final float tWidth = this.targetSize.getScaleWidth(0.3f);

        uiView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returns true for every event, so the view keeps receiving the whole gesture.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The lock is taken by a down that lands inside the slider box, which is
                        // tested in band-relative y, and a drag starts with it.
                        if (!VaildDialog.this.isLock) {
                            // 点击位置在（矩形）范围内
                            if (VaildDialog.this.moveSize.isInIt(event.getRawX(), event.getRawY() - VaildDialog.this.emptyHeight)) {
                                // 移动前变成锁；
                                VaildDialog.this.isLock = true;
                                // 对象开启；
                                VaildDialog.this.isOnMoveBtn = true;
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (!VaildDialog.this.isOnMoveBtn) {
                            break;
                        }

                        // 超过就不算了；
                        if (event.getRawX() <= VaildDialog.this.moveSize.getWidth() / 2
                                || (event.getRawX() + VaildDialog.this.moveSize.getWidth() / 2) >= display.getWidth()
                                || event.getRawY() <= VaildDialog.this.moveSize.getWidth() / 2
                                || (event.getRawY() + VaildDialog.this.moveSize.getWidth() / 2) >= display.getHeight()) {

                            VaildDialog.this.moveSize.setX(VaildDialog.this.moveStartX);
                            VaildDialog.this.moveSize.setY(VaildDialog.this.moveStartY);
                            VaildDialog.this.isOnMoveBtn = false;
                            // The drag is dropped without a try, so the next one may start.
                            VaildDialog.this.isLock = false;

                            VaildDialog.this.ensureMoveView();

                            if (VaildDialog.this.isVaildOk) {
                                VaildDialog.this.targetView.setBackgroundResource(ResUtils.getResourseId(VaildDialog.this.getContext(), "drawable", "zk_verification_0"));
                                VaildDialog.this.isVaildOk = false;
                            }
                        } else {
                            //设置点；
                            VaildDialog.this.setMovePostion(event.getRawX(), event.getRawY());

                            // True only when the slider box, centred on the finger, fully contains
                            // the target's inner 30% square; leaving it clears the highlight
                            // again.
                            if (tX >= event.getRawX() && tY >= event.getRawY()
                                    && (tX + tWidth) <= (event.getRawX() + VaildDialog.this.moveSize.getWidth())
                                    && (tY + tWidth) <= (event.getRawY() + VaildDialog.this.moveSize.getWidth())) {
                                VaildDialog.this.targetView.setBackgroundResource(ResUtils.getResourseId(VaildDialog.this.getContext(), "drawable", "zk_verification_1"));
                                VaildDialog.this.isVaildOk = true;
                            } else if (VaildDialog.this.isVaildOk) {
                                VaildDialog.this.targetView.setBackgroundResource(ResUtils.getResourseId(VaildDialog.this.getContext(), "drawable", "zk_verification_0"));
                                VaildDialog.this.isVaildOk = false;
                            }
                        }

                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (VaildDialog.this.isOnMoveBtn) {
                            // The drop point is stored in band coordinates; on a miss it is
                            // overwritten right away with the start position.
                            VaildDialog.this.moveSize.setX((int) event.getRawX() - VaildDialog.this.moveSize.getWidth() / 2);
                            VaildDialog.this.moveSize.setY((int) (event.getRawY() - VaildDialog.this.emptyHeight - VaildDialog.this.moveSize.getWidth() / 2));

                            if (VaildDialog.this.isVaildOk) {
                                VaildDialog.this.showSuccAlert();
                            } else {
                                VaildDialog.this.moveSize.setX(VaildDialog.this.moveStartX);
                                VaildDialog.this.moveSize.setY(VaildDialog.this.moveStartY);
                                VaildDialog.this.targetView.setBackgroundResource(ResUtils.getResourseId(VaildDialog.this.getContext(), "drawable", "zk_verification_0"));
                                VaildDialog.this.ensureMoveView();

                                // Only a miss made by a real drag counts as error type 1; taps
                                // that don't start on the slider record nothing.
                                VaildUtils.pushVaildError(System.currentTimeMillis(),1);
                                VaildDialog.this.showErrorAlert();
                                VaildDialog.this.delayUpdate();
                            }

                            VaildDialog.this.isOnMoveBtn = false;
                        }
                        break;
                    }
                }

                return true;
            }
        });
    }

    /// 目标view 位置坐标系；
    private void calcTargeSize() {
        // Placement is done once per dialog, so a retry keeps the same target.
        if (this.targetSize != null) {
            return;
        }

        this.targetSize = new TargetSize();
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) this.targetView.getLayoutParams();

        float calcMulit = 1;
        if (this.isPad(this.getContext())) {
            calcMulit = 1.5f;
        }

        // x falls in 1 up to the display width minus the scaled width. Example: a 1080-wide
        // display and a 200-wide view on a large screen (300 scaled) give x from 1 to 780.
        this.targetSize.setX((int) ((display.getWidth() - param.width * calcMulit) * Math.random() + 1));
        // y is band-relative, drawn from the height left after the top band and the view.
        this.targetSize.setY((int) ((display.getHeight() - param.height * calcMulit - this.emptyHeight) * Math.random() + 1));
        // The side is rounded up, and the view is made square with this width in ensureTargetView.
        this.targetSize.setWidth((int) Math.ceil(param.width * calcMulit));
    }

    /// 滑块坐标；
    private void calcMoveSize() {
        if (this.moveSize != null) {
            return;
        }

        this.moveSize = new TargetSize();
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) this.moveView.getLayoutParams();
        float calcMulit = 1;
        if (this.isPad(this.getContext())) {
            calcMulit = 1.5f;
        }

        // Width must be set before the loop, because isCollision reads it.
        this.moveSize.setWidth((int) Math.ceil(param.width * calcMulit));
        // Positions are redrawn until the slider's inscribed circle does not touch the target's,
        // so the slider never starts on the target.
        do {
            this.moveSize.setX((int) ((display.getWidth() - param.width * calcMulit) * Math.random() + 1));
            this.moveSize.setY((int) ((display.getHeight() - param.height * calcMulit - this.emptyHeight) * Math.random() + 1));
        } while (this.moveSize.isCollision(this.targetSize));

        // The accepted position is kept as the start that every reset returns to.
        this.moveStartX = this.moveSize.getX();
        this.moveStartY = this.moveSize.getY();
    }

    /// 确保目标；
    private void ensureTargetView() {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) this.targetView.getLayoutParams();

        param.leftMargin = this.targetSize.getX();
        // The band height is added back to turn a band y into the screen margin.
        param.topMargin = this.targetSize.getY() + this.emptyHeight;
        param.width = this.targetSize.getWidth();
        param.height = this.targetSize.getWidth();

        this.targetView.setLayoutParams(param);
    }

    /// 确保移动；
    private void ensureMoveView() {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) this.moveView.getLayoutParams();

        // Always places the slider at its start position, not at moveSize's current one.
        param.leftMargin = this.moveStartX;
        param.topMargin = this.moveStartY + this.emptyHeight;
        param.width = this.moveSize.getWidth();
        param.height = this.moveSize.getWidth();

        this.moveView.setLayoutParams(param);
    }

    private void setMovePostion(float x, float y) {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) this.moveView.getLayoutParams();

        // Centres the slider on the raw touch point; no band offset is subtracted, because the
        // margin here is already a full-screen position.
        param.leftMargin = (int) x - this.moveSize.getWidth() / 2;
        param.topMargin = (int) y - this.moveSize.getWidth() / 2;

        this.moveView.setLayoutParams(param);
    }

    //方法=========================================================================================
    private boolean isPad(Context tContext) {
        // Sizes LARGE and XLARGE both count.
        int size = tContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large screens also decide the 1.5 size factor and the alert scale.
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        } else {
            return false;
        }
    }

    private View findView(String name) {
        // Views are found by resource name through ResUtils rather than by generated id.
        return this.findViewById(ResUtils.getResourseId(this.getContext(), "id", name));
    }

    /**
     * A square given by its top-left corner in band coordinates and its side length, width.
     */
    private class TargetSize {
        private int x;
        private int y;
        private int width;

        public int getX() {
            return x;
        }

        public void setX(int x) {
            this.x = x;
        }

        public int getY() {
            return y;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        /**
         * The left edge of the centred box of that scale. Example: x 100, width 200 and scale 0.3
         * give 170.
         */
        public float getScaleX(float scale) {
            return x + this.width * (1 - scale) / 2;
        }

        public float getScaleY(float scale) {
            // Uses width as well, since the box is square.
            return y + this.width * (1 - scale) / 2;
        }

        public float getScaleWidth(float scale) {
            return width * scale;
        }

        /**
         * Compares the squares' inscribed circles: they collide when the distance between centres
         * is no more than the sum of the radii. Example: two 100-wide boxes with centres 100 apart
         * collide, and 101 apart they don't.
         */
        public boolean isCollision(TargetSize tSize) {
            int sX = x + this.width / 2;
            int sY = y + this.width / 2;

            int dX = tSize.getX() + tSize.getWidth() / 2;
            int dY = tSize.getY() + tSize.getWidth() / 2;
            return Math.pow((dX - sX), 2) + Math.pow((dY - sY), 2) <= Math.pow((this.width / 2 + tSize.getWidth() / 2), 2);
        }

        /**
         * Edges count as inside, so a touch exactly on the border starts a drag.
         */
        public boolean isInIt(float rx, float ry) {
            if (rx >= x && ry >= y) {
                if (rx <= (x + width) && ry <= (y + width)) {
                    return true;
                }
            }

            return false;
        }

        public boolean isCloseToBorder(float aX, float aY, float ex, float ey) {
            if ((x > aX && ((x + width) < (aX + ex)))
                    && (y > aY && ((y + ey) < (aY + ey)))) {
                return false;
            } else {
                return true;
            }
        }
    }

    private class VaildError {
        private long errorTime;

        private int errID;

        public VaildError(long errTime, int id) {
            this.errorTime = errTime;
            this.errID = id;
        }

        public long getErrorTime() {
            return errorTime;
        }

        public void setErrorTime(long errorTime) {
            this.errorTime = errorTime;
        }

        public int getErrID() {
            return errID;
        }

        public void setErrID(int errID) {
            this.errID = errID;
        }
    }
}
