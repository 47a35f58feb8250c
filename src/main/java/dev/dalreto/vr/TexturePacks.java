package dev.dalreto.vr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Texture packs: zips unpacked into pack folders, one set per game, switched
 * on or off and put in order.
 *
 * [packs]/[game]/list.txt remembers what was chosen, one "id on|off" per line,
 * the first winning where two packs cover the same picture, and pack.txt
 * inside each pack remembers its name, author, version, description and size.
 * Applying copies the packs that are on into custom_assets/[game]/texture_replacements
 * and records in texture-packs.txt what it has done.
 */
public final class TexturePacks {

    static final String REPLACEMENTS = "texture_replacements";

    private static final String LIST = "list.txt";
    private static final String ABOUT = "pack.txt";
    private static final String APPLIED = "texture-packs.txt";

    /** More files than this in a zip: not taken as a texture pack. */
    static final int MOST_FILES = 100_000;
    /** More than this many bytes unpacked (3 GB): not taken as a texture pack. */
    static final long MOST_BYTES = 3L << 30;

    private TexturePacks() {}

    /** What is known of a pack, to the player's eyes. */
    public static final class Pack {
        public final String id;
        public final String name;
        public final String author;
        public final String version;
        public final String description;
        public final int pictures;
        public final long bytes;
        public final String stamp;
        /** Where it came from, blank when unknown. */
        public final String from;
        public boolean on;

        Pack(String id, String name, String author, String version, String description,
             int pictures, long bytes, String stamp, String from, boolean on) {
            this.id = id;
            this.name = name;
            this.author = author;
            this.version = version;
            this.description = description;
            this.pictures = pictures;
            this.bytes = bytes;
            this.stamp = stamp;
            this.from = from;
            this.on = on;
        }

        /** "name version by author, N pictures" */
        public String line() {
            StringBuilder sb = new StringBuilder(name);
            if (!version.isEmpty()) sb.append(' ').append(version);
            if (!author.isEmpty()) sb.append(" by ").append(author);
            sb.append(", ").append(pictures).append(pictures == 1 ? " picture" : " pictures");
            return sb.toString();
        }
    }

    // --- Reading and changing the list ---------------------------------

    /** The packs of this game, in the order given, with whether they are on. */
    public static List<Pack> list(File packsDir, String game) {
        List<Pack> out = new ArrayList<>();
        for (String line : readLines(new File(gameFolder(packsDir, game), LIST), true)) {
            // A line needs an id and a state. Any state other than "on" reads as off.
            String[] parts = line.trim().split("\\s+");
            if (parts.length < 2 || !validId(parts[0])) continue;
            File pack = new File(gameFolder(packsDir, game), parts[0]);
            // Also leaves out ".partial" folders, since the list never names them.
            if (!new File(pack, REPLACEMENTS).isDirectory()) continue; // not a finished pack
            String[] about = readAbout(new File(pack, ABOUT));
            out.add(new Pack(parts[0],
                    about[0].isEmpty() ? parts[0] : about[0], about[1], about[2], about[3],
                    parseInt(about[4]), parseLong(about[5]), about[6], about[7], parts[1].equals("on")));
        }
        return out;
    }

    /** Whether a pack is on, saved at once. */
    public static void setOn(File packsDir, String game, String id, boolean on) throws IOException {
        List<Pack> packs = list(packsDir, game);
        for (Pack p : packs) {
            if (p.id.equals(id)) p.on = on;
        }
        // writeList saves only what list() returned, so saving drops lines with bad ids and lines
        // for packs that are not finished.
        writeList(packsDir, game, packs);
    }

    /** Moves a pack up or down the list, saving it. */
    public static void move(File packsDir, String game, String id, int shift) throws IOException {
        List<Pack> packs = list(packsDir, game);
        for (int i = 0; i < packs.size(); i++) {
            // A shift that would go past either end leaves the order as it is, but the list is
            // still rewritten.
            if (packs.get(i).id.equals(id) && i + shift >= 0 && i + shift < packs.size()) {
                Pack p = packs.remove(i);
                packs.add(i + shift, p);
                break;
            }
        }
        writeList(packsDir, game, packs);
    }

