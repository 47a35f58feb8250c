/*
 * Builds a settings screen for one game, named by the intent's "game" extra, with a tab rail or
 * tab row beside or above one scrolling content column. showTab clears that column and calls the
 * build method for the chosen tab. Option, save and mod changes end by calling showTab again, so
 * each tab is redrawn from the files and preferences rather than patched in place. File-picker
 * results come back through onActivityResult, routed by request code, and pendingSlot remembers
 * which save slot an export or import is for. Slow work runs on worker threads and reports back
 * through runOnUiThread, while the fetched mod list and two busy flags are static and so are
 * shared by every instance of this screen.
 */
package com.vellevo.jak1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dev.dalreto.vr.ControlsHelp;
import dev.dalreto.vr.ModList;
import dev.dalreto.vr.TexturePacks;
import dev.dalreto.vr.VrOptions;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Per-game settings in one place: the save slots (export, import, replace), the
 * graphics and VR options, the controls help, mods and texture packs, and removing
 * the game.
 */
public final class GameOptionsActivity extends Activity {
    /**
     * Name of the shared-preferences file that holds the per-game keys read by the static helpers
     * below, along with the touch-mode choice.
     */
    static final String PREFS = "precursor";
    static final String TOUCH_MODE = "touchMode";   // auto / always / never
    // Per-game render scale, in percent of the screen's resolution; 100 = native.
    static final int[] RENDER_SCALES = {100, 75, 67, 50};

