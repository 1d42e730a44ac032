/*
 * Renders the mobile controls overlay into bitmaps and sends it touches to check which controls
 * are drawn and what the touches do. The 800x600 mdpi configuration makes overlay coordinates
 * equal to pixels, so each test probes fixed points: the attack button, the menu button, menu
 * entries, the joystick, hotkey 1 and the chat button. Touches on the overlay are also checked
 * against the native marker and keyboard state, showing they are handled there as well.
 */
package com.veldano.nexus.input;

import static com.veldano.nexus.GameHarness.find;
import static com.veldano.nexus.GameHarness.idleFor;
import static com.veldano.nexus.GameHarness.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.veldano.nexus.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On an 800x600 screen the overlay's logical space is its pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHarness.DeviceSurface.class, qualifiers = "w800dp-h600dp-mdpi")
public class VeldanoMobileControlsOverlayViewTest {
    /**
     * Renders the whole view into a new bitmap on each call and reports whether the pixel has any
     * alpha, so every probe is a full redraw.
     */
    static boolean inkAt(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return Color.alpha(bitmap.getPixel(x, y)) > 0;
    }

    /**
     * A press and release at the same point, which is what the menu buttons react to.
     */
    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test public void controlsShowWhilePlayingOpenTheMenuAndForwardEveryTouch() throws Exception {
        Activity activity = GameHarness.startGame().get();
        VeldanoMobileControlsOverlayView controls = find(activity, VeldanoMobileControlsOverlayView.class);
        assertTrue(inkAt(controls, 661, 427));          // attack
        assertFalse(inkAt(controls, 643, 66));          // settings, in the closed menu
        tap(controls, 707, 42);                          // menu button
        assertTrue(inkAt(controls, 643, 66));
        assertTrue(inkAt(controls, 195, 66));           // item list, the eighth
        // Tapping a control still moves the native marker to the tapped point.
        assertEquals(VeldanoInputSurfaceViewTest.marker(707, 42), VeldanoNativeInput.nativeMobileTargetMarkerState());
        // Settings is a menu entry, and tapping it closes the menu again.
        tap(controls, 643, 42);                          // settings closes the menu
        assertFalse(inkAt(controls, 643, 66));

        assertFalse(inkAt(controls, 215, 450));
        touch(controls, MotionEvent.ACTION_DOWN, 145, 450);
        touch(controls, MotionEvent.ACTION_MOVE, 260, 450);
        // The press starts the joystick at x 145 and the move pulls it right, so the knob is drawn
        // at 215 where nothing showed before.
        assertTrue(inkAt(controls, 215, 450));          // the knob follows the joystick
        touch(controls, MotionEvent.ACTION_CANCEL, 0, 0);
        // A cancel ends the drag, and the knob is no longer drawn.
        assertFalse(inkAt(controls, 215, 450));
    }

    @Test public void targetingHotkeysMarkerAndHiddenState() throws Exception {
        Activity activity = GameHarness.startGame().get();
        VeldanoMobileControlsOverlayView controls = find(activity, VeldanoMobileControlsOverlayView.class);
        assertFalse(inkAt(controls, 400, 300));
        touch(controls, MotionEvent.ACTION_DOWN, 400, 300);
        boolean marked = false;
        // Scans a 30-by-30 box around the press, re-rendering for each pixel until the first ink
        // is found, because the marker's exact shape is not pinned down.
        for (int y = 285; y < 315 && !marked; y++) for (int x = 385; x < 415 && !marked; x++) marked = inkAt(controls, x, y);
        assertTrue(marked);

        assertTrue(inkAt(controls, 343, 482));          // hotkey 1 shows its number while empty
        controls.setHotkeyItemMask(1);
        // Setting bit 1 of the mask marks hotkey 1 as holding an item, so its number is no longer
        // drawn.
        assertFalse(inkAt(controls, 343, 482));
        controls.setMagicTargetingActive(true);
        // While magic targeting is active the attack button disappears but the menu button stays.
        assertFalse(inkAt(controls, 661, 427));
        assertTrue(inkAt(controls, 707, 42));

        controls.setGameplayVisible(false);
        assertFalse(inkAt(controls, 707, 42));
        // Hidden controls draw nothing and do not consume the touch.
        assertFalse(touch(controls, MotionEvent.ACTION_DOWN, 707, 42));
    }

    @Test public void chatButtonAsksForTheKeyboard() throws Exception {
        Activity activity = GameHarness.startGame().get();
        VeldanoMobileControlsOverlayView controls = find(activity, VeldanoMobileControlsOverlayView.class);
        // Opens the native chat editor directly, so the keyboard depends only on which overlay
        // touch follows.
        VeldanoNativeInput.nativeTouch(2, 0, 0, 0);     // the native client opens its chat editor
        InputMethodManager manager = activity.getSystemService(InputMethodManager.class);
        touch(controls, MotionEvent.ACTION_DOWN, 400, 100);
        idleFor(100);
        // A press away from the chat button leaves the keyboard hidden even while the editor is
        // open.
        assertFalse(shadowOf(manager).isSoftInputVisible());
        touch(controls, MotionEvent.ACTION_DOWN, 186, 246);
        idleFor(100);
        // A press on the chat button at (186, 246) shows the keyboard once the posted work runs.
        assertTrue(shadowOf(manager).isSoftInputVisible());
    }
}
