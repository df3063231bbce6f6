/*
 * Tests of the picture flow. AlbumUtil, called on the game's activity, starts PictureActivity.
 * That activity starts the camera, album or crop app for a result, copies the chosen picture to a
 * file and hands JSON with "code", "msg" and "path" to the Listen callback. The tests play the
 * outside apps with answer() and compare the file at "path" with PICTURE. Codes seen here are 0
 * for success, -1 for cancel, -4 for a refused camera permission and -5 for an unknown action.
 */
package com.p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cysavio.Game;
import com.cysavio.proxy.CysaVioPlayerNativeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    /**
     * Fixed bytes that the tests write or serve as the picture, so a copied file can be compared
     * with them byte for byte.
     */
    private static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
    private CysaVioPlayerNativeActivity game;
    private JSONObject result;

    /** FileProvider keeps the roots it first saw; each Robolectric test has new folders. */
    public static void forgetFileProviderRoots() throws Exception {
        // Reflection is needed because the cache field is private and static; clearing it makes
        // FileProvider read its roots again on the next lookup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        game = Robolectric.setupActivity(CysaVioPlayerNativeActivity.class);
    }

    /** Opens PictureActivity with the intent that the game's activity started, as Android would. */
    private PictureActivity open() {
        Game.until(() -> true);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // setup() runs PictureActivity's create and resume steps with that intent, and those steps
        // start the camera, album or crop request.
        return Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
    }

    /** The game's listener. */
    private final Listen listen = json -> {
        try {
            result = new JSONObject(json);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    };

    /** Answers the activity that PictureActivity started, as the camera, album or crop app would. */
    private Intent answer(PictureActivity picture, int resultCode, Intent data) {
        // Takes the oldest request started for a result and delivers the given code and data to
        // PictureActivity's onActivityResult. The request's intent is returned so the caller can
        // check it.
        ShadowActivity.IntentForResult started = shadowOf(picture).getNextStartedActivityForResult();
        shadowOf(picture).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private void assertPicture(String path) throws Exception {
        assertEquals(0, result.getInt("code"));
        assertEquals("success", result.getString("msg"));
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void cameraPictureCroppedReachesTheGamesListener() throws Exception {
        AlbumUtil.getImage(game, 200, 300, listen);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose a picture", shadowOf(choice).getTitle().toString());
        assertEquals("Camera", shadowOf(choice).getItems()[0].toString());
        assertEquals("Album", shadowOf(choice).getItems()[1].toString());
        shadowOf(choice).clickOnItem(0);
        PictureActivity picture = open();

        // Peeking leaves the request in the queue, so answer() below still finds it.
        Intent capture = shadowOf(picture).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the bytes to the EXTRA_OUTPUT URI, as the camera app would, before the capture is
        // answered.
        try (OutputStream out = picture.getContentResolver().openOutputStream(photo)) {
            out.write(PICTURE);
        }
        answer(picture, Activity.RESULT_OK, null);

        Intent crop = shadowOf(picture).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());
        // outputX must carry the width 200 passed to getImage.
        assertEquals(200, crop.getIntExtra("outputX", 0));
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop result is read from this URI, so serving PICTURE here is what lets
        // assertPicture match.
        shadowOf(picture.getContentResolver()).registerInputStreamSupplier(cropped, () -> new ByteArrayInputStream(PICTURE));
        answer(picture, Activity.RESULT_OK, null);
        assertPicture(result.getString("path"));
        // PictureActivity must finish itself once it has delivered the picture.
        assertTrue(picture.isFinishing());
    }

    @Test
    public void albumPictureWithoutCropReachesTheListener() throws Exception {
        // openAlbum takes no listener, so it is set beforehand.
        AlbumUtil.setLis(listen);
        AlbumUtil.openAlbum(game, 1, false, 100, 100);
        PictureActivity picture = open();
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(picture.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(PICTURE));

        // The picked image comes back as the data URI, and the result follows this single answer,
        // with no crop request in between.
        Intent pick = answer(picture, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertPicture(result.getString("path"));
    }

    @Test
    public void cancelRefusalAndUnknownActionsGiveTheirCodes() throws Exception {
        AlbumUtil.setLis(listen);
        AlbumUtil.openCamera(game, 1, false, 100, 100);
        answer(open(), Activity.RESULT_CANCELED, null);
        assertEquals(-1, result.getInt("code"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        AlbumUtil.openCamera(game, 1, false, 100, 100);
        PictureActivity picture = open();
        // With CAMERA denied, a refused answer to request 101 must give -4.
        picture.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(-4, result.getInt("code"));

        // An intent whose action is neither camera nor album must give -5 and no "path".
        Robolectric.buildActivity(PictureActivity.class, new Intent(game, PictureActivity.class).setAction("video")).setup();
        assertEquals(-5, result.getInt("code"));
        assertFalse(result.has("path"));
    }
}
