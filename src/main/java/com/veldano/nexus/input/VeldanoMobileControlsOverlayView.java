/*
 * Draws a touch-control overlay and tracks which pointer holds each control. The controls are a
 * joystick, an attack button, a ring of hotkeys, a row of action buttons and a utility row that
 * opens from a menu button. Each touch is first hit-tested by the updateVisual methods, which
 * update pressed and toggle state, and is then passed to nativeTouch with a small action code and
 * its raw pixel coordinates. Positions live in a logical 800x600 space: layout constants are
 * design units scaled by layoutUnit() and anchored to a screen edge, while inside() and the
 * drawing helpers convert back to pixels so circles stay round. Outside code pushes visibility,
 * magic targeting, stick and attack state, combat mode and the hotkey mask through the setters,
 * and each setter redraws.
 */
package com.veldano.nexus.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

public final class VeldanoMobileControlsOverlayView extends View {
    /**
     * One Paint is shared by every drawing helper, so each helper sets the color, style, typeface
     * or shader it relies on before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Typeface fontAwesome;
    /**
     * Gates both touch handling and drawing; while false, onTouchEvent returns false so touches
     * fall through, and onDraw paints nothing.
     */
    private boolean gameplayVisible = false;
    /**
     * While true, the joystick, attack, pickup and hotkey controls are neither drawn nor
     * claimable, and touches on their areas are only forwarded to native code.
     */
    private boolean magicTargetingActive = false;
    private boolean attackHeld = false;
    /**
     * Flipped by each new press of the running button and cleared only by
     * setGameplayVisible(false); a cancelled gesture keeps it.
     */
    private boolean runningOn = false;
    private boolean combatMode = false;
    /**
     * Only the low seven bits are kept, one per hotkey slot; a set bit marks that slot as filled.
     */
    private int hotkeyItemMask = 0;
    private Runnable chatInputRequested;
    private Runnable legacyEditorSyncRequested;
    /**
     * Normalized stick deflection in [-1, 1] per axis, with positive y pointing down; the
     * joystickX() and joystickY() methods return the stick center instead.
     */
    private float joystickX = 0f;
    private float joystickY = 0f;

    /**
     * Each of these holds the id of the pointer that owns the control, or -1 when free. A pointer
     * claims at most one control per down, and a control held by another pointer is skipped, so
     * the touch falls through to the next check.
     */
    private int joystickPointer = -1;
    private int attackPointer = -1;
    private int runningPointer = -1;
    private int pickupPointer = -1;
    private int menuPointer = -1;
    private int settingsPointer = -1;
    private int marketplacePointer = -1;
    private int luckyRollPointer = -1;
    private int friendPointer = -1;
    private int guildPointer = -1;
    private int achievementsPointer = -1;
    private int partyPointer = -1;
    private int itemListPointer = -1;
    private int combatPointer = -1;
    private int chatPointer = -1;
    /**
     * Toggled by the menu button; cleared when one of the row's buttons is pressed, when another
     * touch is handled while the row is open, and by clearButtonPresses().
     */
    private boolean utilityMenuOpen = false;
    /**
     * Slot i pairs with HOTKEY_DX[i] and HOTKEY_DY[i].
     */
    private final int[] hotkeyPointers = new int[] { -1, -1, -1, -1, -1, -1, -1 };

