/*
 * Stand-in for Android's storage providers, which are not here under Robolectric: the system
 * document picker's provider (the documents a pick or a "create document" returns) and the media
 * provider behind MediaStore.Downloads. One plain ContentProvider over the folder root serves both:
 * content://stubs.documents/<name> is the file root/documents/<name> (open for "r", "w", "wt",
 * "rw"; query gives OpenableColumns DISPLAY_NAME and SIZE), and an insert into
 * MediaStore.Downloads makes a row whose bytes land in root/<RELATIVE_PATH>/<DISPLAY_NAME>.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

public final class StubStorage extends ContentProvider {
    /** The folder served; tests set it. */
    public static File root;
    public static final String DOCUMENTS = "stubs.documents";

    /** The Downloads rows inserted, by id, and the file each one's bytes go to. */
    private final Map<Long, File> rows = new ConcurrentHashMap<>();

    /** Serves both authorities, the picker's documents and the media provider ("media"). */
    public static void register() {
        Robolectric.buildContentProvider(StubStorage.class).create(DOCUMENTS);
        Robolectric.buildContentProvider(StubStorage.class).create(MediaStore.AUTHORITY);
    }

    /** The document named name: content://stubs.documents/<name>, the file root/documents/<name>. */
    public static Uri document(String name) {
        return new Uri.Builder().scheme("content").authority(DOCUMENTS).appendPath(name).build();
    }

    private File file(Uri uri) throws FileNotFoundException {
        if (DOCUMENTS.equals(uri.getAuthority()))
            return new File(root, "documents/" + uri.getLastPathSegment());
        File row = rows.get(ContentUris.parseId(uri));
        if (row == null) throw new FileNotFoundException("no such row: " + uri);
        return row;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (!"r".equals(mode)) file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        File file;
        try {
            file = file(uri);
        } catch (FileNotFoundException e) {
            return cursor;
        }
        if (!file.exists()) return cursor;
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String folder = values.getAsString(MediaStore.Downloads.RELATIVE_PATH);
        File file = new File(new File(root, folder == null ? "Download" : folder),
                values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        long id = rows.size() + 1;
        rows.put(id, file);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
