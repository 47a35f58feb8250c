package com.vellevo.jak1;

import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;

/**
 * App-wide gamepad glue: which controller is connected, which brand's face
 * buttons it has, the footer hint bar that shows them, and the default
 * highlight treatment every interactive element shares.
 */
final class Gamepad {

    private Gamepad() {
    }

    enum Style { XBOX, PLAYSTATION, NINTENDO }

    enum Action { NONE, CONFIRM, BACK, OPTIONS, ADD, PREV, NEXT, START, SELECT }

    /**
     * Keys outside this map, including the d-pad, map to NONE.
     */
    static Action action(android.view.KeyEvent event) {
        switch (event.getKeyCode()) {
            case android.view.KeyEvent.KEYCODE_BUTTON_A:
                return Action.CONFIRM;
            case android.view.KeyEvent.KEYCODE_BUTTON_B:
                return Action.BACK;
            case android.view.KeyEvent.KEYCODE_BUTTON_X:
                return Action.OPTIONS;
            case android.view.KeyEvent.KEYCODE_BUTTON_Y:
                return Action.ADD;
            case android.view.KeyEvent.KEYCODE_BUTTON_L1:
                return Action.PREV;
            case android.view.KeyEvent.KEYCODE_BUTTON_R1:
                return Action.NEXT;
            case android.view.KeyEvent.KEYCODE_BUTTON_START:
                return Action.START;
            case android.view.KeyEvent.KEYCODE_BUTTON_SELECT:
                return Action.SELECT;
            default:
                return Action.NONE;
        }
    }

