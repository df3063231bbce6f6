/*
 * Tests for SaveAndShare, which saves a picture to the gallery, shares a picture or text through
 * the system chooser and starts a package install. Every call reports back to the game as a
 * "saveAndShareHandler.OnSaveResult" line whose JSON holds "code" and "requestId". result() reads
 * the newest such line. Codes seen here are 0 for success, -1 for a missing file and -1000 for
 * missing storage permission.
 */
package com.cysavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.cysavio.Game;
import com.cysavio.proxy.CysaVioPlayerNativeActivity;
import com.p.PictureTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareTest {
    private CysaVioPlayerNativeActivity activity;
    private String picture;

    @Before
    public void setUp() throws Exception {
        // Without this, FileProvider would keep the folder roots of an earlier test, whose folders
        // no longer match this one's.
        PictureTest.forgetFileProviderRoots();
        // Both permissions are granted so that the success paths run; the last test denies them
        // again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        activity = Robolectric.setupActivity(CysaVioPlayerNativeActivity.class);
        File file = new File(activity.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A small 4x4 JPEG in the cache folder serves as the picture that every call gets.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        picture = file.getAbsolutePath();
        // Clears the log so that result() reads lines from this test's own calls.
        ShadowLog.clear();
    }

    /** The result that the game's saveAndShareHandler received last. */
    private JSONObject result() throws Exception {
        String prefix = "saveAndShareHandler.OnSaveResult ";
        // Only the last line is read, so each result() call must follow the SaveAndShare call it
        // checks. The line itself is the assert's message, so a failure shows what actually
        // arrived.
        String line = Game.lines().get(Game.lines().size() - 1);
        assertTrue(line, line.startsWith(prefix));
        return new JSONObject(line.substring(prefix.length()));
    }

    private Uri sharedFile(Intent intent) {
        // A share intent carries the file in EXTRA_STREAM and an install intent carries it as its
        // data; either way the URI must come from the app's file provider authority.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM) != null ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : intent.getData();
        assertEquals("com.cysavio.notify.fileprovider", uri.getAuthority());
        return uri;
    }

    @Test
    public void saveImagePutsThePictureIntoTheGallery() throws Exception {
        SaveAndShare.saveImage(activity, picture, 3);

        JSONObject result = result();
        assertEquals(0, result.getInt("code"));
        assertEquals(3, result.getInt("requestId"));
        // The first insert made through the content resolver must target external images, under
        // the Pictures folder, as image/jpeg.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals(Environment.DIRECTORY_PICTURES, insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void shareImageAndInstallHandOnAProviderUri() throws Exception {
        SaveAndShare.shareImage(activity, picture, 4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // shareImage starts a chooser, and the ACTION_SEND intent sits inside it as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("shot.jpg", sharedFile(share).getLastPathSegment());
        assertEquals(0, result().getInt("code"));

        SaveAndShare.install(activity, picture, 5);
        // getNextStartedActivity takes started intents in order, and the chooser was already taken
        // above, so this one is the install intent.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        sharedFile(install);
        assertEquals(5, result().getInt("requestId"));
        assertEquals(0, result().getInt("code"));
    }

    @Test
    public void shareTextStartsTheChooser() throws Exception {
        SaveAndShare.shareText(activity, "join my table", 6);

        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("join my table", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, result().getInt("code"));
    }

    @Test
    public void missingFileAndMissingPermissionAreReported() throws Exception {
        // A path with ".gone" added names no file, which must give -1 for both saving and sharing.
        SaveAndShare.saveImage(activity, picture + ".gone", 7);
        assertEquals(-1, result().getInt("code"));
        SaveAndShare.shareImage(activity, picture + ".gone", 7);
        assertEquals(-1, result().getInt("code"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Saving with both storage permissions denied gives -1000.
        SaveAndShare.saveImage(activity, picture, 8);
        assertEquals(-1000, result().getInt("code"));
        // From API 33 on, install asks for no storage permission.
        SaveAndShare.install(activity, picture, 8);
        assertEquals(0, result().getInt("code"));
    }
}