    /**
     * Radii and offsets are design units multiplied by layoutUnit(), so they scale with the
     * screen; the *_LEFT, *_RIGHT, *_TOP and *_BOTTOM values are distances in from that edge.
     */
    private static final float JOYSTICK_HIT_RADIUS = 120f;
    private static final float JOYSTICK_TRAVEL = 55f;
    private static final float JOYSTICK_KNOB_RADIUS = 48f;
    private static final float ATTACK_RADIUS = 100f;
    private static final float ACTION_RADIUS = 28f;
    private static final float SETTINGS_RADIUS = 28f;
    private static final float HOTKEY_RADIUS = 34f;
    private static final float JOYSTICK_LEFT = 145f;
    private static final float JOYSTICK_BOTTOM = 150f;
    private static final float ATTACK_RIGHT = 139f;
    private static final float ATTACK_BOTTOM = 173f;
    private static final float MENU_RIGHT = 93f;
    private static final float MENU_TOP = 42f;
    private static final float SETTINGS_RIGHT = 157f;
    private static final float MARKETPLACE_RIGHT = 221f;
    private static final float LUCKY_ROLL_RIGHT = 285f;
    private static final float PARTY_RIGHT = 349f;
    private static final float FRIEND_RIGHT = 413f;
    private static final float GUILD_RIGHT = 477f;
    private static final float ACHIEVEMENTS_RIGHT = 541f;
    private static final float ITEM_LIST_RIGHT = 605f;
    /**
     * Unlike the other layout values, this one is used directly as a logical y, so the action row
     * sits at 246/600 of the height whatever the aspect ratio.
     */
    private static final float GUIDE_MAP_ACTION_Y = 246f;
    private static final float CHAT_RIGHT = 130f;
    private static final float CHAT_TOP = 150f;
    private static final int CONTROL_EDGE_COLOR = 0xAFD2E6FA;
    private static final int HOTKEY_FILL_COLOR = 0x4D000000;

    /**
     * Offsets of the seven hotkey centers from the attack center. The first three share a row
     * below it, and the rest arc up around its left and top.
     */
    private static final float[] HOTKEY_DX = new float[] { -318f, -234f, -150f, -157f, -123f, -55f, 28f };
    private static final float[] HOTKEY_DY = new float[] { 55f, 55f, 55f, -28f, -103f, -150f, -158f };

    /**
     * Loads the icon font once from the app assets. setWillNotDraw(false) ensures that onDraw
     * runs, and the view stays clickable but never takes focus.
     */
    public VeldanoMobileControlsOverlayView(Context context) {
        super(context);
        fontAwesome = Typeface.createFromAsset(context.getAssets(), "fonts/fa-solid-900.ttf");
        setClickable(true);
        setFocusable(false);
        setWillNotDraw(false);
    }

    /**
     * Hiding also drops every held control, the running toggle and the open menu, so nothing is
     * still pressed when the controls come back.
     */
    public void setGameplayVisible(boolean visible) {
        gameplayVisible = visible;
        if (!visible) {
            attackHeld = false;
            runningOn = false;
            joystickX = 0f;
            joystickY = 0f;
            joystickPointer = -1;
            clearButtonPresses();
        }
        invalidate();
    }

    public void setMagicTargetingActive(boolean active) {
        // The early return keeps a repeated call from wiping held controls. Activation releases
        // only the controls that onDraw hides while targeting, while menu, running, combat and
        // chat keep their pointers; deactivation only redraws.
        if (magicTargetingActive == active) return;
        magicTargetingActive = active;
        if (active) {
            attackHeld = false;
            joystickX = 0f;
            joystickY = 0f;
            joystickPointer = -1;
            attackPointer = -1;
            pickupPointer = -1;
            for (int i = 0; i < hotkeyPointers.length; i++) hotkeyPointers[i] = -1;
        }
        invalidate();
    }

    /**
     * Overwrites the displayed stick and attack state, clamped to the same [-1, 1] range that
     * updateJoystick() produces. Pointer ownership is untouched, so the next move of a held
     * joystick pointer replaces these values.
     */
    public void setControlState(float joystickX, float joystickY, boolean attackHeld, boolean fixedRunning) {
        this.joystickX = Math.max(-1f, Math.min(1f, joystickX));
        this.joystickY = Math.max(-1f, Math.min(1f, joystickY));
        this.attackHeld = attackHeld;
        invalidate();
    }

    public void setServerCombatMode(boolean combatMode) {
        this.combatMode = combatMode;
        invalidate();
    }

    public void setHotkeyItemMask(int itemMask) {
        // For example, 0x85 becomes 0x05, which marks slots 0 and 2 as filled.
        hotkeyItemMask = itemMask & 0x7f;
        invalidate();
    }

    public void setChatInputRequestedListener(Runnable listener) {
        chatInputRequested = listener;
    }