    /** First connected, non-virtual game-capable device (gamepad or joystick source), or null. */
    static android.view.InputDevice connected() {
        // Returns the first match in device-id order, so with several pads attached only one
        // decides the labels.
        for (int id : android.view.InputDevice.getDeviceIds()) {
            android.view.InputDevice device = android.view.InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) {
                continue;
            }
            int sources = device.getSources();
            // Compares against the full mask rather than testing for any shared bit.
            // SOURCE_GAMEPAD and SOURCE_JOYSTICK include a source-class bit that other devices
            // also carry, and a bare nonzero test would accept them.
            if ((sources & android.view.InputDevice.SOURCE_GAMEPAD)
                    == android.view.InputDevice.SOURCE_GAMEPAD
                    || (sources & android.view.InputDevice.SOURCE_JOYSTICK)
                    == android.view.InputDevice.SOURCE_JOYSTICK) {
                return device;
            }
        }
        return null;
    }

    static Style style(android.view.InputDevice device) {
        // Null gets the XBOX fallback so callers always receive a usable style.
        if (device == null) {
            return Style.XBOX;
        }
        // These two vendor ids select PLAYSTATION and NINTENDO labels.
        switch (device.getVendorId()) {
            case 0x054C:
                return Style.PLAYSTATION;
            case 0x057E:
                return Style.NINTENDO;
            default:
                return Style.XBOX;   // unknown pads fall back to Xbox labels
        }
    }

    private static String glyph(Style style, Action action) {
        // Glyphs follow button position, not the letter printed on the key, so the same Action
        // shows a different letter on NINTENDO than on XBOX.
        switch (action) {
            case CONFIRM:
                switch (style) {
                    case PLAYSTATION: return "\u2715";   // ✕
                    case NINTENDO:    return "B";        // positional, diamond layout
                    default:          return "A";
                }
            case BACK:
                switch (style) {
                    case PLAYSTATION: return "\u25CB";   // ○
                    case NINTENDO:    return "A";
                    default:          return "B";
                }
            case OPTIONS:
                switch (style) {
                    case PLAYSTATION: return "\u25A1";   // □
                    case NINTENDO:    return "Y";
                    default:          return "X";
                }
            case ADD:
                switch (style) {
                    case PLAYSTATION: return "\u25B3";   // △
                    case NINTENDO:    return "X";
                    default:          return "Y";
                }
            case PREV:
                return style == Style.PLAYSTATION ? "L1" : (style == Style.NINTENDO ? "L" : "LB");
            case NEXT:
                return style == Style.PLAYSTATION ? "R1" : (style == Style.NINTENDO ? "R" : "RB");
            case START:
                return style == Style.PLAYSTATION ? "OPT" : (style == Style.NINTENDO ? "+" : "\u2630");
            case SELECT:
                return style == Style.PLAYSTATION ? "SHARE" : (style == Style.NINTENDO ? "\u2212" : "\u29C9");
            default:
                // Reached for NONE; the pill is still drawn, just empty.
                return "";
        }
    }

    /**
     * Colours depend only on the action, so a hint keeps its colour across controller brands.
     */
    private static int glyphColor(Action action) {
        switch (action) {
            case CONFIRM:
                return 0xFF6FDC8C;   // green
            case BACK:
                return 0xFFFF7B6B;   // cancel red
            case OPTIONS:
                return 0xFF6AA8FF;   // blue
            case ADD:
                return 0xFFFFD36B;   // gold
            default:
                return 0xFFC6D2DA;   // shoulders/start/select
        }
    }

    /**
     * Footer hint bar — a row of [shape][label] pairs in the app's monospace
     * HUD voice. Returns null with no controller attached so touch users
     * never see buttons they can't press. Pass pairs as
     * {@code Action, label, Action, label, ...}; pass an empty label for a
     * glyph-only hint. The row is marked not important for accessibility.
     */
    static View hintBar(android.content.Context context, Object... pairs) {
        android.view.InputDevice device = connected();
        // Callers must handle a null view and add nothing to their layout.
        if (device == null) {
            return null;
        }
        Style style = style(device);
        float density = context.getResources().getDisplayMetrics().density;
        android.widget.LinearLayout row = new android.widget.LinearLayout(context);
        row.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
        row.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Walks the varargs two at a time; a trailing odd element is ignored. A pair in the wrong
        // order throws ClassCastException, and a null label throws on isEmpty().
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            Action action = (Action) pairs[i];
            String label = (String) pairs[i + 1];
            android.widget.TextView shape = new android.widget.TextView(context);
            shape.setText(glyph(style, action));
            shape.setTextSize(11f);
            shape.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            shape.setTextColor(0xFF0B1116);
            shape.setGravity(android.view.Gravity.CENTER);
            android.graphics.drawable.GradientDrawable pill =
                    new android.graphics.drawable.GradientDrawable();
            pill.setColor(glyphColor(action));
            boolean round = action == Action.CONFIRM || action == Action.BACK
                    || action == Action.OPTIONS || action == Action.ADD;
            // The 99dp radius exceeds half the 22dp height, so face buttons render as a circle or
            // capsule. Shoulder and system hints get a 5dp rounded rectangle, padded to fit longer
            // labels such as "SHARE".
            pill.setCornerRadius((round ? 99f : 5f) * density);
            shape.setBackground(pill);
            // Used as both the minimum width and the fixed height, so a one-character glyph with
            // no padding comes out circular.
            int size = Math.round(22 * density);
            shape.setMinWidth(size);
            shape.setPadding(round ? 0 : Math.round(6 * density), 0,
                    round ? 0 : Math.round(6 * density), 0);
            android.widget.LinearLayout.LayoutParams shapeParams =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, size);
            // Only the first hint sits flush; every later pair is set 16dp away from the previous
            // label or glyph.
            shapeParams.leftMargin = Math.round((i == 0 ? 0 : 16) * density);
            row.addView(shape, shapeParams);
            if (!label.isEmpty()) {
                android.widget.TextView text = new android.widget.TextView(context);
                text.setText(label);
                text.setTextSize(13f);
                text.setTextColor(0xFFA9B8C4);
                android.widget.LinearLayout.LayoutParams textParams =
                        new android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                textParams.leftMargin = Math.round(6 * density);
                row.addView(text, textParams);
            }
        }
        return row;
    }

    /**
     * Standard focus treatment. Call once at construction. {@code cornerDp}
     * mirrors the view's own card/button rounding so the ring hugs it.
     * Buttons keep their own fill and get a white ring; everything else
     * gets a green ring and a slight scale-up on focus.
     */
    static <T extends View> T focusable(T view, float cornerDp) {
        final float density = view.getResources().getDisplayMetrics().density;
        view.setFocusable(true);
        view.setClickable(true);
        view.setDefaultFocusHighlightEnabled(false);   // we draw our own
        android.graphics.drawable.GradientDrawable ring =
                new android.graphics.drawable.GradientDrawable();
        ring.setColor(0);   // transparent interior: the ring alone marks focus
        ring.setCornerRadius(cornerDp * density);
        ring.setStroke(Math.round(3 * density),
                view instanceof Button ? 0xFFFFFFFF : 0xFF4EE878);
        StateListDrawable stateful = new StateListDrawable();
        stateful.addState(new int[] { android.R.attr.state_focused }, ring);
        // StateListDrawable uses the first state that matches, and an empty state set matches
        // everything, so this fallback must stay after the focused entry or the ring would never
        // show.
        stateful.addState(new int[] {}, new android.graphics.drawable.GradientDrawable());
        view.setForeground(stateful);
        // Buttons are never scaled; only the ring marks their focus.
        final boolean animate = !(view instanceof Button);
        // Chain onto whatever listener the caller already installed so it
        // keeps running: animate first, then delegate.
        final android.view.View.OnFocusChangeListener existing = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (animate) {
                v.animate().scaleX(hasFocus ? 1.05f : 1.0f)
                        .scaleY(hasFocus ? 1.05f : 1.0f)
                        .setDuration(120).start();
            }
            if (existing != null) {
                existing.onFocusChange(v, hasFocus);
            }
        });
        return view;
    }

    /**
     * Stack an ADDITIONAL focus listener on a view without touching its
     * foreground. The existing listener keeps running first.
     */
    static void alsoOnFocus(View view, android.view.View.OnFocusChangeListener listener) {
        // Captured now, so listeners set later with setOnFocusChangeListener replace the whole
        // chain. After focusable(), the order is: scale animation, the earlier listener, then this
        // one.
        final android.view.View.OnFocusChangeListener existing = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (existing != null) {
                existing.onFocusChange(v, hasFocus);
            }
            listener.onFocusChange(v, hasFocus);
        });
    }
}
