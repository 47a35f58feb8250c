package com.vellevo.jak1;

import android.content.Context;

import dev.dalreto.vr.VrOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The games' save slots, as the Saves tab shows, exports and imports them.
 *
 * The layout read here, and kept to everywhere else:
 * - each game has four slots, and each slot two bank files, bank[slot * 2 + bank].bin, in
 *   files/config/[game]/OpenGOAL/[game]/saves. The game writes the two banks of a slot in turn,
 *   so a save cut short leaves the other one whole.
 * - a bank counts only at its profile's exact size; a file of any other size is not a save.
 * - every bank starts with a little-endian header: an int save counter (the bank with the higher
 *   counter is the slot's current save), an int level index (into the profile's places), a float
 *   completion percent, then one float per stat of the profile.
 * - the rest of the file is the game's own data, which is never read and is kept byte for byte.
 */
final class GameSaves {
    /** Four slots a game, two banks a slot. */
    static final int SLOTS = 4, BANKS = 2;
    /** The header's fixed part: save counter, level index, completion percent. */
    private static final int HEADER = 12;

    private GameSaves() {
    }

    /** What one game's saves hold: the size of a bank, its stats and its places. */
    static final class Profile {
        /** A short word per stat, shown before its count. */
        final String[] statIcons;
        /** The stat's total, 0 for a stat that has none: the card then shows the count alone. */
        final int[] statDenominators;
        /** The places, by the level index the header holds. */
        final String[] levels;
        private final int bankSize;

        Profile(int bankSize, String[] statIcons, int[] statDenominators, String[] levels) {
            this.bankSize = bankSize;
            this.statIcons = statIcons;
            this.statDenominators = statDenominators;
            this.levels = levels;
        }

        /** The exact byte size of one bank file of this game. */
        int totalFileSize() {
            return bankSize;
        }
    }

    /** One slot: empty, or what its current bank says. */
    static final class Slot {
        /** 0-based; the screen numbers slots from 1. */
        final int index;
        final boolean present;
        final int levelIndex;
        final float completionPercent;
        /** One per stat of the profile; empty for an empty slot. */
        final float[] stats;

        Slot(int index, boolean present, int levelIndex, float completionPercent, float[] stats) {
            this.index = index;
            this.present = present;
            this.levelIndex = levelIndex;
            this.completionPercent = completionPercent;
            this.stats = stats;
        }
    }

    /** Every game's profile, by game id. The stats and totals are the games' own. */
    static final Map<String, Profile> PROFILES;

    static {
        Map<String, Profile> profiles = new HashMap<>();
        // Jak and Daxter: 101 power cells, 2000 precursor orbs, 112 scout flies.
        profiles.put("jak1", new Profile(65536,
                new String[] {"Cells", "Orbs", "Flies"}, new int[] {101, 2000, 112},
                new String[] {"Geyser Rock", "Sandover Village", "Forbidden Jungle",
                        "Sentinel Beach", "Misty Island", "Fire Canyon", "Rock Village",
                        "Precursor Basin", "Lost Precursor City", "Boggy Swamp", "Mountain Pass",
                        "Volcanic Crater", "Spider Cave", "Snowy Mountain", "Lava Tube",
                        "Gol and Maia's Citadel"}));
        // Jak II: 286 precursor orbs; metal head skull gems have no fixed total.
        profiles.put("jak2", new Profile(131072,
                new String[] {"Orbs", "Gems"}, new int[] {286, 0},
                new String[] {"Haven City", "Fortress", "Haven Forest", "Pumping Station",
                        "Sewers", "Dead Town", "Drill Platform", "Strip Mine", "Mountain Temple",
                        "Mar's Tomb", "Weapons Factory", "Palace", "Underport", "Precursor Dig",
                        "Metal Head Nest"}));
        // Jak 3: 600 precursor orbs; skull gems again have no fixed total.
        profiles.put("jak3", new Profile(131072,
                new String[] {"Orbs", "Gems"}, new int[] {600, 0},
                new String[] {"Spargus City", "Wasteland", "Monk Temple", "Volcano",
                        "Haven City", "Port", "Sewers", "Catacombs", "Eco Mine", "Haven Forest",
                        "Freedom HQ", "War Factory"}));
        PROFILES = Collections.unmodifiableMap(profiles);
    }

