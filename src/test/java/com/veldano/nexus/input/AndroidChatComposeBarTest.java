/*
 * Tests the bar that mirrors the native client's text editor: first inside a started game through
 * the surface view's input connection, then on its own through its direct methods. shown joins the
 * label child and the text child, so each check reads as one string.
 */
package com.veldano.nexus.input;

import static com.veldano.nexus.GameHarness.find;
import static com.veldano.nexus.GameHarness.idleFor;
import static com.veldano.nexus.GameHarness.touch;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.veldano.nexus.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHarness.DeviceSurface.class)
public class AndroidChatComposeBarTest {
    static String shown(AndroidChatComposeBar bar) {
        return ((TextView) bar.getChildAt(0)).getText() + " " + ((TextView) bar.getChildAt(1)).getText();
    }

    /**
     * A release on the surface opens the editor once 60 ms of main-looper time have passed.
     */
    static void openEditor(VeldanoInputSurfaceView surface) {
        touch(surface, MotionEvent.ACTION_UP, 10, 10);
        idleFor(60);
    }

    @Test public void barMirrorsComposingAndDeletion() throws Exception {
        Activity activity = GameHarness.startGame().get();
        VeldanoInputSurfaceView surface = find(activity, VeldanoInputSurfaceView.class);
        AndroidChatComposeBar bar = find(activity, AndroidChatComposeBar.class);
        openEditor(surface);
        // An empty editor shows the placeholder after the CHAT label.
        assertEquals("CHAT Type\u2026", shown(bar));
        InputConnection connection = surface.onCreateInputConnection(new EditorInfo());
        connection.commitText("gg", 1);
        connection.setComposingText("w", 1);
        // Composing text follows the committed text without a caret; once the composition is
        // deleted, the caret mark returns.
        assertEquals("CHAT ggw", shown(bar));
        connection.deleteSurroundingText(1, 0);
        assertEquals("CHAT gg|", shown(bar));
        // A delete key press removes one committed character.
        connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("CHAT g|", shown(bar));
    }

    @Test public void passwordIsMaskedAndTextIsKeptOnlyWhenRetained() {
        AndroidChatComposeBar bar = new AndroidChatComposeBar(RuntimeEnvironment.getApplication());
        // Text committed before the editor is active is not taken.
        bar.commit("ignored while hidden");
        bar.setLegacyEditorActive(true, false, true);
        bar.commit("abc");
        bar.compose("de");
        // With the third flag true the label reads PASSWORD and every character, composing or
        // committed, shows as a bullet.
        assertEquals("PASSWORD \u2022\u2022\u2022\u2022\u2022", shown(bar));
        bar.deleteBefore(5);
        bar.deleteBefore(1);
        assertEquals("PASSWORD \u2022\u2022|", shown(bar));
        // Switching from password to plain input is a new editor: the masked text is dropped.
        bar.setLegacyEditorActive(true, true, false);
        assertEquals("CHAT Type\u2026", shown(bar));

        bar.commit("hello");
        // Retention keeps hello across one close and reopen; the next reopen with the second flag
        // false starts empty under the INPUT label.
        bar.retainTextOnNextActivation();
        bar.setLegacyEditorActive(false, true, false);
        bar.setLegacyEditorActive(true, true, false);
        assertEquals("CHAT hello|", shown(bar));
        bar.setLegacyEditorActive(false, true, false);
        bar.setLegacyEditorActive(true, false, false);
        assertEquals("INPUT Type\u2026", shown(bar));
    }
}
