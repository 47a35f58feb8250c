/*
 * Opens GameOptionsActivity for a game under Robolectric and drives it by the text its views show.
 * find walks the view tree, click presses the first match that has a click listener, and key sends
 * a down and up pair. Each of them idles the main looper, so posted work has run before any
 * assertion. The tests check the seven tabs and their gamepad keys, that VR option controls write
 * to the game's config file (read back with VrOptions), and that the multiplayer fields write the
 * party file as typed.
 */
package com.vellevo.jak1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dev.dalreto.vr.VrOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7, 11 and 12: the options screen, its VR options and jak1's multiplayer. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * Turns off autoCheck before each test, so the Mods tab doesn't read the mod lists when it
     * opens.
     */
    @Before
    public void noModListReads() {
        // The Mods tab would read the mod lists by itself; these tests don't need them.
        RuntimeEnvironment.getApplication().getSharedPreferences("precursor", Context.MODE_PRIVATE)
                .edit().putBoolean("autoCheck", false).commit();
    }

    /**
     * setup() brings the activity up to resumed, and idle then runs whatever it posted while
     * starting.
     */
    private static GameOptionsActivity open(String game) {
        GameOptionsActivity activity = Robolectric.buildActivity(GameOptionsActivity.class,
                new Intent().putExtra("game", game)).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The TextViews (buttons and fields too) under view reading text, a selection mark aside; null: every field. */
    private static List<TextView> find(View view, String text) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            // The "●  " prefix lets a selected choice still match its plain text; with text null,
            // only EditTexts are collected.
            if (text == null ? view instanceof EditText : shown.equals(text) || shown.equals("●  " + text))
                found.add((TextView) view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(find(((ViewGroup) view).getChildAt(i), text));
        return found;
    }

    private static List<TextView> find(GameOptionsActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Views that show the text but have no click listener, such as a card's title, are skipped,
     * and the test fails if nothing is left to click.
     */
    private static void click(View within, String text) {
        for (TextView view : find(within, text))
            if (view.hasOnClickListeners()) {
                view.performClick();
                idle();
                return;
            }
        fail("nothing to click reads " + text);
    }

    /** Clicks the tab, preset or control reading text; with a label, on that option's card. */
    private static void click(GameOptionsActivity activity, String label, String text) {
        // With a label, the search is limited to the parent of the first view reading that label,
        // so "On" or "+" hits that option's card and not another one.
        if (label == null) { click(activity.getWindow().getDecorView(), text); return; }
        List<TextView> titles = find(activity, label);
        assertFalse(label, titles.isEmpty());
        click((View) titles.get(0).getParent(), text);
    }

    private static void key(GameOptionsActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    @Test
    public void optionsScreenHasSevenTabsAndAnswersTheGamepad() {
        GameOptionsActivity activity = open("jak1");
        int[] tabs = {R.string.tab_saves, R.string.tab_graphics, R.string.tab_vr_body,
                R.string.tab_vr_controls, R.string.tab_controls, R.string.tab_mods, R.string.tab_remove};
        for (int tab : tabs) assertEquals(1, find(activity, activity.getString(tab)).size());
        String graphicsOption = VrOptions.SPACE_WARP.label;
        // R1 on the first tab, Saves, moves to Graphics, where the space-warp option appears.
        key(activity, KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals(1, find(activity, graphicsOption).size());
        key(activity, KeyEvent.KEYCODE_BUTTON_L1);
        key(activity, KeyEvent.KEYCODE_BUTTON_L1);   // from the first tab round to the last
        // The Remove tab shows the hint with the game's full name filled in.
        assertEquals(1, find(activity, activity.getString(R.string.remove_hint, "Jak and Daxter")).size());
        assertTrue(find(activity, graphicsOption).isEmpty());
        // A clicks whatever has focus: here the Graphics tab.
        TextView graphics = find(activity, activity.getString(R.string.tab_graphics)).get(0);
        assertTrue(graphics.requestFocus());
        // focus is set on the tab, and A must then open Graphics without closing the screen, while
        // B closes it.
        shadowOf(activity).setCurrentFocus(graphics);   // Robolectric's getCurrentFocus reads only this
        key(activity, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(1, find(activity, graphicsOption).size());
        assertFalse(activity.isFinishing());
        key(activity, KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(activity.isFinishing());

        // An unknown game id makes the activity finish right away.
        assertTrue(open("jak9").isFinishing());
    }

    @Test
    public void vrOptionsAreWrittenToTheGamesFile() {
        GameOptionsActivity activity = open("jak1");
        // The VR options live in the game's own file under config/jak1, which VrOptions.file
        // resolves.
        File file = VrOptions.file(new File(activity.getFilesDir(), "config/jak1"), "jak1");
        click(activity, null, activity.getString(R.string.tab_graphics));
        // Choosing On for space warp writes smoother-frames=on, and choosing 4x for MSAA writes
        // msaa=4.
        click(activity, VrOptions.SPACE_WARP.label, "On");
        click(activity, VrOptions.MSAA.label, "4x");
        assertEquals("on", VrOptions.read(file).get("smoother-frames"));
        assertEquals("4", VrOptions.read(file).get("msaa"));
        // The first preset overwrites resolution (80) and msaa (1), but smoother-frames still
        // reads on.
        click(activity, null, VrOptions.PRESETS[0]);
        Map<String, String> values = VrOptions.read(file);
        assertEquals("80", values.get("resolution"));
        assertEquals("1", values.get("msaa"));
        assertEquals("on", values.get("smoother-frames"));   // a preset leaves other keys

        click(activity, null, activity.getString(R.string.tab_vr_body));
        // Each "+" adds 5, so two presses give 10, shown as "10 cm"; "−" takes it back to 5, and
        // the default button resets it to 0.
        click(activity, VrOptions.VIEW_HEIGHT.label, "+");
        click(activity, VrOptions.VIEW_HEIGHT.label, "+");
        assertEquals("10", VrOptions.read(file).get("view-height"));
        assertEquals(1, find(activity, "10 cm").size());
        click(activity, VrOptions.VIEW_HEIGHT.label, "−");
        assertEquals("5", VrOptions.read(file).get("view-height"));
        click(activity, VrOptions.VIEW_HEIGHT.label, activity.getString(R.string.vr_default));
        assertEquals("0", VrOptions.read(file).get("view-height"));

        click(activity, null, activity.getString(R.string.tab_vr_controls));
        // The Snap choice is stored as turn=0.
        click(activity, VrOptions.TURN.label, "Snap");
        assertEquals("0", VrOptions.read(file).get("turn"));
    }

    @Test
    public void multiplayerWritesThePartyFileAsTyped() {
        GameOptionsActivity activity = open("jak1");
        File config = new File(activity.getFilesDir(), "config/jak1");
        // The multiplayer option sits on the Mods tab, where the only two text fields are the
        // player name and the party server.
        click(activity, null, activity.getString(R.string.tab_mods));
        List<TextView> fields = find(activity, null);   // the name, then the party server
        assertEquals(2, fields.size());
        // Setting the text alone is enough: no save button is pressed before the party file is
        // read back.
        fields.get(0).setText("Daxter");
        fields.get(1).setText("party.example.org:8120");
        Map<String, String> party = VrOptions.readParty(VrOptions.partyFile(config));
        assertEquals("Daxter", party.get("name"));
        assertEquals("party.example.org:8120", party.get("server"));

        // Off writes multiplayer=off to the game's file and hides both fields. On brings them back
        // with the name that was typed before.
        click(activity, VrOptions.MULTIPLAYER.label, "Off");
        assertEquals("off", VrOptions.read(VrOptions.file(config, "jak1")).get("multiplayer"));
        assertTrue(find(activity, null).isEmpty());
        click(activity, VrOptions.MULTIPLAYER.label, "On");
        assertEquals("Daxter", find(activity, null).get(0).getText().toString());
    }
}
