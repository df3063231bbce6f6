/*
 * A screen with no layout of its own that gets one image from the camera or the gallery,
 * optionally crops it, and reports a JSON result to NativeTools.getPictureCallBack. The intent
 * action picks the source, and the extras give the crop flag, the output size and a request id.
 * When a permission is missing it is requested first, and pendingAction remembers which source to
 * start once it is granted. Camera and album results both go through cropImage, and the crop
 * output returns under REQUEST_CROP as a file path. Results and failures end in notifyResult,
 * which also finishes the activity.
 */
package com.p;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cysavio.proxy.FileUtils;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

public class PictureActivity extends Activity {

    private static final String TAG = "PictureActivity";
    private static final int REQUEST_PERMISSION_CAMERA = 101;
    private static final int REQUEST_PERMISSION_ALBUM = 102;

    /**
     * Extra keys read in onCreate; AlbumUtil.startPicture writes them.
     */
    public static final String EXTRA_CROP = "crop";
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";
    public static final String EXTRA_REQUEST_ID = "requestId";

    /**
     * Intent actions that choose the source. Any other action ends with code -5.
     */
    public static final String ALBUM = "album";
    public static final String CAMERA = "camera";

    /**
     * The source waiting on a permission dialog. It is set just before requestPermissions and
     * cleared after the result is handled.
     */
    private String pendingAction;
    /**
     * Request codes for startActivityForResult, kept distinct from the permission codes 101 and
     * 102.
     */
    private static final int REQUEST_CAMERA = 1001;
    private static final int REQUEST_ALBUM = 1002;
    private static final int REQUEST_CROP = 1003;

    private boolean crop = false;
    private int width = 0;
    private int height = 0;
    private int requestId = 0;