    /**
     * Reads the per-game key "renderScale_" plus the game id, so each game keeps its own value;
     * with nothing stored yet it gives 100, the native entry of RENDER_SCALES.
     */
    static int renderScale(Context context, String game) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getInt("renderScale_" + game, 100);
    }

    static boolean showFps(Context context, String game) {
        // On by default.
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("showFps_" + game, true);
    }

    /**
     * Per-game flag under "hideTouchButtons_" plus the game id, off until the choice card that
     * flips it writes it.
     */
    static boolean hideTouchButtons(Context context, String game) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("hideTouchButtons_" + game, false);
    }

    /**
     * Per-game flag under "sustained_" plus the game id. It defaults to false, and the graphics
     * code also treats it as off on devices without sustained-performance support, whatever is
     * stored.
     */
    static boolean sustainedPerformance(Context context, String game) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("sustained_" + game, false);
    }

    /**
     * Positions in TABS for the tabs that have their own build method. The seventh entry of TABS,
     * the remove tab, has no constant and is reached through the final else in showTab.
     */
    private static final int TAB_SAVES = 0, TAB_GRAPHICS = 1, TAB_VR_BODY = 2, TAB_VR_CONTROLS = 3,
            TAB_CONTROLS = 4, TAB_MODS = 5;
    /**
     * String resources for the tab titles, in the same order as the TAB_ constants. Its length
     * sets the size of tabViews and is the modulus for wrapping from the last tab to the first
     * with the gamepad.
     */
    private static final int[] TABS = {R.string.tab_saves, R.string.tab_graphics, R.string.tab_vr_body,
            R.string.tab_vr_controls, R.string.tab_controls, R.string.tab_mods, R.string.tab_remove};
    /**
     * Request codes for startActivityForResult. They must stay distinct, because onActivityResult
     * uses them alone to tell a save export, a save import, a mod import and a texture-pack import
     * apart.
     */
    private static final int EXPORT_SLOT = 20, IMPORT_SLOT = 21, IMPORT_MOD = 30, IMPORT_TEXTURE_PACK = 31;

    /**
     * Game id from the launching intent. onCreate checks it with InstallFiles.validGame before
     * anything else uses it.
     */
    private String game;
    /**
     * Index into TABS of the tab being shown. It is written only by showTab and kept across
     * recreation through onSaveInstanceState.
     */
    private int tab;
    /**
     * Slot index waiting for a picker result, or -1 when none is. It is set just before a picker
     * opens and saved in the instance state, so a result that arrives after the activity was
     * recreated still reaches the right slot.
     */
    private int pendingSlot = -1;
    private LinearLayout content;
    /**
     * Filled by tabView as the rail or row is built. An entry stays null until its view exists, so
     * showTab and the key handling skip null entries.
     */
    private final TextView[] tabViews = new TextView[TABS.length];

    /**
     * True in landscape, which selects the side-rail layout, square tab corners and four controls
     * per row instead of two.
     */
    private boolean wide() {
        return getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    private int dp(int value) {
        return UiKit.dp(this, value);
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        return UiKit.label(this, text, sp, color, bold);
    }

    private int coverRes() {
        return UiKit.coverRes(game);
    }

    @Override
    public void finish() {
        // The custom transition is set after super.finish(), so it applies to every way of leaving
        // this screen: the back arrow, the gamepad back action, removing the game and the
        // prepare-again button.
        super.finish();
        overridePendingTransition(R.anim.shelf_enter, R.anim.options_exit);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Language.wrap(base));   // the in-app language
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        game = getIntent().getStringExtra("game");
        // A missing or unknown game closes the screen before any view is built. content then stays
        // null, which the guard in onResume relies on.
        if (!InstallFiles.validGame(game)) { finish(); return; }
        // Restores the open tab and any slot still waiting on a file picker. On a fresh start tab
        // keeps its default of 0, the saves tab, and pendingSlot keeps -1.
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt("tab", TAB_SAVES);
            pendingSlot = savedInstanceState.getInt("pendingSlot", -1);
        }
        setContentView(build());
        UiKit.immersive(this);
    }

    /**
     * pendingSlot is saved as well as the tab, because the picker for an export or import may
     * outlive this instance and its result must still find the slot.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        out.putInt("tab", tab);
        out.putInt("pendingSlot", pendingSlot);
        super.onSaveInstanceState(out);
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebuild the current tab so it shows the latest state.
        if (content != null) showTab(tab);
    }

    /**
     * Lays out the screen in one of two shapes. Landscape puts a 250dp rail with the back button,
     * caption, title and vertical tabs to the left of the scrolling content. Portrait stacks a
     * 150dp cover banner, a sideways-scrolling tab row and the content. Both shapes share the
     * content column and the optional hint bar.
     */
    private View build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101820);
        content = UiKit.column(this);
        // Portrait padding; the landscape branch sets the padding again to 24dp on every side but
        // the bottom.
        content.setPadding(dp(wide() ? 24 : 18), dp(8), dp(wide() ? 24 : 18), dp(48));
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        if (wide()) {
            LinearLayout split = new LinearLayout(this);
            LinearLayout rail = UiKit.column(this);
            rail.setPadding(dp(24), dp(20), dp(16), dp(20));
            rail.setBackgroundColor(0xFF0C1319);
            rail.setClipChildren(false);
            rail.setClipToPadding(false);
            rail.addView(backButton());
            TextView caption = label(getString(R.string.options_caps), 11, 0xFFA9B8C4, true);
            caption.setLetterSpacing(0.12f);
            UiKit.margin(this, rail, caption, 14);
            TextView title = label(InstallService.title(game), 22, 0xFFF1F5EE, true);
            title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            rail.addView(title);
            // Creates every tab view and stores it in tabViews. The first tab gets an 18dp gap
            // below the title, and each later tab gets 8dp.
            for (int index = 0; index < TABS.length; index++)
                UiKit.margin(this, rail, tabView(index, false), index == 0 ? 18 : 8);
            split.addView(rail, new LinearLayout.LayoutParams(dp(250), -1));
            LinearLayout.LayoutParams body = new LinearLayout.LayoutParams(0, -1, 1);
            // Keep the body and the rail clear of a display cutout.
            content.setPadding(dp(24), dp(24), dp(24), dp(48));
            UiKit.clearOfCutout(content, 14);
            UiKit.clearOfCutout(rail, 11);
            split.addView(scroll, body);
            root.addView(split, new FrameLayout.LayoutParams(-1, -1));
        } else {
            LinearLayout column = UiKit.column(this);
            FrameLayout banner = new FrameLayout(this);
            ImageView cover = new ImageView(this);
            cover.setImageResource(coverRes());
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            banner.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            View fade = new View(this);
            // Gradient from a faint to an opaque copy of the page colour, laid over the cover so
            // the title row at the bottom of the banner stays readable.
            fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {0x26101820, 0xFF101820}));
            banner.addView(fade, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout titleRow = new LinearLayout(this);
            titleRow.setGravity(Gravity.CENTER_VERTICAL);
            titleRow.setPadding(dp(18), 0, dp(18), dp(12));
            // Keep the back button and the title clear of a display cutout.
            UiKit.clearOfCutout(titleRow, 7);
            titleRow.addView(backButton());
            LinearLayout titles = UiKit.column(this);
            titles.setPadding(dp(12), 0, 0, 0);
            TextView caption = label(getString(R.string.options_caps), 11, 0xFFA9B8C4, true);
            caption.setLetterSpacing(0.12f);
            titles.addView(caption);
            TextView title = label(InstallService.title(game), 24, 0xFFF1F5EE, true);
            title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            titles.addView(title);
            titleRow.addView(titles);
            banner.addView(titleRow, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            column.addView(banner, new LinearLayout.LayoutParams(-1, dp(150)));
            HorizontalScrollView tabScroll = new HorizontalScrollView(this);
            tabScroll.setHorizontalScrollBarEnabled(false);
            tabScroll.setClipToPadding(false);
            tabScroll.setClipChildren(false);
            LinearLayout tabRow = new LinearLayout(this);
            tabRow.setPadding(dp(18), dp(6), dp(18), dp(10));
            // Keep the tab row clear of a display cutout.
            UiKit.clearOfCutout(tabRow, 5);
            for (int index = 0; index < TABS.length; index++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                if (index > 0) params.leftMargin = dp(8);
                tabRow.addView(tabView(index, true), params);
            }
            tabScroll.addView(tabRow);
            column.addView(tabScroll);
            column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
            root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        }
        // The hint bar can come back null, so it is added only when present. The PREV hint is
        // given an empty label, leaving the NEXT label to describe both.
        View hints = Gamepad.hintBar(this, Gamepad.Action.CONFIRM, getString(R.string.hint_open),
                                     Gamepad.Action.BACK, getString(R.string.back),
                                     Gamepad.Action.PREV, "", Gamepad.Action.NEXT, getString(R.string.hint_section));
        if (hints != null) {
            hints.setPadding(dp(16), dp(6), dp(20), dp(10));
            // Keep the hint bar clear of a display cutout.
            UiKit.clearOfCutout(hints, 13);
            hints.setBackgroundColor(0xCC0B1116);
            root.addView(hints, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        }
        // Fills the content for the starting tab once tabViews exists, so the active tab is
        // highlighted on the first frame.
        showTab(tab);
        // With a gamepad rather than touch, default focus is restored after layout. tabView marks
        // the current tab as focused by default, so focus lands on it.
        if (!root.isInTouchMode()) root.post(root::restoreDefaultFocus);
        return root;
    }

    /**
     * Round 44dp back arrow, which closes the screen through finish() so the exit transition runs.
     * Its content description gives screen readers the back label instead of the arrow glyph.
     */
    private View backButton() {
        TextView back = label("←", 20, 0xFFF1F5EE, true);
        back.setGravity(Gravity.CENTER);
        back.setBackground(UiKit.shape(this, 0x73000000, 99));
        back.setContentDescription(getString(R.string.back));
        back.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        back.setMinWidth(dp(44));
        back.setMinHeight(dp(44));
        Gamepad.focusable(back, 99);
        back.setOnClickListener(view -> finish());
        return back;
    }

    /**
     * Builds one tab label and stores it in tabViews at its index. Portrait tabs get pill corners
     * and less vertical padding, while rail tabs get 12dp corners. Clicking a tab rebuilds the
     * content for that index.
     */
    private TextView tabView(int index, boolean portrait) {
        TextView tab = label(getString(TABS[index]), 14, 0xFFA9B8C4, true);
        tab.setPadding(dp(14), dp(portrait ? 8 : 12), dp(14), dp(portrait ? 8 : 12));
        tab.setContentDescription(getString(R.string.section, getString(TABS[index])));
        Gamepad.focusable(tab, portrait ? 99 : 12);
        tab.setOnClickListener(view -> showTab(index));
        if (index == this.tab) tab.setFocusedByDefault(true);
        tabViews[index] = tab;
        return tab;
    }

    /**
     * Single entry point for redrawing the content column: it records the index, recolours each
     * built tab, then rebuilds the cards for that index. Any index with no TAB_ constant falls
     * through to the remove tab.
     */
    private void showTab(int index) {
        tab = index;
        for (int item = 0; item < TABS.length; item++) {
            if (tabViews[item] == null) continue;
            boolean active = item == index;
            tabViews[item].setTextColor(active ? 0xFF4EE878 : 0xFFA9B8C4);
            tabViews[item].setBackground(UiKit.shape(
                    this, active ? 0x294EE878 : 0x12FFFFFF, wide() ? 12 : 99));
        }
        content.removeAllViews(); // the previous tab's cards would otherwise stack up
        if (index == TAB_SAVES) buildSaves();
        else if (index == TAB_GRAPHICS) buildVrOptions(0);
        else if (index == TAB_VR_BODY) buildVrOptions(1);
        else if (index == TAB_VR_CONTROLS) buildVrOptions(2);
        else if (index == TAB_MODS) buildMods();
        else if (index == TAB_CONTROLS) buildQuestControls();
        else buildRemove();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Gamepad.Action action = Gamepad.action(event);
        if (action == Gamepad.Action.NONE) return super.dispatchKeyEvent(event);
        if (event.getAction() != KeyEvent.ACTION_UP) return true;
        // In touch mode a confirm or start press only brings focus back to the
        // current tab; it does not click anything yet.
        if (getWindow().getDecorView().isInTouchMode()
                && (action == Gamepad.Action.CONFIRM || action == Gamepad.Action.START)) {
            TextView current = tabViews[tab];
            if (current != null) current.requestFocusFromTouch();
            return true;
        }
        // Outside touch mode, confirm and start click the focused view, back closes the screen,
        // and PREV and NEXT switch tabs.
        switch (action) {
            case CONFIRM:
            case START:
                View focused = getCurrentFocus();
                if (focused != null) focused.performClick();
                return true;
            case BACK:
                finish();
                return true;
            case PREV:
            case NEXT:
                // Adding TABS.length - 1 instead of subtracting 1 keeps the sum from going
                // negative. With seven tabs, PREV from tab 0 gives (0 + 6) % 7 = 6, the remove
                // tab, and NEXT from 6 gives 7 % 7 = 0.
                int next = (tab + (action == Gamepad.Action.NEXT ? 1 : TABS.length - 1))
                           % TABS.length;
                showTab(next);
                TextView moved = tabViews[next];
                // Focus follows the new tab, so repeated presses and a later confirm act on the
                // tab just shown.
                if (moved != null) moved.requestFocusFromTouch();
                return true;
            default:
                return true; // other actions are consumed
        }
    }

    /**
     * Draws one card for each slot that GameSaves.readSlots returns. A filled slot shows its
     * level, completion percent, stats, an export button and a replace button. An empty slot is
     * drawn dashed and offers only an import.
     */
    private void buildSaves() {
        GameSaves.Profile profile = GameSaves.PROFILES.get(game);
        heading(getString(R.string.saves_title), getString(R.string.saves_hint));
        for (GameSaves.Slot slot : GameSaves.readSlots(this, game)) {
            LinearLayout card = UiKit.column(this);
            card.setBackground(slot.present
                    ? UiKit.shape(this, 0xFF1B2833, 16) : dashed());
            card.setPadding(dp(16), dp(14), dp(16), dp(14));

            LinearLayout head = new LinearLayout(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            String where = slot.present ? UiKit.levelName(this, game, slot.levelIndex)
                    : getString(R.string.slot_empty);
            // Slot indexes start at 0, so the title shows them one higher. Slot 0 is titled as
            // slot 1.
            head.addView(label(getString(R.string.slot_title, slot.index + 1, where),
                    15, 0xFFF1F5EE, true), new LinearLayout.LayoutParams(0, -2, 1));
            if (slot.present) {
                // The cast truncates the completion value, so 99.9 is shown as 99% rather than
                // rounded to 100%.
                head.addView(label((int) slot.completionPercent + "%",
                        17, 0xFF4EE878, true));
            }
            card.addView(head);

            if (slot.present) {
                StringBuilder stats = new StringBuilder();
                // Joins each stat as icon, space and count, with five spaces between stats, and
                // adds "/total" only when the profile gives a positive total. For example, a count
                // of 42 with a total of 101 reads as the icon followed by 42/101, while a total of
                // 0 leaves just the icon and 42.
                for (int stat = 0; stat < profile.statIcons.length; stat++) {
                    int total = profile.statDenominators[stat];
                    if (stat > 0) stats.append("     ");
                    stats.append(profile.statIcons[stat]).append(' ').append((int) slot.stats[stat]);
                    if (total > 0) stats.append('/').append(total);
                }
                UiKit.margin(this, card, label(stats.toString(), 13, 0xFFA9B8C4, false), 8);

                LinearLayout actions = new LinearLayout(this);
                actions.addView(smallButton(getString(R.string.export), 0xFF4EE878,
                        v -> exportSlot(slot)));
                LinearLayout.LayoutParams replace = new LinearLayout.LayoutParams(-2, -2);
                replace.leftMargin = dp(10);
                actions.addView(smallButton(getString(R.string.replace), 0xFFFF9A80,
                        v -> confirmReplace(slot)), replace);
                UiKit.margin(this, card, actions, 12);
            } else {
                UiKit.margin(this, card, label(getString(R.string.no_saved_data),
                        13, 0xFFA9B8C4, false), 6);
                UiKit.margin(this, card, smallButton(getString(R.string.import_save),
                        0xFF4EE878, v -> beginImport(slot.index)), 10);
            }
            UiKit.margin(this, content, card, 12);
        }
    }

    /**
     * Outline for empty slots: a 1dp translucent white stroke made of 6dp dashes with 5dp gaps,
     * around 16dp corners.
     */
    private GradientDrawable dashed() {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(16));
        shape.setStroke(dp(1), 0x40FFFFFF, dp(6), dp(5));
        return shape;
    }

    private void exportSlot(GameSaves.Slot slot) {
        // Turns the level name into a file-name part: lower case, each run of other characters
        // replaced by one dash, and a leading or trailing dash dropped. For example, "Forest &
        // Lake!" becomes "forest-lake". A name with no letters or digits ends up empty, and then
        // "save" is used instead.
        String where = GameSaves.levelName(game, slot.levelIndex)
                .toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        // The slot is exported as a zip of its two bank files, named after its level.
        pendingSlot = slot.index;
        // Asks a document picker for a destination named after the game id, the one-based slot
        // number and the level part, ending in .zip. The export itself starts in onActivityResult
        // once a location is chosen.
        Intent send = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, game + "-slot" + (slot.index + 1) + "-"
                        + (where.isEmpty() ? "save" : where) + ".zip");
        try { startActivityForResult(send, EXPORT_SLOT); }
        catch (ActivityNotFoundException e) { showError(getString(R.string.no_file_picker)); }
    }

    /**
     * Replacing goes through the same import as an empty slot; this dialog only adds a
     * confirmation first.
     */
    private void confirmReplace(GameSaves.Slot slot) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.replace_title, slot.index + 1))
                .setMessage(R.string.replace_body)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.choose_file, (dialog, which) -> beginImport(slot.index))
                .show();
    }

    /**
     * Records the slot before the picker opens, because the picker's result carries only the
     * chosen document. The type is left open so that both a zip and a bare bank file can be
     * picked.
     */
    private void beginImport(int index) {
        pendingSlot = index;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(pick, IMPORT_SLOT); }
        catch (ActivityNotFoundException e) { showError(getString(R.string.no_file_picker)); }
    }

    /**
     * Runs on a worker thread. It writes the slot's bank files for bank numbers 0 and 1 into the
     * chosen document as a zip, with each entry named after its file. A bank file that does not
     * exist is skipped, so a slot with one bank gives a one-entry zip.
     */
    private void doExport(Uri uri, int slot) {
        new Thread(() -> {
            try {
                File dir = GameSaves.savesDir(this, game);
                // Mode "wt" opens the document for writing and truncates it, so exporting over an
                // older zip leaves none of its old bytes behind.
                try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt");
                     ZipOutputStream zip = new ZipOutputStream(
                             new BufferedOutputStream(stream))) {
                    // The null check sits inside the try-with-resources, so the zip wrapper is
                    // already built around the stream when a null stream is turned into an error
                    // with its own message.
                    if (stream == null) throw new IOException(getString(R.string.cannot_open_destination));
                    for (File bank : new File[]{ GameSaves.bankFile(dir, slot, 0),
                                                  GameSaves.bankFile(dir, slot, 1) }) {
                        if (!bank.isFile()) continue;
                        zip.putNextEntry(new ZipEntry(bank.getName()));
                        try (InputStream source = new FileInputStream(bank)) {
                            InstallFiles.copy(source, zip);
                        }
                        zip.closeEntry();
                    }
                }
                // The toast and any error dialog are posted to the UI thread, because this code
                // runs on the export thread.
                runOnUiThread(() -> Toast.makeText(this, R.string.save_exported,
                        Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                runOnUiThread(() -> showError(getString(R.string.export_failed, e.getMessage())));
            }
        }, "Export save").start();
    }

    private void doImport(Uri uri, int slot) {
        new Thread(() -> {
            try {
                // Up to two bank files are read into memory before the slot is
                // touched, so a rejected import leaves the slot as it was.
                GameSaves.Profile profile = GameSaves.PROFILES.get(game);
                List<byte[]> banks = new ArrayList<>();
                try (InputStream source = getContentResolver().openInputStream(uri)) {
                    if (source == null) throw new IOException(getString(R.string.cannot_open_file));
                    ByteArrayOutputStream whole = new ByteArrayOutputStream();
                    InstallFiles.copy(source, whole);
                    byte[] bytes = whole.toByteArray();
                    // A file starting with the two bytes "PK", the zip signature, is read as an
                    // archive. Any other file is taken as a single bank and must be exactly the
                    // profile's total file size.
                    if (bytes.length >= 2 && bytes[0] == 'P' && bytes[1] == 'K') {
                        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(bytes))) {
                            // Keeps each entry whose size equals the profile's total file size and
                            // skips the rest, stopping once two are kept. A zip with three
                            // correctly sized entries imports only the first two, and a zip whose
                            // entries are all the wrong size keeps none.
                            while (zip.getNextEntry() != null && banks.size() < 2) {
                                ByteArrayOutputStream kept = new ByteArrayOutputStream();
                                InstallFiles.copy(zip, kept);
                                if (kept.size() == profile.totalFileSize()) banks.add(kept.toByteArray());
                                zip.closeEntry();
                            }
                        }
                    } else if (bytes.length == profile.totalFileSize()) {
                        banks.add(bytes);
                    }
                }
                // No usable bank, whether from a wrong-sized file or a zip with nothing that fits,
                // fails here with a message naming the game. GameSaves.importSlot has not been
                // called yet at this point.
                if (banks.isEmpty()) {
                    throw new IOException(getString(R.string.invalid_save_for, InstallService.title(game)));
                }
                GameSaves.importSlot(GameSaves.savesDir(this, game), profile, slot, banks);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.save_imported, Toast.LENGTH_SHORT).show();
                    // The saves tab is redrawn so the card shows the imported slot's level and
                    // stats.
                    showTab(TAB_SAVES);
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError(getString(R.string.import_failed, e.getMessage())));
            }
        }, "Import save").start();
    }

    /**
     * Builds the mods tab from top to bottom: an explanation, the built-in multiplayer card for
     * the one game that has it, the import button, the installed mod packages, then the texture
     * packs and the browsable lists.
     */
    private void buildMods() {
        heading(getString(R.string.tab_mods), getString(R.string.mods_hint));
        UiKit.margin(this, content, label(
                "What works in Jak and Daxter Quest VR: "
                + (VrOptions.MULTIPLAYER_GAME.equals(game) ? "Multiplayer, built in (below); " : "")
                + "texture packs, new pictures in place of the game's own (from "
                + "Browse mods at the bottom, or a pack's .zip); and mod packages "
                + "built for the Quest (Import a mod). The mods in the OpenGOAL "
                + "launcher and on jakmods.dev are whole games of their own made "
                + "for a flat screen: they cannot run in VR, so Browse mods lists "
                + "them as Flat screen only.",
                13, 0xFFA9B8C4, false), 8);
        if (VrOptions.MULTIPLAYER_GAME.equals(game)) buildMultiplayer();
        UiKit.margin(this, content, smallButton(getString(R.string.import_mod),
                0xFF4EE878, v -> pickMod()), 12);
        List<ModManager.Mod> mods = ModManager.listMods(this, game);
        if (mods.isEmpty()) {
            UiKit.margin(this, content, label(getString(R.string.no_mods), 14, 0xFFA9B8C4, false), 16);
        }
        for (ModManager.Mod mod : mods) {
            LinearLayout card = UiKit.column(this);
            card.setBackground(UiKit.shape(this, 0xFF1B2833, 16));
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.addView(label(mod.name, 15, 0xFFF1F5EE, true));
            if (!mod.description.isEmpty()) {
                UiKit.margin(this, card, label(mod.description, 13, 0xFFA9B8C4, false), 4);
            }
            LinearLayout actions = new LinearLayout(this);
            // The button offers the opposite of the current state and is coloured to match;
            // clicking it hands the change to toggleMod on a worker thread.
            actions.addView(smallButton(getString(mod.enabled ? R.string.disable : R.string.enable),
                    mod.enabled ? 0xFFFF9A80 : 0xFF4EE878, v -> toggleMod(mod)));
            LinearLayout.LayoutParams remove = new LinearLayout.LayoutParams(-2, -2);
            remove.leftMargin = dp(10);
            actions.addView(smallButton(getString(R.string.delete), 0xFFA9B8C4,
                    v -> confirmRemoveMod(mod)), remove);
            UiKit.margin(this, card, actions, 12);
            UiKit.margin(this, card, label(getString(mod.enabled
                            ? R.string.mod_state_enabled : R.string.mod_state_disabled),
                    12, mod.enabled ? 0xFF4EE878 : 0xFFA9B8C4, true), 8);
            UiKit.margin(this, content, card, 12);
        }
        buildTexturePacks();
        buildBrowse();
    }

    /** The folder that holds the texture packs added from a .zip. */
    static File texturePacksRoot(Context context) {
        return new File(context.getFilesDir(), "texture-packs");
    }

    /**
     * Lists the added texture packs in their order, with enable, move up, move down and delete
     * buttons. Each change runs through packStep, which then redraws the tab. A warning and a
     * prepare-again button appear when the packs no longer match the installed game data.
     */
    private void buildTexturePacks() {
        File root = texturePacksRoot(this);
        UiKit.margin(this, content, label("Texture packs", 17, 0xFFF1F5EE, true), 22);
        UiKit.margin(this, content, label(
                "OpenGOAL's own mods: pictures that replace the game's, from a texture "
                + "pack's zip. A pack higher in the list wins where two change the "
                + "same picture. Preparing the game again from your disc image puts "
                + "the ones on into it.", 13, 0xFFA9B8C4, false), 4);
        UiKit.margin(this, content,
                smallButton("＋  Add a texture pack (.zip)", 0xFF4EE878, v -> pickTexturePack()), 12);
        List<TexturePacks.Pack> packs = TexturePacks.list(root, game);
        if (packs.isEmpty()) {
            UiKit.margin(this, content, label("No texture packs added yet.", 14, 0xFFA9B8C4, false), 16);
        }
        for (TexturePacks.Pack pack : packs) {
            LinearLayout card = UiKit.column(this);
            card.setBackground(UiKit.shape(this, 0xFF1B2833, 16));
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.addView(label(pack.line(), 15, 0xFFF1F5EE, true));
            if (!pack.description.isEmpty()) {
                UiKit.margin(this, card, label(pack.description, 13, 0xFFA9B8C4, false), 4);
            }
            // Uses the mod list already fetched, if any. A newer listed version of the pack's
            // source gives an update button, while no list or no newer version gives none.
            ModList modList = GameOptionsActivity.modList;
            ModList.Entry offered = modList == null ? null
                    : modList.newer(pack.from, pack.version);
            if (offered != null) {
                UiKit.margin(this, card, smallButton(
                        "Update to " + offered.version, 0xFF4EE878,
                        v -> addFromList(offered, pack)), 10);
            }
            LinearLayout actions = new LinearLayout(this);
            actions.addView(smallButton(getString(pack.on ? R.string.disable : R.string.enable),
                    pack.on ? 0xFFFF9A80 : 0xFF4EE878,
                    v -> packStep(() -> TexturePacks.setOn(root, game, pack.id, !pack.on))));
            LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-2, -2);
            up.leftMargin = dp(10);
            // Moving by -1 puts the pack earlier in the list, where it wins over later packs that
            // change the same picture.
            actions.addView(smallButton("Up", 0xFFA9B8C4,
                    v -> packStep(() -> TexturePacks.move(root, game, pack.id, -1))), up);
            LinearLayout.LayoutParams down = new LinearLayout.LayoutParams(-2, -2);
            down.leftMargin = dp(10);
            actions.addView(smallButton("Down", 0xFFA9B8C4,
                    v -> packStep(() -> TexturePacks.move(root, game, pack.id, 1))), down);
            LinearLayout.LayoutParams remove = new LinearLayout.LayoutParams(-2, -2);
            remove.leftMargin = dp(10);
            actions.addView(smallButton(getString(R.string.delete), 0xFFA9B8C4,
                    v -> new AlertDialog.Builder(this)
                            .setTitle("Remove the texture pack " + pack.name + "?")
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.delete, (d, w) ->
                                    packStep(() -> TexturePacks.remove(root, game, pack.id)))
                            .show()), remove);
            UiKit.margin(this, card, actions, 12);
            UiKit.margin(this, card, label(getString(pack.on
                            ? R.string.mod_state_enabled : R.string.mod_state_disabled),
                    12, pack.on ? 0xFF4EE878 : 0xFFA9B8C4, true), 8);
            UiKit.margin(this, content, card, 12);
        }
        File data = LauncherStore.installed(this, game);
        // Shown only when the game is installed and TexturePacks.changed reports that the packs
        // differ from that installed data.
        if (data != null && TexturePacks.changed(root, game, data)) {
            UiKit.margin(this, content, label("Your texture packs changed: prepare "
                    + "the game again from your disc image to put them in (your "
                    + "saves and settings stay).", 14, 0xFFFFC27A, false), 16);
            UiKit.margin(this, content,
                    smallButton(getString(R.string.prepare_again), 0xFF4EE878, v -> {
                        // SINGLE_TOP with CLEAR_TOP brings an existing launcher to the front and
                        // hands it the prepareGame extra instead of opening another launcher on
                        // top, and this screen then closes.
                        startActivity(new Intent(this, LauncherActivity.class)
                                .putExtra("prepareGame", game)
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    }), 8);
        }
    }

    // The mods available to add: this project's own list and jakmods.dev's, read
    // in the background. Texture packs and VR mods can be added from here; the
    // flat-screen-only mods are only listed.
    private static final String MOD_AGENT = "DalreToVR-launcher/" + BuildConfig.VERSION_NAME;
    /**
     * Static, so a list fetched once stays available to later instances of this screen. volatile,
     * because the worker thread writes it and the UI thread reads it.
     */
    private static volatile ModList modList;
    /**
     * modListBusy keeps a second fetch from starting while one runs, and its value also picks the
     * browse button's label. modDownloadBusy allows only one download at a time and is cleared in
     * addFromList's finally block.
     */
    private static volatile boolean modListBusy, modDownloadBusy;
    /**
     * Per instance and not saved in the instance state, so the flat-screen list starts hidden
     * again when the screen is recreated.
     */
    private boolean browseFlat; // whether the flat-screen-only entries are shown

    /**
     * Fetches both lists on a worker thread, with a cache folder under the app's files, then
     * redraws the mods tab only if it is still the open tab and the screen is not closing.
     */
    private void readModList() {
        if (modListBusy) return;
        modListBusy = true;
        new Thread(() -> {
            modList = ModList.fetch(new File(getFilesDir(), "mod-lists"), MOD_AGENT);
            modListBusy = false;
            runOnUiThread(() -> { if (tab == TAB_MODS && !isFinishing()) showTab(TAB_MODS); });
        }, "Mod lists").start();
    }

    /**
     * If no app can open the page, an error dialog tells the user to open the address in the
     * headset's browser instead.
     */
    private void openPage(String link) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))); }
        catch (ActivityNotFoundException e) {
            showError("Open " + link + " in the headset's browser.");
        }
    }

    /**
     * Shows the fetched mod lists. Entries made for VR and texture packs get a card each, with
     * Add, Update or Added depending on what is installed. Flat-screen-only entries are counted
     * and listed only when the user asks. When no list has been fetched yet, only the heading and
     * buttons are drawn.
     */
    private void buildBrowse() {
        ModList modList = GameOptionsActivity.modList;
        // The lists are read on first view unless automatic checks are off; the
        // button below reads them either way.
        if (modList == null && !modListBusy && Updater.autoCheck(this)) readModList();
        UiKit.margin(this, content, label("Browse mods", 17, 0xFFF1F5EE, true), 22);
        UiKit.margin(this, content, label("This project's own mod list (texture "
                + "packs and mods made for VR) and jakmods.dev's (the list the "
                + "OpenGOAL launcher's Mods reads).", 13, 0xFFA9B8C4, false), 4);
        LinearLayout controls = new LinearLayout(this);
        // The label reflects the fetch state: reading while a fetch runs, "Browse mods" before any
        // list exists, and "Check again" once one does. Clicking starts a fetch, unless one is
        // already running, and redraws at once so the reading label shows.
        controls.addView(smallButton(modListBusy ? "Reading the mod lists..."
                : (modList == null ? "Browse mods" : "Check again"), 0xFF4EE878,
                v -> { readModList(); showTab(TAB_MODS); }));
        LinearLayout.LayoutParams site = new LinearLayout.LayoutParams(-2, -2);
        site.leftMargin = dp(10);
        controls.addView(smallButton("Open jakmods.dev", 0xFFA9B8C4,
                v -> openPage("https://jakmods.dev")), site);
        UiKit.margin(this, content, controls, 10);
        if (modList == null) return;
        // Problems the list fetch reported are shown as warning lines above the entries.
        for (String problem : modList.problems)
            UiKit.margin(this, content, label(problem, 13, 0xFFFFC27A, false), 8);
        List<ModList.Entry> flatScreen = new ArrayList<>();
        List<ModManager.Mod> installedMods = ModManager.listMods(this, game);
        int vrEntries = 0;
        for (ModList.Entry entry : modList.forGame(game)) {
            if (entry.kind == ModList.Kind.FLAT_SCREEN) { flatScreen.add(entry); continue; }
            vrEntries++;
            LinearLayout card = UiKit.column(this);
            card.setBackground(UiKit.shape(this, 0xFF1B2833, 16));
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.addView(label(entry.line(), 15, 0xFFF1F5EE, true));
            UiKit.margin(this, card, label(entry.kindLabel() + "  ·  " + entry.from(),
                    12, 0xFF4EE878, true), 4);
            if (!entry.description.isEmpty())
                UiKit.margin(this, card, label(entry.description, 13, 0xFFA9B8C4, false), 4);
            // whyNot(true) returns a reason the entry cannot be added, or null. Only a null result
            // gets the Add or Update button, while "Its page" is offered either way.
            String note = entry.whyNot(true);
            if (note != null) UiKit.margin(this, card, label(note, 13, 0xFFA9B8C4, false), 4);
            LinearLayout actions = new LinearLayout(this);
            if (note == null) {
                Object existing = null;
                String installedVersion = null;
                // Texture packs are matched by the source each pack was added from, and mod
                // packages by their id against the entry's key. If several match, the last one
                // found decides the version.
                if (entry.kind == ModList.Kind.TEXTURE_PACK) {
                    for (TexturePacks.Pack pack : TexturePacks.list(
                            texturePacksRoot(this), game))
                        if (pack.from.equals(entry.ref())) {
                            existing = pack; installedVersion = pack.version;
                        }
                } else {
                    for (ModManager.Mod installed : installedMods)
                        if (installed.id.equals(entry.key)) {
                            existing = installed; installedVersion = installed.version;
                        }
                }
                // Nothing installed gives Add. A version older than the listed one gives an update
                // that passes the installed pack or mod along. Otherwise the entry is marked as
                // added.
                if (installedVersion == null)
                    actions.addView(smallButton("Add", 0xFF4EE878,
                            v -> addFromList(entry, null)));
                else if (modList.newer(entry.ref(), installedVersion) != null) {
                    Object registered = existing;
                    actions.addView(smallButton("Update to " + entry.version, 0xFF4EE878,
                            v -> addFromList(entry, registered)));
                } else actions.addView(label("Added", 13, 0xFF4EE878, true));
            }
            LinearLayout.LayoutParams pageButton =
                    new LinearLayout.LayoutParams(-2, -2);
            // The page button gets a left gap only when an Add, Update or Added item sits before
            // it.
            pageButton.leftMargin = actions.getChildCount() > 0 ? dp(10) : 0;
            actions.addView(smallButton("Its page", 0xFFA9B8C4,
                    v -> openPage(entry.page)), pageButton);
            UiKit.margin(this, card, actions, 10);
            UiKit.margin(this, content, card, 12);
        }
        if (vrEntries == 0) UiKit.margin(this, content, label("No texture packs or "
                + "VR mods for this game in the lists yet. A pack's .zip you have "
                + "can be added above (Add a texture pack).", 14, 0xFFA9B8C4, false), 12);
        if (flatScreen.isEmpty()) return;
        UiKit.margin(this, content, label(flatScreen.size() + " of OpenGOAL's own "
                + "mods for this game are flat screen only: whole games of their own, "
                + "without VR. Play them with the OpenGOAL launcher on a PC.",
                13, 0xFFA9B8C4, false), 14);
        UiKit.margin(this, content, smallButton(browseFlat ? "Hide them" : "Show them",
                0xFFA9B8C4, v -> { browseFlat = !browseFlat; showTab(TAB_MODS); }), 8);
        if (!browseFlat) return;
        for (ModList.Entry entry : flatScreen) {
            LinearLayout card = UiKit.column(this);
            card.setBackground(UiKit.shape(this, 0xFF1B2833, 16));
            card.setPadding(dp(16), dp(10), dp(16), dp(10));
            card.addView(label(entry.line() + "  ·  Flat screen only", 14, 0xFFF1F5EE, true));
            if (!entry.description.isEmpty())
                UiKit.margin(this, card, label(entry.description.length() > 220
                        ? entry.description.substring(0, 217) + "..." : entry.description,
                        12, 0xFFA9B8C4, false), 4);
            UiKit.margin(this, card, smallButton("Its page", 0xFFA9B8C4,
                    v -> openPage(entry.page)), 8);
            UiKit.margin(this, content, card, 8);
        }
    }

    /** Download one listed mod and add it the same way the .zip import does. */
    private void addFromList(ModList.Entry entry, Object installed) {
        if (modDownloadBusy) return;
        modDownloadBusy = true;
        Toast.makeText(this, "Downloading " + entry.line() + "...", Toast.LENGTH_LONG).show();
        new Thread(() -> {
            File file = null;
            try {
                file = ModList.download(entry, MOD_AGENT, new File(getCacheDir(), "mod-downloads"));
                String added;
                try (InputStream source = new FileInputStream(file)) {
                    if (entry.kind == ModList.Kind.TEXTURE_PACK) {
                        File root = texturePacksRoot(this);
                        TexturePacks.Pack pack = installed instanceof TexturePacks.Pack
                                ? TexturePacks.update(root, game,
                                        ((TexturePacks.Pack) installed).id, source,
                                        entry.key + ".zip", entry)
                                : TexturePacks.add(root, game, source,
                                        entry.key + ".zip", entry);
                        // The wording depends only on whether an installed item was passed. Any
                        // non-null item gives "Updated to", while the update call itself is used
                        // only when that item is a texture pack.
                        added = (installed == null ? "Added " : "Updated to ") + pack.line();
                    } else {
                        ModManager.Mod mod = ModManager.importPackage(this, game, source);
                        added = getString(R.string.mod_imported, mod.name);
                    }
                }
                runOnUiThread(() -> {
                    Toast.makeText(this, added, Toast.LENGTH_SHORT).show();
                    showTab(TAB_MODS);
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError(getString(R.string.import_failed, e.getMessage())));
            } finally {
                // Runs on success and on failure. The downloaded file is removed, or marked for
                // removal at exit if the delete fails, and the busy flag is cleared so another
                // download can start.
                if (file != null && file.isFile() && !file.delete()) file.deleteOnExit();
                modDownloadBusy = false;
            }
        }, "Mod download").start();
    }

    /**
     * Like Runnable but allowed to throw IOException, so TexturePacks calls can be passed as
     * lambdas.
     */
    private interface PackStep { void run() throws IOException; }

    /**
     * Runs the step on the calling thread. The mods tab is redrawn only on success, and an
     * IOException becomes an error dialog instead.
     */
    private void packStep(PackStep step) {
        try { step.run(); showTab(TAB_MODS); }
        catch (IOException e) { showError(getString(R.string.apply_failed, e.getMessage())); }
    }

    private void pickTexturePack() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(pick, IMPORT_TEXTURE_PACK); }
        catch (ActivityNotFoundException e) { showError(getString(R.string.no_file_picker)); }
    }

    /**
     * Asks the provider for the document's display name so the pack keeps its own file name. A
     * null or empty cursor, a null name or a provider exception gives "texture-pack.zip".
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                return cursor.getString(0);
        } catch (RuntimeException ignored) {}
        return "texture-pack.zip";
    }

    /**
     * The built-in multiplayer of jak1: its on/off option, and while it is on the
     * player's name and the party server, written to the party file on every
     * keystroke.
     */
    private void buildMultiplayer() {
        VrOptions.Option toggle = VrOptions.MULTIPLAYER;
        // Reads the stored multiplayer value and passes it through the option's clean step before
        // it decides whether the card and the fields below are shown.
        String value = toggle.clean(VrOptions.read(vrOptionsFile(this, game)).get(toggle.key));
        vrOptionCard(toggle, value);
        if (!VrOptions.isOn(value)) return;
        File ini = VrOptions.partyFile(new File(getFilesDir(), "config/" + game));
        java.util.Map<String, String> party = VrOptions.readParty(ini);
        // Holders so each listener can rewrite the whole file with both values.
        String[] typed = { party.get("name"), party.get("server") };
        Runnable save = () -> {
            // The whole file is rewritten with both values on every change, stamped with this
            // release.
            try { VrOptions.writeParty(ini, typed[0], typed[1], BuildConfig.VERSION_NAME); }
            catch (IOException e) {
                showError(getString(R.string.apply_failed, e.getMessage()));
            }
        };
        // Writes the file once as soon as the card is built, so it exists with the current values
        // and this release's version name even if nothing is typed.
        save.run(); // write the file once as the card opens
        LinearLayout card = UiKit.column(this);
        card.setBackground(UiKit.shape(this, 0xFF1B2833, 16));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.addView(label("Your name", 15, 0xFFF1F5EE, true));
        UiKit.margin(this, card, label("What the others see. Up to 24 letters, "
                + "digits and signs.", 13, 0xFFA9B8C4, false), 4);
        UiKit.margin(this, card, partyField(typed[0], VrOptions.NAME_MAX, text -> {
            typed[0] = text; save.run();
        }), 6);
        UiKit.margin(this, card, label("Party server", 15, 0xFFF1F5EE, true), 14);
        UiKit.margin(this, card, label("Empty: games on this network, found by "
                + "themselves. To play over the internet, everyone types the same "
                + "party server here (an address, or address:port), one someone runs "
                + "with the release's party_server.py. Or the address of a friend's "
                + "PC or headset that is hosting, to join it directly (their router "
                + "must let TCP port 8120 in). Everyone needs the same release.",
                13, 0xFFA9B8C4, false), 4);
        // The server field allows up to 253 characters, while the name field uses
        // VrOptions.NAME_MAX.
        UiKit.margin(this, card, partyField(typed[1], 253, text -> {
            typed[1] = text; save.run();
        }), 6);
        UiKit.margin(this, content, card, 10);
    }

    /**
     * Single-line text field with a length cap and no suggestions. The change listener is added
     * after setText, so filling in the starting value does not trigger a save; every later edit
     * hands the whole text to onChange.
     */
    private android.widget.EditText partyField(
            String value, int max, java.util.function.Consumer<String> onChange) {
        android.widget.EditText field = new android.widget.EditText(this);
        field.setSingleLine(true);
        field.setText(value);
        field.setTextColor(0xFFF1F5EE);
        field.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16);
        field.setFilters(new android.text.InputFilter[] {
                new android.text.InputFilter.LengthFilter(max) });
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                onChange.accept(s.toString());
            }
        });
        return field;
    }

    /**
     * Flips the mod on a worker thread. The toast reads mod.enabled, which still holds the state
     * from before the click, so a mod that was enabled is reported as now disabled.
     */
    private void toggleMod(ModManager.Mod mod) {
        new Thread(() -> {
            try {
                ModManager.setEnabled(this, game, mod.id, !mod.enabled);
                runOnUiThread(() -> {
                    Toast.makeText(this, getString(mod.enabled ? R.string.mod_now_disabled
                            : R.string.mod_now_enabled, mod.name), Toast.LENGTH_SHORT).show();
                    showTab(TAB_MODS); // rebuild the list
                });
            } catch (Exception e) {
                runOnUiThread(() -> showError(getString(R.string.apply_failed, e.getMessage())));
            }
        }, "Toggle mod").start();
    }

    private void confirmRemoveMod(ModManager.Mod mod) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_mod_title, mod.name))
                .setMessage(mod.enabled ? R.string.delete_mod_enabled_body : R.string.delete_mod_body)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, (dialog, which) -> new Thread(() -> {
                    try {
                        ModManager.deletePackage(this, game, mod.id);
                        runOnUiThread(() -> showTab(TAB_MODS));
                    } catch (Exception e) {
                        runOnUiThread(() -> showError(getString(R.string.delete_failed, e.getMessage())));
                    }
                }, "Delete mod").start())
                .show();
    }

    private void pickMod() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(pick, IMPORT_MOD); }
        catch (ActivityNotFoundException e) { showError(getString(R.string.no_file_picker)); }
    }

    /**
     * The touch mode is stored under one key for all games, while the hide-buttons choice below is
     * stored per game. Choosing a card writes the preference and redraws the controls tab so the
     * filled marker moves.
     */
    private void buildControls() {
        heading(getString(R.string.controls_title), getString(R.string.controls_hint));
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String current = prefs.getString(TOUCH_MODE, "auto");
        String[][] options = {
                {"auto", getString(R.string.touch_auto), getString(R.string.touch_auto_desc)},
                {"always", getString(R.string.touch_always), getString(R.string.touch_always_desc)},
                {"never", getString(R.string.touch_never), getString(R.string.touch_never_desc)},
        };
        for (String[] option : options) {
            boolean selected = option[0].equals(current);
            LinearLayout card = UiKit.column(this);
            card.setBackground(UiKit.shape(this, selected ? 0x294EE878 : 0xFF1B2833, 16));
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.addView(label((selected ? "●  " : "○  ") + option[1],
                    15, selected ? 0xFF4EE878 : 0xFFF1F5EE, true));
            UiKit.margin(this, card, label(option[2], 13, 0xFFA9B8C4, false), 4);
            Gamepad.focusable(card, 16);
            card.setOnClickListener(view -> {
                prefs.edit().putString(TOUCH_MODE, option[0]).apply();
                showTab(TAB_CONTROLS);
            });
            UiKit.margin(this, content, card, 12);
        }
        subheading(getString(R.string.overlay_title), null);
        boolean hideButtons = hideTouchButtons(this, game);
        choiceCard(getString(R.string.hide_touch_buttons),
                getString(R.string.hide_touch_buttons_desc), hideButtons, true, () -> {
                    prefs.edit().putBoolean("hideTouchButtons_" + game, !hideButtons).apply();
                    showTab(TAB_CONTROLS);
                });
    }

    private void buildGraphics() {
        heading(getString(R.string.tab_graphics), getString(R.string.graphics_hint));
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        subheading(getString(R.string.render_scale_title), getString(R.string.render_scale_desc));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int current = renderScale(this, game);
        for (int percent : RENDER_SCALES) {
            // Scales the screen's long and short sides, then clears the lowest bit to round down
            // to an even number. For a 1920 by 1080 screen at 67%, 1920 * 67 / 100 = 1286 and 1080
            // * 67 / 100 = 723, which becomes 722.
            int width = (longSide * percent / 100) & ~1, height = (shortSide * percent / 100) & ~1;
            choiceCard(getString(percent == 100 ? R.string.render_scale_native : R.string.render_scale_option,
                    percent, width, height), null, percent == current, true, () -> {
                prefs.edit().putInt("renderScale_" + game, percent).apply();
                showTab(TAB_GRAPHICS); // rebuild so the highlight moves
            });
        }
        subheading(getString(R.string.other_title), null);
        boolean fps = showFps(this, game);
        choiceCard(getString(R.string.show_fps), getString(R.string.show_fps_desc), fps, true, () -> {
            prefs.edit().putBoolean("showFps_" + game, !fps).apply();
            showTab(TAB_GRAPHICS);
        });
        // Sustained performance can only be chosen where the device supports it.
        boolean supported = ((PowerManager) getSystemService(POWER_SERVICE)).isSustainedPerformanceModeSupported();
        // On a device without sustained-performance support the card shows as unselected and is
        // disabled, whatever the stored flag says.
        boolean sustained = supported && sustainedPerformance(this, game);
        choiceCard(getString(R.string.sustained), getString(supported
                        ? R.string.sustained_desc : R.string.sustained_unsupported),
                sustained, supported, () -> {
                    prefs.edit().putBoolean("sustained_" + game, !sustained).apply();
                    showTab(TAB_GRAPHICS);
                });
    }

    /** This game's VR options file, inside its config folder. */
    static File vrOptionsFile(Context context, String game) {
        // The options file lives in a per-game config folder under the app's files. The game id is
        // passed again to VrOptions.file, which picks the file inside that folder.
        return VrOptions.file(new File(context.getFilesDir(), "config/" + game), game);
    }

    /**
     * Read, change, write: the whole options file is read, one key is replaced and all values are
     * written back, so other keys are kept. A failed write shows an error dialog, but the tab is
     * still redrawn by the caller.
     */
    private void setVrOption(String key, String value) {
        File file = vrOptionsFile(this, game);
        java.util.Map<String, String> values = VrOptions.read(file);
        values.put(key, value);
        try { VrOptions.write(file, values); }
        catch (IOException e) {
            showError(getString(R.string.apply_failed, e.getMessage()));
        }
    }

    /** One tab of VR options; the first one also offers the presets. */
    private void buildVrOptions(int vrTab) {
        // Uses the current tab's title as the heading, which depends on showTab having set tab
        // before calling this method.
        heading(getString(TABS[tab]), getString(R.string.vr_options_hint));
        java.util.Map<String, String> values = VrOptions.read(vrOptionsFile(this, game));
        if (vrTab == 0) {
            subheading(getString(R.string.vr_preset_title), getString(R.string.vr_preset_hint));
            LinearLayout row = new LinearLayout(this);
            for (int index = 0; index < VrOptions.PRESETS.length; index++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                if (index > 0) params.leftMargin = dp(10);
                final int preset = index;
                // A preset writes each of its key and value pairs through setVrOption, one file
                // rewrite per pair, then shows what the preset does and redraws the tab.
                row.addView(smallButton(VrOptions.PRESETS[index], 0xFF4EE878, v -> {
                    for (java.util.Map.Entry<String, String> change
                            : VrOptions.preset(preset).entrySet()) {
                        setVrOption(change.getKey(), change.getValue());
                    }
                    // Tell what the chosen preset does.
                    Toast.makeText(this, VrOptions.PRESETS[preset] + ": "
                            + VrOptions.PRESET_HELP[preset], Toast.LENGTH_LONG).show();
                    showTab(tab);
                }), params);
            }
            UiKit.margin(this, content, row, 10);
        }
        // Options for guns only show for games that have them.
        boolean guns = VrOptions.hasGuns(game);
        for (VrOptions.Option option : VrOptions.TABS[vrTab]) {
            // Options flagged as gun-only are skipped for games where VrOptions.hasGuns is false.
            if (option.gunsOnly && !guns) continue;
            vrOptionCard(option, option.clean(values.get(option.key)));
        }
    }

    /**
     * Builds one option card. A number option gets minus, value, plus and default buttons. A
     * choice option gets one button per name, with the stored value marked. The buttons are then
     * wrapped into rows of four in landscape or two in portrait.
     */
    private void vrOptionCard(VrOptions.Option option, String value) {
        LinearLayout card = UiKit.column(this);
        card.setBackground(UiKit.shape(this, 0xFF1B2833, 16));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.addView(label(option.label, 15, 0xFFF1F5EE, true));
        String help = option.help + (option.atStart ? " " + getString(R.string.vr_read_at_start) : "");
        UiKit.margin(this, card, label(help, 13, 0xFFA9B8C4, false), 4);
        LinearLayout controls = UiKit.column(this);
        List<View> entries = new ArrayList<>();
        if (option.kind == VrOptions.Kind.NUMBER) {
            int number;
            // A stored value that is not a number falls back to the option's fallback value.
            try { number = Integer.parseInt(value); }
            catch (NumberFormatException notNumber) { number = Integer.parseInt(option.fallback); }
            final int current = number;
            Button less = smallButton("−", 0xFFF1F5EE, v -> {
                // Steps down, but never below the option's low bound. With a low of 0, a step of 5
                // and a value of 3, the result is max(0, -2) = 0.
                setVrOption(option.key, Integer.toString(Math.max(option.low, current - option.step)));
                showTab(tab);
            });
            // The minus and plus buttons are disabled at the low and high bounds, so the value
            // cannot be pushed further.
            less.setEnabled(number > option.low);
            entries.add(less);
            TextView shown = label(option.show(Integer.toString(number)), 16, 0xFF4EE878, true);
            shown.setGravity(Gravity.CENTER);
            shown.setMinWidth(dp(120));
            entries.add(shown);
            Button more = smallButton("+", 0xFFF1F5EE, v -> {
                setVrOption(option.key, Integer.toString(Math.min(option.high, current + option.step)));
                showTab(tab);
            });
            more.setEnabled(number < option.high);
            entries.add(more);
            entries.add(smallButton(getString(R.string.vr_default), 0xFFA9B8C4, v -> {
                setVrOption(option.key, option.fallback);
                showTab(tab);
            }));
        } else {
            for (int item = 0; item < option.names.length; item++) {
                String optionValue = option.values[item];
                // A choice is marked as selected only when its stored value matches exactly. A
                // value matching none of the choices leaves every button unmarked.
                boolean selected = optionValue.equals(value);
                Button button = smallButton((selected ? "●  " : "") + option.names[item],
                        selected ? 0xFF4EE878 : 0xFFF1F5EE, v -> {
                    setVrOption(option.key, optionValue);
                    showTab(tab);
                });
                if (selected) button.setBackground(UiKit.shape(this, 0x294EE878, 99));
                entries.add(button);
            }
        }
        int perRow = wide() ? 4 : 2;
        LinearLayout row = null;
        for (int item = 0; item < entries.size(); item++) {
            // A new row starts at every multiple of perRow. In portrait, the four number controls
            // fill two rows of two, and five choices make rows of two, two and one.
            if (item % perRow == 0) {
                row = new LinearLayout(this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                UiKit.margin(this, controls, row, 8);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            if (item % perRow > 0) params.leftMargin = dp(8);
            row.addView(entries.get(item), params);
        }
        UiKit.margin(this, card, controls, 6);
        UiKit.margin(this, content, card, 10);
    }

    /** The Quest controls help, read from the controls.md bundled with the app. */
    private void buildQuestControls() {
        heading(getString(R.string.tab_controls), getString(R.string.vr_controls_help_hint));
        String bundled;
        try (InputStream stream = getAssets().open("controls.md")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InstallFiles.copy(stream, out);
            bundled = out.toString("UTF-8");
        } catch (IOException error) {
            bundled = "";
        }
        for (ControlsHelp.Section section
                : ControlsHelp.forQuest(ControlsHelp.parse(bundled))) {
            LinearLayout card = UiKit.column(this);
            card.setBackground(UiKit.shape(this, 0xFF1B2833, 16));
            card.setPadding(dp(16), dp(14), dp(16), dp(14));
            card.addView(label(section.title,
                    section.level <= 2 ? 17 : 15, 0xFF4EE878, true));
            for (Object part : section.parts) {
                // A text part becomes a paragraph. Any other part is treated as a table and drawn
                // one row per line.
                if (part instanceof String) {
                    UiKit.margin(this, card, label((String) part,
                            13, 0xFFF1F5EE, false), 6);
                    continue;
                }
                for (String[] cells : ((ControlsHelp.Table) part).rows) {
                    LinearLayout table = new LinearLayout(this);
                    // The last column gets the most room.
                    for (int cell = 0; cell < cells.length; cell++) {
                        // The first cell is white. The last cell is grey only when the row has
                        // more than two cells, and the rest are green. Layout weights give the
                        // last cell 3 and each other cell 1.2, so a three-cell row splits 1.2 :
                        // 1.2 : 3.
                        int color = cell == 0 ? 0xFFF1F5EE
                                : cell == cells.length - 1 && cells.length > 2
                                        ? 0xFFA9B8C4 : 0xFF4EE878;
                        table.addView(label(cells[cell], 13, color, cell == 0),
                                new LinearLayout.LayoutParams(0, -2,
                                        cell == cells.length - 1 ? 3 : 1.2f));
                    }
                    UiKit.margin(this, card, table, 8);
                }
            }
            UiKit.margin(this, content, card, 12);
        }
    }

    /**
     * Selectable card with a filled or empty marker. A disabled card is drawn at half opacity and
     * gets no focus or click handler, so its action can never run.
     */
    private void choiceCard(String title, String detail, boolean selected,
                            boolean enabled, Runnable action) {
        LinearLayout card = UiKit.column(this);
        card.setBackground(UiKit.shape(this, selected ? 0x294EE878 : 0xFF1B2833, 16));
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.addView(label((selected ? "●  " : "○  ") + title,
                15, selected ? 0xFF4EE878 : 0xFFF1F5EE, true));
        if (detail != null) UiKit.margin(this, card, label(detail, 13, 0xFFA9B8C4, false), 4);
        if (enabled) {
            Gamepad.focusable(card, 16);
            card.setOnClickListener(view -> action.run());
        } else card.setAlpha(0.5f);
        UiKit.margin(this, content, card, 10);
    }

    private void subheading(String title, String subtitle) {
        TextView header = label(title, 16, 0xFFF1F5EE, true);
        UiKit.margin(this, content, header, 22);
        if (subtitle != null) UiKit.margin(this, content, label(subtitle, 13, 0xFFA9B8C4, false), 2);
    }

    /**
     * Removal asks for confirmation. While a game is being prepared it refuses with an error.
     * Otherwise it starts the install service with the remove action for this game as a foreground
     * service, and closes the screen.
     */
    private void buildRemove() {
        String title = InstallService.title(game);
        heading(getString(R.string.remove_title), getString(R.string.remove_hint, title));
        UiKit.margin(this, content, smallButton(getString(R.string.remove_button, title),
                0xFFFF9A80, v -> new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.remove_confirm_title, title))
                        .setMessage(R.string.remove_confirm_body)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.remove, (dialog, which) -> {
                            if (LauncherStore.installing(this)) {
                                showError(getString(R.string.wait_for_preparation));
                                return;
                            }
                            startForegroundService(new Intent(this, InstallService.class)
                                    .setAction(InstallService.REMOVE)
                                    .putExtra("game", game));
                            Toast.makeText(this, getString(R.string.removing_game,
                                    title), Toast.LENGTH_SHORT).show();
                            finish();
                        })
                        .show()), 16);
    }

    private void heading(String title, String subtitle) {
        TextView header = label(title, 22, 0xFFF1F5EE, true);
        header.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        content.addView(header);
        UiKit.margin(this, content, label(subtitle, 13, 0xFFA9B8C4, false), 4);
    }

    private Button smallButton(String text, int color, View.OnClickListener click) {
        return UiKit.smallButton(this, text, color, click);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result with no document, is ignored. For a save picker,
        // pendingSlot is kept in that case.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Texture-pack and mod imports are handled before the slot check, because they never use
        // pendingSlot.
        if (requestCode == IMPORT_TEXTURE_PACK) {
            String name = displayName(uri);
            Toast.makeText(this, "Adding " + name + "...", Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                try (InputStream source = getContentResolver().openInputStream(uri)) {
                    if (source == null) throw new IOException(getString(R.string.cannot_open_file));
                    TexturePacks.Pack pack = TexturePacks.add(
                            texturePacksRoot(this), game, source, name);
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Added " + pack.line(), Toast.LENGTH_SHORT).show();
                        showTab(TAB_MODS);
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> showError(getString(R.string.import_failed, e.getMessage())));
                }
            }, "Add texture pack").start();
            return;
        }
        if (requestCode == IMPORT_MOD) {
            new Thread(() -> {
                try (InputStream source = getContentResolver().openInputStream(uri)) {
                    if (source == null) throw new IOException(getString(R.string.cannot_open_file));
                    ModManager.Mod mod = ModManager.importPackage(this, game, source);
                    runOnUiThread(() -> {
                        Toast.makeText(this, getString(R.string.mod_imported, mod.name),
                                Toast.LENGTH_SHORT).show();
                        showTab(TAB_MODS);
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> showError(getString(R.string.import_failed, e.getMessage())));
                }
            }, "Import mod").start();
            return;
        }
        // pendingSlot is cleared before the export or import starts, so the same slot is not
        // reused by a later, unrelated result. With no slot recorded, the result is dropped.
        int slot = pendingSlot;
        if (slot < 0) return;
        pendingSlot = -1;
        if (requestCode == EXPORT_SLOT) doExport(uri, slot);
        else if (requestCode == IMPORT_SLOT) doImport(uri, slot);
    }

    private void showError(String message) {
        // Error dialogs are titled with the game's name and close with a single OK.
        new AlertDialog.Builder(this).setTitle(InstallService.title(game))
                .setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is set again whenever the window regains focus, for example after a
        // dialog or picker closes.
        if (hasFocus) UiKit.immersive(this);
    }
}
