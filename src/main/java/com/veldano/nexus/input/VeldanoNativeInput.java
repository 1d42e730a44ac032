/*
 * Loads the hb_android_input library when the class is first used and exposes its entry points as
 * static methods on a class that cannot be instantiated. Two Java wrappers check their inputs
 * before native setup. configureStorage sets AndroidPakCrypto's root before passing the files-dir
 * and asset-root paths. configureHardwareId rejects a missing or empty id.
 */
package com.veldano.nexus.input;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.Surface;

import java.io.File;

/**
 * JNI boundary for the Android input and rendering layer.
 */
public final class VeldanoNativeInput {
    static {
        // If loading fails, class initialisation throws UnsatisfiedLinkError, so every later call
        // into this class fails.
        System.loadLibrary("hb_android_input");
    }

    private VeldanoNativeInput() {
    }

    /**
     * Returns false without any native call when the context is null, the asset root is not a
     * directory, the files dir is null, or AndroidPakCrypto rejects the root.
     */
    public static boolean configureStorage(final Context context, final File assetRoot) {
        if (context == null || assetRoot == null || !assetRoot.isDirectory()) return false;
        final File filesDir = context.getFilesDir();
        if (filesDir == null) return false;
        if (!AndroidPakCrypto.configureRoot(assetRoot)) return false;
        return nativeConfigureStorage(filesDir.getAbsolutePath(), assetRoot.getAbsolutePath());
    }

    /**
     * Passes the device's ANDROID_ID to native code as the hardware id.
     */
    public static boolean configureHardwareId(final Context context) {
        if (context == null) return false;
        final String hardwareId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty id returns false before native code is reached.
        return hardwareId != null && !hardwareId.isEmpty() && nativeConfigureHardwareId(hardwareId);
    }

    private static native boolean nativeConfigureHardwareId(String value);

    private static native boolean nativeConfigureStorage(String cacheRoot, String assetRoot);

    public static native long nativeMobileTargetMarkerState();

    public static native String nativeClientInfo();
    public static native String nativeAssetDiagnostics();
    public static native void nativeReset();
    public static native void nativeResume();
    public static native void nativePause();
    public static native void nativeDestroy();
    public static native void nativeSurface(int width, int height);
    public static native void nativeSurfaceLost();
    public static native String nativeGlCreated();
    public static native String nativeGlPreload();
    public static native boolean nativeAttachHostPlatform(Activity activity, Surface surface);
    public static native void nativeDetachHostPlatform();
    public static native String nativeOriginalGameStartupStatus();
    public static native boolean nativeOriginalGameActive();
    public static native int nativeOriginalGameUiState();
    public static native String nativeGlResized(int width, int height);
    public static native void nativeTouch(int action, int pointerId, float x, float y);
    public static native int nativeLegacyTextGeneration();
    public static native int nativeLegacyTextState();
    public static native boolean nativeLegacyTextCommit(String text, boolean composing);
    public static native boolean nativeLegacyTextAction(int action);
    public static native String nativeLegacyChatPreview();
    public static native void nativeGlRenderFrame();
    public static native void nativeGlShutdown();
    public static native void nativeDiagnosticPump();
}
