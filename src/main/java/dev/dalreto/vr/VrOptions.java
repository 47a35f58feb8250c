/*
 * Describes every VR option as an unchangeable Option value, groups them into three tabs plus a
 * separate mods group, and reads and writes the per-game options file and the party file.
 * Option.clean checks every value on its way in and out. read starts from each option's fallback,
 * lays the file's lines over it and cleans known keys, while write cleans again and writes the map
 * whole. The two world-scale options are whole percentages in the map but factors in the file,
 * converted by fromScale on read and toScale on write. The party file holds a cleaned player name,
 * an optional server and a build stamp, and stampParty rewrites it with a new stamp. Both writers
 * fill a sibling .new file and only then swap it in for the target.
 */
package dev.dalreto.vr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The Quest VR options: the list of them, the file they are kept in, and the
 * multiplayer party file.
 *
 * The options file is {@code <data>/OpenGOAL/<game>/settings/vr-options.txt},
 * one "key value" per line, written by the launcher and by the in-game VR menu.
 */
public final class VrOptions {
    /** How an option reads and turns. */
    public enum Kind {
        /**
         * Two states whose file words are on and off; isOn treats any other word as off.
         */
        TOGGLE,
        /**
         * A pick from a fixed list, stored as one of values and shown as the name at the same
         * index.
         */
        CHOICE,
        /**
         * A whole number that clean keeps inside low..high; clean clamps it but does not round it
         * to step.
         */
        NUMBER
    }

    /** One option: its file key, its words, and how it reads and turns. */
    public static final class Option {
        /** The name in the file. */
        public final String key;
        /** The menu's word. */
        public final String label;
        /** What the option is, in the help's words. */
        public final String help;
        /** How it reads and turns. */
        public final Kind kind;
        /** The words shown for each value, in order; null for a number. */
        public final String[] names;
        /** The file words, in order, in step with names; null for a number. */
        public final String[] values;
        /** A number's lowest and highest, and its step. */
        public final int low;
        /**
         * The factories set these to 0, 1 and 1 for a toggle and to 0, the last index and 1 for a
         * choice; clean reads them only for numbers.
         */
        public final int high;
        public final int step;
        /** A number's unit, shown after it, or "". */
        public final String unit;
        /** The value a fresh install has. */
        public final String fallback;
        /** True for an option only a game with guns has. */
        public final boolean gunsOnly;
        /** True when it only takes hold as the game starts. */
        public final boolean atStart;

        /**
         * Private, so options come only from the factories below, which fix the fields for each
         * kind; guns and atStart copy an option with one flag turned on.
         */
        private Option(
                String key,
                String label,
                String help,
                Kind kind,
                String[] names,
                String[] values,
                int low,
                int high,
                int step,
                String unit,
                String fallback,
                boolean gunsOnly,
                boolean atStart) {
            this.key = key;
            this.label = label;
            this.help = help;
            this.kind = kind;
            this.names = names;
            this.values = values;
            this.low = low;
            this.high = high;
            this.step = step;
            this.unit = unit;
            this.fallback = fallback;
            this.gunsOnly = gunsOnly;
            this.atStart = atStart;
        }

        /** A value as the menu shows it: On or Off, a choice's name, or the number with its unit. */
        public String show(String value) {
            // A toggle shows On for any word isOn accepts, so null or an unknown word shows Off.
            switch (this.kind) {
                case TOGGLE:
                    return isOn(value) ? "On" : "Off";
                // An unknown value shows the fallback's name, not the raw word: resolution 95
                // shows 100%.
                case CHOICE:
                    for (int i = 0; i < this.values.length; i++) {
                        if (this.values[i].equals(value)) return this.names[i];
                    }
                    return this.names[indexOf(this.fallback)];
                // A number is shown as given and is not clamped: 7 on view-height shows as 7 cm,
                // though it is off the 5 step.
                default:
                    return value + this.unit;
            }
        }

        /** The index of a choice's value, the fallback's when it is none of them. */
        public int indexOf(String value) {
            // First pass looks for the value itself; the array element's equals is called, so a
            // null value never matches and falls through.
            for (int i = 0; i < this.values.length; i++) {
                if (this.values[i].equals(value)) return i;
            }
            // Second pass finds the fallback's position: anisotropy 3 falls to 16, index 4. If
            // even the fallback is missing, 0 is returned, so the result is always a usable index;
            // a number's values is null, so this is for toggles and choices only.
            for (int i = 0; i < this.values.length; i++) {
                if (this.values[i].equals(this.fallback)) return i;
            }
            return 0;
        }

