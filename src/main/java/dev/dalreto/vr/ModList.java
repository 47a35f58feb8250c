/*
 * Builds a catalogue of addable mods from two JSON lists and downloads the file that an entry
 * names. fetch reads each list through get, which follows redirects by hand and checks every hop's
 * address. read and entry turn the list into Entry values, and the raw bytes are saved as a cache
 * copy, used when the network or the parse fails. Each Entry's why says whether it can be added.
 * download refuses any entry that has a reason, fetches only from allowed GitHub hosts, and checks
 * the list's size and SHA-256 before returning the file. A built ModList is read-only; find and
 * newer look entries up by their source:key reference.
 */
package dev.dalreto.vr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Two mod lists: this project's own, and jakmods.dev's. Each names what can
 * be added and where its file comes from; files are downloaded only from
 * GitHub, and checked against the size and SHA-256 the list gives.
 */
public final class ModList {

    /** The list in this project's mods folder. */
    public static final String OURS
            = "https://raw.githubusercontent.com/example-dev/JakAndDaxter-Quest-VR"
            + "/main/mods/mods.json";

    /** The page shown for an entry of this project's list that names none of its own. */
    public static final String OURS_PAGE
            = "https://github.com/example-dev/JakAndDaxter-Quest-VR/blob/main/docs/MODS.md";

    /** jakmods.dev's list. */
    public static final String COMMUNITY = "https://jakmods.dev/mods.json";

    /**
     * The fallback page for an entry from the community list that gives no page of its own; see
     * entry.
     */
    public static final String COMMUNITY_SITE = "https://jakmods.dev";

    /** Which list an entry came from. */
    static final String SOURCE_OURS = "jakquestvr";
    /**
     * These two values are the source half of every Entry.ref(), and from() tells the lists apart
     * by SOURCE_OURS alone.
     */
    static final String SOURCE_COMMUNITY = "jakmods";

    /** What sort of thing an entry is. */
    public enum Kind { TEXTURE_PACK, QUEST_PACKAGE, FLAT_SCREEN }

    /** One entry of a list. */
    public static final class Entry {
        /**
         * One of the SOURCE_ values, as passed to read.
         */
        public final String source;
        /**
         * The listing's key in its list, cleaned to at most 80 characters; together with source it
         * forms ref().
         */
        public final String key;
        public final String name, description, authors, version, published, page, url, sha256;
        /** 0 when the list gave none. */
        public final long size;
        /**
         * Texture-pack listings are always TEXTURE_PACK; a mod is QUEST_PACKAGE only from this
         * project's list with a "quest" asset, else FLAT_SCREEN.
         */
        public final Kind kind;
        /** The games it is made for; empty means it does not say. */
        public final List<String> games;
        /** Why it cannot be added from here, to show in place of the button. */
        public final String why;

        /**
         * Built only by entry(), which has already cleaned and bounded every text field; games
         * arrives as an unmodifiable list.
         */
        Entry(String source, String key, String name, String description,
              String authors, String version, String published, String page, String url, String sha256,
              long size, Kind kind, List<String> games, String why) {
            this.source = source;
            this.key = key;
            this.name = name;
            this.description = description;
            this.authors = authors;
            this.version = version;
            this.published = published;
            this.page = page;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
            this.kind = kind;
            this.games = games;
            this.why = why;
        }

        /** A reference within the lists: source:key. */
        public String ref() {
            // With source "jakmods" and key "foo" this gives "jakmods:foo"; find compares against
            // exactly this string.
            return source + ":" + key;
        }

        /**
         * Any kind other than the first two falls to the flat-screen label, so a new Kind value
         * needs its own case here.
         */
        public String kindLabel() {
            switch (kind) {
                case TEXTURE_PACK: return "Texture pack";
                case QUEST_PACKAGE: return "Mod package for the Quest";
                default: return "Flat screen only";
            }
        }

        /**
         * One line for this entry: the name, the version if there is one,
         * and who made it if they gave a name.
         */
        public String line() {
            // version and authors are never null here, because entry() always passes cleaned
            // strings; an empty one just drops its part, so "Pack" with version "1.2" and no
            // authors gives "Pack 1.2".
            StringBuilder sb = new StringBuilder(name);
            if (!version.isEmpty()) {
                sb.append(' ').append(version);
            }
            if (!authors.isEmpty()) {
                sb.append(" by ").append(authors);
            }
            return sb.toString();
        }

