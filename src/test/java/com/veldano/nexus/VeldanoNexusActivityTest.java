package com.veldano.nexus;

import static com.veldano.nexus.GameHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.veldano.nexus.input.VeldanoNativeInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHarness.DeviceSurface.class)
public class VeldanoNexusActivityTest {
    @Test public void launcherIntentStartsTheGame() throws Exception {
        ActivityController<? extends Activity> controller = GameHarness.startGame();
        assertTrue(logged("VeldanoNexus", "FONT: Game fonts/tahoma.ttf loaded"));
        assertTrue(VeldanoNativeInput.nativeOriginalGameActive());
        Intent again = new Intent(controller.get().getIntent()).putExtra("again", true);
        controller.newIntent(again);
        assertEquals(again, controller.get().getIntent());
    }
}
