package com.veldano.nexus.input;

/** Retry policy for pending resident-sprite restores. */
public final class AndroidResidentSpriteRestorePolicy {
    /** Minimum delay between two restore retries. */
    public static final long RETRY_INTERVAL_MS = 120L;
    /**
     * Matched as a prefix, so any detail after it in the message does not affect the check.
     */
    private static final String PENDING_PREFIX =
            "CGame context restore pending: resident sprite manifest did not finish";

    private AndroidResidentSpriteRestorePolicy() {}

    /** True when the error reports an unfinished resident-sprite restore. */
    public static boolean isPending(String error) {
        return error != null && error.startsWith(PENDING_PREFIX);
    }

    /** True when every condition holds and the next retry time has been reached. */
    public static boolean shouldRetry(boolean restorePending, boolean rebindRequired, boolean started,
                                      boolean surfaceReady, long nowMillis, long nextRetryMillis) {
        // A retry is due once nowMillis reaches nextRetryMillis, and equality already counts.
        return restorePending && rebindRequired && started && surfaceReady && nowMillis >= nextRetryMillis;
    }
}
