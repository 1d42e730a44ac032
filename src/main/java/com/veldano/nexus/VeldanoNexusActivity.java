/*
 * Hosts the native game client in one full-screen Activity, stacking the input surface, a
 * mobile-controls overlay, a chat compose bar and an opening-video layer in a single FrameLayout,
 * and routing state callbacks between them. Startup runs two tracks at once: an intro worker
 * copies the opening video to cache and plays it on a TextureView, while a second worker installs
 * bundled assets and configures native storage once the JNI library has answered. Both tracks meet
 * in releaseCGameBootstrapIfReady, which tells the surface that assets are ready only after the
 * intro has ended and the assets are in place. Lifecycle callbacks are forwarded to the surface
 * only if the native library loaded, and the public native* methods give a way to read the
 * clipboard, exit, or show an error dialog.
 */
package com.veldano.nexus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.veldano.nexus.input.AndroidChatComposeBar;
import com.veldano.nexus.input.AndroidTtfRasterizer;
import com.veldano.nexus.input.VeldanoInputSurfaceView;
import com.veldano.nexus.input.VeldanoMobileControlsOverlayView;
import com.veldano.nexus.input.VeldanoNativeInput;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Android host for the native CGame client. */
public final class VeldanoNexusActivity extends Activity {
    private static final String LOG_TAG = "VeldanoNexus";
    private static final String OPENING_VIDEO_ASSET = "opening.mp4";
    /**
     * Upper bound for the intro to reach the prepared state; a delayed check posted in
     * beginOpeningVideo ends the intro after this, so startup cannot stall on a video that never
     * prepares.
     */
    private static final long OPENING_PREPARE_TIMEOUT_MS = 15_000L;

    /**
     * Runs asset installation and storage setup off the UI thread; it is kept apart from
     * introWorker so copying the video does not queue behind asset extraction.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService introWorker = Executors.newSingleThreadExecutor();
    /**
     * Set in onDestroy and read from worker threads and UI callbacks so late work stops touching
     * views or native state; it is also handed to AssetInstaller.install.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Consumed by compareAndSet so surface.onAssetsReady runs at most once, even when the UI
     * thread and the asset worker both reach releaseCGameBootstrapIfReady.
     */
    private final AtomicBoolean cgameBootstrapReleased = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VeldanoInputSurfaceView surface;
    private FrameLayout openingLayer;
    private TextureView openingVideo;
    private MediaPlayer openingPlayer;
    private String openingVideoPath;
    /**
     * activityResumed, introPrepared and introSurfaceReady are only touched on the UI thread: the
     * first gates starting playback, the second marks a prepared player, the third a usable
     * TextureView surface.
     */
    private boolean activityResumed;
    private boolean introPrepared;
    private boolean introSurfaceReady;
    /**
     * These three are volatile because they are written on one thread and read on another, such as
     * the asset worker reading introComplete inside releaseCGameBootstrapIfReady.
     */
    private volatile boolean introComplete;
    private volatile boolean assetsReadyForGame;
    private volatile boolean nativeReady;

