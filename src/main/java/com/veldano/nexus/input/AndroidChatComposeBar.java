/*
 * Shows a single-line, non-clickable strip with a mode label and the text being typed; it stays
 * GONE until an editor is activated. setLegacyEditorActive drives visibility and decides when to
 * clear text, while commit, compose and deleteBefore act only while the strip is visible and then
 * re-render. Text is kept as two strings, committed and composing, which render joins. In password
 * mode, commit and compose store bullets in place of the typed characters.
 * retainTextOnNextActivation sets a one-shot flag that spares the committed text from the next
 * clear.
 */
package com.veldano.nexus.input;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Small keyboard-bottom display for the legacy text editor.
 *
 * <p>It does not edit anything itself; it only shows the active input target (chat, input or
 * password) together with the committed and the in-progress composed text. Password input is
 * shown masked.</p>
 */
public final class AndroidChatComposeBar extends LinearLayout {
    private final TextView label;
    private final TextView text;
    /**
     * One-shot flag: only an activation call resets it, so a deactivation in between keeps both
     * the text and the flag.
     */
    private boolean retainTextOnNextActivation;
    private String committed = "";
    private String composing = "";
    /**
     * Mirrors the password mode of the current session; it drives masking and detects a switch
     * between modes.
     */
    private boolean hidden;

    public AndroidChatComposeBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(14), dp(7), dp(14), dp(7));
        setClickable(false);
        setFocusable(false);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6000000);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), 0x6695BBD8);
        setBackground(background);

        label = new TextView(context);
        label.setText("CHAT");
        label.setTextColor(0xFFE3B74B);
        label.setTextSize(12f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        addView(label, new LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT));

        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(17f);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTypeface(Typeface.MONOSPACE);
        // Zero width with weight 1 lets the text take all space left after the 48dp label.
        addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Starts hidden, so edits are ignored until the first activation.
        setVisibility(GONE);
    }

    public void setLegacyEditorActive(boolean active, boolean chatMode, boolean password) {
        if (!active) {
            if (!retainTextOnNextActivation) {
                committed = "";
            }
            composing = "";
            hidden = false;
            setVisibility(GONE);
            return;
        }
        // A visible chat bar that is reactivated with password=true counts as fresh, so plain text
        // is cleared instead of being mixed with bullets, unless retention was requested.
        boolean freshEditor = getVisibility() != VISIBLE || hidden != password;
        if (freshEditor) {
            if (!retainTextOnNextActivation) {
                committed = "";
            }
            retainTextOnNextActivation = false;
            composing = "";
            setVisibility(VISIBLE);
        } else {
            retainTextOnNextActivation = false;
        }
        hidden = password;
        label.setText(password ? "PASSWORD" : chatMode ? "CHAT" : "INPUT");
        render();
    }

    /** Keeps the committed text when the editor is next hidden or activated. */
    public void retainTextOnNextActivation() {
        retainTextOnNextActivation = true;
    }

    /** Replaces the committed text with a snapshot of the native chat buffer. */
    public void setNativeChatSnapshot(String nativeChatText) {
        committed = nativeChatText == null ? "" : nativeChatText;
        composing = "";
        if (getVisibility() == VISIBLE) render();
    }

    public void commit(String inserted) {
        if (getVisibility() != VISIBLE || inserted == null || inserted.isEmpty()) return;
        // Masking keeps the length, so "ab" becomes two bullets and deleteBefore still removes one
        // bullet per character.
        committed += hidden ? mask(inserted.length()) : inserted;
        composing = "";
        render();
    }

    public void compose(String preedit) {
        if (getVisibility() != VISIBLE) return;
        composing = preedit == null ? "" : hidden ? mask(preedit.length()) : preedit;
        render();
    }

    public void deleteBefore(int charCount) {
        if (getVisibility() != VISIBLE || charCount <= 0) return;
        // Deletion hits only the composing text while any exists; with composing "ab" and a count
        // of 3, composing becomes empty and the committed text stays intact.
        if (!composing.isEmpty()) {
            composing = composing.substring(0, Math.max(0, composing.length() - charCount));
        } else {
            committed = committed.substring(0, Math.max(0, committed.length() - charCount));
        }
        render();
    }

    private void render() {
        String shown = committed + composing;
        // The caret is appended only when nothing is being composed; empty text shows a grey
        // placeholder.
        text.setText(shown.isEmpty() ? "Type…" : shown + (composing.isEmpty() ? "|" : ""));
        text.setTextColor(shown.isEmpty() ? 0xFFB0B8C0 : Color.WHITE);
    }

    private String mask(int length) {
        StringBuilder builder = new StringBuilder(Math.max(0, length));
        for (int index = 0; index < length; index++) builder.append('•');
        return builder.toString();
    }

    private int dp(int value) {
        // For example, 14dp at density 2.0 gives 28 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
