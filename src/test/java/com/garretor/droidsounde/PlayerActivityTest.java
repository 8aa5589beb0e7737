/*
 * Launches the player activity under Robolectric and checks what the first start leaves behind:
 * preferences loaded, the mods directory created, the flipper on its first page titled "Files",
 * and the bundled network folder unpacked onto external storage. A second test checks that the
 * dangerous permissions are requested, and that on a later start only those not yet granted would
 * be asked for. Each test stops its own controller.
 */
package com.garretor.droidsounde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Test
    public void startsAndShowsTheMainScreen() throws Exception {
        ActivityController<PlayerActivity> controller = Launcher.start();
        PlayerActivity activity = controller.get();
        assertNotNull(PlayerActivity.prefs);
        assertTrue(PlayerActivity.getState().modsDir.isDirectory());
        ViewFlipper flipper = activity.findViewById(R.id.flipper);
        assertEquals(0, flipper.getDisplayedChild());
        // The first child of the titles group is the heading of the page shown first.
        assertEquals("Files", ((TextView) activity.<ViewGroup>findViewById(R.id.titles).getChildAt(0)).getText().toString());
        assertTrue("the bundled network links are unpacked at first start",
                new File(Environment.getExternalStorageDirectory(), "droidsound/dsroot/Network/NetRadio").isDirectory());
        Launcher.stop(controller);
    }

    @Test
    public void asksForTheDangerousPermissionsNotGranted() throws Exception {
        ActivityController<PlayerActivity> controller = Launcher.start();
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)));
        // Granting everything that was asked means the second launch must make no permission
        // request at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        Launcher.stop(controller);
        controller = Launcher.start();
        assertNull("granted ones are not asked for again", shadowOf(controller.get()).getLastRequestedPermission());
        Launcher.stop(controller);
    }
}
