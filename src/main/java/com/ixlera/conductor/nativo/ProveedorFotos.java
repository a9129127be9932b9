/*
 * Serves files from the cache/fotos folder to other apps through content URIs, the route the
 * camera uses to write captured photos. getPhotoFile maps a single-segment URI path to a file
 * directly inside that folder and refuses anything else. openFile opens that file in the requested
 * mode, creating it for create modes, and query reports its name and size. insert, update and
 * delete change nothing, and checked exceptions are rethrown unchecked through sneakyThrow.
 */
package com.ixlera.conductor.nativo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ProveedorFotos extends ContentProvider {

    /**
     * Example: a path with the single segment foto_1.jpg resolves to cache/fotos/foto_1.jpg. Paths
     * with no segment or with two or more segments throw FileNotFoundException.
     */
    public final File getPhotoFile(Uri uri) {
        try {
            Context context = getContext();
            if (context == null) {
                throw new FileNotFoundException();
            }
            List<String> pathSegments = uri.getPathSegments();
            String nombre = pathSegments.size() == 1 ? pathSegments.get(0) : null;
            if (nombre == null) {
                throw new FileNotFoundException();
            }
            File dir = new File(context.getCacheDir(), "fotos");
            dir.mkdirs();
            File canonicalRoot = dir.getCanonicalFile();
            // Canonical paths resolve .. and symbolic links, so a name such as .. ends up outside
            // the folder and fails the parent check below.
            File canonicalTarget = new File(canonicalRoot, nombre).getCanonicalFile();
            // Solo archivos directamente dentro de la carpeta de fotos.
            if (!Objects.equals(canonicalTarget.getParentFile(), canonicalRoot)) {
                throw new FileNotFoundException();
            }
            return canonicalTarget;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final String getType(Uri uri) {
        // Every URI reports JPEG, whatever file it names.
        return "image/jpeg";
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File target = getPhotoFile(uri);
            int flags = ParcelFileDescriptor.parseMode(mode);
            // Creates the file only for modes that include create, so read-only opens of an absent
            // file fail in open.
            if (!target.exists() && (ParcelFileDescriptor.MODE_CREATE & flags) != 0) {
                target.createNewFile();
            }
            return ParcelFileDescriptor.open(target, flags);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Exceptions from getPhotoFile, such as FileNotFoundException, pass straight out of query
        // to the caller.
        File target = getPhotoFile(uri);
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Object> row = new ArrayList<>(projection.length);
        for (String col : projection) {
            // SIZE gets the file length and every other column gets the file name. Example: the
            // default projection gives a row like foto_1.jpg, 12345.
            row.add(Objects.equals(col, OpenableColumns.SIZE) ? Long.valueOf(target.length()) : target.getName());
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // Relanza excepciones comprobadas sin declararlas.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(...) even though it
        // never returns.
        throw (T) thrown;
    }
}
