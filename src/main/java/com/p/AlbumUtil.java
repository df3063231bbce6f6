/*
 * Lets the caller pick an image from the camera or the album and then launches PictureActivity to
 * get and crop it. getImage stores the activity, the crop size and the listener in static fields
 * and shows a two-item dialog. The tapped item calls openCamera or openAlbum, which both pass
 * through startPicture into an intent carrying the crop flag, the size and the request id.
 * actionPath hands a path to whichever listener was stored last.
 */
package com.p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

public class AlbumUtil {
    public static Activity act;
    // 拍照或相册选图后裁剪的输出尺寸
    public static int album_w;
    public static int album_h;
    public static Uri fileUri;
    public static Uri uri;
    private static Listen lis;

    /**
     * The size is stored before the dialog opens, and the item handler reads album_w and album_h
     * only when the user taps. A setAlbum_w or setAlbum_h call made before that tap therefore
     * changes the size that is sent.
     */
    public static void getImage(final Activity act, int w, int h, Listen listen){
    	album_w = w;
        album_h = h;
        AlbumUtil.act = act;
        lis = listen;
        openImageSelect(act);
    }
    public static void setLis(Listen listen){
    	lis = listen;
    }
    public static void setAlbum_w(int w){
    	album_w = w;
    }
    public static void setAlbum_h(int h){
    	album_h = h;
    }
    public static void setAct(Activity activity){
    	act = activity;
    }
    /**
     * Needs a listener already set by getImage or setLis, because lis is called without a null
     * check.
     */
    public static void actionPath(String path){
    	lis.actionPath(path);
    }
    private static void openImageSelect(final Activity act) {
        new AlertDialog.Builder(act, AlertDialog.THEME_TRADITIONAL)
                .setIcon(android.R.drawable.sym_def_app_icon)
                .setTitle(ResTools.getString(act, "select"))
                .setItems(new String[]{
                        ResTools.getString(act, "camera"),
                        ResTools.getString(act, "album")
                }, (dialog, which) -> {
                    // which is the index of the tapped item in the array above, so 0 is camera and
                    // 1 is album. Both choices use request id 1 with cropping on.
                    if (which == 0) {
                        openCamera(act, 1, true, album_w, album_h);
                    } else if (which == 1) {
                        openAlbum(act, 1, true, album_w, album_h);
                    }
                })
                .show();
    }


    public static void openCamera(Activity activity, int requestId, boolean isCrop, int width, int height) {
        startPicture(activity, requestId, isCrop, width, height, PictureActivity.CAMERA);
    }


    public static void openAlbum(Activity activity, int requestId, boolean isCrop, int width, int height) {
        startPicture(activity, requestId, isCrop, width, height, PictureActivity.ALBUM);
    }

    protected static void startPicture(Activity activity, int requestId, boolean isCrop, int width, int height, String action) {
        Intent intent = new Intent(activity, PictureActivity.class);
        intent.setAction(action);
        intent.putExtra(PictureActivity.EXTRA_CROP, isCrop);
        intent.putExtra(PictureActivity.EXTRA_WIDTH, width);
        intent.putExtra(PictureActivity.EXTRA_HEIGHT, height);
        intent.putExtra(PictureActivity.EXTRA_REQUEST_ID, requestId);
        // The start is posted to the UI thread, so this may be called from another thread. The
        // activity then starts after the runnable runs, not before this method returns.
        activity.runOnUiThread(() -> activity.startActivity(intent));
    }

}