        /** A file value in the game's exact words, the fallback's when broken. */
        public String clean(String value) {
            // Null goes straight to the fallback for every kind, before any per-kind parsing.
            if (value == null) return this.fallback;
            switch (this.kind) {
                case TOGGLE:
                    // Turns 1 and true into the file's own on, and any other word, ON in capitals
                    // included, into off.
                    return isOn(value) ? "on" : "off";
                case CHOICE:
                    // An unknown choice becomes the fallback's word by way of indexOf: msaa 3
                    // becomes 2.
                    return this.values[indexOf(value)];
                default:
                    try {
                        // Decimals are accepted and rounded, then clamped to low..high:
                        // view-height -52.6 rounds to -53 and clamps to -40, while 12 stays 12
                        // although it is off the 5 step. NaN rounds to 0 before clamping, and
                        // Infinity rounds to the largest int and clamps to high.
                        int n = Math.round(Float.parseFloat(value.trim()));
                        return Integer.toString(Math.max(this.low, Math.min(this.high, n)));
                    } catch (NumberFormatException e) {
                        // Text that is no number, an empty string included, gives the fallback.
                        return this.fallback;
                    }
            }
        }
    }

    /** A file's "on", "1" or "true" reads as on; anything else, off. */
    public static boolean isOn(String value) {
        // Case-sensitive, and a null value is off, since each literal's equals is the one called.
        return "on".equals(value) || "1".equals(value) || "true".equals(value);
    }

    /**
     * Every toggle shares these two arrays; display names and file words pair up by index.
     */
    private static final String[] ON_OFF_NAMES = {"On", "Off"};
    private static final String[] ON_OFF = {"on", "off"};

    /**
     * A toggle made here is neither gunsOnly nor atStart; wrap it in guns or atStart to set those.
     * The boolean fallback becomes the file word on or off.
     */
    private static Option toggle(String key, String label, String help, boolean fallback) {
        return new Option(
                key,
                label,
                help,
                Kind.TOGGLE,
                ON_OFF_NAMES,
                ON_OFF,
                0,
                1,
                1,
                "",
                fallback ? "on" : "off",
                false,
                false);
    }

    /**
     * The fallback is stored as its decimal string so it sits in the same map as file values; it
     * is not checked against low and high.
     */
    private static Option number(
            String key,
            String label,
            String help,
            int low,
            int high,
            int step,
            String unit,
            int fallback) {
        return new Option(
                key,
                label,
                help,
                Kind.NUMBER,
                null,
                null,
                low,
                high,
                step,
                unit,
                Integer.toString(fallback),
                false,
                false);
    }

    /**
     * The fallback is a file word, not a display name, and should be one of values, because
     * indexOf falls back to index 0 when it is not.
     */
    private static Option choice(
            String key, String label, String help, String[] names, String[] values, String fallback) {
        return new Option(
                key, label, help, Kind.CHOICE, names, values, 0, names.length - 1, 1, "", fallback, false, false);
    }

    /**
     * Copies every field, the names and values arrays by reference, and sets gunsOnly; atStart is
     * carried over, so the two wrappers can be stacked in either order.
     */
    private static Option guns(Option o) {
        return new Option(
                o.key,
                o.label,
                o.help,
                o.kind,
                o.names,
                o.values,
                o.low,
                o.high,
                o.step,
                o.unit,
                o.fallback,
                true,
                o.atStart);
    }

    /**
     * Same as guns, but sets atStart and carries gunsOnly over.
     */
    private static Option atStart(Option o) {
        return new Option(
                o.key,
                o.label,
                o.help,
                o.kind,
                o.names,
                o.values,
                o.low,
                o.high,
                o.step,
                o.unit,
                o.fallback,
                o.gunsOnly,
                true);
    }

    /** Graphics. */
    public static final Option RESOLUTION =
            atStart(choice(
                    "resolution",
                    "Eye resolution",
                    "Of the headset's own recommended size. Higher is sharper and slower; the "
                            + "biggest effect on performance. 100% to start.",
                    new String[] {"70%", "80%", "90%", "100%", "110%", "120%", "130%", "150%"},
                    new String[] {"70", "80", "90", "100", "110", "120", "130", "150"},
                    "100"));

    /**
     * File value 0 stands for the headset's own rate, as the names show; the other values are
     * rates in hertz.
     */
    public static final Option REFRESH =
            atStart(choice(
                    "refresh-hz",
                    "Refresh rate",
                    "How many times a second the headset shows a frame. Higher is smoother and costs "
                            + "more. The headset's own is what it is set to in its settings.",
                    new String[] {"The headset's own", "72 Hz", "80 Hz", "90 Hz", "120 Hz"},
                    new String[] {"0", "72", "80", "90", "120"},
                    "0"));

    public static final Option SPACE_WARP =
            atStart(toggle(
                    "smoother-frames",
                    "Smoother frames (AppSW)",
                    "The Quest makes every other frame from how everything moved (Meta's Application "
                            + "SpaceWarp), so the game draws half of them, at half the headset's rate. "
                            + "Fast moves can smear a little at the edges of things. Off in menus and "
                            + "on the title screen. On a PC your headset's own smoothing does this.",
                    false));

    /**
     * Levels go from 0 (off) to 4; Performance sets 3 and Quality 1, against the fallback 2.
     */
    public static final Option FOVEATION =
            atStart(choice(
                    "foveation",
                    "Foveated rendering",
                    "Draws the edges of each eye's picture at a lower resolution, where the lenses blur "
                            + "it anyway, so the middle keeps its detail and the game runs faster. High "
                            + "saves the most. On a PC it does nothing.",
                    new String[] {"Off", "Low", "Medium", "High", "Highest"},
                    new String[] {"0", "1", "2", "3", "4"},
                    "2"));