    @SuppressWarnings("deprecation")
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Log.i(LOG_TAG, "onCreate: original CGame client started");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The window does not resize when the keyboard opens; the insets listener below shifts the
        // compose bar by the keyboard height instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(14, 20, 31));
        surface = new VeldanoInputSurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Mobile controls and the chat compose bar are Android views layered above the game surface.
        VeldanoMobileControlsOverlayView mobileControls = new VeldanoMobileControlsOverlayView(this);
        // Controls stay hidden until the game-state listener reports active play.
        mobileControls.setGameplayVisible(false);
        root.addView(mobileControls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        final AndroidChatComposeBar chatCompose = new AndroidChatComposeBar(this);
        FrameLayout.LayoutParams composeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // 14 dp converted to pixels and rounded; at density 2.0 the margin is 28 px.
        int margin = Math.round(14.0f * getResources().getDisplayMetrics().density);
        composeParams.setMargins(margin, 0, margin, margin);
        root.addView(chatCompose, composeParams);
        // Game state bits: 0x2 playing, 0x4 server combat mode, bits 3..9 hotkey item mask,
        // 0x400 blocks gameplay controls, 0x800 magic targeting.
        surface.setOriginalGameStateListener(gameState -> {
            if (destroyed.get()) return;
            // Example: gameState 46 (0x2E) has 0x2 and 0x4 set and neither 0x400 nor 0x800, so
            // controls show, server combat mode is on, magic targeting is off, and (46 >>> 3) &
            // 0x7F gives hotkey mask 5.
            boolean gameplay = (gameState & 0x2) != 0
                    && (gameState & 0x400) == 0;
            mobileControls.setGameplayVisible(gameplay);
            mobileControls.setMagicTargetingActive(
                    (gameState & 0x800) != 0);
            mobileControls.setServerCombatMode(
                    (gameState & 0x4) != 0);
            mobileControls.setHotkeyItemMask(
                    (gameState >>> 3) & 0x7F);
        });
        surface.setRenderStatusListener(this::report);
        mobileControls.setChatInputRequestedListener(surface::requestLegacyEditorKeyboard);
        mobileControls.setLegacyEditorSyncRequestedListener(surface::syncLegacyEditorAfterOverlayTouch);
        surface.setLegacyChatPreviewListener(new VeldanoInputSurfaceView.LegacyChatPreviewListener() {
            @Override public void onLegacyChatEditorState(boolean active, boolean multiline, boolean passwordMode) {
                chatCompose.setLegacyEditorActive(active, multiline, passwordMode);
                // The overlay is hidden only while the editor is both active and multiline; every
                // other editor state shows it again.
                mobileControls.setVisibility(active && multiline ? View.GONE : View.VISIBLE);
            }
            @Override public void onLegacyChatCommit(String text, boolean passwordMode) {
                chatCompose.commit(text);
            }
            @Override public void onLegacyChatComposition(String text, boolean passwordMode) {
                chatCompose.compose(text);
            }
            @Override public void onLegacyChatDelete(int characters, boolean passwordMode) {
                chatCompose.deleteBefore(characters);
            }
            @Override public void onLegacyEditorDismissedByUser(boolean multilineMode) {
                // Only a multiline dismissal asks the compose bar to keep its text for the next
                // activation; a single-line dismissal changes nothing here.
                if (multilineMode) chatCompose.retainTextOnNextActivation();
            }
            @Override public void onLegacyChatSnapshot(String confirmedLegacyText) {
                chatCompose.setNativeChatSnapshot(confirmedLegacyText);
            }
        });
        // One-element array so the lambda can carry the previous keyboard height from one insets
        // pass to the next.
        final int[] lastImeBottom = {0};
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int bottom;
            // API 30 and later read only the IME inset; older releases use the whole system-window
            // bottom inset, which can include the navigation bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                bottom = insets.getInsets(WindowInsets.Type.ime()).bottom;
            } else {
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Lifts the compose bar above the keyboard; a bottom inset of 800 px moves it up 800
            // px.
            chatCompose.setTranslationY(-bottom);
            // A drop from a nonzero height to zero counts as the keyboard being closed and is
            // passed to the surface; because the array starts at 0, an initial zero inset triggers
            // nothing.
            if (lastImeBottom[0] > 0 && bottom == 0) {
                surface.onImeDismissedByUser();
            }
            lastImeBottom[0] = bottom;
            return insets;
        });
        // The video layer is added after the other views so it covers them until it is set to
        // GONE.
        beginOpeningVideo(root);
        setContentView(root);
        root.requestApplyInsets();
        // Deferred with post so the decor view is attached first; on API 30 and later immersive
        // uses the insets controller only once attached.
        root.post(() -> { if (!destroyed.get()) immersive(); });
        report("Veldano Nexus\nLoading client...");

        try {
            // First JNI call; if the library fails to load it throws into the Throwable catch
            // below, nativeReady stays false, and the lifecycle hooks then skip the surface.
            String info = VeldanoNativeInput.nativeClientInfo();
            nativeReady = true;
            Log.i(LOG_TAG, "JNI client loaded: " + info);
            // A failure here also lands in the outer catch, but nativeReady has already been set
            // to true by then.
            if (!VeldanoNativeInput.configureHardwareId(this)) {
                throw new IllegalStateException("Android hardware fingerprint initialization failed");
            }
            surface.onHostCreate();
            report("Veldano Nexus — Android build diagnostics\n" + info
                    + "\nExtracting bundled assets...");
            worker.execute(() -> {
                try {
                    Log.i(LOG_TAG, "asset install/check started");
                    PackageInfo packageInfo = readPackageInfo();
                    AssetInstaller.Result result = AssetInstaller.install(this,
                            readVersionCode(packageInfo), packageInfo.lastUpdateTime,
                            (files, bytes, current) -> {
                                // Progress is logged on the first file and on every 20th;
                                // megabytes use integer division, so 5,500,000 bytes shows as 5
                                // MB.
                                if (files == 1 || files % 20 == 0)
                                    report("Extracting game assets: " + files + " files / "
                                            + (bytes / (1024L * 1024L)) + " MB\n" + current);
                            }, destroyed);
                    // Returning here leaves assetsReadyForGame false, so the game bootstrap is not
                    // released after destruction.
                    if (destroyed.get()) return;
                    Log.i(LOG_TAG, "asset install/check completed: " + result.files + " files");
                    // Native storage points at the install directory before the font rasterizer
                    // and the asset diagnostics read from it.
                    if (!VeldanoNativeInput.configureStorage(this, result.directory)) {
                        throw new IllegalStateException("JNI storage configuration failed");
                    }
                    Log.i(LOG_TAG, "JNI storage configured; original asset preflight and EGL preload pending");
                    AndroidTtfRasterizer.configure(result.directory);
                    String font = AndroidTtfRasterizer.status();
                    int fileCount = result.files;
                    report("NATIVE JNI: OK\nSTORAGE: OK\nBUNDLED ASSETS: " + fileCount + " files\n"
                            + VeldanoNativeInput.nativeAssetDiagnostics()
                            + "\nFONT: " + font + "\n"
                            + (fileCount == 0 ? "NO GAME ASSETS IN APK: add sprites/*.pak to app/src/main/assets/\n" : "")
                            + "EGL: awaiting original sprite GPU preload\n"
                            + "\nCGame: awaiting EGL/native host startup verification");
                    // The flag is set before the release attempt; if the intro is still playing,
                    // finishOpeningVideo makes the same call later and starts the game then.
                    assetsReadyForGame = true;
                    releaseCGameBootstrapIfReady();
                } catch (Exception exception) {
                    // On failure assetsReadyForGame stays false, so surface.onAssetsReady is not
                    // reached for this launch.
                    Log.e(LOG_TAG, "asset extraction/storage bootstrap failed", exception);
                    report("ANDROID BOOTSTRAP FAILED\n" + exception.toString());
                }
            });
        } catch (Throwable exception) {
            Log.e(LOG_TAG, "JNI client startup failed", exception);
            report("JNI LIBRARY FAILED TO LOAD\n" + exception.toString());
        }
    }

    /**
     * Copies the video asset into a .tmp file, syncs it to disk, then renames it over the cached
     * copy, so the target name only ever refers to a fully written file; the copy is redone on
     * each call.
     */
    private File copyOpeningVideoToCache() throws IOException {
        File target = new File(getCacheDir(), OPENING_VIDEO_ASSET);
        File temporary = new File(getCacheDir(), OPENING_VIDEO_ASSET + ".tmp");
        try (InputStream input = getAssets().open(OPENING_VIDEO_ASSET);
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            output.getFD().sync();
        }
        // A copy left from an earlier launch is deleted before the rename; either step failing
        // throws, which beginOpeningVideo treats as the video being unavailable.
        if (target.exists() && !target.delete()) throw new IOException("Cannot replace cached opening video");
        if (!temporary.renameTo(target)) throw new IOException("Cannot finalize cached opening video");
        return target;
    }

    /**
     * Playback needs both the TextureView surface and the cached file path, which arrive in either
     * order; each arrival calls prepareOpeningVideoIfReady, and only the call that finds both
     * present builds the player.
     */
    private void beginOpeningVideo(FrameLayout root) {
        openingLayer = new FrameLayout(this);
        openingLayer.setBackgroundColor(Color.BLACK);
        root.addView(openingLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        openingVideo = new TextureView(this);
        openingLayer.addView(openingVideo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        openingVideo.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                introSurfaceReady = true;
                prepareOpeningVideoIfReady();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Returning true lets the TextureView release its SurfaceTexture; the player is
                // released since it no longer has a target.
                introSurfaceReady = false;
                releaseOpeningPlayer();
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
        });
        mainHandler.postDelayed(() -> {
            // The timeout fires only if no player has prepared and the intro has not ended;
            // finishOpeningVideo otherwise clears it from the handler.
            if (!introPrepared && !introComplete) {
                Log.w(LOG_TAG, "opening video preparation timed out");
                finishOpeningVideo("prepare timeout");
            }
        }, OPENING_PREPARE_TIMEOUT_MS);
        introWorker.execute(() -> {
            try {
                File video = copyOpeningVideoToCache();
                // Back on the UI thread because openingVideoPath and the player fields are only
                // used there.
                runOnUiThread(() -> {
                    if (destroyed.get() || introComplete) return;
                    openingVideoPath = video.getAbsolutePath();
                    prepareOpeningVideoIfReady();
                });
            } catch (IOException exception) {
                Log.w(LOG_TAG, "opening video unavailable; continuing to game", exception);
                // A copy failure ends the intro at once so game startup is not held back.
                runOnUiThread(() -> finishOpeningVideo("asset unavailable"));
            }
        });
    }

    private void prepareOpeningVideoIfReady() {
        // The openingPlayer check keeps a second surface or path arrival from creating another
        // player.
        if (destroyed.get() || introComplete || !introSurfaceReady || openingVideoPath == null
                || openingPlayer != null || openingVideo == null) return;
        try {
            MediaPlayer player = new MediaPlayer();
            openingPlayer = player;
            Surface videoSurface = new Surface(openingVideo.getSurfaceTexture());
            player.setSurface(videoSurface);
            videoSurface.release();
            player.setDataSource(openingVideoPath);
            player.setOnPreparedListener(prepared -> {
                // Ignores a prepared callback from a player that has since been released or
                // replaced, or one arriving after the intro ended.
                if (prepared != openingPlayer || introComplete) return;
                introPrepared = true;
                // If the Activity is paused when preparation completes, start is left to onResume,
                // which checks introPrepared.
                if (activityResumed) prepared.start();
            });
            player.setOnCompletionListener(completed -> finishOpeningVideo("completed"));
            player.setOnErrorListener((failed, what, extra) -> {
                Log.w(LOG_TAG, "opening video playback failed: what=" + what + ", extra=" + extra);
                finishOpeningVideo("playback error");
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                return true;
            });
            player.prepareAsync();
        } catch (IOException | IllegalStateException exception) {
            Log.w(LOG_TAG, "opening video unavailable; continuing to game", exception);
            finishOpeningVideo("player initialization failed");
        }
    }

    private void finishOpeningVideo(String reason) {
        // Idempotent: the first caller's reason wins and later calls return at once.
        if (introComplete) return;
        introComplete = true;
        // Clears the pending prepare timeout; it is the only callback this class posts to
        // mainHandler.
        mainHandler.removeCallbacksAndMessages(null);
        Log.i(LOG_TAG, "opening video finished: " + reason);
        releaseOpeningPlayer();
        if (openingLayer != null) openingLayer.setVisibility(View.GONE);
        releaseCGameBootstrapIfReady();
    }

    /**
     * Starts the original loading screen once, after the opening video has
     * finished and the game assets are ready.
     */
    private void releaseCGameBootstrapIfReady() {
        // The plain checks come before compareAndSet so the one-shot flag is consumed only when
        // both the intro and the assets are done.
        if (!introComplete || !assetsReadyForGame || destroyed.get()
                || !cgameBootstrapReleased.compareAndSet(false, true)) return;
        Log.i(LOG_TAG, "opening complete and game assets ready; starting original loading screen");
        surface.onAssetsReady();
    }

    private void releaseOpeningPlayer() {
        // Clearing introPrepared keeps onResume from starting a released player; an
        // IllegalStateException from reset is ignored so release still runs.
        introPrepared = false;
        if (openingPlayer != null) {
            try { openingPlayer.reset(); } catch (IllegalStateException ignored) {}
            openingPlayer.release();
            openingPlayer = null;
        }
    }

    private void immersive() {
        View decorView = getWindow().getDecorView();
        if (decorView == null) return;
        // The insets-controller path needs API 30 and an attached decor view; otherwise, or when
        // no controller is returned, the deprecated visibility flags are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && decorView.isAttachedToWindow()) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars());
                // Swiping from an edge shows the bars temporarily and they hide again on their
                // own.
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            } else {
                immersiveLegacy();
            }
        } else {
            immersiveLegacy();
        }
    }

    @SuppressWarnings("deprecation") private void immersiveLegacy() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    // API 33+ uses the PackageInfoFlags overload; older releases use the int flags overload.
    private PackageInfo readPackageInfo() throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.PackageInfoFlags.of(0));
        }
        return readPackageInfoLegacy();
    }

    @SuppressWarnings("deprecation")
    private PackageInfo readPackageInfoLegacy() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    // getLongVersionCode exists from API 28; older releases read the int field.
    private int readVersionCode(PackageInfo packageInfo) {
        // The long version code is cast to int, so its upper 32 bits are dropped before reaching
        // AssetInstaller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) packageInfo.getLongVersionCode();
        return readVersionCodeLegacy(packageInfo);
    }

    @SuppressWarnings("deprecation")
    private int readVersionCodeLegacy(PackageInfo packageInfo) {
        return packageInfo.versionCode;
    }

    /**
     * Returns the first clip item as text, cut to 4096 chars with every non-ASCII char replaced by
     * '?', so "héllo" becomes "h?llo"; yields null when there is no clip or text, or when any
     * exception is thrown.
     */
    public String nativeReadClipboardAnsi() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard == null || !clipboard.hasPrimaryClip()) return null;
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return null;
            CharSequence text = clip.getItemAt(0).coerceToText(this);
            if (text == null) return null;
            StringBuilder safe = new StringBuilder();
            int maximum = Math.min(text.length(), 4096);
            for (int i = 0; i < maximum; ++i) {
                char current = text.charAt(i);
                safe.append(current <= 0x7F ? current : '?');
            }
            return safe.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * May be called from any thread, so the work moves to the UI thread; true finishes every
     * Activity in the task affinity, false only this one, and nothing happens if already
     * finishing.
     */
    public void nativeRequestSafeExit(boolean forceProcess) {
        Log.w(LOG_TAG, "original game requested Activity exit: force=" + forceProcess);
        runOnUiThread(() -> {
            if (isFinishing()) return;
            if (forceProcess) finishAffinity();
            else finish();
        });
    }

    /**
     * The dialog is built on the UI thread and skipped once the Activity is finishing or
     * destroyed, since showing it then could fail.
     */
    public void nativeShowHostError(String message, String title) {
        runOnUiThread(() -> {
            if (isFinishing() || destroyed.get()) return;
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
    }

    /**
     * Status messages are only logged, and stop once the Activity is destroyed.
     */
    private void report(final String message) {
        if (destroyed.get()) return;
        Log.i(LOG_TAG, message);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) immersive();
    }
    @Override protected void onResume() {
        super.onResume();
        immersive();
        activityResumed = true;
        // Resumes a prepared intro that has not ended; an unprepared player starts from its
        // prepared callback instead.
        if (introPrepared && !introComplete && openingPlayer != null) openingPlayer.start();
        Log.i(LOG_TAG, "onResume: nativeReady=" + nativeReady);
        if (nativeReady) surface.onHostResume();
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.i(LOG_TAG, "onNewIntent: reusing live Android CGame task");
    }
    @Override protected void onPause() {
        Log.i(LOG_TAG, "onPause: nativeReady=" + nativeReady);
        activityResumed = false;
        // Pauses only a playing intro, so a prepared but never started player is left alone.
        if (openingPlayer != null && !introComplete && openingPlayer.isPlaying()) openingPlayer.pause();
        if (nativeReady) surface.onHostPause();
        super.onPause();
    }
    @Override protected void onDestroy() {
        Log.i(LOG_TAG, "onDestroy: finishing=" + isFinishing()
                + ", configChange=" + isChangingConfigurations());
        // Set first so worker tasks and UI callbacks see the Activity as gone before players, the
        // surface and executors are torn down.
        destroyed.set(true);
        mainHandler.removeCallbacksAndMessages(null);
        releaseOpeningPlayer();
        if (nativeReady) surface.onHostDestroy();
        // shutdownNow interrupts running tasks; the asset task also checks destroyed before
        // setting its ready flag.
        worker.shutdownNow();
        introWorker.shutdownNow();
        super.onDestroy();
    }
    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w(LOG_TAG, "onTrimMemory level=" + level);
    }
    @Override public void onLowMemory() {
        super.onLowMemory();
        Log.w(LOG_TAG, "onLowMemory received");
    }
}
