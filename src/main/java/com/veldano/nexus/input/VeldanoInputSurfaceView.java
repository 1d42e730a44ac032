/*
 * A GLSurfaceView that is also its own renderer: it forwards GL lifecycle calls, frames and
 * touches to native code, and it connects the soft keyboard to a native text editor. The host
 * lifecycle methods set started and surfaceRebindRequired. The GL thread callbacks read these
 * flags to choose between a first preload, a rebind of the paused surface, or a timed retry while
 * resident sprites are still pending. The keyboard follows the native text state bits:
 * syncOriginalEditorKeyboard re-reads them after touches, editor actions and dismissals, then
 * shows or hides the IME and restarts input when the state changes.
 */
package com.veldano.nexus.input;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Debug;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class VeldanoInputSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Receives mirrored editor events; each text callback's password flag comes from bit 2 of the
     * native text state.
     */
    public interface LegacyChatPreviewListener {
        void onLegacyChatSnapshot(String committedText);
        void onLegacyChatCommit(String text, boolean passwordMode);
        void onLegacyChatComposition(String text, boolean passwordMode);
        void onLegacyChatDelete(int characters, boolean passwordMode);
        void onLegacyChatEditorState(boolean active, boolean multilineMode, boolean passwordMode);
        void onLegacyEditorDismissedByUser(boolean multilineMode);
    }
    private static final String LOG_TAG = "VeldanoEGL";

    /**
     * These fields are volatile because the UI-thread lifecycle methods and the GL thread
     * callbacks both read and write them.
     */
    private volatile RenderStatusListener listener;
    private volatile OriginalGameStateListener gameStateListener;
    private volatile LegacyChatPreviewListener chatPreviewListener;
    private volatile boolean assetInstallComplete;
    private volatile boolean started;
    private volatile boolean surfaceReady;
    private volatile boolean surfaceRebindRequired;
    /**
     * Counts the remaining re-polls while no editor is active; scheduleEditorSync only raises it,
     * and a sync that finds an active editor resets it to 0.
     */
    private int editorSyncAttempts;
    private boolean keyboardRequested;
    /**
     * Set when this view hides the keyboard itself, so the next onImeDismissedByUser is treated as
     * that hide and not as a user dismissal.
     */
    private boolean imeHideRequestedByClient;
    /**
     * After a cancel (action 3), sync keeps re-polling every 50 ms until native code reports the
     * editor inactive.
     */
    private boolean legacyCancelPending;
    /**
     * lastTextState and lastTextGeneration hold the values from the last sync and decide whether
     * restartInput is needed.
     */
    private int lastTextState;
    private int lastTextGeneration = -1;
    private long nextResidentRestoreRetryAtMs;
    private volatile boolean residentRestorePending;
    /**
     * -1 means nothing has been published; the lifecycle code resets it so the next frame
     * publishes the native UI state again.
     */
    private int publishedOriginalState = -1;
    /**
     * Gates preload and attach attempts; it is invalidated for each new surface, before each
     * rebind, and when assets arrive.
     */
    private final AndroidGlPreloadGate preloadGate = new AndroidGlPreloadGate();

    public interface RenderStatusListener { void onRenderStatus(String status); }
    public interface OriginalGameStateListener { void onOriginalGameState(int state); }

    /**
     * The EGL context is requested to survive pause. Continuous rendering makes onDrawFrame drive
     * every native frame and the state poll. Focusability lets requestFocus take the IME in touch
     * mode.
     */
    public VeldanoInputSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setRenderStatusListener(RenderStatusListener value) { listener = value; }
    public void setOriginalGameStateListener(OriginalGameStateListener value) { gameStateListener = value; }
    public void setLegacyChatPreviewListener(LegacyChatPreviewListener value) { chatPreviewListener = value; }

    /**
     * Sets up to 10 polls, the first after 80 ms; the forced restart gives the IME a fresh
     * InputConnection even if the state bits did not change.
     */
    public void requestLegacyEditorKeyboard() {
        // Force an InputConnection restart on the next sync that finds an active editor.
        forceKeyboardRestart = true;
        scheduleEditorSync(10, 80L);
    }

    /**
     * Cleared only by a sync that finds an active editor, so it survives syncs that find none.
     */
    private boolean forceKeyboardRestart;

    public void syncLegacyEditorAfterOverlayTouch() {
        scheduleEditorSync(8, 50L);
    }

    /**
     * Keeps the larger attempt count: with 3 pending, a call with 8 sets 8, and a call with 2
     * leaves 3. Each call posts one sync; further polls come from that sync re-posting itself.
     */
    private void scheduleEditorSync(int attempts, long delayMs) {
        if (attempts > editorSyncAttempts) editorSyncAttempts = attempts;
        postDelayed(this::syncOriginalEditorKeyboard, delayMs);
    }

    /**
     * Ignored unless this view asked for the keyboard. A hide this view caused only clears flags.
     * If the editor is already closed, it resyncs. Otherwise it notifies the listener and cancels
     * natively; if the cancel is refused, keyboardRequested stays true.
     */
    public void onImeDismissedByUser() {
        if (!keyboardRequested) return;
        if (imeHideRequestedByClient) {
            imeHideRequestedByClient = false;
            keyboardRequested = false;
            return;
        }
        final int state = VeldanoNativeInput.nativeLegacyTextState();
        if ((state & 1) == 0) {
            keyboardRequested = false;
            syncOriginalEditorKeyboard();
            return;
        }
        final LegacyChatPreviewListener previewListener = chatPreviewListener;
        if (previewListener != null) previewListener.onLegacyEditorDismissedByUser((state & 4) != 0);
        // Action 3 cancels the native editor.
        if (!VeldanoNativeInput.nativeLegacyTextAction(3)) return;
        keyboardRequested = false;
        // Stops the next syncs from treating the still-open editor as active until the cancel
        // takes effect in native code.
        legacyCancelPending = true;
        final LegacyChatPreviewListener editorListener = chatPreviewListener;
        if (editorListener != null) editorListener.onLegacyChatEditorState(false, false, false);
        scheduleEditorSync(10, 50L);
    }

    /**
     * Runs on the GL thread after each frame and acts only on a change. Example: previous 2, new
     * 0, and a status starting with "Original CGame frame failed:" while running with a surface;
     * the status is then logged as an error and reported.
     */
    private void reportOriginalGameStateIfChanged() {
        final int state = VeldanoNativeInput.nativeOriginalGameUiState();
        final int previousState = publishedOriginalState;
        if (state == previousState) return;
        publishedOriginalState = state;
        Log.i(LOG_TAG, "original CGame state transition: " + state);
        if (previousState > 0 && state == 0 && started && surfaceReady) {
            final String exitStatus = VeldanoNativeInput.nativeOriginalGameStartupStatus();
            if (exitStatus.startsWith("Original CGame frame failed:")) {
                Log.e(LOG_TAG, exitStatus);
                report(exitStatus);
            }
        }
        final OriginalGameStateListener gameListener = gameStateListener;
        // The started and surfaceReady check runs inside the posted lambda on the UI thread, so a
        // pause between the post and the run delivers 0.
        if (gameListener != null) post(() -> gameListener.onOriginalGameState(!started || !surfaceReady ? 0 : state));
    }

    /**
     * Every caller in this class runs on the GL thread, so the status listener is called there,
     * not on the UI thread.
     */
    private void report(final String status) {
        final RenderStatusListener statusListener = listener;
        if (statusListener != null) statusListener.onRenderStatus(status);
    }

    public void onHostCreate() {
        Log.i(LOG_TAG, "native host create/reset");
        VeldanoNativeInput.nativeReset();
    }

    /**
     * started is set before super.onResume so the GL callbacks that follow see it. The queued
     * rebind returns at once unless a pause flagged one and a surface exists.
     */
    public void onHostResume() {
        Log.i(LOG_TAG, "native host resume");
        VeldanoNativeInput.nativeResume();
        started = true;
        super.onResume();
        queueEvent(this::rebindPausedSurfaceOnGlThread);
    }

    /**
     * Attaching needs an Activity context and the holder's current Surface; any other context
     * counts as a failed bind. The gate records the attempt, so a later preload does not repeat
     * it.
     */
    private void rebindPausedSurfaceOnGlThread() {
        if (!surfaceRebindRequired || !started || !surfaceReady) return;
        preloadGate.invalidate();
        preloadGate.beginAttempt();
        final boolean bound = getContext() instanceof Activity
                && VeldanoNativeInput.nativeAttachHostPlatform((Activity) getContext(), getHolder().getSurface());
        preloadGate.completeAttempt(bound);
        final String exitStatus = VeldanoNativeInput.nativeOriginalGameStartupStatus();
        Log.i(LOG_TAG, "paused CGame surface rebind: " + (bound ? "BOUND" : "FAILED") + "; " + exitStatus);
        report("Native platform resume: " + (bound ? "BOUND" : "NOT READY") + "\n" + exitStatus);
        // After a successful bind, the next frame republishes the game UI state.
        if (bound) publishedOriginalState = -1;
        // While resident sprites are still pending, the frame loop retries the bind after a short delay.
        residentRestorePending = !bound && AndroidResidentSpriteRestorePolicy.isPending(exitStatus);
        // The next retry becomes due RETRY_INTERVAL_MS after this attempt; onDrawFrame compares
        // against it.
        nextResidentRestoreRetryAtMs = SystemClock.uptimeMillis() + AndroidResidentSpriteRestorePolicy.RETRY_INTERVAL_MS;
        // Keep the rebind pending until it succeeds.
        surfaceRebindRequired = !bound;
    }

    /**
     * The listener hears state 0 at once on the caller's thread. The started check makes repeated
     * pauses call super.onPause only once. surfaceRebindRequired sends the next resume or surface
     * change down the rebind path instead of the preload path.
     */
    public void onHostPause() {
        // Pausing keeps the native game session alive; only rendering and the keyboard stop.
        Log.i(LOG_TAG, "native host pause; preserving live CGame session");
        final OriginalGameStateListener gameListener = gameStateListener;
        if (gameListener != null) gameListener.onOriginalGameState(0);
        publishedOriginalState = -1;
        VeldanoNativeInput.nativePause();
        residentRestorePending = false;
        if (started) {
            started = false;
            surfaceRebindRequired = true;
            super.onPause();
        }
        if (keyboardRequested) {
            final InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        keyboardRequested = false;
        // A zero state makes the next active editor trigger restartInput.
        lastTextState = 0;
    }

    /**
     * Pauses first if still running, so rendering stops before native destruction.
     */
    public void onHostDestroy() {
        if (started) onHostPause();
        VeldanoNativeInput.nativeDestroy();
        listener = null;
        gameStateListener = null;
    }

    /**
     * The flag is set first, so a later onSurfaceChanged can preload even when the host is not
     * started yet. The queued task invalidates the gate so the new asset state gets a fresh
     * attempt.
     */
    public void onAssetsReady() {
        Log.i(LOG_TAG, "assets ready; scheduling original EGL preload");
        assetInstallComplete = true;
        if (!started) return;
        queueEvent(() -> {
            if (started && surfaceReady) {
                preloadGate.invalidate();
                preloadOnGlThread();
            }
        });
    }

    /**
     * The gate decides from started, the asset flag and surface readiness. The report looks like
     * "<preload status>\nNative platform host: BOUND\n<startup status>".
     */
    private void preloadOnGlThread() {
        if (!preloadGate.shouldAttempt(started, assetInstallComplete, surfaceReady)) return;
        preloadGate.beginAttempt();
        final String status = VeldanoNativeInput.nativeGlPreload();
        final boolean platformReady = getContext() instanceof Activity
                && VeldanoNativeInput.nativeAttachHostPlatform((Activity) getContext(), getHolder().getSurface());
        preloadGate.completeAttempt(platformReady);
        final String exitStatus = VeldanoNativeInput.nativeOriginalGameStartupStatus();
        if (platformReady) Log.i(LOG_TAG, "original CGame host attached: " + exitStatus);
        else Log.e(LOG_TAG, "original CGame host NOT attached: " + exitStatus + "; preload=" + status);
        report(status + "\nNative platform host: " + (platformReady ? "BOUND" : "NOT READY")
                + "\n" + exitStatus);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        preloadGate.invalidate();
        residentRestorePending = false;
        publishedOriginalState = -1;
        surfaceReady = true;
        final String status = VeldanoNativeInput.nativeGlCreated();
        Log.i(LOG_TAG, "EGL surface/context created: " + status);
        report(status);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        VeldanoNativeInput.nativeSurface(width, height);
        final String status = VeldanoNativeInput.nativeGlResized(width, height);
        Log.i(LOG_TAG, "EGL surface resize " + width + "x" + height + ": " + status);
        if (surfaceRebindRequired) {
            rebindPausedSurfaceOnGlThread();
            return;
        }
        // Allow a fresh preload once the original game is no longer active.
        preloadGate.invalidateIfOriginalGameStopped(VeldanoNativeInput.nativeOriginalGameActive());
        report(status);
        preloadOnGlThread();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        final long nowMs = SystemClock.uptimeMillis();
        if (AndroidResidentSpriteRestorePolicy.shouldRetry(residentRestorePending, surfaceRebindRequired,
                started, surfaceReady, nowMs, nextResidentRestoreRetryAtMs)) {
            rebindPausedSurfaceOnGlThread();
        }

        // Log slow frames; the timing excludes the eglSwapBuffers done by GLSurfaceView.
        final long wallStartNs = SystemClock.elapsedRealtimeNanos();
        final long cpuStartNs = Debug.threadCpuTimeNanos();
        VeldanoNativeInput.nativeGlRenderFrame();
        reportOriginalGameStateIfChanged();
        final double wallMs = (SystemClock.elapsedRealtimeNanos() - wallStartNs) / 1_000_000.0;
        if (wallMs >= 33.4) {
            final double cpuMs = (Debug.threadCpuTimeNanos() - cpuStartNs) / 1_000_000.0;
            Log.w(LOG_TAG, String.format(Locale.US,
                    "FRAME_CALLBACK wall=%.2f cpu=%.2f gap=%.2f "
                            + "(excludes GLSurfaceView eglSwapBuffers)",
                    wallMs, cpuMs, wallMs - cpuMs));
        }
    }

    /**
     * Bit 1 of the native text state marks an active editor.
     */
    @Override public boolean onCheckIsTextEditor() {
        return (VeldanoNativeInput.nativeLegacyTextState() & 1) != 0;
    }

    /**
     * The state is read once here, so multiline and secure stay fixed for this connection; that is
     * why sync calls restartInput when the state changes. Multiline takes precedence: state 7
     * gives a multi-line type with Send and no password variation, while state 3 gives a password
     * type with Done.
     */
    @Override public InputConnection onCreateInputConnection(final EditorInfo attrs) {
        // Text state bits: 1 = editor active, 2 = password, 4 = multiline.
        final int state = VeldanoNativeInput.nativeLegacyTextState();
        final boolean multiline = (state & 4) != 0;
        final boolean secure = (state & 2) != 0;
        attrs.inputType = (multiline
                ? InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : secure ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        attrs.imeOptions = (multiline ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_DONE)
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // With fullEditor false there is no mirrored editable buffer; each edit goes straight to
        // native code.
        return new BaseInputConnection(this, false) {
            // Holds the last composing text so finishComposingText can commit it.
            private String composing = "";
            // Clears the composing text before committing; the listener hears only commits that
            // native code accepted.
            @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                final String value = text == null ? "" : text.toString();
                composing = "";
                final boolean accepted = VeldanoNativeInput.nativeLegacyTextCommit(value, false);
                final LegacyChatPreviewListener listener = chatPreviewListener;
                if (accepted && listener != null) listener.onLegacyChatCommit(value, secure);
                return accepted;
            }
            @Override public boolean setComposingText(CharSequence text, int newCursorPosition) {
                final String value = text == null ? "" : text.toString();
                // Composing text is sent with composing=true. finishComposingText commits it as
                // it stands.
                composing = value;
                final boolean accepted = VeldanoNativeInput.nativeLegacyTextCommit(value, true);
                final LegacyChatPreviewListener listener = chatPreviewListener;
                if (accepted && listener != null) listener.onLegacyChatComposition(value, secure);
                return accepted;
            }
            // With no composing text this commits an empty string.
            @Override public boolean finishComposingText() {
                return commitText(composing, 1);
            }
            // Each character is a separate native action, capped at 1024 per direction. The result
            // is true only if every action succeeded. Example: before=3 and after=0 gives three
            // action 0 calls, then onLegacyChatDelete(3, secure); forward deletes are never
            // reported.
            @Override public boolean deleteSurroundingText(int before, int after) {
                boolean accepted = true;
                // Action 0 deletes before the cursor, action 1 after it.
                for (int i = 0; i < before && i < 1024; i++) accepted &=
                        VeldanoNativeInput.nativeLegacyTextAction(0);
                for (int i = 0; i < after && i < 1024; i++) accepted &=
                        VeldanoNativeInput.nativeLegacyTextAction(1);
                final LegacyChatPreviewListener listener = chatPreviewListener;
                if (accepted && before > 0 && listener != null) listener.onLegacyChatDelete(before, secure);
                return accepted;
            }
            // actionCode is ignored; every IME action becomes native action 2, the same as Enter.
            @Override public boolean performEditorAction(int actionCode) {
                final boolean accepted = VeldanoNativeInput.nativeLegacyTextAction(2);
                // Re-check the editor state once the native action has been applied.
                postDelayed(VeldanoInputSurfaceView.this::syncOriginalEditorKeyboard, 50L);
                return accepted;
            }
            // Key downs mapped to editor actions are consumed. Every key up returns true without
            // reaching super. Other downs fall through to the default dispatch.
            @Override public boolean sendKeyEvent(KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && dispatchLegacyEditKey(event.getKeyCode())) return true;
                return event.getAction() == KeyEvent.ACTION_UP || super.sendKeyEvent(event);
            }
        };
    }

    /**
     * Does nothing unless bit 1 is set. Backspace is reported as a single-character delete that
     * uses the password flag from the same state read.
     */
    private boolean dispatchLegacyEditKey(int keyCode) {
        final int state = VeldanoNativeInput.nativeLegacyTextState();
        if ((state & 1) == 0) return false;
        final int action;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL: action = 0; break;
            case KeyEvent.KEYCODE_FORWARD_DEL: action = 1; break;
            case KeyEvent.KEYCODE_ENTER: action = 2; break;
            case KeyEvent.KEYCODE_ESCAPE: action = 3; break;
            case KeyEvent.KEYCODE_TAB: action = 4; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: action = 5; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: action = 6; break;
            case KeyEvent.KEYCODE_MOVE_HOME: action = 7; break;
            case KeyEvent.KEYCODE_MOVE_END: action = 8; break;
            default: return false;
        }
        final boolean accepted = VeldanoNativeInput.nativeLegacyTextAction(action);
        if (accepted && action == 0) {
            final LegacyChatPreviewListener listener = chatPreviewListener;
            if (listener != null) listener.onLegacyChatDelete(1, (state & 2) != 0);
        }
        if (accepted && (action == 2 || action == 3 || action == 4)) {
            // These actions can close or move the editor; re-check it shortly afterwards.
            postDelayed(VeldanoInputSurfaceView.this::syncOriginalEditorKeyboard, 50L);
        }
        return accepted;
    }

    /**
     * Hardware keys take the same mapping as IME key events before normal handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return dispatchLegacyEditKey(keyCode) || super.onKeyDown(keyCode, event);
    }

    /**
     * With no InputMethodManager it stops without re-posting. While a cancel is pending, it
     * re-polls every 50 ms without using attempts. The snapshot is sent only for an active editor
     * that is not in password mode.
     */
    private void syncOriginalEditorKeyboard() {
        final int state = VeldanoNativeInput.nativeLegacyTextState();
        final int generation = VeldanoNativeInput.nativeLegacyTextGeneration();
        final InputMethodManager manager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) return;
        if (legacyCancelPending && (state & 1) != 0) {
            postDelayed(this::syncOriginalEditorKeyboard, 50L);
            return;
        }
        legacyCancelPending = false;
        final boolean multiline = (state & 4) != 0;
        final boolean password = (state & 2) != 0;
        final LegacyChatPreviewListener previewListener = chatPreviewListener;
        if (previewListener != null) {
            previewListener.onLegacyChatEditorState((state & 1) != 0, multiline, password);
        }
        final boolean sendSnapshot = previewListener != null
                && (state & 1) != 0
                && (state & 2) == 0;
        if (sendSnapshot) {
            previewListener.onLegacyChatSnapshot(VeldanoNativeInput.nativeLegacyChatPreview());
        }

        final boolean active = (state & 1) != 0;
        if (active) {
            imeHideRequestedByClient = false;
            requestFocus();
            // Restarts input when the state bits or the editor generation change, when a restart
            // is forced, or when the keyboard has not been shown yet.
            if (lastTextState != state || lastTextGeneration != generation || forceKeyboardRestart || !keyboardRequested) {
                manager.restartInput(this);
            }
            manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
            keyboardRequested = true;
            editorSyncAttempts = 0;
        } else if (keyboardRequested) {
            imeHideRequestedByClient = true;
            manager.hideSoftInputFromWindow(getWindowToken(), 0);
            keyboardRequested = false;
        }
        if (active) forceKeyboardRestart = false;
        lastTextGeneration = generation;
        lastTextState = state;
        // Example: a sync scheduled with 8 attempts polls up to 8 more times at 50 ms intervals
        // while no editor is active, and stops early once one is found.
        if (!active && editorSyncAttempts > 0) {
            editorSyncAttempts--;
            postDelayed(this::syncOriginalEditorKeyboard, 50L);
        }
    }

    /**
     * Down and up events send only the changed pointer, while move sends every pointer. Cancel
     * sends id -1 at (0, 0). Returning true keeps the gesture's later events coming to this view.
     */
    @Override public boolean onTouchEvent(final MotionEvent event) {
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        // Native touch actions: 0 = down, 1 = move, 2 = up, 3 = cancel.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                VeldanoNativeInput.nativeTouch(0,
                        event.getPointerId(index), event.getX(index), event.getY(index));
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    VeldanoNativeInput.nativeTouch(1,
                            event.getPointerId(i), event.getX(i), event.getY(i));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                VeldanoNativeInput.nativeTouch(2,
                        event.getPointerId(index), event.getX(index), event.getY(index));
                // A release can open an editor in native code; re-check the keyboard afterwards.
                scheduleEditorSync(8, 50L);
                return true;
            case MotionEvent.ACTION_CANCEL:
                VeldanoNativeInput.nativeTouch(3, -1, 0f, 0f);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
