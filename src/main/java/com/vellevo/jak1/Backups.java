package com.vellevo.jak1;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Copies of the player's saves and settings, taken before an install replaces a game and before
 * a removal.
 */
final class Backups {
    /**
     * Only static helpers; no instances.
     */
    private Backups() {
    }

    /**
     * Copies files/config into files/backups/yyyyMMdd-HHmmss-reason/; an IOException when the
     * copy fails (the caller logs it and goes on).
     */
    static void snapshot(Context context, String reason) throws IOException {
        File config = new File(context.getFilesDir(), "config");
        // Locale.ROOT keeps the stamp in ASCII digits, so the folders sort by time.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File target = new File(context.getFilesDir(), "backups/" + stamp + "-" + reason);
        InstallFiles.mkdir(target);
        if (!config.isDirectory()) return;
        Path from = config.toPath();
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                Path to = target.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(to);
                } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (java.io.UncheckedIOException error) {
            throw error.getCause();
        }
    }
}
