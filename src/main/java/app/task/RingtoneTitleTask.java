/*
 * Turns a JSON array of media-store audio ids into their titles on a background thread. It then
 * passes the titles, the parsed array and the unchanged checked position to a callback on the main
 * thread. Each id costs one query on the audio table.
 */
package app.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import org.json.JSONArray;

import app.media.MediaQuery;

public class RingtoneTitleTask extends AsyncTask<Void, Void, String[]> {

    public TitlesCallback callback;
    public ContentResolver resolver;
    public String jsonIds;
    public int checkedPosition;
    /**
     * Set from jsonIds in the background so the callback can receive the parsed array; it stays
     * null if parsing fails.
     */
    public JSONArray ids = null;

    public static final String[] TITLE_PROJECTION = new String[]{
            "title"
    };

    public interface TitlesCallback {
        void onTitlesResolved(String[] titles, int checkedPosition, JSONArray jsonArray);
    }

    public RingtoneTitleTask(ContentResolver contentResolver, String jsonIds, TitlesCallback callback, int checkedPosition) {
        this.callback = callback;
        this.resolver = contentResolver;
        this.jsonIds = jsonIds;
        this.checkedPosition = checkedPosition;
    }

    @Override
    public void onPostExecute(String[] titles) {
        super.onPostExecute(titles);
        // callback must not be null. titles is null when any step of the lookup threw.
        callback.onTitlesResolved(titles, checkedPosition, ids);
    }

    @Override
    public String[] doInBackground(Void... voids) {
        try {
            ids = new JSONArray(jsonIds);
            int size = ids.length();

            String[] titles = new String[size];
            for (int i = 0; i < size; i += 1) {
                // getLong throws for an entry that is not a number, which ends the whole lookup
                // with null.
                String id = String.valueOf(ids.getLong(i));
                String[] selectionArgs = new String[]{id};
                Cursor cursor = resolver.query(MediaQuery.AUDIO_URI, TITLE_PROJECTION, "_id = ?", selectionArgs, null);
                // For "[12, 40]" with no row for 40, the result is {title of 12, null}: a missing
                // id leaves its slot null.
                if (cursor != null && cursor.moveToFirst()) {
                    titles[i] = cursor.getString(cursor.getColumnIndex(TITLE_PROJECTION[0]));
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return titles;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
