/*
 * Runs one content-resolver query off the main thread and hands the cursor to a callback on the
 * main thread, with a token the caller chose. The token lets one callback tell several queries
 * apart.
 */
package app.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

public class CursorQueryTask extends AsyncTask<Void, Void, Cursor> {

    public Uri uri;
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String sortOrder;
    public ContentResolver resolver;
    public CursorCallback callback;
    public int token;

    public CursorQueryTask(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder, CursorCallback callback, int token) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.callback = callback;
        this.resolver = resolver;
        this.token = token;
    }

    @Override
    public Cursor doInBackground(Void... voids) {
        // The resolver may return null, which reaches the callback unchanged.
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onPostExecute(Cursor cursor) {
        super.onPostExecute(cursor);
        // With no callback, the cursor is delivered to no one.
        if (callback != null) {
            callback.onCursorResult(cursor, token);
        }
    }
}
