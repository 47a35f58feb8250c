/*
 * Tests the Controls tab of GameOptionsActivity and the ControlsHelp parser. The tab is expected
 * to show the headset sections of the bundled controls.md as cards, with table rows laid out side
 * by side, and to leave the PC section out. parse turns markdown into sections by heading level,
 * each holding paragraphs, bullets and tables, and forQuest keeps only the headset ones. find is
 * also used by BrowseTest through a static import.
 */
package com.vellevo.jak1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import dev.dalreto.vr.ControlsHelp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the Controls tab shows the headset's sections of the bundled controls.md. */
@RunWith(RobolectricTestRunner.class)
public class ControlsHelpTest {

    /**
     * Depth-first in child order; returns the first TextView whose whole text equals text, or null
     * if none does. Partial matches do not count.
     */
    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void controlsTabShowsTheHeadsetSections() {
        GameOptionsActivity activity = Robolectric.buildActivity(GameOptionsActivity.class,
                new Intent().putExtra("game", "jak1")).setup().get();
        View root = activity.getWindow().getDecorView();
        // Clicking the tab and then idling the main looper lets the tab build its cards before the
        // searches.
        find(root, activity.getString(R.string.tab_controls)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (String title : new String[] {"Moving and turning", "D-pad", "Menus", "Melee",
                "Guns and holsters"})
            assertNotNull(title, find(root, title));
        // A table row: the cells side by side in the section's card.
        LinearLayout row = (LinearLayout) find(root, "Left stick").getParent();
        assertEquals(3, row.getChildCount());
        assertEquals("Moves Jak where you look, or where your left hand points",
                ((TextView) row.getChildAt(1)).getText().toString());
        // The row and the section title share one parent, the section's card.
        assertEquals(find(root, "Moving and turning").getParent(), row.getParent());
        // The PC section and its rows are left out.
        assertNull(find(root, "Playing on a PC (SteamVR)"));
        // "Left stick click" is a row of the PC section, so its absence shows that the rows go
        // with their section.
        assertNull(find(root, "Left stick click"));
    }

    @Test
    public void parseGivesSectionsOfParagraphsListsAndTables() {
        // This gives four sections: Quest (level 1), On a PC (2), Keys (3) and Turning (2).
        List<ControlsHelp.Section> all = ControlsHelp.parse("# Quest\nTwo lines\nof text.\n\n"
                + "- first\n- second\n\n| Button | Action |\n|---|:--|\n| A | Jump |\n"
                + "## On a PC\ntext\n### Keys\n| K | Jump |\n## Turning\nStick.\n");
        assertEquals(4, all.size());
        assertEquals(3, all.get(2).level);
        ControlsHelp.Section quest = all.get(0);
        assertEquals(1, quest.level);
        // A paragraph's lines are joined with a single space.
        assertEquals("Two lines of text.", quest.parts.get(0));
        // List items become separate parts, each with a bullet prefix.
        assertEquals("• first", quest.parts.get(1));
        assertEquals("• second", quest.parts.get(2));
        List<String[]> rows = ((ControlsHelp.Table) quest.parts.get(3)).rows;
        // The alignment row "|---|:--|" is dropped: three table lines give two rows.
        assertEquals(2, rows.size());
        assertArrayEquals(new String[] {"Button", "Action"}, rows.get(0));
        assertArrayEquals(new String[] {"A", "Jump"}, rows.get(1));

        List<ControlsHelp.Section> onQuest = ControlsHelp.forQuest(all);
        // "On a PC" goes, and so does its level-3 subsection "Keys", so only Quest and Turning
        // remain.
        assertEquals(2, onQuest.size());
        assertEquals("Quest", onQuest.get(0).title);
        assertEquals("Turning", onQuest.get(1).title);
        // Input made only of whitespace and blank lines gives no sections.
        assertEquals(0, ControlsHelp.parse(" \n\n").size());
    }
}