    /** The place's English name; "" for an index the game has no place for. */
    static String levelName(String game, int levelIndex) {
        Profile profile = PROFILES.get(game);
        if (profile == null || levelIndex < 0 || levelIndex >= profile.levels.length) return "";
        return profile.levels[levelIndex];
    }

    /** The save folder, beside the settings folder that VrOptions.file names. */
    static File savesDir(Context context, String game) {
        File settings = VrOptions.file(new File(context.getFilesDir(), "config/" + game), game)
                .getParentFile();
        return new File(settings.getParentFile(), "saves");
    }

    /** A slot's bank file: bank[slot * 2 + bank].bin. */
    static File bankFile(File dir, int slot, int bank) {
        return new File(dir, "bank" + (slot * BANKS + bank) + ".bin");
    }

    /** Every slot of the game, present or empty, in order. */
    static List<Slot> readSlots(Context context, String game) {
        Profile profile = PROFILES.get(game);
        File dir = savesDir(context, game);
        List<Slot> slots = new ArrayList<>();
        for (int slot = 0; slot < SLOTS; slot++) {
            ByteBuffer current = null;
            long counter = -1;
            for (int bank = 0; bank < BANKS; bank++) {
                ByteBuffer header = readHeader(bankFile(dir, slot, bank), profile);
                if (header == null) continue;
                // The counter is unsigned; on a tie the first bank stays.
                long saved = Integer.toUnsignedLong(header.getInt(0));
                if (saved > counter) { counter = saved; current = header; }
            }
            if (current == null) {
                slots.add(new Slot(slot, false, -1, 0, new float[0]));
                continue;
            }
            float[] stats = new float[profile.statIcons.length];
            for (int stat = 0; stat < stats.length; stat++)
                stats[stat] = current.getFloat(HEADER + stat * 4);
            slots.add(new Slot(slot, true, current.getInt(4), current.getFloat(8), stats));
        }
        return slots;
    }

    /** The header of a bank, or null when the file is absent, unreadable or of another size. */
    private static ByteBuffer readHeader(File bank, Profile profile) {
        if (!bank.isFile() || bank.length() != profile.totalFileSize()) return null;
        try {
            byte[] bytes = Files.readAllBytes(bank.toPath());
            if (bytes.length != profile.totalFileSize()) return null;
            return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Puts one or two banks, in the order given, into a slot. Nothing changes unless every bank
     * is the profile's size. With one bank the slot's other bank goes, so an older save can't win
     * over the imported one.
     */
    static void importSlot(File dir, Profile profile, int slot, List<byte[]> banks)
            throws IOException {
        if (slot < 0 || slot >= SLOTS || banks.isEmpty() || banks.size() > BANKS)
            throw new IOException("Not a save slot: " + (slot + 1));
        for (byte[] bank : banks) {
            if (bank.length != profile.totalFileSize())
                throw new IOException("A save file of " + bank.length + " bytes, not "
                        + profile.totalFileSize());
        }
        InstallFiles.mkdir(dir);
        for (int bank = 0; bank < banks.size(); bank++) {
            // Written beside the bank first, then renamed over it, so the bank is never half
            // written.
            File target = bankFile(dir, slot, bank);
            File temp = new File(dir, target.getName() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(banks.get(bank));
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("Cannot write " + target);
            }
        }
        if (banks.size() == 1) {
            File other = bankFile(dir, slot, 1);
            if (other.exists() && !other.delete()) throw new IOException("Cannot delete " + other);
        }
    }
}