    /**
     * Performance sets this on; Quality does not touch it, so it keeps whatever value it had.
     */
    public static final Option BOOST =
            atStart(toggle(
                    "cpu-gpu-boost",
                    "CPU and GPU boost",
                    "The Quest runs its processors at the highest speed it lets a game ask for, so "
                            + "fewer frames are missed. Uses more battery and the headset gets warmer. "
                            + "On a PC it does nothing.",
                    true));

    /**
     * Performance turns it off and Quality on; both presets also set resolution, foveation, msaa
     * and anisotropy.
     */
    public static final Option MAX_DRAW =
            atStart(toggle(
                    "max-draw-distance",
                    "Max draw distance",
                    "Everything drawn as far as you can see, at its highest detail: enemies, crates, "
                            + "people, effects, the level and the sea, so nothing pops in as you come "
                            + "near. Costs some frame rate. Off: the game's own distances.",
                    true));

    /**
     * File values are sample counts, so 1 is the Off entry; a word such as 8 is not in the list
     * and cleans to the fallback 2.
     */
    public static final Option MSAA =
            atStart(choice(
                    "msaa",
                    "Anti-aliasing",
                    "Smooths jagged edges. Cheap for the graphics chip, and well worth it in VR.",
                    new String[] {"Off", "2x", "4x"},
                    new String[] {"1", "2", "4"},
                    "2"));

    /**
     * The value 1 is Off and 16 is the fallback; Performance sets 4.
     */
    public static final Option ANISOTROPY =
            atStart(choice(
                    "anisotropy",
                    "Anisotropic filtering",
                    "Keeps floors and walls sharp at a low angle. 16x is the games' own.",
                    new String[] {"Off", "2x", "4x", "8x", "16x"},
                    new String[] {"1", "2", "4", "8", "16"},
                    "16"));

    /**
     * Not wrapped in atStart, and neither are the two toggles after it, so these three have
     * atStart false while the other graphics options have it true.
     */
    public static final Option FRAME_RATE =
            choice(
                    "frame-rate",
                    "Game frame rate",
                    "How often the game draws a new picture. 60 is how the games were made. The "
                    + "headset's: a new picture for every frame the headset shows, the smoothest and "
                    + "the most work. Half the headset's: half the work, and the headset turns each "
                    + "picture to your head in between (36 a second at 72 Hz).",
                    new String[] {"60", "The headset's", "Half the headset's"},
                    new String[] {"0", "1", "2"},
                    "0");

    public static final Option DYNAMIC_RESOLUTION =
            toggle(
                    "dynamic-resolution",
                    "Dynamic resolution",
                    "The eyes are drawn a little smaller while the headset is not keeping up with "
                            + "the game, and back at full size when it is. Eye resolution is the size it starts from.",
                    false);

    public static final Option PS2_DETAIL =
            toggle(
                    "ps2-detail",
                    "PS2 detail",
                    "Far-off things, effects and shadows drawn as the PlayStation 2 drew them: faster, with some pop-in as you come near. While it is on, Max draw distance does nothing.",
                    false);

    /**
     * Wrapped in atStart like most of the tab, and placed last in GRAPHICS.
     */
    public static final Option SHARPEN =
            atStart(choice(
                    "sharpening",
                    "Sharpening",
                    "The Quest sharpens the picture as it shows it, so a lower Eye resolution keeps its edges. On a PC it does nothing.",
                    new String[] {"Off", "Normal", "Strong"},
                    new String[] {"0", "1", "2"},
                    "0"));

    /**
     * This order is the tab's order, and preset's default branch walks it to build the Balanced
     * values.
     */
    public static final Option[] GRAPHICS = {
        RESOLUTION, REFRESH, SPACE_WARP, FOVEATION, BOOST, MAX_DRAW, MSAA, ANISOTROPY,
        FRAME_RATE, DYNAMIC_RESOLUTION, PS2_DETAIL, SHARPEN,
    };

    /** VR Body: what you see from his eyes, and the view. */
    public static final Option VIEW =
            choice(
                    "first-person",
                    "View",
                    "How you see play: through Jak's eyes, or the game's camera around you. The left menu button held a second switches in the game.",
                    new String[] {"First person", "Third person"},
                    ON_OFF,
                    "on");

    /**
     * The file word is the position of the name, 0 to 2.
     */
    public static final Option CUTSCENES =
            choice(
                    "cutscenes",
                    "Cutscenes",
                    "How scenes are seen: through his eyes where he is in them, in VR around you, or on a big screen.",
                    new String[] {"Through his eyes", "Around you", "On a screen"},
                    new String[] {"0", "1", "2"},
                    "0");

    public static final Option ADAPTIVE =
            toggle(
                    "adaptive-cutscenes",
                    "Adaptive cutscenes",
                    "A scene seen through his eyes goes around you by itself while Jak is not really in it (the opening titles, a ride, a shot of somewhere else), and back through his eyes when he is.",
                    true);

    public static final Option TALKS =
            toggle(
                    "first-person-in-talks",
                    "Talks in first person",
                    "A talk during play seen from his eyes too, rather than the game's camera around you.",
                    true);