        /** Which list this came from, as a label. */
        public String from() {
            // Any source other than SOURCE_OURS is labelled as the community list.
            return SOURCE_OURS.equals(source) ? "From this project's list" : "From jakmods.dev";
        }

        /** True when this entry is for the given game, or names no games. */
        public boolean forGame(String chosen) {
            // games holds "none" for an entry whose list named only unknown games, so such an
            // entry matches no real game rather than every game.
            return games.isEmpty() || games.contains(chosen);
        }

        /** Why the entry cannot be added here, null when it can. */
        public String whyNot(boolean onQuest) {
            // A reason fixed when the list was read wins over the device check.
            if (why != null) {
                return why;
            }
            // QUEST_PACKAGE entries have no why of their own, so off the device this is the only
            // thing that stops them.
            if (kind == Kind.QUEST_PACKAGE && !onQuest) {
                return "A mod package built for the Quest: add it in the Quest's launcher.";
            }
            return null;
        }
    }

    /**
     * Sorted by fetch: addable entries first, then by Kind order, then by name.
     */
    public final List<Entry> entries;

    /** Each list that could not be read, and why. */
    public final List<String> problems;

    /** When the lists were read, in milliseconds. */
    public final long readAt;

    /**
     * Both lists are wrapped read-only, so callers cannot change a fetched catalogue; fetch hands
     * over lists it no longer touches.
     */
    private ModList(List<Entry> entries, List<String> problems, long readAt) {
        this.entries = Collections.unmodifiableList(entries);
        this.problems = Collections.unmodifiableList(problems);
        this.readAt = readAt;
    }

    /** The entries for the given game. */
    public List<Entry> forGame(String chosen) {
        // A fresh, modifiable list each call, in the catalogue's sorted order.
        List<Entry> out = new ArrayList<Entry>();
        for (Entry e : entries) {
            if (e.forGame(chosen)) {
                out.add(e);
            }
        }
        return out;
    }