    /** Forgets a pack and erases its folder. */
    public static void remove(File packsDir, String game, String id) throws IOException {
        List<Pack> packs = list(packsDir, game);
        packs.removeIf(p -> p.id.equals(id));
        writeList(packsDir, game, packs);
        // The id comes from the caller, so it must pass validId before it can name a folder to
        // erase.
        if (validId(id)) deleteTree(new File(gameFolder(packsDir, game), id));
    }

    /** Replaces an old pack by the zip of a newer one: the old folder
     *  comes out, the new one keeps the old one's place in the line
     *  and whether it was on. */
    public static Pack update(File packsDir, String game, String oldId, InputStream zip,
                              String fileName, ModList.Entry entry) throws IOException {
        // freeId gives an id whose folder does not yet exist, so the new pack never reuses oldId's
        // folder.
        Pack fresh = add(packsDir, game, zip, fileName, entry); // lands on top, made on
        List<Pack> packs = list(packsDir, game);
        Pack oldPack = null, newPack = null;
        for (Pack p : packs) {
            if (p.id.equals(oldId)) oldPack = p;
            if (p.id.equals(fresh.id)) newPack = p;
        }
        if (oldPack != null && newPack != null) {
            packs.remove(newPack);
            newPack.on = oldPack.on;                  // keeps whether it was on
            // After newPack is removed, oldPack's index is still correct, so the new pack takes
            // exactly the old one's slot.
            packs.set(packs.indexOf(oldPack), newPack); // keeps its place in the line
            writeList(packsDir, game, packs);
            if (validId(oldId)) deleteTree(new File(gameFolder(packsDir, game), oldId));
            return newPack;
        }
        // If the old pack is no longer listed, the new pack stays on top, on, and nothing is
        // deleted.
        return newPack != null ? newPack : fresh;
    }

    // --- Unpacking a zip -----------------------------------------------

    /** Unpacks a zip into a new pack folder and puts it on the top of the
     *  list, on. Fails, saying why, if it has no pictures for this game or
     *  is too large. */
    public static Pack add(File packsDir, String game, InputStream zip, String fileName)
            throws IOException {
        return add(packsDir, game, zip, fileName, null);
    }

    /** Unpacks a zip into a new pack folder and puts it on the top of the
     *  list, on, taking name, authors and description from the mod list
     *  entry where the zip's metadata.json lacks them (the entry's version
     *  wins when it has one), and keeping in pack.txt where it came from.
     *  Fails, saying why, if it has no pictures for this game or is too
     *  large. */
    public static Pack add(File packsDir, String game, InputStream zip, String fileName,
                           ModList.Entry fromEntry) throws IOException {
        File home = gameFolder(packsDir, game);
        if (!home.isDirectory() && !home.mkdirs()) throw new IOException("Cannot make " + home);
        String id = freeId(home, fileName);
        File made = new File(home, id);
        File partial = new File(home, id + ".partial");
        // Clears a .partial folder left by an earlier add that was cut short.
        deleteTree(partial);

        File replacements = new File(partial, REPLACEMENTS);
        if (!replacements.mkdirs()) throw new IOException("Cannot make " + replacements);

        // The limits are checked while the zip unpacks, into a .partial folder
        // that the list never names; it is renamed when done.
        int files = 0, pictures = 0;
        long bytes = 0;
        String metadata = "";
        byte[] buffer = new byte[65_536];
        // Closing the ZipInputStream also closes the caller's stream.
        try (ZipInputStream in = new ZipInputStream(zip)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Every file entry counts toward the limit, not only pictures, while bytes below
                // counts only what is written into pictures.
                if (++files > MOST_FILES)
                    throw new IOException("It has more than " + MOST_FILES + " files: not a texture pack.");
                String path = entry.getName().replace('\\', '/');
                // Only the first metadata.json at most three parts deep is read, for example
                // "a/b/metadata.json". If it is over 64 KiB it reads as "" and a later one may
                // still be taken.
                if (path.toLowerCase(Locale.ROOT).endsWith("metadata.json") && path.split("/").length <= 3
                        && metadata.isEmpty()) {
                    metadata = readSmall(in, buffer.length);
                    continue;
                }
                String relativePath = picturePath(path, game);
                if (relativePath == null) continue;
                File out = new File(replacements, relativePath);
                File into = out.getParentFile();
                if (!into.isDirectory() && !into.mkdirs()) throw new IOException("Cannot make " + into);
                try (OutputStream write = new FileOutputStream(out)) {
                    for (int got; (got = in.read(buffer)) > 0; ) {
                        bytes += got;
                        if (bytes > MOST_BYTES)
                            throw new IOException("It unpacks to more than 3 GB: not a texture pack.");
                        write.write(buffer, 0, got);
                    }
                }
                pictures++;
            }
        } catch (IOException | RuntimeException whyNot) {
            deleteTree(partial);
            throw whyNot instanceof IOException ? (IOException) whyNot
                    : new IOException("Not a zip that can be read: " + whyNot.getMessage());
        }
        if (pictures == 0) {
            deleteTree(partial);
            throw new IOException("No pictures for " + gameName(game)
                    + " in it (texture_replacements): is it a texture pack for this game?");
        }

