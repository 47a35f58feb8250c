package com.vellevo.jak1;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The small view kit every screen builds with: sizes in dp, labels, columns, rounded shapes,
 * buttons, immersive mode and room for a display cutout.
 */
final class UiKit {
    /**
     * Only static helpers; no instances.
     */
    private UiKit() {
    }

    /** Converts dp to whole pixels for this screen's density, rounded. */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static TextView label(Context context, String text, int sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
        return view;
    }

    static LinearLayout column(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /** Adds child under parent, full width, with topDp of space above it. */
    static void margin(Context context, LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(context, topDp);
        parent.addView(child, params);
    }

    /** A filled rectangle whose corners are rounded by radiusDp. */
    static GradientDrawable shape(Context context, int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDp));
        return shape;
    }

    static Button button(Context context, String text, int background, int textColor) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(textColor);
        button.setBackground(shape(context, background, 12));
        return button;
    }

    /** The pill-shaped button of the screens' action rows, bold, reachable with a gamepad. */
    static Button smallButton(Context context, String text, int color, View.OnClickListener click) {
        Button button = button(context, text, 0x1FFFFFFF, color);
        button.setBackground(shape(context, 0x1FFFFFFF, 99));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8));
        button.setOnClickListener(click);
        // focusable returns the button it was given, so the call can end the chain.
        return Gamepad.focusable(button, 99);
    }

    /** The cover picture of a game. */
    static int coverRes(String game) {
        return "jak1".equals(game) ? R.drawable.cover_jak1
                : "jak2".equals(game) ? R.drawable.cover_jak2_playstation : R.drawable.cover_jak3;
    }

    /** Hides the status and navigation bars; a swipe from the edge shows them for a moment. */
    static void immersive(Activity activity) {
        WindowInsetsController controller = activity.getWindow().getInsetsController();
        if (controller == null) return;
        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Adds the display cutout's safe inset to the view's own padding on each side flagged in
     * sides: 1 left, 2 top, 4 right, 8 bottom. The padding the view has now is the base, so
     * insets arriving again never add up.
     */
    static void clearOfCutout(View view, int sides) {
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout == null) {
                v.setPadding(left, top, right, bottom);
            } else {
                v.setPadding(left + ((sides & 1) != 0 ? cutout.getSafeInsetLeft() : 0),
                        top + ((sides & 2) != 0 ? cutout.getSafeInsetTop() : 0),
                        right + ((sides & 4) != 0 ? cutout.getSafeInsetRight() : 0),
                        bottom + ((sides & 8) != 0 ? cutout.getSafeInsetBottom() : 0));
            }
            return insets;
        });
    }

    /** The place a save slot shows: the level's name, or "Unknown place" when it has none. */
    static String levelName(Context context, String game, int levelIndex) {
        String name = GameSaves.levelName(game, levelIndex);
        return name == null || name.isEmpty() ? context.getString(R.string.unknown_place) : name;
    }
}
