package com.garretor.droidsounde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Test
    public void startsAndShowsTheMainScreen() {
        PlayerActivity activity = Launcher.start().get();
        assertNotNull(PlayerActivity.prefs);
        assertTrue(PlayerActivity.getState().modsDir.isDirectory());
        ViewFlipper flipper = activity.findViewById(R.id.flipper);
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals("Files", ((TextView) activity.<android.view.ViewGroup>findViewById(R.id.titles).getChildAt(0)).getText().toString());
    }
}