    public void setLegacyEditorSyncRequestedListener(Runnable listener) {
        legacyEditorSyncRequested = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch reach views underneath, and nothing is forwarded to
        // native code.
        if (!gameplayVisible) return false;
        int action = event.getActionMasked();
        // For the DOWN and UP variants, the action index picks the pointer that changed; MOVE
        // ignores it.
        int index = event.getActionIndex();
        // Native touch actions: 0 down, 1 move, 2 up, 3 cancel.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Local hit-testing runs before forwarding, and the native call receives the
                // unconverted pixel coordinates.
                updateVisualDown(event.getPointerId(index), event.getX(index), event.getY(index));
                VeldanoNativeInput.nativeTouch(0, event.getPointerId(index), event.getX(index), event.getY(index));
                return true;
            case MotionEvent.ACTION_MOVE:
                // A MOVE event carries every active pointer, so each one is forwarded, but only
                // the joystick pointer changes local state.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    updateVisualMove(event.getPointerId(i), event.getX(i), event.getY(i));
                    VeldanoNativeInput.nativeTouch(1, event.getPointerId(i), event.getX(i), event.getY(i));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                updateVisualUp(event.getPointerId(index));
                VeldanoNativeInput.nativeTouch(2, event.getPointerId(index), event.getX(index), event.getY(index));
                // Runs after the native layer has seen the release, on every finger lift,
                // including lifts of fingers that held no control.
                if (legacyEditorSyncRequested != null) legacyEditorSyncRequested.run();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Resets held state as hiding does, but keeps runningOn and gameplay visibility;
                // the native call gets code 3 with pointer -1 and zero coordinates.
                attackHeld = false;
                joystickX = 0f;
                joystickY = 0f;
                joystickPointer = -1;
                clearButtonPresses();
                invalidate();
                VeldanoNativeInput.nativeTouch(3, -1, 0f, 0f);
                return true;
            default:
                return false;
        }
    }

    private float logicalX(float screenX) {
        // Returns 0 before layout so that a zero width is never divided by; at width 1600, pixel
        // 400 maps to logical 200.
        return getWidth() > 0 ? screenX * 800f / getWidth() : 0f;
    }

    private float logicalY(float screenY) {
        return getHeight() > 0 ? screenY * 600f / getHeight() : 0f;
    }

    private float layoutUnit() {
        // Takes the smaller axis ratio so that design distances keep their proportions; at
        // 1600x900 it is min(2.0, 1.5) = 1.5. controlScale() computes the same value.
        return Math.min(getWidth() / 800f, getHeight() / 600f);
    }

    private float fromLeft(float designX) {
        return logicalX(designX * layoutUnit());
    }

    private float fromRight(float designX) {
        // At 1600x900, fromRight(139) = (1600 - 208.5) * 800 / 1600 = 695.75 logical.
        return logicalX(getWidth() - designX * layoutUnit());
    }

    private float fromTop(float designY) {
        return logicalY(designY * layoutUnit());
    }

    private float fromBottom(float designY) {
        // At 1600x900, fromBottom(173) = (900 - 259.5) * 600 / 900 = 427 logical.
        return logicalY(getHeight() - designY * layoutUnit());
    }

    /**
     * Gives the stick center, not its deflection; at 1600x900 the center is about (108.75, 450)
     * logical.
     */
    private float joystickX() {
        return fromLeft(JOYSTICK_LEFT);
    }

    private float joystickY() {
        return fromBottom(JOYSTICK_BOTTOM);
    }

    private float attackX() {
        return fromRight(ATTACK_RIGHT);
    }

    private float attackY() {
        return fromBottom(ATTACK_BOTTOM);
    }

    private float menuX() {
        return fromRight(MENU_RIGHT);
    }

    private float menuY() {
        return fromTop(MENU_TOP);
    }

    private float settingsX() {
        return fromRight(SETTINGS_RIGHT);
    }

    private float marketplaceX() {
        return fromRight(MARKETPLACE_RIGHT);
    }

    private float luckyRollX() {
        return fromRight(LUCKY_ROLL_RIGHT);
    }

    private float partyX() {
        return fromRight(PARTY_RIGHT);
    }

    private float friendX() {
        return fromRight(FRIEND_RIGHT);
    }

    private float guildX() {
        return fromRight(GUILD_RIGHT);
    }

    private float achievementsX() {
        return fromRight(ACHIEVEMENTS_RIGHT);
    }

    private float itemListX() {
        return fromRight(ITEM_LIST_RIGHT);
    }

    private float menuRowOneY() {
        return menuY();
    }

    private float actionRowLeftX() {
        // The row starts 30 logical units (30/800 of the width) in, plus one button radius in
        // design units; at 1600x900 that is 60 + 42 = 102 pixels, or 51 logical.
        return logicalX(getWidth() * 30f / 800f + layoutUnit() * ACTION_RADIUS);
    }

    private float actionRowStep() {
        // This is the spacing between the running, combat and chat centers. At 1600x900, 64 design
        // units are 96 pixels or 48 logical, which puts combat at 99 and chat at 147.
        return logicalX(64f * layoutUnit());
    }

    private float runningX() {
        return actionRowLeftX();
    }

    private float combatX() {
        return actionRowLeftX() + actionRowStep();
    }

    private float chatX() {
        return actionRowLeftX() + actionRowStep() * 2f;
    }

    private float combatY() {
        return GUIDE_MAP_ACTION_Y;
    }

    private float chatY() {
        return GUIDE_MAP_ACTION_Y;
    }

    private float runningY() {
        return GUIDE_MAP_ACTION_Y;
    }

    private float pickupX() {
        return hotkeyX(1);
    }

    private float pickupY() {
        // The 64 is in logical units without layoutUnit(), so pickup sits 64/600 of the height
        // above hotkey 1.
        return hotkeyY(1) - 64f;
    }

    private float hotkeyX(int index) {
        // At 1600x900, slot 0 lands at 695.75 + (-318 * 1.5 * 0.5) = 457.25 logical x, and at 427
        // + 55 = 482 logical y.
        return attackX() + logicalX(HOTKEY_DX[index] * layoutUnit());
    }

    private float hotkeyY(int index) {
        return attackY() + logicalY(HOTKEY_DY[index] * layoutUnit());
    }

    /**
     * Compares in pixels rather than logical units, because logical space stretches unevenly; with
     * the radius scaled by the uniform factor, the hit circle stays round on screen. At scale 1.5,
     * a hotkey accepts touches within 51 pixels of its center.
     */
    private boolean inside(float x, float y, float cx, float cy, float radius) {
        float dx = screenX(x) - screenX(cx);
        float dy = screenY(y) - screenY(cy);
        float scaledRadius = radius * controlScale();
        return dx * dx + dy * dy <= scaledRadius * scaledRadius;
    }

    private void updateVisualDown(int pointerId, float rawX, float rawY) {
        float x = logicalX(rawX);
        float y = logicalY(rawY);
        // The checks form a priority chain in which the first free control that matches claims the
        // pointer, so the order settles overlapping areas. While targeting, touches on the hidden
        // controls stop here. Attack is hit-tested at radius 104, slightly larger than its drawn
        // 100.
        if (magicTargetingActive
                && (inside(x, y, joystickX(), joystickY(), JOYSTICK_HIT_RADIUS)
                || inside(x, y, attackX(), attackY(), 104f)
                || inside(x, y, pickupX(), pickupY(), ACTION_RADIUS)
                || isHotkeyAt(x, y))) {
            return;
        }
        // The menu toggle is checked before the row, so tapping it while the row is open closes
        // the row.
        if (menuPointer == -1 && inside(x, y, menuX(), menuY(), ACTION_RADIUS)) {
            menuPointer = pointerId;
            utilityMenuOpen = !utilityMenuOpen;
            invalidate();
        } else if (utilityMenuOpen && settingsPointer == -1 && inside(x, y, settingsX(), menuRowOneY(), SETTINGS_RADIUS)) {
            settingsPointer = pointerId;
            utilityMenuOpen = false;
            invalidate();
        } else if (utilityMenuOpen && marketplacePointer == -1 && inside(x, y, marketplaceX(), menuRowOneY(), ACTION_RADIUS)) {
            marketplacePointer = pointerId;
            utilityMenuOpen = false;
            invalidate();
        } else if (utilityMenuOpen && luckyRollPointer == -1 && inside(x, y, luckyRollX(), menuRowOneY(), ACTION_RADIUS)) {
            luckyRollPointer = pointerId;
            utilityMenuOpen = false;
            invalidate();
        } else if (utilityMenuOpen && partyPointer == -1 && inside(x, y, partyX(), menuRowOneY(), ACTION_RADIUS)) {
            partyPointer = pointerId;
            utilityMenuOpen = false;
            invalidate();
        } else if (utilityMenuOpen && friendPointer == -1 && inside(x, y, friendX(), menuRowOneY(), ACTION_RADIUS)) {
            friendPointer = pointerId;
            utilityMenuOpen = false;
            invalidate();
        } else if (utilityMenuOpen && guildPointer == -1 && inside(x, y, guildX(), menuRowOneY(), ACTION_RADIUS)) {
            guildPointer = pointerId;
            utilityMenuOpen = false;
            invalidate();
        } else if (utilityMenuOpen && achievementsPointer == -1 && inside(x, y, achievementsX(), menuRowOneY(), ACTION_RADIUS)) {
            achievementsPointer = pointerId;
            utilityMenuOpen = false;
            invalidate();
        } else if (utilityMenuOpen && itemListPointer == -1 && inside(x, y, itemListX(), menuRowOneY(), ACTION_RADIUS)) {
            itemListPointer = pointerId;
            utilityMenuOpen = false;
            invalidate();
        } else if (utilityMenuOpen) {
            utilityMenuOpen = false;
            invalidate();
        } else if (combatPointer == -1 && inside(x, y, combatX(), combatY(), ACTION_RADIUS)) {
            combatPointer = pointerId;
            invalidate();
        } else if (chatPointer == -1 && inside(x, y, chatX(), chatY(), ACTION_RADIUS)) {
            chatPointer = pointerId;
            // Chat input is requested on the press itself, not on release.
            if (chatInputRequested != null) chatInputRequested.run();
            invalidate();
        } else if (joystickPointer == -1 && inside(x, y, joystickX(), joystickY(), JOYSTICK_HIT_RADIUS)) {
            joystickPointer = pointerId;
            // The first sample positions the stick at once, before any move arrives.
            updateJoystick(x, y);
        } else if (attackPointer == -1 && inside(x, y, attackX(), attackY(), 104f)) {
            attackPointer = pointerId;
            attackHeld = true;
            invalidate();
        } else if (runningPointer == -1 && inside(x, y, runningX(), runningY(), ACTION_RADIUS)) {
            // Toggles on press, so holding the button does not change the state again.
            runningOn = !runningOn;
            runningPointer = pointerId;
            invalidate();
        } else if (pickupPointer == -1 && inside(x, y, pickupX(), pickupY(), ACTION_RADIUS)) {
            pickupPointer = pointerId;
            invalidate();
        } else {
            // Slots are tried in index order and the first free slot under the finger wins, so one
            // touch presses at most one hotkey.
            for (int i = 0; i < hotkeyPointers.length; i++) {
                if (hotkeyPointers[i] == -1 && inside(x, y, hotkeyX(i), hotkeyY(i), HOTKEY_RADIUS)) {
                    hotkeyPointers[i] = pointerId;
                    invalidate();
                    break;
                }
            }
        }
    }

    /**
     * Checks every slot whether or not it is held, so targeting blocks touches on any hotkey area.
     */
    private boolean isHotkeyAt(float x, float y) {
        for (int i = 0; i < hotkeyPointers.length; i++) {
            if (inside(x, y, hotkeyX(i), hotkeyY(i), HOTKEY_RADIUS)) return true;
        }
        return false;
    }

    /**
     * Only the joystick follows a moving finger; the other controls stay pressed even if the
     * finger slides off them.
     */
    private void updateVisualMove(int pointerId, float rawX, float rawY) {
        if (pointerId == joystickPointer) updateJoystick(logicalX(rawX), logicalY(rawY));
    }

    /**
     * The id is compared with every slot instead of stopping at the first match, and the stick
     * recenters when its finger lifts.
     */
    private void updateVisualUp(int pointerId) {
        if (pointerId == joystickPointer) {
            joystickPointer = -1;
            joystickX = 0f;
            joystickY = 0f;
        }
        if (pointerId == attackPointer) {
            attackPointer = -1;
            attackHeld = false;
        }
        if (pointerId == runningPointer) runningPointer = -1;
        if (pointerId == pickupPointer) pickupPointer = -1;
        if (pointerId == menuPointer) menuPointer = -1;
        if (pointerId == settingsPointer) settingsPointer = -1;
        if (pointerId == marketplacePointer) marketplacePointer = -1;
        if (pointerId == luckyRollPointer) luckyRollPointer = -1;
        if (pointerId == friendPointer) friendPointer = -1;
        if (pointerId == guildPointer) guildPointer = -1;
        if (pointerId == achievementsPointer) achievementsPointer = -1;
        if (pointerId == partyPointer) partyPointer = -1;
        if (pointerId == itemListPointer) itemListPointer = -1;
        if (pointerId == combatPointer) combatPointer = -1;
        if (pointerId == chatPointer) chatPointer = -1;
        for (int i = 0; i < hotkeyPointers.length; i++) {
            if (pointerId == hotkeyPointers[i]) hotkeyPointers[i] = -1;
        }
        invalidate();
    }

    /**
     * Releases every control except the joystick and closes the utility row; joystickPointer,
     * attackHeld and runningOn are left for callers to reset.
     */
    private void clearButtonPresses() {
        menuPointer = -1;
        settingsPointer = -1;
        marketplacePointer = -1;
        luckyRollPointer = -1;
        friendPointer = -1;
        guildPointer = -1;
        achievementsPointer = -1;
        partyPointer = -1;
        itemListPointer = -1;
        combatPointer = -1;
        chatPointer = -1;
        utilityMenuOpen = false;
        pickupPointer = -1;
        runningPointer = -1;
        attackPointer = -1;
        for (int i = 0; i < hotkeyPointers.length; i++) hotkeyPointers[i] = -1;
    }

    /**
     * Divides the finger's offset from the stick center by the travel, converted per axis because
     * logical units differ in x and y. At 1600x900 the travel is 82.5 pixels, which is 41.25
     * logical in x and 55 in y, so a finger at logical x 150 gives (150 - 108.75) / 41.25 = 1.0;
     * anything further out is clamped.
     */
    private void updateJoystick(float x, float y) {
        float distance = logicalX(JOYSTICK_TRAVEL * layoutUnit());
        float vertical = logicalY(JOYSTICK_TRAVEL * layoutUnit());
        joystickX = Math.max(-1f, Math.min(1f, (x - joystickX()) / distance));
        joystickY = Math.max(-1f, Math.min(1f, (y - joystickY()) / vertical));
        invalidate();
    }

    private float screenX(float logicalX) {
        // Inverse of logicalX(); at width 1600, logical 200 maps to pixel 400.
        return logicalX * getWidth() / 800f;
    }

    private float screenY(float logicalY) {
        return logicalY * getHeight() / 600f;
    }

    private float controlScale() {
        return Math.min(getWidth() / 800f, getHeight() / 600f);
    }

    /**
     * Paints a soft ring. The gradient is transparent from the center out to the inner fraction,
     * rises to the base color at 91 percent of the radius and fades out at the edge. The inner
     * fraction is 0.86 for attack-sized circles, 0.78 for softened or hotkey-sized ones, and 0.70
     * otherwise.
     */
    private void featherEdge(Canvas canvas, float cx, float cy, float radius, int color, boolean pressed, boolean softening) {
        float scale = controlScale();
        float inner = radius >= ATTACK_RADIUS
                ? 0.86f
                : softening || radius <= HOTKEY_RADIUS
                ? 0.78f
                : 0.70f;
        // Base alpha is 3/5 of the input alpha, clamped to 44..104; for CONTROL_EDGE_COLOR, 175 *
        // 3 / 5 = 105, which becomes 104.
        int base = Color.argb(Math.min(104, Math.max(44, Color.alpha(color) * 3 / 5)),
                Color.red(color), Color.green(color), Color.blue(color));
        paint.setShader(new RadialGradient(screenX(cx), screenY(cy), radius * scale,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, base, Color.TRANSPARENT},
                new float[]{0f, inner, 0.91f, 1f}, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(screenX(cx), screenY(cy), radius * scale, paint);
        // Clearing the shader matters because the Paint is shared; without it, later discs and
        // labels would be filled with this gradient.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    private void disc(Canvas canvas, float x, float y, float radius, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(screenX(x), screenY(y), radius * controlScale(), paint);
    }

    private void label(Canvas canvas, String text, float x, float y, float size) {
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * controlScale());
        paint.setStyle(Paint.Style.FILL);
        // The text is centered horizontally, and the baseline is pushed down by 0.34 of the scaled
        // size so the glyph sits roughly centered on y.
        canvas.drawText(text, screenX(x), screenY(y) + size * controlScale() * 0.34f, paint);
    }

    private void actionButton(Canvas canvas, float x, float y, float radius, int fill, String text, float labelSize, boolean pressed) {
        // A fill with zero alpha skips the disc, leaving only the ring and the label.
        if (Color.alpha(fill) != 0) disc(canvas, x, y, radius, fill);
        featherEdge(canvas, x, y, radius, CONTROL_EDGE_COLOR, pressed, true);
        label(canvas, text, x, y, labelSize);
    }

    /**
     * Returns true while the marker is visible, which makes onDraw schedule another frame so the
     * marker follows its native position.
     */
    private boolean targetSwordMarker(Canvas canvas) {
        // Bit 32 flags a visible marker; bits 16-31 and 0-15 hold x and y offset by 32768.
        long marker = VeldanoNativeInput.nativeMobileTargetMarkerState();
        // For example, an x field of 33068 decodes to 33068 - 32768 = 300, and fields below 32768
        // give negative positions; the results are passed to label() as logical coordinates.
        if ((marker & 0x1_0000_0000L) == 0L) return false;
        float x = ((marker >>> 16) & 0xffffL) - 32768f;
        float y = (marker & 0xffffL) - 32768f;
        label(canvas, "\u2694\uFE0F", x, y, 28f);
        return true;
    }

    private void menuButton(Canvas canvas) {
        actionButton(canvas, menuX(), menuY(), SETTINGS_RADIUS, HOTKEY_FILL_COLOR, "", 1f, menuPointer != -1);
        // The empty label leaves only the disc and ring. The icon glyph is drawn 10 logical units
        // lower because fontAwesomeGlyph() treats y as the baseline, without label()'s centering
        // offset.
        fontAwesomeGlyph(canvas, "\uf0c9", menuX(), menuY() + 10f, 27f);
    }

    private void settingsButton(Canvas canvas) {
        actionButton(canvas, settingsX(), menuRowOneY(), SETTINGS_RADIUS, HOTKEY_FILL_COLOR, "\u2699\uFE0F", 30f, settingsPointer != -1);
    }

    private void marketplaceButton(Canvas canvas) {
        actionButton(canvas, marketplaceX(), menuRowOneY(), SETTINGS_RADIUS, HOTKEY_FILL_COLOR, "\uD83D\uDED2", 30f, marketplacePointer != -1);
    }

    private void luckyRollButton(Canvas canvas) {
        actionButton(canvas, luckyRollX(), menuRowOneY(), SETTINGS_RADIUS, HOTKEY_FILL_COLOR, "\uD83E\uDDF0", 30f, luckyRollPointer != -1);
    }

    private void friendButton(Canvas canvas) {
        actionButton(canvas, friendX(), menuRowOneY(), SETTINGS_RADIUS, HOTKEY_FILL_COLOR,
                "\uD83D\uDC68\u200D\u2764\uFE0F\u200D\uD83D\uDC8B\u200D\uD83D\uDC68", 22f, friendPointer != -1);
    }

    private void guildButton(Canvas canvas) {
        actionButton(canvas, guildX(), menuRowOneY(), SETTINGS_RADIUS, HOTKEY_FILL_COLOR, "\uD83C\uDFEB", 26f, guildPointer != -1);
    }

    private void achievementsButton(Canvas canvas) {
        actionButton(canvas, achievementsX(), menuRowOneY(), SETTINGS_RADIUS, HOTKEY_FILL_COLOR, "\uD83C\uDF93", 26f, achievementsPointer != -1);
    }

    private void partyButton(Canvas canvas) {
        actionButton(canvas, partyX(), menuRowOneY(), SETTINGS_RADIUS, HOTKEY_FILL_COLOR, "\uD83C\uDFF9", 26f, partyPointer != -1);
    }

    private void itemListButton(Canvas canvas) {
        actionButton(canvas, itemListX(), menuRowOneY(), SETTINGS_RADIUS, HOTKEY_FILL_COLOR, "\uD83D\uDCD6", 26f, itemListPointer != -1);
    }

    /**
     * Draws with the icon font, then restores the default typeface so the shared Paint is left as
     * label() expects.
     */
    private void fontAwesomeGlyph(Canvas canvas, String glyph, float x, float y, float size) {
        paint.setColor(Color.argb(230, 250, 245, 240));
        paint.setTypeface(fontAwesome);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * controlScale());
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(glyph, screenX(x), screenY(y), paint);
        paint.setTypeface(Typeface.DEFAULT);
    }

    private void attackButton(Canvas canvas) {
        disc(canvas, attackX(), attackY(), ATTACK_RADIUS, HOTKEY_FILL_COLOR);
        featherEdge(canvas, attackX(), attackY(), ATTACK_RADIUS, CONTROL_EDGE_COLOR, attackHeld, true);
        label(canvas, "\u2694\uFE0F", attackX(), attackY(), 58f);
    }

    private void combatButton(Canvas canvas) {
        actionButton(canvas, combatX(), combatY(), ACTION_RADIUS, HOTKEY_FILL_COLOR, "\u2694\uFE0F", 30f, combatPointer != -1);
    }

    private void chatButton(Canvas canvas) {
        actionButton(canvas, chatX(), chatY(), SETTINGS_RADIUS, HOTKEY_FILL_COLOR, "", 1f, chatPointer != -1);
        // As in menuButton(), the empty label leaves room for an icon glyph sized by
        // SETTINGS_RADIUS, with the same 10-unit baseline shift.
        fontAwesomeGlyph(canvas, "\uf075", chatX(), chatY() + 10f, SETTINGS_RADIUS);
    }

    private void hotkeyButton(Canvas canvas, float x, float y, boolean filled, String text, boolean pressed) {
        // Empty slots show their 1-based number; filled slots draw nothing here.
        if (!filled) {
            label(canvas, text, x, y, 17f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws nothing while hidden or before the view has a size.
        if (!gameplayVisible || getWidth() <= 0 || getHeight() <= 0) return;
        int save = canvas.save();
        // The marker is drawn first so that the controls paint over it.
        boolean animationRunning = targetSwordMarker(canvas);
        if (!magicTargetingActive) {
            // The knob offset is the normalized stick value times the per-axis travel that
            // updateJoystick() divides by, so the knob follows the finger.
            float knobX = joystickX() + joystickX * logicalX(JOYSTICK_TRAVEL * layoutUnit());
            float knobY = joystickY() + joystickY * logicalY(JOYSTICK_TRAVEL * layoutUnit());
            disc(canvas, knobX, knobY, JOYSTICK_KNOB_RADIUS, HOTKEY_FILL_COLOR);
            featherEdge(canvas, knobX, knobY, JOYSTICK_KNOB_RADIUS, CONTROL_EDGE_COLOR, false, true);
            attackButton(canvas);
        }
        menuButton(canvas);
        if (utilityMenuOpen) {
            settingsButton(canvas);
            marketplaceButton(canvas);
            luckyRollButton(canvas);
            partyButton(canvas);
            friendButton(canvas);
            guildButton(canvas);
            achievementsButton(canvas);
            itemListButton(canvas);
        }
        if (animationRunning) {
            // A new frame is requested only while the marker is visible; otherwise the overlay
            // redraws only when state changes.
            postInvalidateOnAnimation();
        }
        // Running, combat and chat stay drawn while targeting, whereas pickup and the hotkeys are
        // hidden along with the joystick and attack button.
        actionButton(canvas, runningX(), runningY(), ACTION_RADIUS, HOTKEY_FILL_COLOR, "\uD83C\uDFC3", 30f, runningPointer != -1);
        if (!magicTargetingActive) actionButton(canvas, pickupX(), pickupY(), ACTION_RADIUS, HOTKEY_FILL_COLOR, "\uD83E\uDD0C", 30f, pickupPointer != -1);
        combatButton(canvas);
        chatButton(canvas);
        if (!magicTargetingActive) {
            // Seven matches the length of hotkeyPointers and of the offset tables, and bit i of
            // the mask decides whether slot i shows its number.
            for (int i = 0; i < 7; i++) {
                boolean filled = (hotkeyItemMask & (1 << i)) != 0;
                hotkeyButton(canvas, hotkeyX(i), hotkeyY(i), filled, filled ? "" : Integer.toString(i + 1), hotkeyPointers[i] != -1);
            }
        }
        canvas.restoreToCount(save);
    }
}
