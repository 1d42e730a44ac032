package com.veldano.nexus.input;

/**
 * Tracks whether the preload still needs a context-bound attempt.
 *
 * <p>Only boolean state is kept: whether a preload is attached and whether an attempt is
 * currently running.</p>
 */
final class AndroidGlPreloadGate {
    private boolean attached;
    private boolean attempting;

    /**
     * Waits for a started view, installed assets and a ready surface. Never starts a second
     * attempt while one runs or after one succeeded.
     */
    boolean shouldAttempt(boolean started, boolean assetsInstalled, boolean surfaceReady) {
        return started && assetsInstalled && surfaceReady && !attached && !attempting;
    }

    void beginAttempt() {
        attempting = true;
    }

    void completeAttempt(boolean success) {
        // A failed attempt leaves attached false, so a later check may retry.
        attached = success;
        attempting = false;
    }

    void invalidate() {
        attached = false;
        attempting = false;
    }

    /** Invalidates only once the original game is no longer running. */
    void invalidateIfOriginalGameStopped(boolean gameRunning) {
        if (!gameRunning) invalidate();
    }
}