    /**
     * imageUri is the camera's output target. croppedUri is where the crop app writes, and it is
     * read back under REQUEST_CROP.
     */
    private Uri imageUri;
    private Uri croppedUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        crop = intent.getBooleanExtra(EXTRA_CROP, false);
        // Width and height default to 500 when absent. They become the outputX and outputY of the
        // crop request.
        width = intent.getIntExtra(EXTRA_WIDTH, 500);
        height = intent.getIntExtra(EXTRA_HEIGHT, 500);
        requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0);
        if (CAMERA.equals(action)) {
            openCamera();
        } else if (ALBUM.equals(action)) {
            openAlbum();
        } else {
            Log.e(TAG, "not support type " + action);
            notifyResult(-5, "not support type", null);
        }
    }

    private void openCamera() {
        // Camera and write-storage permissions must both be granted. If either is missing, both
        // are requested together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingAction = CAMERA;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CAMERA);
        } else {
            startCamera();
        }
    }

    private void startCamera() {
        // The fixed name means each capture overwrites the previous camera_image.jpg in the app's
        // external pictures directory.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera_image" + ".jpg");
        // The authority from getProvider must match a FileProvider declared for the app, or
        // getUriForFile fails.
        imageUri = FileProvider.getUriForFile(this, getProvider(), file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Write access on the content URI lets the camera app save the photo into this file.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void openAlbum() {
        // From API 33 the album uses READ_MEDIA_IMAGES; older versions use READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                pendingAction = ALBUM;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_PERMISSION_ALBUM);
            } else {
                startAlbum();
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                pendingAction = ALBUM;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_ALBUM);
            } else {
                startAlbum();
            }
        }
    }

    private void startAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Success is judged by the first grant result only, which for the camera request is
        // CAMERA.
        if ((requestCode == REQUEST_PERMISSION_CAMERA || requestCode == REQUEST_PERMISSION_ALBUM) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (CAMERA.equalsIgnoreCase(pendingAction)) {
                startCamera();
            } else if (ALBUM.equalsIgnoreCase(pendingAction)) {
                // On API 33 and later the album permission is checked again before the picker
                // opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_PERMISSION_ALBUM);
                    } else {
                        startAlbum();
                    }
                } else {
                    startAlbum();
                }
            }
        } else {
            notifyResult(-4, "no permission", null);
        }
        // Cleared in every case, after the chosen source has been started or the failure reported.
        pendingAction = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, whether from the camera, the album or the crop, is reported as
        // user cancel (-1).
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                // The camera wrote to imageUri through EXTRA_OUTPUT, so the result intent is not
                // read.
                cropImage(imageUri);
            } else if (requestCode == REQUEST_ALBUM) {
                if (data != null) {
                    // The picked URI is copied to a file by FileUtils.copyImageToCache and exposed
                    // again through this app's FileProvider before cropping. A null copy ends with
                    // -2.
                    File file = FileUtils.copyImageToCache(this, data.getData());
                    if (file == null) {
                        notifyResult(-2, "can't copy file", null);
                        return;
                    }
                    Log.d(TAG, file + "");
                    cropImage(FileProvider.getUriForFile(this, getProvider(), file));
                } else {
                    notifyResult(-3, "not receive  file", null);
                }
            } else if (requestCode == REQUEST_CROP) {
                Log.d(TAG, croppedUri + "");
                // From Q onward, this path is replaced by the path of a file copy of the
                // MediaStore entry. If that copy fails, -2 is reported instead.
                String path = FileUtils.getRealPathFromURI(this, croppedUri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    File file = FileUtils.copyImageToCache(this, croppedUri);
                    if (file == null) {
                        notifyResult(-2, "can't copy file", null);
                        return;
                    }
                    path = file.getAbsolutePath();
                }
                notifyResult(0, "success", path);
            }
        } else {
            notifyResult(-1, "user cancel", null);
        }
    }

    private void cropImage(Uri sourceUri) {
        Log.d(TAG, "sourceUri " + sourceUri);
        if (crop) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q onward, the crop output is a new MediaStore JPEG under Pictures named by
                // a random UUID, so repeated crops get distinct entries.
                String fileName = UUID.randomUUID().toString() + ".jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                croppedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                if (croppedUri != null) {
                    Log.d(TAG, croppedUri.toString());
                    Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    cropIntent.setDataAndType(sourceUri, "image/*");
                    cropIntent.putExtra("crop", "true");
                    // aspectX and aspectY of 1 ask for a square crop. outputX and outputY carry
                    // the requested size, 500 by 500 by default.
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);
                    cropIntent.putExtra("outputX", width);
                    cropIntent.putExtra("outputY", height);
                    cropIntent.putExtra("scale", true);
                    // With return-data false and EXTRA_OUTPUT set, the crop app is asked to write
                    // to croppedUri instead of returning a bitmap in the result intent.
                    cropIntent.putExtra("return-data", false);
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, croppedUri);
                    cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(cropIntent, REQUEST_CROP);
                } else {
                    Log.e("FileProvider", "Failed to insert file into MediaStore.");
                    notifyResult(-2, "can't create file", null);
                }
            } else {
                // Before Q, the output is a file in the app's external pictures directory, named
                // by the current time in milliseconds and shared through the FileProvider.
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
                croppedUri = FileProvider.getUriForFile(this, getProvider(), file);
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setDataAndType(sourceUri, "image/*");
                cropIntent.putExtra("crop", "true");
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                cropIntent.putExtra("outputX", width);
                cropIntent.putExtra("outputY", height);
                cropIntent.putExtra("scale", true);
                cropIntent.putExtra("return-data", false);
                cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, croppedUri);
                cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(cropIntent, REQUEST_CROP);
            }
        } else {
            // Without cropping, the source URI becomes the path directly. For the camera this is
            // the URI of camera_image.jpg, and for the album it is the URI of the copied file.
            notifyResult(0, "success", FileUtils.getRealPathFromURI(this, sourceUri));
        }
    }


    private String getProvider() {
        // One authority string used by every getUriForFile call in this class.
        return getPackageName() + ".fileprovider";
    }


    /**
     * Codes: 0 success, -1 cancel, -2 copy or create failure, -3 no data, -4 no permission, -5
     * unknown action. A null path drops the key from the JSON, so notifyResult(-1, "user cancel",
     * null) sends {"code":-1,"msg":"user cancel"}.
     */
    private void notifyResult(int code, String message, String path) {
        Log.d(TAG, "notifyResult code : " + code + " msg:" + message + " path: " + path);
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", message);
            json.put("path", path);
            NativeTools.getPictureCallBack(json.toString());
        } catch (Exception e) {
            Log.e(TAG, "on error " + e.getMessage());
        }
        // Runs even when building or delivering the JSON throws, so the activity closes after one
        // result either way.
        finish();
    }

}