    public static final Option VEHICLES =
            toggle(
                    "first-person-vehicles",
                    "First person in vehicles",
                    "On the Zoomer, the JET-Board, in cars, turrets, slides, the Titan suit and on the flut flut: seen from his eyes too, the "
                            + "view turning with what he rides. Off: the game's camera around "
                            + "you there.",
                    false);

    public static final Option SEATED =
            toggle(
                    "seated",
                    "Seated play",
                    "For playing sitting down: the view at his eyes whatever your height.",
                    false);

    /**
     * A signed offset whose fallback is 0; clean clamps anything beyond 40 either way.
     */
    public static final Option VIEW_HEIGHT =
            number(
                    "view-height",
                    "View height",
                    "Raises or lowers the view in first person.",
                    -40,
                    40,
                    5,
                    " cm",
                    0);

    /**
     * A percentage in the map but a factor in the file, converted by read and write: a file value
     * of 1.45 reads back as 145, and 3.0 reads as 300 and clamps to 200.
     */
    public static final Option WORLD_SCALE =
            number(
                    "world-scale",
                    "World scale",
                    "First person: 100% is life size, Jak as tall as you. More makes the world bigger around "
                            + "you (145% is how 0.1.0 looked).",
                    50,
                    200,
                    5,
                    "%",
                    100);

    /**
     * Converted like WORLD_SCALE; these two are the only options read and write convert.
     */
    public static final Option THIRD_SCALE =
            number(
                    "third-person-scale",
                    "Third person world scale",
                    "Third person: the size the world is seen at.",
                    50,
                    200,
                    5,
                    "%",
                    100);

    /** The avatar, and your hands on the world. */
    public static final Option BODY =
            toggle(
                    "body",
                    "Body",
                    "Jak's body seen from his eyes, his arms reaching your hands (full-body IK).",
                    true);

    /**
     * Seven names, so high is 6, and the file word is the index.
     */
    public static final Option BODY_SHOWN =
            choice(
                    "body-shown",
                    "Body shown",
                    "What of Jak you see from his eyes. His hands always; his shadow keeps all of him.",
                    new String[] {"Whole body", "Body and arms", "Body and legs", "Arms and legs", "Arms only", "Legs only", "Hands only"},
                    new String[] {"0", "1", "2", "3", "4", "5", "6"},
                    "0");

    public static final Option HIDE_ARMS_NEAR_EYES =
            toggle(
                    "hide-arms-near-eyes",
                    "Hide arms near your eyes",
                    "An arm brought up close to your face fades out of the view, its hand staying.",
                    false);

    public static final Option FADE_BODY =
            toggle(
                    "fade-body-near-eyes",
                    "Fade body near your eyes",
                    "A leg kicked up by your face, and his body in a roll, a flip or a dive, fade out "
                            + "of the view and back, smoothly, so nothing of him blocks what you are looking at.",
                    true);

    public static final Option KEEP_UPRIGHT =
            toggle(
                    "keep-body-upright",
                    "Keep your body upright",
                    "His body stays upright under your head whatever move he makes, his legs still stepping where the game puts his feet. Off: it turns and tips as the game moves him.",
                    true);

    public static final Option FINGERS =
            toggle(
                    "fingers",
                    "Finger tracking",
                    "His fingers follow yours on the controllers: a fist, a point, a thumbs up.",
                    true);

    public static final Option PREDICT =
            toggle(
                    "predict-hands",
                    "Hands without lag",
                    "His hands drawn where yours will be when the frame is shown.",
                    true);

    public static final Option HANDS_ON_WORLD =
            toggle(
                    "hands-on-world",
                    "Hands stop at walls",
                    "His hands, and what they hold, stop at walls and floors.",
                    true);

    public static final Option CROUCH =
            toggle(
                    "physical-crouch",
                    "Physical crouch",
                    "Crouching down yourself crouches him.",
                    true);

    public static final Option CROUCH_DROP =
            number(
                    "crouch-drop",
                    "Crouch depth",
                    "How far down your head goes to crouch him.",
                    10,
                    60,
                    5,
                    " cm",
                    30);

    /**
     * A percentage from 70 to 150; a file value of 160 cleans to 150.
     */
    public static final Option ARM_LENGTH =
            number(
                    "arm-length",
                    "Arm length",
                    "His arms longer or shorter, to fit yours.",
                    70,
                    150,
                    5,
                    "%",
                    100);

    public static final Option BODY_HEIGHT =
            number(
                    "body-height",
                    "Body height",
                    "His body higher or lower under the view.",
                    -30,
                    30,
                    5,
                    " cm",
                    0);

    public static final Option BODY_FORWARD =
            number(
                    "body-forward",
                    "Body forward",
                    "His body ahead of or behind your head.",
                    -30,
                    30,
                    5,
                    " cm",
                    0);

    /** The HUD: how big, how far, how high, whether it follows the head. */
    public static final Option HUD_SIZE =
            number(
                    "hud-size",
                    "HUD size",
                    "How big the HUD and the menus are.",
                    50,
                    150,
                    10,
                    "%",
                    100);

