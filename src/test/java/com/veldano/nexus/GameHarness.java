package com.veldano.nexus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.veldano.nexus.input.VeldanoInputSurfaceView;
import com.veldano.nexus.input.VeldanoNativeInput;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** Plays the device's part for the tests that run the app. */
public final class GameHarness {
    private GameHarness() {}

    /** A GL view whose holder has a real Surface, as on a device; Robolectric's holder has none. */
    @Implements(GLSurfaceView.class)
    public static class DeviceSurface extends ShadowGLSurfaceView {
        private final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(false));
            @Override public Surface getSurface() { return surface; }
        };
        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
    }

    /**
     * A device lists only the top level of the asset root; Robolectric lists every file under it,
     * with its folders in the name.
     */
    @Implements(AssetManager.class)
    public static class DeviceAssets extends ShadowArscAssetManager14 {
        @Implementation protected static String[] nativeList(long manager, String path) throws IOException {
            String[] names = ShadowArscAssetManager10.nativeList(manager, path);
            if (!"".equals(path)) return names;
            return Arrays.stream(names).map(name -> name.split("/")[0]).distinct().toArray(String[]::new);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    public static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Runs the main looper until the activity logs the line, the worker threads running beside it. */
    public static void awaitLog(String text) throws InterruptedException {
        for (int i = 0; i < 600 && !logged("VeldanoNexus", text); i++) {
            idle();
            Thread.sleep(20);
        }
        if (!logged("VeldanoNexus", text)) throw new AssertionError("never logged: " + text);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    public static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /**
     * Sets the device id, starts the activity that the launcher intent resolves to, and waits for
     * its asset worker to configure the native client.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        awaitLog("CGame: awaiting EGL/native host startup verification");
        return controller;
    }

    /** Launches, lets the intro's prepare timeout pass, then makes GLSurfaceView's renderer calls. */
    public static ActivityController<? extends Activity> startGame() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        idleFor(15_000);
        awaitLog("opening complete and game assets ready");
        VeldanoInputSurfaceView surface = find(controller.get(), VeldanoInputSurfaceView.class);
        surface.onSurfaceCreated(null, null);
        surface.onSurfaceChanged(null, 800, 600);
        // The asset worker's hand-over may still be queued on the GL thread: wait for the attach.
        for (int i = 0; i < 500 && !VeldanoNativeInput.nativeOriginalGameActive(); i++) Thread.sleep(10);
        surface.onDrawFrame(null);
        idle();
        return controller;
    }
}
