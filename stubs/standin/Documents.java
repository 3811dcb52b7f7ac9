/*
 * Stand-in for a phone's document provider (another app's part): serves a video file, given by its
 * path, as a content URI with its display name, size and contents.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

public final class Documents extends ContentProvider {
    public static final String AUTHORITY = "standin.documents";

    /** Registers the provider with the running Robolectric application. */
    public static void install() { Robolectric.setupContentProvider(Documents.class, AUTHORITY); }

    public static Uri uriFor(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document")
                .appendPath(file.getAbsolutePath()).build();
    }

    private static File file(Uri uri) { return new File(uri.getLastPathSegment()); }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        File file = file(uri);
        if (!file.isFile()) return null;
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++)
            row[index] = OpenableColumns.DISPLAY_NAME.equals(columns[index]) ? file.getName()
                    : OpenableColumns.SIZE.equals(columns[index]) ? (Object) file.length() : null;
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(row);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every URI is typed video/mp4 here, even a text file such as README.md, while a real document
     * provider reports each document's own type.
     */
    @Override public String getType(Uri uri) { return "video/mp4"; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