    /**
     * The fallback 160 lies inside 80..300 and on the 10 step.
     */
    public static final Option HUD_DISTANCE =
            number(
                    "hud-distance",
                    "HUD distance",
                    "How far ahead of you the HUD floats.",
                    80,
                    300,
                    10,
                    " cm",
                    160);

    public static final Option HUD_HEIGHT =
            number(
                    "hud-height",
                    "HUD height",
                    "Raises or lowers the HUD.",
                    -40,
                    40,
                    5,
                    " cm",
                    0);

    public static final Option HUD_FOLLOWS =
            toggle(
                    "hud-follows-head",
                    "HUD follows your head",
                    "On, the HUD moves with your head. Off, it stays put ahead of you, and moves only when you look well away.",
                    true);

    /**
     * The first entry, VIEW, is a choice that reuses the toggle words, so First person is stored
     * as on and Third person as off; this order is the tab's order, as in all().
     */
    public static final Option[] VR_BODY = {
        VIEW, CUTSCENES, ADAPTIVE, TALKS, VEHICLES, SEATED, VIEW_HEIGHT, WORLD_SCALE, THIRD_SCALE, BODY, BODY_SHOWN, HIDE_ARMS_NEAR_EYES, FADE_BODY, KEEP_UPRIGHT,
        FINGERS, PREDICT, HANDS_ON_WORLD, CROUCH, CROUCH_DROP, ARM_LENGTH, BODY_HEIGHT,
        BODY_FORWARD, HUD_SIZE, HUD_DISTANCE, HUD_HEIGHT, HUD_FOLLOWS,
    };

    /** VR Controls. */
    public static final Option TURN =
            choice(
                    "turn",
                    "Turning",
                    "The right stick turns you smoothly, or in steps.",
                    new String[] {"Smooth", "Snap"},
                    new String[] {"1", "0"},
                    "1");

    /**
     * Multiples of 15 from 15 to 90, six values in all, with 45 as the fallback.
     */
    public static final Option SNAP =
            number(
                    "snap-degrees",
                    "Snap turn angle",
                    "How far one snap turns you.",
                    15,
                    90,
                    15,
                    " degrees",
                    45);

    public static final Option SMOOTH =
            number(
                    "smooth-degrees",
                    "Smooth turn speed",
                    "How fast you turn with the stick full over.",
                    30,
                    360,
                    30,
                    " degrees a second",
                    120);

    public static final Option MOVE =
            choice(
                    "move-direction",
                    "Move direction",
                    "The left stick moves Jak where you look, or where your left hand points.",
                    new String[] {"Where you look", "Where your left hand points"},
                    new String[] {"0", "1"},
                    "0");

    /**
     * Its values run 1 then 0, so the first name, the thumb rest, is file word 1 and also the
     * fallback.
     */
    public static final Option DPAD =
            choice(
                    "dpad",
                    "D-pad",
                    "What makes a stick the d-pad (gun choice, warp gates): the left thumb resting on "
                            + "its rest makes the right stick the d-pad, or the left hand held by your head makes "
                            + "the left stick the d-pad. A controller with no thumb rest always uses the hand by your head.",
                    new String[] {"Left thumb on its rest", "Left hand at your head"},
                    new String[] {"1", "0"},
                    "1");

    /**
     * Starts at 10 and steps by 2, so every step is even and the fallback 22 lies on one.
     */
    public static final Option DPAD_REACH =
            number(
                    "dpad-reach",
                    "D-pad reach",
                    "How near your head the left hand counts as there.",
                    10,
                    40,
                    2,
                    " cm",
                    22);

    /**
     * File word 0 is Either hand, which is the fallback.
     */
    public static final Option MENU_HAND =
            choice(
                    "menu-hand",
                    "Menu pointer hand",
                    "Which hand points at the game's menus and the VR menu. Either hand: the right points "
                            + "until the left trigger is pulled on a menu.",
                    new String[] {"Either hand", "Right hand", "Left hand"},
                    new String[] {"0", "1", "2"},
                    "0");

    public static final Option MELEE =
            toggle(
                    "hand-melee",
                    "Physical melee",
                    "Punch to punch, sweep a hand across to spin kick, punch upward from a crouch to uppercut.",
                    true);

    public static final Option MELEE_GRIP =
            toggle(
                    "melee-grip",
                    "Fists on the right grip",
                    "Hold the right grip to make fists: only fists hit, so moving your hands never hits "
                            + "by accident. Its old button (the JET-Board) moves to the right stick click. The left "
                            + "grip makes the left fist too (in Jak II and 3 it is still Dark Jak's button).",
                    true);

    public static final Option STICK_CLICK_MENU =
            toggle(
                    "stick-click-menu",
                    "Stick click as menu button",
                    "When SteamVR keeps the left menu button (Touch controllers there), the left stick's click is the menu button: Start, held a second the view or the VR menu. Off: it stays L3.",
                    true);

    /**
     * The unit is empty, so show gives the bare number of tenths: 25 shows as 25.
     */
    public static final Option MELEE_SPEED =
            number(
                    "melee-speed",
                    "Melee speed",
                    "How fast a hand must move to hit, in tenths of a metre a second (25: 2.5 m/s).",
                    10,
                    50,
                    5,
                    "",
                    25);

