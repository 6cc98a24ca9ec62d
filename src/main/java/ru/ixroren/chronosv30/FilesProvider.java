/*
 * Shares files under the app's files folder as content Uris. uriFor maps a file to a Uri with
 * authority package name plus ".files" and the file's path below the folder, and openFile resolves
 * that path against the same folder. The other provider calls return null or 0, so openFile alone
 * gives out data.
 */
package ru.ixroren.chronosv30;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands files of the app's files folder to another app (the camera, a spreadsheet viewer) as
 * content Uris, as a file Uri may not leave the app from API 24. Paths outside the folder are
 * refused.
 */
public class FilesProvider extends ContentProvider {

    static Uri uriFor(Context context, File file) {
        // The file must lie under getFilesDir(): the path is cut after the folder's length, so
        // folder F and file F/ev/a.xls give /ev/a.xls, leading slash kept.
        String path = file.getAbsolutePath().substring(context.getFilesDir().getAbsolutePath().length());
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".files").path(path).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File root = getContext().getFilesDir();
        File file = new File(root, uri.getPath());
        try {
            // Canonical paths resolve .. segments and links; the added separator also refuses the
            // folder itself and a sibling folder such as files2.
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
                throw new FileNotFoundException(uri.toString());
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        // parseMode throws IllegalArgumentException for a mode string it does not know.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