    /** The entry a reference names now, or null if the lists no longer hold it. */
    public Entry find(String ref) {
        // null and "" give null, and so does a reference to an entry that a newer fetch no longer
        // holds.
        if (ref == null || ref.isEmpty()) {
            return null;
        }
        for (Entry e : entries) {
            if (e.ref().equals(ref)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The entry when its list offers a higher version than the installed one,
     * else null; also null for an entry that cannot be added.
     */
    public Entry newer(String ref, String installedVersion) {
        // Any entry with a why is never offered as an update, and neither is one where either
        // version is empty, since there is nothing to compare.
        Entry e = find(ref);
        if (e == null || e.why != null || e.version.isEmpty()
                || installedVersion == null || installedVersion.isEmpty()) {
            return null;
        }
        // Listed "1.2" against installed "v1.1": the "v" is stripped, 2 > 1, the compare gives 1,
        // and the entry is returned; an equal version gives null.
        return compareVersions(e.version, installedVersion) > 0 ? e : null;
    }

    /**
     * Reads both lists with the given User-Agent, keeping a copy of each in
     * cacheDir and falling back to that copy for a list that cannot be read now.
     */
    public static ModList fetch(File cacheDir, String userAgent) {
        // Without a cache folder nothing is fetched at all; the result has no entries and one
        // problem.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            List<String> oops = new ArrayList<String>();
            oops.add("The mod lists could not be kept (" + cacheDir + ").");
            return new ModList(new ArrayList<Entry>(), oops, System.currentTimeMillis());
        }
        List<Entry> entries = new ArrayList<Entry>();
        List<String> problems = new ArrayList<String>();
        // Each list is read on its own, so one failing leaves the other's entries in place and
        // adds only its own problem line.
        readOne(entries, problems, SOURCE_OURS, OURS,
                new File(cacheDir, "jakquestvr-mods.json"), userAgent,
                "This project's mod list");
        readOne(entries, problems, SOURCE_COMMUNITY, COMMUNITY,
                new File(cacheDir, "jakmods-mods.json"), userAgent,
                "jakmods.dev's mod list");
        // Entries with no why sort before those with one: 0 before 1.
        entries.sort((a, b) -> {
            int c = Integer.compare(a.why == null ? 0 : 1, b.why == null ? 0 : 1);
            if (c == 0) {
                // Kind compares by declaration order (TEXTURE_PACK, QUEST_PACKAGE, FLAT_SCREEN),
                // so reordering the enum reorders the catalogue.
                c = a.kind.compareTo(b.kind);
            }
            if (c == 0) {
                c = a.name.compareToIgnoreCase(b.name);
            }
            return c;
        });
        // readAt marks when both lists were done, cached or not.
        return new ModList(entries, problems, System.currentTimeMillis());
    }

    private static void readOne(List<Entry> into, List<String> problems,
            String source, String url, File cacheFile, String userAgent, String name) {
        try {
            // At most MOST_LIST bytes, 16 MiB (16 << 20), are accepted for one list.
            byte[] bytes = get(url, userAgent, MOST_LIST);
            // Parsing comes before the cache write, so a list that fails to parse throws here and
            // never replaces the good copy from before.
            List<Entry> read = read(source, new String(bytes, StandardCharsets.UTF_8));
            // Only reached once the list parsed, so the cache always holds a list that read
            // cleanly when it was saved; a write failure falls to the cached copy below.
            Files.write(cacheFile.toPath(), bytes);
            into.addAll(read);
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, so their toString names at least the exception
            // type.
            String why = e.getMessage() == null ? e.toString() : e.getMessage();
            try {
                // The cached bytes go through the same read, so a damaged or missing cache copy
                // fails into the inner catch.
                into.addAll(read(source, new String(
                        Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8)));
                problems.add(name + " could not be read now (" + why
                        + "): the copy from before is shown.");
            } catch (IOException | RuntimeException ignored) {
                // Neither the network nor the cache gave a list, so no entries come from this
                // source, only this problem line.
                problems.add(name + " could not be read (" + why + ").");
            }
        }
    }

    /** The texture packs and mods of one list, under this source's own names and links. */
    static List<Entry> read(String source, String text) {
        // Json is used for every field from here on, so every value is read through Json's
        // defaults rather than assumed present.
        Map<String, Object> top = Json.object(text);
        String schema = Json.string(top, "schemaVersion", "");
        // A missing schemaVersion reads as "" and is refused too; the thrown message sends readOne
        // to its cached copy.
        if (!schema.startsWith("1.")) {
            throw new IllegalArgumentException("a list of another format ("
                    + clean(schema, 20) + ")");
        }
        List<Entry> out = new ArrayList<Entry>();
        // Texture packs are added before mods, so when MOST_ENTRIES is reached the mods are the
        // ones left out.
        addAll(out, source, Json.object(top.get("texturePacks")), true);
        addAll(out, source, Json.object(top.get("mods")), false);
        return out;
    }

    private static void addAll(List<Entry> into, String source,
            Map<String, Object> listing, boolean texturePacks) {
        if (listing == null) {
            return;
        }
        // The order follows the map the parser gives back; fetch's sort makes the final order
        // independent of it.
        for (Map.Entry<String, Object> e : listing.entrySet()) {
            Map<String, Object> m = Json.object(e.getValue());
            // The cap counts entries from both sections of this one list, since out is made per
            // read call; listings that are not objects are skipped.
            if (m != null && into.size() < MOST_ENTRIES) {
                into.add(entry(source, clean(e.getKey(), 80), m, texturePacks));
            }
        }
    }

    private static Entry entry(String source, String key, Map<String, Object> m,
            boolean texturePacks) {
        // A listing with no displayName shows its key instead.
        String name = clean(Json.string(m, "displayName", key), 80);
        String description = clean(Json.string(m, "description", ""), 600);
        // authors may be an array of names or a single string; the array, joined with ", ", is
        // tried first.
        String authors = clean(String.join(", ", strings(m.get("authors"))), 120);
        if (authors.isEmpty()) {
            authors = clean(Json.string(m, "authors", ""), 120);
        }
        List<String> games = new ArrayList<String>();
        // Only names that VrOptions.GAMES holds are kept, so unknown names are dropped here.
        for (String g : strings(m.get("supportedGames"))) {
            for (String known : VrOptions.GAMES) {
                if (known.equals(g)) {
                    games.add(g);
                }
            }
        }
        if (games.isEmpty() && !strings(m.get("supportedGames")).isEmpty()) {
            // The list named games and none the game list knows: a mod for
            // something else, not a mod for every game.
            games.add("none");
        }

        // The page: the listing's, else the source's own, so there is always
        // one somebody can read before anything is added.
        String page = "";
        for (String field : new String[] {"websiteUrl", "externalLink"}) {
            String p = Json.string(m, field, "");
            if (page.isEmpty() && p.startsWith("https://") && p.length() < 400) {
                page = p;
            }
        }
        if (page.isEmpty()) {
            // Entries from this project's list fall back to OURS_PAGE, and all others to
            // COMMUNITY_SITE.
            page = SOURCE_OURS.equals(source) ? OURS_PAGE : COMMUNITY_SITE;
        }

        // The highest version listed is the one offered.
        Map<String, Object> version = null;
        String versionText = "";
        // The first version object is always taken, and a later one replaces it only when strictly
        // higher; given "1.2", "1.10", "1.10" the first "1.10" is kept.
        List<Object> versions = Json.array(m.get("versions"));
        if (versions != null) {
            for (Object o : versions) {
                Map<String, Object> v = Json.object(o);
                if (v == null) {
                    continue;
                }
                String vt = Json.string(v, "version", "");
                if (version == null || compareVersions(vt, versionText) > 0) {
                    version = v;
                    versionText = vt;
                }
            }
        }
        // assets stays null when there is no version, and asset() then yields "".
        Map<String, Object> assets = version == null ? null
                : Json.object(version.get("assets"));

        Kind kind;
        String url, why;
        if (texturePacks) {
            kind = Kind.TEXTURE_PACK;
            // The first asset found, in this order of preference.
            url = asset(assets, "any", "texture-pack", "windows", "linux", "macos");
            // Only texture packs fall back to downloadUrl; a mod's file must come from its "quest"
            // asset.
            if (url.isEmpty() && version != null) {
                // Else the version's own download link.
                url = Json.string(version, "downloadUrl", "");
            }
            why = null;
        } else {
            // Only this project's list offers packages built for the Quest;
            // any other mod is one of OpenGOAL's flat-screen mods.
            if (SOURCE_OURS.equals(source) && !asset(assets, "quest").isEmpty()) {
                // The "quest" asset is read a second time here; asset() has no side effects, so
                // both reads give the same link.
                kind = Kind.QUEST_PACKAGE;
                url = asset(assets, "quest");
                why = null;
            } else {
                // The reason is set here, so the file checks below are skipped for flat-screen
                // mods and this text is what the user sees.
                kind = Kind.FLAT_SCREEN;
                url = "";
                why = "Made for a flat screen: one of OpenGOAL's own mods, a whole "
                        + "game of its own (its own program and code), so it cannot "
                        + "run in VR here. Play it with the OpenGOAL launcher.";
            }
        }
        // A file the list names must be on GitHub to be added from here.
        if (why == null && (version == null || url.isEmpty())) {
            // No version object at all, or one whose assets and downloadUrl gave nothing.
            why = "Its list has no file to add yet.";
        } else if (why == null && !allowedFile(url)) {
            why = "Its file is not on GitHub: download it from its page, then add it from the file.";
        }

        // The hash is lowercased before the 64-hex-digit test; anything else becomes "", which
        // turns off the hash check in download.
        String sha = version == null ? "" : Json.string(version, "sha256", "")
                .toLowerCase(Locale.ROOT);
        // Version is cut to 30 characters and the published date to 40; size is 0 when missing or
        // not a whole number, which turns off the size check in download.
        return new Entry(source, key, name, description, authors, clean(versionText, 30),
                version == null ? "" : clean(Json.string(version, "publishedDate", ""), 40),
                page, url, sha.matches("[0-9a-f]{64}") ? sha : "",
                version == null ? 0 : number(version.get("size")), kind,
                Collections.unmodifiableList(games), why);
    }

    /** The first of these names that actually has a file behind it. */
    private static String asset(Map<String, Object> assets, String... names) {
        // Names are tried in the order given, and an empty link counts as missing, so the next
        // name is tried.
        if (assets == null) {
            return "";
        }
        for (String name : names) {
            String url = Json.string(assets, name, "");
            if (!url.isEmpty()) {
                return url;
            }
        }
        return "";
    }

    /**
     * Anything that is not an array gives an empty list; non-string items are skipped.
     */
    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<String>();
        List<Object> values = Json.array(o);
        if (values != null) {
            for (Object v : values) {
                // At most 50 strings are kept, each cleaned to 60 characters.
                if (v instanceof String && out.size() < 50) {
                    out.add(clean((String) v, 60));
                }
            }
        }
        return out;
    }

    /** 0 unless the list gave a whole number that fits a long. */
    private static long number(Object o) {
        // Only a BigDecimal counts, so a size given as text or with a fraction, such as 10.5,
        // gives 0.
        if (o instanceof BigDecimal) {
            try {
                return ((BigDecimal) o).longValueExact();
            } catch (ArithmeticException e) {
                return 0;
            }
        }
        return 0;
    }

    /** Control characters to spaces, trimmed, and cut to a length bound. */
    static String clean(String s, int max) {
        // A run of control characters becomes one space, so "a\n\tb" becomes "a b"; null becomes
        // "".
        String t = s == null ? "" : s.replaceAll("[\\p{Cntrl}]+", " ").trim();
        // The cut is by char count, after trimming.
        return t.length() > max ? t.substring(0, max) : t;
    }

    /**
     * Three-way version compare, part by part, with a leading "v" ignored.
     */
    public static int compareVersions(String a, String b) {
        // "v1.2-rc" and "1.2.0" split into [1, 2, rc] and [1, 2, 0]; the third parts then compare
        // as text.
        String[] pa = strip(a).split("[.+-]");
        String[] pb = strip(b).split("[.+-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A missing part counts as "0", so "1" against "1.0" compares equal and returns 0.
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            // Numeric parts compare by value, others as text; a missing part counts as "0".
            int c = x.matches("\\d{1,18}") && y.matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(x), Long.parseLong(y))
                    : x.compareTo(y);
            if (c != 0) {
                // The result is squeezed to -1 or 1, because a text compare can return any
                // magnitude.
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Only one leading "v" or "V" is removed, after trimming.
     */
    private static String strip(String v) {
        String t = v == null ? "" : v.trim();
        // "V2" becomes "2"; "vv2" becomes "v2".
        return t.startsWith("v") || t.startsWith("V") ? t.substring(1) : t;
    }

    /** Which lists are read at all. */
    static boolean allowedList(String url) {
        // Exact string match against OURS and COMMUNITY only, so even a query string added to
        // either is refused.
        return OURS.equals(url) || COMMUNITY.equals(url);
    }

    /**
     * Used for entry files and for any redirect hop after the first one.
     */
    static boolean allowedFile(String url) {
        try {
            URI u = new URI(url);
            String host = u.getHost();
            // Requires https on the default port, with no user info, and one of four GitHub hosts;
            // host matching is exact, so a subdomain of github.com is refused.
            return "https".equals(u.getScheme())
                    && u.getUserInfo() == null
                    && (u.getPort() == -1 || u.getPort() == 443)
                    && ("github.com".equals(host)
                    || "objects.githubusercontent.com".equals(host)
                    || "release-assets.githubusercontent.com".equals(host)
                    || "raw.githubusercontent.com".equals(host));
        } catch (Exception e) {
            // A malformed address, or a null one, which makes the URI constructor throw, counts as
            // not allowed.
            return false;
        }
    }

    /**
     * Each call makes one request for one hop; the callers loop over redirects themselves.
     */
    private static HttpURLConnection open(String url, String userAgent) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        // Redirects are not followed automatically, so that get and download can check every new
        // address before asking it.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", userAgent);
        return c;
    }

    /**
     * The bounded GET used to read a list, following redirects only to
     * addresses that are allowed.
     */
    private static byte[] get(String url, String userAgent, int limit) throws IOException {
        // Up to six requests: the first plus five redirects.
        for (int hop = 0; hop < 6; hop++) {
            // The first address must be one of the two lists; later hops may also reach the GitHub
            // file hosts.
            if (!(hop == 0 ? allowedList(url) : allowedFile(url) || allowedList(url))) {
                throw new IOException("an address this launcher does not read from");
            }
            HttpURLConnection c = open(url, userAgent);
            try {
                int status = c.getResponseCode();
                // A relative Location is resolved against the current address, and the loop goes
                // round to check it before connecting.
                if (status >= 300 && status < 400) {
                    String to = c.getHeaderField("Location");
                    if (to == null) {
                        throw new IOException("a redirect to nowhere");
                    }
                    // The finally block still disconnects this hop before the next one opens.
                    url = new URL(new URL(url), to).toString();
                    continue;
                }
                if (status != 200) {
                    throw new IOException("the server answered " + status);
                }
                // The whole body is held in memory, which is why it is bounded by limit.
                try (InputStream in = c.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        // Checked before writing, so the buffer never passes limit; a body of
                        // exactly limit bytes is accepted.
                        if (out.size() + n > limit) {
                            throw new IOException("the list is too large");
                        }
                        out.write(buf, 0, n);
                    }
                    return out.toByteArray();
                }
            } finally {
                c.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /**
     * Downloads an entry's file into cacheDir, checking the list's size and
     * SHA-256 as the bytes are written, and returns the file for installation.
     */
    public static File download(Entry entry, String userAgent, File cacheDir)
            throws IOException {
        // An entry that cannot be added never starts a request; its own why is the error message.
        if (entry.why != null || entry.url.isEmpty()) {
            throw new IOException(entry.why != null ? entry.why : "Nothing to add.");
        }
        // The same folder fetch uses for the lists can be passed here.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("Cannot make " + cacheDir);
        }
        // Always the same name, so a new download overwrites the previous partial file and the
        // caller must move or use the returned file before the next download.
        File tmp = new File(cacheDir, "download.partial");
        String url = entry.url;
        // Six tries at most, as in get, and every hop, the first included, must pass allowedFile.
        for (int hop = 0; hop < 6; hop++) {
            if (!allowedFile(url)) {
                throw new IOException("its file is not on GitHub");
            }
            HttpURLConnection c = open(url, userAgent);
            try {
                int status = c.getResponseCode();
                if (status >= 300 && status < 400) {
                    String to = c.getHeaderField("Location");
                    if (to == null) {
                        throw new IOException("a redirect to nowhere");
                    }
                    url = new URL(new URL(url), to).toString();
                    continue;
                }
                if (status != 200) {
                    throw new IOException("GitHub answered " + status);
                }
                // A missing Content-Length reads as -1 and passes; the byte count in the loop
                // still enforces MOST_FILE.
                if (c.getContentLengthLong() > MOST_FILE) {
                    throw new IOException("its file is larger than 2 GB");
                }
                MessageDigest sha = sha256();
                long written = 0;
                try (InputStream in = c.getInputStream();
                        OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[65536];
                    // The count is kept as a long so files past 2 GiB are caught, not wrapped.
                    for (int n; (n = in.read(buf)) != -1; ) {
                        written += n;
                        if (written > MOST_FILE) {
                            throw new IOException("its file is larger than 2 GB");
                        }
                        // The digest is fed the same bytes as the file, so no second read of the
                        // file is needed for the check.
                        sha.update(buf, 0, n);
                        out.write(buf, 0, n);
                    }
                }
                // The list's own claims are checked before the file is handed
                // to anything: a mod that is not the one the list named is
                // not added, however much of it arrived.
                if (entry.size > 0 && written != entry.size) {
                    // Only reached when the list gave a size above 0; a missing size skips this
                    // check.
                    throw new IOException(entry.name
                            + "'s file is not the size its list gives: not added.");
                }
                // An empty sha256, meaning missing or malformed in the list, skips this check; the
                // digest is compared as lowercase hex, like the stored value.
                if (!entry.sha256.isEmpty() && !hex(sha.digest()).equals(entry.sha256)) {
                    throw new IOException(entry.name
                            + "'s file is not the one its list names (its SHA-256): not added.");
                }
                // The stream is closed by now, so the file holds all the bytes that were checked.
                return tmp;
            } catch (IOException e) {
                // Any failure on this hop, bad status or check included, removes the partial file;
                // if removal fails it is removed when the program exits.
                if (tmp.isFile() && !tmp.delete()) {
                    tmp.deleteOnExit();
                }
                throw e;
            } finally {
                c.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /**
     * The NoSuchAlgorithmException is turned into an IOException, so callers handle a single
     * exception type.
     */
    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("no SHA-256 here");
        }
    }

    /**
     * Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters, matching the
     * form entry() keeps.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte prints its unsigned value, so -1 becomes "ff", not a sign-extended
            // form.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    /** The largest list accepted, and the largest single file. */
    private static final int MOST_LIST = 16 << 20;

    /**
     * 2L << 30 is 2,147,483,648 bytes (2 GiB); it is public, so callers can show the same bound.
     */
    public static final long MOST_FILE = 2L << 30;

    /** At most this many entries are read from the lists. */
    private static final int MOST_ENTRIES = 5000;
}