    public static final Option SPREAD_SPIN_KICK =
            toggle(
                    "spread-spin-kick",
                    "Spin kick by spreading your arms",
                    "Hold both arms out wide at your sides, as a T, for a spin kick. Bring them in for the next.",
                    false);

    public static final Option HAND_AIM =
            toggle("hand-aim", "Aim with your hand", "The gun, and Jak 1's yellow eco, go where your hand points.", true);

    /**
     * guns sets gunsOnly; hasGuns tells which games that applies to.
     */
    public static final Option TWO_HAND = guns(toggle("two-hand-grip", "Two-hand grip", "The left hand on the gun's front steadies and aims it.", true));

    public static final Option HOLSTER =
            guns(toggle(
                    "holster-draw",
                    "Draw from hip or shoulder",
                    "Grip at your hip or over your shoulder to draw the gun; back there and let go to put it away.",
                    true));

    /**
     * The fallback 130 lies inside 50..200 and on the 10 step.
     */
    public static final Option HOLSTER_SIZE =
            guns(number(
                    "holster-size",
                    "Holster size",
                    "How big the places at your hips and over your shoulders are, where a grip draws the gun.",
                    50,
                    200,
                    10,
                    "%",
                    130));

    public static final Option HOLSTER_ON_FOOT =
            guns(toggle(
                    "holster-on-foot",
                    "Holsters only on foot",
                    "In a car, on the board or a turret, a grip at your hip or shoulder stays the game's own button.",
                    true));

    /**
     * A signed angle from -45 to 45 in steps of 5, wrapped in guns like the holster options.
     */
    public static final Option GUN_ANGLE = guns(number("gun-angle", "Gun angle", "The gun tilted up or down from the controller.", -45, 45, 5, " degrees", 0));

    public static final Option VIBRATION = toggle("vibration", "Vibration", "The controllers buzz.", true);

    /**
     * Steps of 25 from 25 to 200, with 100 as the fallback.
     */
    public static final Option VIBRATION_STRENGTH = number("vibration-strength", "Vibration strength", "How hard every buzz is.", 25, 200, 25, "%", 100);

    public static final Option WORLD_VIBRATION =
            toggle("world-vibration", "Vibration on walls and floors", "A buzz as a hand meets a wall or the floor, harder the harder you press.", true);

    public static final Option DPAD_BUZZ =
            toggle("dpad-buzz", "Buzz on d-pad presses", "A quick pulse in the stick's hand each time a d-pad direction goes in.", true);

    public static final Option GUN_SWITCH_BUZZ =
            guns(toggle("gun-switch-buzz", "Buzz on gun switch", "A quick pulse in the gun's hand as you change guns.", true));

    /**
     * The gun options sit among the others here; gunsOnly marks them, not their place in the list.
     */
    public static final Option[] VR_CONTROLS = {
        TURN, SNAP, SMOOTH, MOVE, DPAD, DPAD_REACH, DPAD_BUZZ, MENU_HAND, STICK_CLICK_MENU,
        MELEE, MELEE_GRIP, MELEE_SPEED, SPREAD_SPIN_KICK, HAND_AIM, TWO_HAND, HOLSTER, HOLSTER_SIZE, HOLSTER_ON_FOOT,
        GUN_ANGLE, VIBRATION, VIBRATION_STRENGTH, WORLD_VIBRATION, GUN_SWITCH_BUZZ,
    };

    /** The tabs' titles, in order. */
    public static final String[] TAB_NAMES = {"Graphics", "VR Body", "VR Controls"};

    /** The options of each tab, in the same order. */
    public static final Option[][] TABS = {GRAPHICS, VR_BODY, VR_CONTROLS};

    /** The multiplayer toggle, kept apart from the tabs. */
    public static final Option MULTIPLAYER =
            toggle(
                    "multiplayer",
                    "Multiplayer",
                    "Jak 1: play together, built on Teamruns, the community's Jak 1 multiplayer. One player hosts and the others join, on this network or through a party server: their Jaks are in your game, and what one takes, everyone has. In the game: Options, VR Options, Multiplayer, to host or join. Until you do, it changes nothing in the game; turn it off to keep it out altogether.",
                    true);

    /**
     * Not in TABS, so walking the tabs skips it, but all() adds it, so find, read and write still
     * cover multiplayer.
     */
    public static final Option[] MODS = {MULTIPLAYER};

    /** The three presets' names. */
    public static final String[] PRESETS = {"Performance", "Balanced", "Quality"};

    /** What each preset does, in the same order. */
    public static final String[] PRESET_HELP = {
        "Quest 2, or wherever the game stutters: 80% eyes, high foveation, the game's own distances, no anti-aliasing.",
        "Quest 3 and 3S, and most PCs: the defaults.",
        "A strong PC: 120% eyes, 4x anti-aliasing, low foveation.",
    };