        String title = jsonString(metadata, "name");
        String author = jsonString(metadata, "authors");
        if (author.isEmpty()) author = jsonString(metadata, "author");
        String version = jsonString(metadata, "version");
        String about = jsonString(metadata, "description");
        // Where the zip's metadata.json says nothing, the mod list entry fills
        // in; the entry's version, when it has one, wins.
        if (fromEntry != null) {
            if (title.isEmpty()) title = fromEntry.name;
            if (author.isEmpty()) author = fromEntry.authors;
            if (!fromEntry.version.isEmpty()) version = fromEntry.version;
            if (about.isEmpty()) about = fromEntry.description;
        }
        if (title.isEmpty()) title = baseName(fileName); // no name anywhere: the zip's file name
        // The stamp is part of the signature, so a pack unpacked again under the same id still
        // counts as a change.
        String stamp = Long.toString(System.currentTimeMillis());
        writeAbout(new File(partial, ABOUT), new String[] {
                clean(title, 60), clean(author, 40), clean(version, 20), clean(about, 300),
                Integer.toString(pictures), Long.toString(bytes), stamp,
                fromEntry == null ? "" : clean(fromEntry.ref(), 200) });

        if (!partial.renameTo(made)) {
            deleteTree(partial);
            throw new IOException("Cannot make " + made);
        }
        List<Pack> packs = list(packsDir, game);
        // freeId only checks for a folder, so the list may still name this id from a pack whose
        // folder is gone.
        packs.removeIf(p -> p.id.equals(id)); // drops any stale entry of the same id
        // The new pack goes on top, on.
        Pack next = new Pack(id, clean(title, 60), "", "", "", pictures, bytes, stamp, "", true);
        packs.add(0, next);
        writeList(packsDir, game, packs);
        // Read back as list() sees it.
        for (Pack p : list(packsDir, game))
            if (p.id.equals(id)) return p;
        return next;
    }

    /**
     * Where a zip entry goes inside texture_replacements, or null if it is not
     * a .png under a texture_replacements folder, lies in another game's
     * custom_assets folder, or has a path that could leave the folder.
     */
    static String picturePath(String path, String game) {
        String lower = path.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".png")) return null;
        // The last texture_replacements in the path is used. Case is ignored for finding it, but
        // the substring below keeps the entry's own case.
        int at = lower.lastIndexOf(REPLACEMENTS + "/");
        if (at < 0) return null;
        // Pictures under another game's custom_assets folder are skipped.
        String top = lower.substring(0, at);
        for (String other : VrOptions.GAMES)
            if (!other.equals(game) && top.contains("custom_assets/" + other + "/")) return null;
        String relative = path.substring(at + (REPLACEMENTS + "/").length());
        // A drive letter, a leading slash, or an empty, "." or ".." part could put the file
        // outside texture_replacements, so the entry is skipped.
        if (relative.isEmpty() || relative.startsWith("/") || relative.contains(":")) return null; // an escape
        for (String part : relative.split("/"))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return null;
        return relative;
    }

    // --- Applying ------------------------------------------------------

    /** What was chosen and how it is arranged, as it is recorded in texture-packs.txt. */
    public static String signature(File packsDir, String game) {
        StringBuilder sb = new StringBuilder();
        for (Pack pack : list(packsDir, game))
            if (pack.on) sb.append(pack.id).append(':').append(pack.stamp).append('\n');
        return sb.toString();
    }

    /** Whether what was chosen is not yet in custom_assets. */
    public static boolean changed(File packsDir, String game, File installDir) {
        // readAll drops "#" lines and blank lines, and a signature has neither, so the two compare
        // as equal text. With no pack on and no marker file, both sides are "" and nothing counts
        // as changed.
        return !signature(packsDir, game).equals(
                readAll(new File(assets(installDir, game), APPLIED)));
    }

    /**
     * Rebuilds texture_replacements: it is erased and refilled in the order given,
     * the last copied first so the first wins. A picture in two packs stays
     * with the one higher in the list.
     */
    public static void apply(File packsDir, String game, File installDir) throws IOException {
        File replacements = new File(assets(installDir, game), REPLACEMENTS);
        // Everything in texture_replacements is erased, including pictures no pack put there.
        deleteTree(replacements);
        List<Pack> packs = list(packsDir, game);
        // The list is walked from the bottom up and copyTree overwrites files that are already
        // there, so the pack highest in the list is copied last and its picture is the one kept.
        for (int i = packs.size() - 1; i >= 0; i--) {
            Pack pack = packs.get(i);
            if (pack.on)
                copyTree(new File(new File(gameFolder(packsDir, game), pack.id), REPLACEMENTS), replacements);
        }
        // The marker is written only after every copy has finished, so a copy that fails partway
        // leaves changed() true and the next apply starts over.
        File marker = new File(assets(installDir, game), APPLIED);
        File into = marker.getParentFile();
        if (!into.isDirectory() && !into.mkdirs()) throw new IOException("Cannot make " + into);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(marker), StandardCharsets.UTF_8)) {
            out.write(signature(packsDir, game));
        }
    }

    // --- Places --------------------------------------------------------

    /** Where this game's packs live. */
    static File gameFolder(File packsDir, String game) { return new File(packsDir, game); }
    static File assets(File installDir, String game) {
        return new File(new File(installDir, "custom_assets"), game);
    }

    /** A lowercase-kebab id of at most 48 characters; also what keeps an id
     *  read from the list from leaving the packs folder. */
    static boolean validId(String id) { return id.matches("[a-z0-9][a-z0-9-]{0,47}"); }

    private static String freeId(File home, String fileName) {
        // For example, "My Pack (v2).zip" becomes "my-pack-v2", or "my-pack-v2-2" if that folder
        // exists. The base is capped at 40 characters so the suffix leaves room within validId's
        // 48.
        String base = baseName(fileName).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        if (base.isEmpty()) base = "pack";
        if (base.length() > 40) base = base.substring(0, 40);
        if (!Character.isLetterOrDigit(base.charAt(0))) base = "p" + base;
        String id = base;
        for (int n = 2; new File(home, id).exists(); n++) id = base + "-" + n;
        return id;
    }

    private static String baseName(String fileName) {
        String name = (fileName == null ? "" : fileName.replace('\\', '/'));
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) name = name.substring(0, name.length() - 4);
        return name;
    }

    private static String gameName(String game) {
        for (int i = 0; i < VrOptions.GAMES.length; i++) {
            if (VrOptions.GAMES[i].equals(game)) return VrOptions.GAME_NAMES[i];
        }
        return game;
    }

    // --- Text ----------------------------------------------------------

    /** One line of text, of a limited character length, with no newlines inside. */
    static String clean(String s, int max) {
        // Runs of control characters, newlines included, become one space, so each fact stays on
        // its own line in pack.txt. The cut counts UTF-16 chars.
        String t = s == null ? "" : s.replaceAll("[\\p{Cntrl}]+", " ").trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    private static final Pattern JSON_STRING =
            Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** The string value of a key in a {@code metadata.json}, found with a
     *  pattern rather than a JSON parser; "" when it is not there. */
    static String jsonString(String json, String key) {
        Matcher m = JSON_STRING.matcher(json);
        while (m.find()) {
            if (m.group(1).equals(key)) {
                // Only \", \n, \/ and \\ are unescaped; other escapes stay as written. The first
                // match with this key wins, wherever it is nested, and only string values match,
                // so an "authors" array gives "".
                return m.group(2).replace("\\\"", "\"").replace("\\n", " ")
                        .replace("\\/", "/").replace("\\\\", "\\");
            }
        }
        return "";
    }

    /** The text of a zip entry, or "" when it is larger than cap bytes. */
    private static String readSmall(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int got; (got = in.read(buffer)) > 0; ) {
            // An entry over the cap gives "" rather than its beginning. The rest of the entry is
            // skipped by the next getNextEntry.
            if (out.size() + got > cap) return "";
            out.write(buffer, 0, got);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // --- The files ---------------------------------------------------------

    private static void writeList(File packsDir, String game, List<Pack> packs) throws IOException {
        File home = gameFolder(packsDir, game);
        if (!home.isDirectory() && !home.mkdirs()) throw new IOException("Cannot make " + home);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(home, LIST)),
                StandardCharsets.UTF_8)) {
            // The header starts with "#", which readLines skips.
            out.write("# Jak and Daxter Quest VR texture packs for " + game
                    + ", in order (the first wins): id on|off\n");
            for (Pack pack : packs)
                out.write(pack.id + " " + (pack.on ? "on" : "off") + "\n");
        }
    }

    private static void writeAbout(File file, String[] facts) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String fact : facts) out.write(fact.replace('\n', ' ') + "\n");
        }
    }

    private static String[] readAbout(File file) {
        // pack.txt has no header, so a fact that starts with "#" is still read.
        List<String> lines = readLines(file, false);
        String[] out = new String[8];
        // Missing lines read as "". The order is: name, author, version, description, pictures,
        // bytes, stamp, from.
        for (int i = 0; i < out.length; i++) out[i] = i < lines.size() ? lines.get(i) : "";
        return out;
    }

    private static List<String> readLines(File file, boolean skipHashLines) {
        List<String> out = new ArrayList<>();
        if (!file.isFile()) return out;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!skipHashLines || !line.startsWith("#")) out.add(line);
            }
        } catch (IOException ignored) {
            // A file that cannot be read counts as empty, so it lists no packs.
            out.clear();
        }
        return out;
    }

    private static String readAll(File file) {
        StringBuilder sb = new StringBuilder();
        for (String line : readLines(file, true)) if (!line.isEmpty()) sb.append(line).append('\n');
        return sb.toString();
    }

    private static int parseInt(String s) {
        // A missing or garbled count reads as 0.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
    private static long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    // --- The tree --------------------------------------------------------

    static void copyTree(File from, File into) throws IOException {
        if (!from.isDirectory()) return;
        if (!into.isDirectory() && !into.mkdirs()) throw new IOException("Cannot make " + into);
        File[] files = from.listFiles();
        // listFiles gives null on an I/O error, and then nothing is copied.
        if (files == null) return;
        byte[] buffer = new byte[65_536];
        for (File source : files) {
            File out = new File(into, source.getName());
            if (source.isDirectory()) {
                copyTree(source, out);
            } else {
                try (InputStream in = new FileInputStream(source);
                     OutputStream write = new FileOutputStream(out)) {
                    for (int got; (got = in.read(buffer)) > 0; ) write.write(buffer, 0, got);
                }
            }
        }
    }

    public static void deleteTree(File path) {
        // A symbolic link is deleted as a link and never descended into, so erasing a pack or
        // texture_replacements never empties the folder the link points to.
        if (!Files.isSymbolicLink(path.toPath())) {
            File[] children = path.listFiles();
            if (children != null) for (File child : children) deleteTree(child);
        }
        path.delete();
    }
}
