/*
 * Bridges Unity requests to Android for saving an image to the gallery, sharing an image or text
 * through the system chooser, and opening a package file for install. Each public entry point
 * without a callback asks for the storage or media permissions, except text sharing. It then calls
 * its callback overload with the shared saveImageCallback. That callback turns every outcome into
 * JSON with code, message and requestId and sends it to the Unity object saveAndShareHandler.
 * Image sharing and install copy the source into the app's external files directory and expose the
 * copy through a FileProvider URI. Saving decodes the file to a Bitmap and writes it through
 * MediaStore.
 */
package com.cysavio.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveAndShare {
    /**
     * Receives each request's outcome, keyed by the caller's id. The int form carries a code and
     * message. The JSON form carries a message that is already built.
     */
    public interface SaveImageCallback {
        void onSuccess(int id) throws JSONException ;
        void onFailure(int id, int code, String message) throws JSONException;
        void onFailure(JSONObject msg) ;

    }
    private static final String TAG = "SaveAndShare";
    private static final int REQUEST_PERMISSIONS_CODE = 1000; // 请求权限码

    /**
     * The permission request is asynchronous, so the caller's next step still sees the old grant
     * state. On a first run, a save can report -1000 while the system dialog is still open.
     */
    protected static void requestPermissions(Activity activity) {
        // 需要检查的权限列表
        String[] permissions;
        // On API 33 and up, the media-image permissions are used. Below that, the legacy storage
        // pair is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            };
        }else{
            permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }

        // 检查每个权限是否已经被授予
        boolean allPermissionsGranted = true;
        // Stops at the first missing permission. Even if only one is missing, the whole pair is
        // requested.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        // 如果没有被授予全部权限，则请求权限
        if (!allPermissionsGranted) {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS_CODE);
        }
    }
    /**
     * Asks for storage permission, then opens the file for install. The result reaches Unity
     * through saveImageCallback.
     */
    public static void install(Activity activity,String localPath, int id) throws JSONException
    {
        requestPermissions(activity);
        install(activity,localPath, id, saveImageCallback);
    }
    public static void saveImage(Activity activity,String localPath, int id) throws JSONException
    {
        Log.i(TAG, "start save "+ localPath);
        requestPermissions(activity);
        saveImageToGallery(activity,localPath, id, saveImageCallback);
    }
    public static void shareImage(Activity activity,String localPath, int id) throws JSONException
    {

        requestPermissions(activity);
        shareImage(activity,localPath,id, saveImageCallback);
    }

    /**
     * Asks for no permission, since no file is read.
     */
    public static void shareText(Activity activity,String str, int id) throws JSONException
    {

        shareText(activity,str,id, saveImageCallback);
    }

    public static void shareText(Activity activity,String str, int id, SaveImageCallback callback) throws JSONException
    {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, str);
        // 设置分享的 MIME 类型，这里是纯文本
        shareIntent.setType("text/plain");
        // 启动分享Intent
        activity.startActivity(Intent.createChooser(shareIntent, "Share"));
        // Success is reported once the chooser has been started, not when the user finishes
        // sharing.
        callback.onSuccess(id);

    }

    /**
     * Failure codes are -1000 for permission, -1 for a missing file, -2 for a failed copy and -3
     * when no content URI can be made.
     */
    public static void install(Activity activity,String localPath, int id, SaveImageCallback callback) throws JSONException {
        Log.i(TAG, "start share "+ localPath);
        JSONObject returnMsg = new JSONObject();
        returnMsg.put("requestId",id);

        // A permission failure is reported only through the JSON form. The other failures below
        // use the int form. From API 33 on the legacy write permission is never granted, and the
        // copy below needs none, so it is asked for only below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            returnMsg.put("code",-1000);
            returnMsg.put("message","PERMISSION_DENIED");
            callback.onFailure(returnMsg);
            return;
        }

        final File file = new File(localPath);
        if (!file.exists()) {
            returnMsg.put("code",-1);
            returnMsg.put("message","file not exist");
            callback.onFailure(id, -1, "file not exist");
            return;
        }

        // The copy is needed because FileProvider serves only files under its configured roots,
        // not an arbitrary source path.
        final File newFile = copyFileToFileProviderDir(activity, file);
        if (newFile == null) {
            returnMsg.put("code",-2);
            returnMsg.put("message","copy file error");
            callback.onFailure(id, -2, "copy file error");
            return;
        }

        // getUriForFile throws for paths outside the provider's roots. getUriFromFile turns that
        // into null, which is reported here as -3.
        final Uri uri = getUriFromFile(activity, newFile);
        if (uri == null) {
            returnMsg.put("code",-3);
            returnMsg.put("message","getUriFromFile error");
            callback.onFailure(id, -3, "getUriFromFile error");
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(uri, "application/vnd.android.package-archive");//此处Uri为FileProvider封装过的Uri
        // Lets the installer read the content URI without holding any storage permission of its
        // own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 针对非Activity上下文，添加此标志位
        activity.startActivity(intent);
        returnMsg.put("code",0);
        returnMsg.put("message","success");
        callback.onSuccess(id);
    }

    /**
     * Follows the same copy-and-URI steps as install, with the same codes, but every failure goes
     * through the JSON form.
     */
    public static void shareImage(Activity activity,String localPath, int id, SaveImageCallback callback) throws JSONException {
        Log.i(TAG, "start share "+ localPath);
        JSONObject returnMsg = new JSONObject();
        returnMsg.put("requestId",id);

        // On permission denial, the JSON form alone reports -1000, so Unity receives one message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                returnMsg.put("code",-1000);
                returnMsg.put("message","PERMISSION_DENIED");
                callback.onFailure(returnMsg);
                Log.e(TAG, "not get "+ Manifest.permission.READ_MEDIA_IMAGES);
                return;
            }

        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                returnMsg.put("code",-1000);
                returnMsg.put("message","PERMISSION_DENIED");
                callback.onFailure(returnMsg);
                Log.e(TAG, "not get "+ Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        final File file = new File(localPath);
        if (!file.exists()) {
            returnMsg.put("code",-1);
            returnMsg.put("message","file not exist");
            callback.onFailure(returnMsg);
            return;
        }

        final File newFile = copyFileToFileProviderDir(activity, file);
        if (newFile == null) {
            returnMsg.put("code",-2);
            returnMsg.put("message","copy file error");
            callback.onFailure(returnMsg);
            return;
        }

        final Uri uri = getUriFromFile(activity, newFile);
        if (uri == null) {
            returnMsg.put("code",-3);
            returnMsg.put("message","getUriFromFile error");
            callback.onFailure(returnMsg);
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // 设置分享的 MIME 类型，这里是图片
        shareIntent.setType("image/jpeg");
        // Grants read access on the URI to whichever app the user picks in the chooser.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 启动分享Intent
        activity.startActivity(Intent.createChooser(shareIntent, "Share"));
        returnMsg.put("code",0);
        returnMsg.put("message","success");
        callback.onSuccess(id);
    }

    /**
     * Failure codes here are -1000 for permission, -1 for a missing file and -2 for an undecodable
     * file. The save helpers add -3, -4 and -10000.
     */
    public static void saveImageToGallery(Activity activity,String localPath, int id, SaveImageCallback callback) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "not get "+ Manifest.permission.READ_MEDIA_IMAGES);
                callback.onFailure(id, -1000, "PERMISSION_DENIED");
                return;
            }

        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "not get "+ Manifest.permission.WRITE_EXTERNAL_STORAGE);
                callback.onFailure(id, -1000, "PERMISSION_DENIED");
                return;
            }
        }

        final File file = new File(localPath);
        if (!file.exists()) {
            callback.onFailure(id,-1, "file not exist");
            return;
        }
        // 使用BitmapFactory解码文件获取Bitmap
        Bitmap bitmap = BitmapFactory.decodeFile(localPath);
        // decodeFile returns null for anything it cannot decode, for example a text file passed by
        // mistake.
        if (bitmap == null) {
            callback.onFailure(id,-2, "Failed to decode file to Bitmap.");
            return;
        }
        // 根据Android版本选择保存方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the image goes into MediaStore with a relative path. Below that, the
            // older insertImage call is used.
            saveImageForAndroidQAndAbove(activity,bitmap,id, callback);
        } else {
            saveImageForBelowAndroidQ(activity,bitmap,id, callback);
        }
    }

    private static void saveImageForAndroidQAndAbove(Activity activity,Bitmap bitmap,int id, SaveImageCallback callback) throws JSONException {
        ContentValues values = new ContentValues();
        // The name is the current time in milliseconds plus ".jpg", so two saves in the same
        // millisecond get the same display name.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // Places the image under the shared Pictures folder.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        ContentResolver resolver = activity.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri == null) {
            callback.onFailure(id,-3,"Failed to create new MediaStore record."); // 创建记录失败
            return;
        }

        try (OutputStream outputStream = resolver.openOutputStream(uri)) {
            // Quality 100 is the highest JPEG setting. Any source format is re-encoded as JPEG, so
            // a PNG loses its transparency.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                callback.onFailure(id,-4,"Failed to compress and write Bitmap."); // 写入图像数据失败
                return;
            }
            callback.onSuccess(id);
        }catch (IOException e){
            callback.onFailure(id,-10000,e.getMessage());
            return;
        }

        // Reached only after a successful write, because every failure path returns first.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    private static void saveImageForBelowAndroidQ(Activity activity,Bitmap bitmap,int id, SaveImageCallback callback) throws JSONException {
        String fileName = System.currentTimeMillis() + ".jpg";
        try {
            // A null Uri means the image was not saved.
            if (MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, fileName, "Description") == null) {
                callback.onFailure(id,-3,"Failed to create new MediaStore record.");
                return;
            }
            // 发送广播通知媒体库更新
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            callback.onSuccess(id);
        } catch (Exception e) {
            // Any exception from insertImage or the broadcast is reported as -10000 with its
            // message.
            callback.onFailure(id,-10000,e.getMessage());
        }
    }

    /**
     * Keeps the source file name, so copying a second file with the same name overwrites the
     * first. Returns null on any IOException.
     */
    private static File copyFileToFileProviderDir(Activity activity,File file) {
        File dir = new File(activity.getExternalFilesDir(null), "files");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File outputPath = new File(dir, file.getName());
        Log.d(TAG, "file path"+ outputPath.getAbsolutePath());
        try (FileInputStream is = new FileInputStream(file);
             FileOutputStream os = new FileOutputStream(outputPath)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                // Writes only the bytes read, so a final partial chunk, such as 300 of 1024 bytes,
                // is not padded.
                os.write(buffer, 0, length);
            }
            return outputPath;
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy file", e);
            return null;
        }
    }

    private static Uri getUriFromFile(Context context, File file) {
        Uri fileUri;
        try {
            // The authority is the package name plus ".fileprovider". It must match the provider
            // declared for the app, or getUriForFile fails.
            fileUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            fileUri = null;
            Log.e(TAG, "The selected file can't be shared: " +
                    file.getAbsolutePath() + e.getMessage());
        }
        return fileUri;
    }

    /**
     * A default shared by all callers. Both int-based methods build the JSON and pass it to
     * onFailure(JSONObject), the only method that sends to Unity. A success therefore also arrives
     * there, with code 0.
     */
    protected static SaveImageCallback saveImageCallback =new SaveImageCallback() {


        @Override
        public void onSuccess(int id) throws JSONException{
            JSONObject msg = new JSONObject();
            msg.put("code",0);
            msg.put("message","success");
            msg.put("requestId",id);
            onFailure(msg);
        }

        @Override
        public void onFailure(int id, int code, String message) throws JSONException{
            JSONObject msg = new JSONObject();
            msg.put("code",code);
            msg.put("message",message);
            msg.put("requestId",id);
            onFailure(msg);
        }

        @Override
        public void onFailure(JSONObject msg) {
            Log.d(TAG, msg.toString());
            // Calls the OnSaveResult method on the Unity GameObject named saveAndShareHandler,
            // passing the JSON text as its single string argument.
            UnityPlayer.UnitySendMessage("saveAndShareHandler","OnSaveResult",msg.toString());
        }
    };
}