    /** The values a preset sets; any index but 0 and 2 gives the graphics defaults. */
    public static Map<String, String> preset(int index) {
        // A LinkedHashMap keeps the put order, so the keys come out in the order listed.
        Map<String, String> pick = new LinkedHashMap<>();
        switch (index) {
            // Performance puts six keys and Quality five; no other option is in the map they
            // return.
            case 0:
                pick.put("resolution", "80");
                pick.put("foveation", "3");
                pick.put("max-draw-distance", "off");
                pick.put("msaa", "1");
                pick.put("anisotropy", "4");
                pick.put("cpu-gpu-boost", "on");
                break;
            case 2:
                pick.put("resolution", "120");
                pick.put("foveation", "1");
                pick.put("max-draw-distance", "on");
                pick.put("msaa", "4");
                pick.put("anisotropy", "16");
                break;
            default:
                // Balanced and any other index, negatives included, get every graphics option's
                // fallback, twelve keys in GRAPHICS order.
                for (Option o : GRAPHICS) pick.put(o.key, o.fallback);
                break;
        }
        return pick;
    }

    /** Every option: the tabs in order, then the mods. */
    public static List<Option> all() {
        // Builds a new list on each call, the tabs in TABS order and then MODS; read uses this
        // order for its keys.
        List<Option> all = new ArrayList<>();
        for (Option[] tab : TABS) for (Option o : tab) all.add(o);
        for (Option o : MODS) all.add(o);
        return all;
    }

    /** An option by its file key; null for a key none has. */
    public static Option find(String key) {
        // A linear scan over a freshly built list; if two options shared a key, the first in all()
        // order would win.
        for (Option o : all()) if (o.key.equals(key)) return o;
        return null;
    }

    /** The per-game options file. */
    public static File file(File data, String game) {
        // Builds the path from the data folder through the game's folder and its settings folder,
        // without touching the disk; game is used as a folder name as given.
        return new File(new File(new File(new File(data, "OpenGOAL"), game), "settings"), "vr-options.txt");
    }

    /** The party file, in Jak 1's settings folder. */
    public static File partyFile(File data) {
        // Always the jak1 settings folder, whatever game the caller is working on.
        return new File(file(data, MULTIPLAYER_GAME).getParentFile(), "party.txt");
    }

    /** Longest name the party file keeps, in characters. */
    public static final int NAME_MAX = 24;

    /** A name cleared for the party file: trimmed, cut to NAME_MAX, anything unprintable made '?'. */
    public static String cleanName(String name) {
        StringBuilder out = new StringBuilder();
        // Trims first, so leading spaces never count toward the limit; a null name throws from
        // trim.
        for (char c : name.trim().toCharArray()) {
            // The cap counts kept characters, so a 30-letter name keeps its first 24.
            if (out.length() >= NAME_MAX) break;
            // Only printable ASCII is kept. A tab or an accented letter becomes '?', and a
            // character outside the basic plane, being two chars, becomes two.
            out.append(c >= 32 && c < 127 ? c : '?');
        }
        // Trimmed again because the cut can end on a space: 23 letters, a space and more letters
        // keep 24 chars ending in that space, which this drops.
        return out.toString().trim();
    }

    /** A server address cleared: trimmed, and empty unless it is letters, digits and . : [ ] _ -, at most 253. */
    public static String cleanServer(String server) {
        String s = server.trim();
        // matches needs the whole string to fit, so one bad character empties it, and so does a
        // string over 253 characters; an empty server passes. Colons and brackets let host:port
        // and bracketed IPv6 forms through.
        return s.matches("[A-Za-z0-9.:\\[\\]_-]{0,253}") ? s : "";
    }

