/*
 * Drives the whole activity through GameHarness: launch waits for the native client to be
 * configured, and startGame also runs the intro and the first renderer calls. The tests then act
 * as the player or the device. They touch the controls overlay, type through the surface view's
 * input connection, feed window insets and give the opening video its texture. They also call the
 * host methods the native client uses for the clipboard, error dialogs and exit. Lines logged
 * under the VeldanoNexus tag show which stage each step reached.
 */
package com.veldano.nexus;

import static com.veldano.nexus.GameHarness.awaitLog;
import static com.veldano.nexus.GameHarness.find;
import static com.veldano.nexus.GameHarness.idle;
import static com.veldano.nexus.GameHarness.idleFor;
import static com.veldano.nexus.GameHarness.logged;
import static com.veldano.nexus.GameHarness.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import com.veldano.nexus.input.AndroidChatComposeBar;
import com.veldano.nexus.input.VeldanoInputSurfaceView;
import com.veldano.nexus.input.VeldanoMobileControlsOverlayView;
import com.veldano.nexus.input.VeldanoNativeInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * DeviceSurface makes the GL view's holder return a real Surface during these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameHarness.DeviceSurface.class)
public class VeldanoNexusActivityTest {
    /**
     * Insets with only the keyboard type set, reaching the given number of pixels up from the
     * lower edge; 0 is used for a closed keyboard.
     */
    static WindowInsets imeInsets(int bottom) {
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, bottom)).build();
    }

    @Test public void launcherIntentStartsTheGame() throws Exception {
        ActivityController<? extends Activity> controller = GameHarness.startGame();
        assertTrue(logged("VeldanoNexus", "FONT: Game fonts/tahoma.ttf loaded"));
        assertTrue(VeldanoNativeInput.nativeOriginalGameActive());
        assertTrue(logged("VeldanoNexus", "Native platform host: BOUND"));
        // The player taps the game, types a line and sends it.
        VeldanoMobileControlsOverlayView controls = find(controller.get(), VeldanoMobileControlsOverlayView.class);
        // A true return means the overlay consumed the press; the release that follows opens the
        // chat editor.
        assertTrue(touch(controls, MotionEvent.ACTION_DOWN, 400, 300));
        touch(controls, MotionEvent.ACTION_UP, 400, 300);
        // The tests let 60 ms of main-looper time pass after each release before they read the
        // chat bar.
        idleFor(60);
        AndroidChatComposeBar bar = find(controller.get(), AndroidChatComposeBar.class);
        InputConnection connection = find(controller.get(), VeldanoInputSurfaceView.class)
                .onCreateInputConnection(new EditorInfo());
        connection.commitText("hello", 1);
        // The bar's second child shows the committed text followed by a | caret mark.
        assertEquals("hello|", ((TextView) bar.getChildAt(1)).getText().toString());
        // Sending through the keyboard's action closes the editor, which hides the bar.
        connection.performEditorAction(EditorInfo.IME_ACTION_SEND);
        idleFor(60);
        assertEquals(View.GONE, bar.getVisibility());

        // A second launcher intent delivered to the running activity replaces the intent it
        // reports.
        Intent again = new Intent(controller.get().getIntent());
        controller.newIntent(again);
        assertSame(again, controller.get().getIntent());
    }

    /**
     * Gives the opening video its surface texture, as the device's compositor does, with the
     * clip's one-second length known to the player, and returns the player that the intro made.
     */
    static MediaPlayer showOpeningVideo(Activity activity) {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // A one-second clip lets the caller's idleFor(1000) reach the end of playback and fire
        // completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        TextureView video = find(activity, TextureView.class);
        SurfaceTexture texture = new SurfaceTexture(false);
        video.setSurfaceTexture(texture);
        // Calling the listener by hand plays the compositor's part, which lets the intro create
        // and start its player; the first player created after the listener was set is returned.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 800, 600);
        return players.get(0);
    }

    @Test public void openingVideoPlaysWithTheActivityAndHandsOverOnCompletion() throws Exception {
        ActivityController<? extends Activity> controller = GameHarness.launch();
        MediaPlayer player = showOpeningVideo(controller.get());
        idle();
        // Pausing the activity pauses the video, and resuming starts it again.
        assertTrue(player.isPlaying());
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
        // Advancing past the one-second length completes the clip; the intro logs the reason,
        // hands over once the assets are ready and hides the video's container.
        idleFor(1000);
        assertTrue(logged("VeldanoNexus", "opening video finished: completed"));
        awaitLog("opening complete and game assets ready");
        assertEquals(View.GONE, ((View) find(controller.get(), TextureView.class).getParent()).getVisibility());
    }

    @Test public void openingVideoErrorEndsTheIntro() throws Exception {
        MediaPlayer player = showOpeningVideo(GameHarness.launch().get());
        // An error in place of completion also ends the intro, with its own reason in the log.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(logged("VeldanoNexus", "opening video finished: playback error"));
        awaitLog("opening complete and game assets ready");
    }

    @Test public void hostCallsReadTheClipboardShowErrorsAndExit() throws Exception {
        VeldanoNexusActivity activity = (VeldanoNexusActivity) GameHarness.launch().get();
        // An empty clipboard reads as null.
        assertNull(activity.nativeReadClipboardAnsi());
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("chat", "caf\u00e9 " + "x".repeat(5000)));
        String text = activity.nativeReadClipboardAnsi();
        // The text is cut to 4096 characters, and the accented letter comes back as '?'.
        assertEquals(4096, text.length());
        assertTrue(text.startsWith("caf? x"));

        // The host error shows an alert with the given message once the main looper runs.
        activity.nativeShowHostError("Disk full", "CGame");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Disk full", shadowOf(dialog).getMessage().toString());

        // Once the exit request has finished the activity, later host errors show no dialog; reset
        // clears the earlier dialog, so the null check sees only new ones.
        activity.nativeRequestSafeExit(false);
        idle();
        assertTrue(activity.isFinishing());
        ShadowAlertDialog.reset();
        activity.nativeShowHostError("late", "CGame");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void windowIsImmersiveAndTheKeyboardInsetLiftsTheChatBar() throws Exception {
        Activity activity = GameHarness.startGame().get();
        // The system bars stay hidden and come back for a moment on a swipe.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getDecorView().getWindowInsetsController().getSystemBarsBehavior());
        // A release on the game opens the stand-in's chat editor and the keyboard follows it.
        VeldanoMobileControlsOverlayView controls = find(activity, VeldanoMobileControlsOverlayView.class);
        touch(controls, MotionEvent.ACTION_DOWN, 400, 300);
        touch(controls, MotionEvent.ACTION_UP, 400, 300);
        idleFor(60);
        AndroidChatComposeBar bar = find(activity, AndroidChatComposeBar.class);
        assertEquals(View.VISIBLE, bar.getVisibility());

        ViewGroup root = (ViewGroup) bar.getParent();
        // A 300-pixel keyboard lifts the bar by the same amount; when the inset falls back to 0,
        // the bar drops back, is hidden, and the native text state reads 0.
        root.dispatchApplyWindowInsets(imeInsets(300));
        assertEquals(-300f, bar.getTranslationY(), 0f);
        root.dispatchApplyWindowInsets(imeInsets(0));
        assertEquals(0f, bar.getTranslationY(), 0f);
        assertEquals(0, VeldanoNativeInput.nativeLegacyTextState());
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test public void pauseKeepsTheSessionAndResumeRebindsTheSurface() throws Exception {
        ActivityController<? extends Activity> controller = GameHarness.startGame();
        VeldanoMobileControlsOverlayView controls = find(controller.get(), VeldanoMobileControlsOverlayView.class);
        VeldanoInputSurfaceView surface = find(controller.get(), VeldanoInputSurfaceView.class);
        controller.pause();
        // While paused the overlay refuses touches, yet the native game stays active.
        assertFalse(touch(controls, MotionEvent.ACTION_DOWN, 400, 300));
        assertTrue(VeldanoNativeInput.nativeOriginalGameActive());

        controller.resume();
        // After resume the renderer calls come again as for a changed surface; the native host
        // rebinds and logs it, and touches are accepted again.
        surface.onSurfaceChanged(null, 800, 600);
        surface.onDrawFrame(null);
        idle();
        assertTrue(logged("VeldanoNexus", "Native platform resume: BOUND"));
        assertTrue(touch(controls, MotionEvent.ACTION_DOWN, 400, 300));
    }
}
