/*
 * Tests BaseActivity.checkSelfPermissions through Asker, which records each onRequestPermissions
 * callback as "type flag". READ_PHONE_STATE is granted first, so each check of both permissions
 * asks only for CAMERA, and the answer fed to onRequestPermissionsResult decides the flag. Every
 * check must end in exactly one callback.
 */
package com.p;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /** The caller's own subclass. */
    public static class Asker extends BaseActivity {
        final List<String> results = new ArrayList<>();

        @Override
        public void onRequestPermissions(String type, boolean isSuccess) {
            results.add(type + " " + isSuccess);
        }
    }

    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /** Checks both permissions on a new activity and answers its request as the user did. */
    private static List<String> ask(int requestCode, String[] permissions, int[] grants) {
        // Each call builds a new activity, so the results of one case never mix with another's.
        Asker asker = Robolectric.setupActivity(Asker.class);
        asker.checkSelfPermissions("photo", BOTH);
        // A null grants array means no request is expected, because every permission is already
        // granted.
        if (grants != null) {
            // Only CAMERA may be requested, since READ_PHONE_STATE is already granted.
            assertEquals(1, shadowOf(asker).getLastRequestedPermission().requestedPermissions.length);
            asker.onRequestPermissionsResult(requestCode, permissions, grants);
        }
        return asker.results;
    }

    @Test
    public void subclassGetsOneCallbackPerCheck() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String[] camera = {Manifest.permission.CAMERA};
        int code = BaseActivity.REQUEST_PREMISSIONS;

        assertEquals(List.of("photo true"), ask(code, camera, new int[]{GRANTED}));
        assertEquals(List.of("photo false"), ask(code, camera, new int[]{DENIED}));
        // An empty answer, as when the request is interrupted, counts as refused.
        assertEquals(List.of("photo false"), ask(code, new String[0], new int[0]));
        // A granted answer with a request code other than REQUEST_PREMISSIONS still gives false.
        assertEquals(List.of("photo false"), ask(1, camera, new int[]{GRANTED}));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With CAMERA granted too, the check calls back true without asking the user.
        assertEquals(List.of("photo true"), ask(code, null, null));
    }
}