    /**
     * Reads the party file's "key value" lines. The name is cleaned, and a missing one
     * becomes a random player number; the server is cleaned too.
     */
    public static Map<String, String> readParty(File file) {
        Map<String, String> read = new LinkedHashMap<>();
        // A missing file or a folder is not read; the name and server defaults below still apply.
        if (file.isFile()) {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    // Splits at the first space only, so a value may hold spaces; a later line
                    // with the same key replaces an earlier one.
                    int space = line.indexOf(' ');
                    // Comment lines, blank lines and lines with no space are skipped, so a key
                    // needs a space even when its value is empty.
                    if (line.startsWith("#") || space < 0) continue;
                    read.put(line.substring(0, space), line.substring(space + 1).trim());
                }
            } catch (IOException e) {
                // A broken read is treated as absent: the name below fills in.
            }
        }
        String name = cleanName(read.getOrDefault("name", ""));
        // A missing name, or one that cleans to nothing, becomes Player1000 to Player9999, drawn
        // anew on each call; it only stays the same once written back, as stampParty does.
        read.put("name", name.isEmpty() ? "Player" + (1000 + new Random().nextInt(9000)) : name);
        // After this, server is always in the map, empty when it was missing or rejected; other
        // keys such as build stay as read.
        read.put("server", cleanServer(read.getOrDefault("server", "")));
        return read;
    }

    /** Writes the party file whole: name, server if any, and the build stamp. */
    public static void writeParty(File file, String name, String server, String build) throws IOException {
        File parent = file.getParentFile();
        // Only a missing folder that mkdirs cannot create is an error; an existing folder goes
        // straight on.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("cannot make " + parent);
        // Writing to a .new file first means a failed write leaves the old file as it was.
        File temp = new File(file.getPath() + ".new");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            out.write("# Jak and Daxter Quest VR multiplayer (Jak 1): the launcher writes this.\n");
            out.write("name " + cleanName(name) + "\n");
            String clean = cleanServer(server);
            // The server line is written only when cleaning leaves something; readParty turns its
            // absence back into an empty server.
            if (!clean.isEmpty()) out.write("server " + clean + "\n");
            // The build string is written as given, without cleaning.
            out.write("build " + build + "\n");
        }
        // File.renameTo does not replace an existing file on every platform, so the old file is
        // deleted first; between the delete and the rename the target does not exist.
        if (file.exists() && !file.delete()) throw new IOException("cannot replace " + file);
        if (!temp.renameTo(file)) throw new IOException("cannot write " + file);
    }

    /** Stamps a build into the party file, keeping the name and server as they stand. */
    public static void stampParty(File data, String build) throws IOException {
        File file = partyFile(data);
        // readParty has already cleaned both values and supplied a name, so writeParty gets
        // non-null values, and a randomly drawn name is written down for good.
        Map<String, String> party = readParty(file);
        writeParty(file, party.get("name"), party.get("server"), build);
    }

    /** The game multiplayer is for. */
    public static final String MULTIPLAYER_GAME = "jak1";

    /** The launcher's games, and their names. */
    public static final String[] GAMES = {"jak1", "jak2", "jak3"};

    /**
     * In step with GAMES, index by index.
     */
    public static final String[] GAME_NAMES = {"Jak and Daxter: The Precursor Legacy", "Jak II", "Jak 3"};

    /** Whether this game has guns: every game but Jak 1. */
    public static boolean hasGuns(String game) {
        // Any string other than jak1, null included, counts as a game with guns.
        return !"jak1".equals(game);
    }

    /**
     * Reads the file over each option's fallback. Known options' values are cleaned;
     * unknown keys are kept as they are.
     */
    public static Map<String, String> read(File file) {
        Map<String, String> read = new LinkedHashMap<>();
        // Every known key starts at its fallback, so the result always holds every option in all()
        // order. File lines only replace those values, and unknown keys are added after them in
        // file order.
        for (Option o : all()) read.put(o.key, o.fallback);
        if (file.isFile()) {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // Splits on runs of whitespace and uses only the first two words, so anything
                    // after the value is dropped; a blank line gives one empty word and is
                    // skipped.
                    String[] words = line.trim().split("\\s+");
                    if (words.length < 2 || words[0].startsWith("#")) continue;
                    Option o = find(words[0]);
                    String value = words[1];
                    // The file keeps the world's size as a factor; it is read as a percentage.
                    if (o == WORLD_SCALE || o == THIRD_SCALE) value = fromScale(value);
                    // Unknown keys are kept raw so that a later write passes them through; known
                    // keys are cleaned, so world-scale 1.45 becomes 145.
                    read.put(words[0], o == null ? value : o.clean(value));
                }
            } catch (IOException e) {
                // A broken read is treated as absent, defaults fill in.
            }
        }
        return read;
    }

    /**
     * Writes the set whole and in order, one "key value" per line, known options'
     * values cleaned and the world scales written as factors.
     */
    public static void write(File file, Map<String, String> values) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("cannot make " + parent);
        File temp = new File(file.getPath() + ".new");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            out.write("# Jak and Daxter Quest VR options: the launcher and the in-game VR menu write this.\n");
            // Writes in the map's own order; a map built by read keeps all() order, followed by
            // the unknown keys.
            for (Map.Entry<String, String> e : values.entrySet()) {
                Option o = find(e.getKey());
                // clean runs before toScale, so a scale reaching toScale is an in-range whole
                // number: 145 becomes 1.45 and 100 becomes 1.0. A null value for a known key
                // writes that key's fallback.
                String value = o == null ? e.getValue() : o.clean(e.getValue());
                if (o == WORLD_SCALE || o == THIRD_SCALE) value = toScale(value);
                out.write(e.getKey() + " " + value + "\n");
            }
        }
        // The same replace-by-rename as writeParty, after the .new file is closed.
        if (file.exists() && !file.delete()) throw new IOException("cannot replace " + file);
        if (!temp.renameTo(file)) throw new IOException("cannot write " + file);
    }

    private static String fromScale(String value) {
        try {
            // Multiplies the factor by 100 and rounds, so 1.45 gives 145 even though float
            // multiplication can be slightly off.
            return Integer.toString(Math.round(Float.parseFloat(value) * 100));
        } catch (NumberFormatException e) {
            // Any text that is not a number gives 100, the life-size scale.
            return "100";
        }
    }

    private static String toScale(String value) {
        try {
            // Divides as a float: 145 gives 1.45, 50 gives 0.5, and 100 gives 1.0.
            return Float.toString(Integer.parseInt(value) / 100f);
        } catch (NumberFormatException e) {
            // Reached only for text that is not a whole number, which clean never returns for
            // these two options.
            return "1.0";
        }
    }

    /**
     * Private and empty, so the class is never instantiated and everything in it is used
     * statically.
     */
    private VrOptions() {}
}
