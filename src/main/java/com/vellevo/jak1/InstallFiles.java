package com.vellevo.jak1;

import dev.dalreto.vr.VrOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File work shared by the installer, the options screen and the reports: copying streams, making
 * and removing folders, and unpacking the bundled toolchain.
 */
final class InstallFiles {
    /**
     * Only static helpers; no instances.
     */
    private InstallFiles() {
    }

    /** Whether game is one of VrOptions.GAMES; null is not. */
    static boolean validGame(String game) {
        if (game == null) return false;
        for (String known : VrOptions.GAMES) if (known.equals(game)) return true;
        return false;
    }

    /** Copies every byte of in to out, closing neither. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[65_536];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
    }

    /** Makes the folder and its parents; an IOException when it is still not a folder. */
    static void mkdir(File dir) throws IOException {
        if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("Cannot create " + dir);
    }

    /**
     * Deletes target and everything below it. The target must lie inside root; its own last name
     * is not resolved, so a link given as the target is checked by where it sits, not where it
     * points. Symbolic links are deleted as links and never followed, so a linked folder's contents
     * stay whole. A missing target is fine; anything left behind is an IOException.
     */
    static void removeTree(File root, File target) throws IOException {
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent == null) throw new IOException("Refusing to remove " + target);
        String base = root.getCanonicalPath() + File.separator;
        String where = parent.getCanonicalPath() + File.separator + target.getName();
        String name = target.getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..") || !where.startsWith(base))
            throw new IOException("Refusing to remove " + target + " outside " + root);
        delete(new File(where));
    }

    private static void delete(File file) throws IOException {
        if (!Files.isSymbolicLink(file.toPath())) {
            if (!file.exists()) return;
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) for (File child : children) delete(child);
            }
        }
        Files.deleteIfExists(file.toPath());
        if (Files.isSymbolicLink(file.toPath()) || file.exists())
            throw new IOException("Cannot remove " + file);
    }

    /**
     * Unpacks a zip into the folder, making folders as needed and refusing any entry whose path
     * would leave it. The stream is closed in every case.
     */
    static void unzip(InputStream in, File into) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            mkdir(into);
            String base = into.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(into, entry.getName());
                if (!file.getCanonicalPath().startsWith(base))
                    throw new IOException("Zip entry outside the folder: " + entry.getName());
                if (entry.isDirectory()) {
                    mkdir(file);
                } else {
                    mkdir(file.getParentFile());
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(zip, out);
                    }
                }
            }
        }
    }
}
