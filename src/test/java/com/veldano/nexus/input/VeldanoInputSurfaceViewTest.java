/*
 * Drives the game surface view under Robolectric and reads back the native client's state through
 * VeldanoNativeInput's static getters. Each test starts the game with GameHarness, finds the
 * surface and sends it synthetic touches or IME calls. Where work is posted, it pumps the looper
 * with idleFor before asserting. The last test checks the resident-sprite restore policy on its
 * own, without starting the game.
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
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.veldano.nexus.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHarness.DeviceSurface.class)
public class VeldanoInputSurfaceViewTest {
    /**
     * Packs a touch point the way the native marker state reports it: bit 32 marks that a point is
     * present, and x and y are each offset by 32768 so they fit in 16 bits; marker(200, 150) holds
     * 32968 in bits 16 to 31 and 32918 in the low bits. The overlay test reuses this helper.
     */
    static long marker(int x, int y) {
        return (1L << 32) | ((long) (x + 32768) << 16) | (y + 32768);
    }

    /**
     * Reads soft-keyboard visibility from Robolectric's shadow of the input method manager.
     */
    static boolean keyboardShown(Activity activity) {
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test public void touchesOnTheGameSurfaceReachTheNativeClient() throws Exception {
        Activity activity = GameHarness.startGame().get();
        VeldanoInputSurfaceView surface = find(activity, VeldanoInputSurfaceView.class);
        touch(surface, MotionEvent.ACTION_DOWN, 200, 150);
        // A press alone is enough to set the marker at the touched point.
        assertEquals(marker(200, 150), VeldanoNativeInput.nativeMobileTargetMarkerState());
        touch(surface, MotionEvent.ACTION_UP, 200, 150);
        // Lets the posted work after the release run, which opens the native text editor and shows
        // the keyboard.
        idleFor(60);
        assertEquals(1 | 4, VeldanoNativeInput.nativeLegacyTextState());
        assertTrue(keyboardShown(activity));
        touch(surface, MotionEvent.ACTION_CANCEL, 0, 0);
        // A cancel clears the marker to 0 whatever coordinates it carries.
        assertEquals(0L, VeldanoNativeInput.nativeMobileTargetMarkerState());
    }

    @Test public void softKeyboardEditsTheNativeEditorAndEnterClosesIt() throws Exception {
        Activity activity = GameHarness.startGame().get();
        VeldanoInputSurfaceView surface = find(activity, VeldanoInputSurfaceView.class);
        // A release by itself opens the editor here, without a preceding press.
        touch(surface, MotionEvent.ACTION_UP, 10, 10);
        idleFor(60);
        assertTrue(surface.onCheckIsTextEditor());
        EditorInfo info = new EditorInfo();
        InputConnection connection = surface.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions & EditorInfo.IME_MASK_ACTION);

        assertTrue(connection.commitText("hey", 1));
        assertTrue(connection.setComposingText("x", 1));
        assertTrue(connection.finishComposingText());
        // The committed "hey" and the composing "x" both reach the native chat line once composing
        // is finished.
        assertEquals("heyx", VeldanoNativeInput.nativeLegacyChatPreview());
        assertTrue(connection.deleteSurroundingText(1, 0));
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        // deleteSurroundingText removes one character before the cursor and the DEL key removes
        // another, so "heyx" becomes "he".
        assertEquals("he", VeldanoNativeInput.nativeLegacyChatPreview());
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MOVE_END)));
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        idleFor(60);
        // Enter closes the editor, and after the posted work runs the text state drops to 0 and
        // the keyboard is hidden.
        assertEquals(0, VeldanoNativeInput.nativeLegacyTextState());
        assertFalse(surface.onCheckIsTextEditor());
        assertFalse(keyboardShown(activity));
        // The connection made while editing refuses commits once the editor is closed.
        assertFalse(connection.commitText("late", 1));
    }

    @Test public void residentSpriteRestoreIsRetriedOnlyWhenPendingAndDue() {
        assertTrue(AndroidResidentSpriteRestorePolicy.isPending(
                "CGame context restore pending: resident sprite manifest did not finish (3 of 9)"));
        assertFalse(AndroidResidentSpriteRestorePolicy.isPending("Stand-in game running"));
        assertFalse(AndroidResidentSpriteRestorePolicy.isPending(null));
        // A retry is due only once 120 reaches 120; at 119 it is not, and a false first flag
        // blocks it even at 500.
        assertTrue(AndroidResidentSpriteRestorePolicy.shouldRetry(true, true, true, true, 120, 120));
        assertFalse(AndroidResidentSpriteRestorePolicy.shouldRetry(true, true, true, true, 119, 120));
        assertFalse(AndroidResidentSpriteRestorePolicy.shouldRetry(false, true, true, true, 500, 120));
    }
}
