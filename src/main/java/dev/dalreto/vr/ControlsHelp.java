/*
 * Reads the controls help, a small markdown file bundled with the app, into sections the Controls
 * tab draws as cards. parse knows only what that file uses: headings, paragraphs, list items and
 * pipe tables. forQuest leaves out the sections about playing on a PC, with those under them.
 */
package dev.dalreto.vr;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The controls help: markdown into headed sections of paragraphs and tables. */
public final class ControlsHelp {

    private ControlsHelp() {}

    /** One heading and what stands under it, up to the next heading. */
    public static final class Section {
        public final String title;
        /** The heading's depth: 1 for "#", 2 for "##", and so on; 0 for text before any heading. */
        public final int level;
        /** Paragraphs (String) and tables (Table), in the order they stand. */
        public final List<Object> parts = new ArrayList<Object>();

        Section(String title, int level) {
            this.title = title;
            this.level = level;
        }
    }

    /** A pipe table: its header row first, then the others, each an array of cell texts. */
    public static final class Table {
        public final List<String[]> rows = new ArrayList<String[]>();
    }

    /** "#" to "######", a space, the title, and optional closing hashes. */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)(\\s+#+)?\\s*$");
    /** "- ", "* ", "+ " or "1. " in front of a list item. */
    private static final Pattern ITEM = Pattern.compile("^\\s*(?:[-*+]|\\d{1,9}[.)])\\s+(.*)$");
    /** A table's separator cell: dashes, with a colon at either end for the alignment. */
    private static final Pattern RULE = Pattern.compile(":?-+:?");
    /** Titles of the sections about playing on a PC. */
    private static final Pattern PC = Pattern.compile("(?i)\\bpcs?\\b|\\bsteam\\s*vr\\b");

    /** The sections of a markdown text, in order; blank text gives none. */
    public static List<Section> parse(String markdown) {
        List<Section> out = new ArrayList<Section>();
        if (markdown == null) {
            return out;
        }
        Section section = null;
        // The paragraph or list item being gathered, and the table being filled.
        StringBuilder text = null;
        Table table = null;
        for (String raw : markdown.split("\r\n|\r|\n")) {
            String line = raw.trim();
            Matcher heading = HEADING.matcher(line);
            Matcher item = ITEM.matcher(raw);
            if (line.isEmpty() || heading.matches() || item.matches() || line.startsWith("|")) {
                // Whatever was being gathered ends here; a table ends at any line not its own.
                if (text != null) {
                    section.parts.add(text.toString());
                    text = null;
                }
                if (table != null && !line.startsWith("|")) {
                    table = null;
                }
            }
            if (line.isEmpty()) {
                continue;
            }
            if (heading.matches()) {
                section = new Section(heading.group(2), heading.group(1).length());
                out.add(section);
                continue;
            }
            if (section == null) {
                // Text before the first heading is kept, in a section without a title.
                section = new Section("", 0);
                out.add(section);
            }
            if (line.startsWith("|")) {
                String[] cells = cells(line);
                if (isRule(cells)) {
                    continue; // the |---| line under the header row
                }
                if (table == null) {
                    table = new Table();
                    section.parts.add(table);
                }
                table.rows.add(cells);
            } else if (item.matches()) {
                // A list item is a paragraph of its own, marked as one.
                text = new StringBuilder("• ").append(item.group(1).trim());
            } else if (text != null) {
                // The next line of a paragraph or list item joins it.
                text.append(' ').append(line);
            } else {
                text = new StringBuilder(line);
            }
        }
        if (text != null) {
            section.parts.add(text.toString());
        }
        return out;
    }

    /** The sections that apply on the headset: those about the PC, and those under them, left out. */
    public static List<Section> forQuest(List<Section> sections) {
        List<Section> out = new ArrayList<Section>();
        // The level of the PC section being skipped; -1 while none is.
        int skipping = -1;
        for (Section s : sections) {
            if (skipping >= 0 && s.level > skipping) {
                continue; // under the PC section
            }
            skipping = -1;
            if (PC.matcher(s.title).find()) {
                skipping = s.level;
                continue;
            }
            out.add(s);
        }
        return out;
    }

    /** A table line's cells, trimmed; "\|" stands for a pipe inside a cell. */
    private static String[] cells(String line) {
        String body = line.substring(1);
        if (body.endsWith("|") && !body.endsWith("\\|")) {
            body = body.substring(0, body.length() - 1);
        }
        String[] cells = body.split("(?<!\\\\)\\|", -1);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = cells[i].trim().replace("\\|", "|");
        }
        return cells;
    }

    private static boolean isRule(String[] cells) {
        for (String cell : cells) {
            if (!RULE.matcher(cell).matches()) {
                return false;
            }
        }
        return true;
    }
}
