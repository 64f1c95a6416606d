/*
 * Builds paged LiveData lists of audio items, id and title pairs, and contacts from one
 * ContentResolver query description made of uri, projection, selection, arguments and sort order.
 * Each get method first counts the matching rows with a full query. It then hands that count and
 * the query settings to a DataSource factory. Finally it builds a LivePagedListBuilder with pages
 * of 20 that fetches on the shared pool. The positional sources page by appending LIMIT and OFFSET
 * to the sort order string passed to the resolver. setSelection() affects only lists built
 * afterwards, because each factory copies the fields when it is constructed.
 */
package app.viewmodel;

import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.LiveData;

import app.media.ContactItem;
import app.media.MediaQuery;
import app.model.MediaItem;
import app.model.RingtoneRef;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class RingtoneRepository {

	/**
	 * Static, so it is shared by every repository instance and by all three kinds of list.
	 */
	public static final Executor FETCH_EXECUTOR = Executors.newFixedThreadPool(3);

	public ContentResolver contentResolver;
	public Uri uri;
	public String[] projection;
	public String selection;
	public String[] selectionArgs;
	public String sortOrder;

	public RingtoneRepository(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		this.contentResolver = contentResolver;
		this.uri = uri;
		this.projection = projection;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
	}

	/**
	 * Runs the whole query only to read getCount(), and counts a null cursor as 0. Each get method
	 * calls this synchronously on its caller's thread, before paging starts.
	 */
	public final int countRows() {
		Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
		if (cursor != null) {
			int count = cursor.getCount();
			cursor.close();
			return count;
		}
		return 0;
	}

	/**
	 * Leaves selectionArgs unchanged, so the new selection must use the same placeholders as the
	 * stored arguments.
	 */
	public void setSelection(String selection, String sortOrder) {
		this.selection = selection;
		this.sortOrder = sortOrder;
	}

	public LiveData<PagedList<ContactItem>> getContacts() {
		// No sortOrder is passed for contacts, because their source supplies its own ordering.
		ContactSourceFactory factory = new ContactSourceFactory(contentResolver, uri, projection, selection, selectionArgs, countRows());
		// Pages of 20 items without placeholders
		PagedList.Config.Builder configBuilder = new PagedList.Config.Builder();
		configBuilder.setPageSize(20);
		configBuilder.setEnablePlaceholders(false);
		PagedList.Config config = configBuilder.build();
		LivePagedListBuilder builder = new LivePagedListBuilder<>(factory, config);
		// Every list fetches on the one shared three-thread pool.
		builder.setFetchExecutor(FETCH_EXECUTOR);
		return builder.build();
	}

	public LiveData<PagedList<RingtoneRef>> getRingtoneRefs() {
		RingtoneRefSourceFactory factory = new RingtoneRefSourceFactory(contentResolver, uri, projection, selection, selectionArgs, sortOrder, countRows());
		PagedList.Config.Builder configBuilder = new PagedList.Config.Builder();
		configBuilder.setPageSize(20);
		configBuilder.setEnablePlaceholders(false);
		PagedList.Config config = configBuilder.build();
		LivePagedListBuilder builder = new LivePagedListBuilder<>(factory, config);
		builder.setFetchExecutor(FETCH_EXECUTOR);
		return builder.build();
	}

	public LiveData<PagedList<MediaItem>> getRingtones() {
		// The count taken here is fixed for every source this factory creates, so rows added later
		// do not change it.
		RingtoneSourceFactory factory = new RingtoneSourceFactory(contentResolver, uri, projection, selection, selectionArgs, sortOrder, countRows());
		PagedList.Config.Builder configBuilder = new PagedList.Config.Builder();
		configBuilder.setPageSize(20);
		configBuilder.setEnablePlaceholders(false);
		PagedList.Config config = configBuilder.build();
		LivePagedListBuilder builder = new LivePagedListBuilder<>(factory, config);
		builder.setFetchExecutor(FETCH_EXECUTOR);
		return builder.build();
	}

	/**
	 * Holds copies of the factory's query settings and row count. Here total only feeds the
	 * initial-load helpers, while ContactPositionalSource also uses it as a bound on start
	 * positions.
	 */
	public static class RingtoneRefPositionalSource extends PositionalDataSource<RingtoneRef> {

		public ContentResolver contentResolver;
		public Uri uri;
		public String[] projection;
		public String selection;
		public String[] selectionArgs;
		public String sortOrder;
		public int total;

		public RingtoneRefPositionalSource(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int total) {
			this.contentResolver = contentResolver;
			this.uri = uri;
			this.projection = projection;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.sortOrder = sortOrder;
			this.total = total;
		}


		public final List<RingtoneRef> loadRange(int loadSize, int startPos) {
			List<RingtoneRef> result = new ArrayList<>();

			// The page bounds are appended to the sort order clause
			String inSortOrder = sortOrder == null ? "" : sortOrder;
			// Example: loadSize 20, startPos 40 and sortOrder "title ASC" send "title ASC LIMIT 20
			// OFFSET 40" as the sort argument.
			String limit = " LIMIT " + loadSize + " OFFSET " + startPos;
			String pageSortOrder = inSortOrder + limit;

			// A null cursor yields an empty page.
			Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, pageSortOrder);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Column indexes are looked up by name on every row. getColumnIndex
						// returns -1 for a column that is absent, so the projection must include
						// the columns named in ID_TITLE_PROJECTION.
						result.add(new RingtoneRef(
								cursor.getLong(cursor.getColumnIndex(MediaQuery.ID_TITLE_PROJECTION[0])),
								cursor.getString(cursor.getColumnIndex(MediaQuery.ID_TITLE_PROJECTION[1]))
						));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return result;
		}

		@Override
		public void loadRange(LoadRangeParams params, LoadRangeCallback<RingtoneRef> callback) {
			// Delivers whatever rows the query returns, which can be fewer than loadSize at the
			// end of the data.
			callback.onResult(loadRange(params.loadSize, params.startPosition));
		}

		@Override
		public void loadInitial(LoadInitialParams params, LoadInitialCallback<RingtoneRef> callback) {
			// The library helpers derive the start and size from the requested values, the page
			// size and total.
			int startPos = computeInitialLoadPosition(params, total);
			callback.onResult(loadRange(computeInitialLoadSize(params, startPos, total), startPos), 0);
		}
	}

	public static class RingtonePositionalSource extends PositionalDataSource<MediaItem> {

		public ContentResolver contentResolver;
		public Uri uri;
		public String[] projection;
		public String selection;
		public String[] selectionArgs;
		public String sortOrder;
		public int total;

		public RingtonePositionalSource(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int total) {
			this.contentResolver = contentResolver;
			this.uri = uri;
			this.projection = projection;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.sortOrder = sortOrder;
			this.total = total;
		}


		public final List<MediaItem> loadRange(int loadSize, int startPos) {
			List<MediaItem> result = new ArrayList<>();

			// The page bounds are appended to the sort order clause
			String inSortOrder = sortOrder == null ? "" : sortOrder;
			String limit = " LIMIT " + loadSize + " OFFSET " + startPos;
			String pageSortOrder = inSortOrder + limit;

			Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, pageSortOrder);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// The MediaItem arguments take AUDIO_PROJECTION entries in the order 0, 1,
						// 5, 2, 3, 4, 6, then 8, 9, 7, 10, not in array order. Each of the last
						// four ints becomes true when greater than 0.
						result.add(new MediaItem(
								cursor.getLong(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[0])),
								cursor.getLong(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[1])),
								cursor.getInt(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[5])),
								cursor.getString(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[2])),
								cursor.getString(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[3])),
								cursor.getString(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[4])),
								cursor.getString(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[6])),
								cursor.getInt(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[8])) > 0,
								cursor.getInt(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[9])) > 0,
								cursor.getInt(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[7])) > 0,
								cursor.getInt(cursor.getColumnIndex(MediaQuery.AUDIO_PROJECTION[10])) > 0));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return result;
		}

		@Override
		public void loadRange(LoadRangeParams params, LoadRangeCallback<MediaItem> callback) {
			callback.onResult(loadRange(params.loadSize, params.startPosition));
		}

		@Override
		public void loadInitial(LoadInitialParams params, LoadInitialCallback<MediaItem> callback) {
			int startPos = computeInitialLoadPosition(params, total);
			callback.onResult(loadRange(computeInitialLoadSize(params, startPos, total), startPos), 0);
		}
	}

	public static class ContactPositionalSource extends PositionalDataSource<ContactItem> {

		public ContentResolver contentResolver;
		public Uri uri;
		public String[] projection;
		public String selection;
		public String[] selectionArgs;
		public int total;

		public ContactPositionalSource(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, int total) {
			this.contentResolver = contentResolver;
			this.uri = uri;
			this.projection = projection;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.total = total;
		}


		public final List<ContactItem> loadRange(int loadSize, int startPos) {
			List<ContactItem> result = new ArrayList<>();

			// Contacts always sort by display_name ascending, whatever the repository's sortOrder.
			// Example: loadSize 20 and startPos 0 give "display_name ASC LIMIT 20 OFFSET 0".
			String limit = "display_name ASC LIMIT " + loadSize + " OFFSET " + startPos;

			Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, limit);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// The first entry of CONTACT_PROJECTION is read as an int, not a long, and
						// the other three are read as strings.
						result.add(new ContactItem(
								cursor.getInt(cursor.getColumnIndex(MediaQuery.CONTACT_PROJECTION[0])),
								cursor.getString(cursor.getColumnIndex(MediaQuery.CONTACT_PROJECTION[1])),
								cursor.getString(cursor.getColumnIndex(MediaQuery.CONTACT_PROJECTION[2])),
								cursor.getString(cursor.getColumnIndex(MediaQuery.CONTACT_PROJECTION[3]))
						));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			return result;
		}

		@Override
		public void loadRange(LoadRangeParams params, LoadRangeCallback<ContactItem> callback) {
			int startPos = params.startPosition;
			// Pages starting beyond the counted rows are not delivered
			if (startPos <= total) callback.onResult(loadRange(params.loadSize, startPos));
		}

		@Override
		public void loadInitial(LoadInitialParams params, LoadInitialCallback<ContactItem> callback) {
			int startPos = computeInitialLoadPosition(params, total);
			int loadSize = computeInitialLoadSize(params, startPos, total);
			// Applies the same guard as loadRange: data is loaded only when the computed start
			// lies within the counted rows.
			if (startPos <= total) callback.onResult(loadRange(loadSize, startPos), 0);
		}
	}

	public static class RingtoneRefSourceFactory extends DataSource.Factory<Integer, RingtoneRef> {

		public ContentResolver contentResolver;
		public Uri uri;
		public String[] projection;
		public String selection;
		public String[] selectionArgs;
		public String sortOrder;
		public int total;

		public RingtoneRefSourceFactory(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int total) {
			this.contentResolver = contentResolver;
			this.uri = uri;
			this.projection = projection;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.sortOrder = sortOrder;
			this.total = total;
		}

		@Override
		public DataSource<Integer, RingtoneRef> create() {
			// Returns a new source on each call, so every create() request gets its own source
			// carrying the same settings and total.
			return new RingtoneRefPositionalSource(contentResolver, uri, projection, selection, selectionArgs, sortOrder, total);
		}
	}

	public static class RingtoneSourceFactory extends DataSource.Factory<Integer, MediaItem> {

		/**
		 * Stays null until the first call to create() and is then returned by every later call.
		 */
		public RingtonePositionalSource source;
		public ContentResolver contentResolver;
		public Uri uri;
		public String[] projection;
		public String selection;
		public String[] selectionArgs;
		public String sortOrder;
		public int total;

		public RingtoneSourceFactory(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int total) {
			this.contentResolver = contentResolver;
			this.uri = uri;
			this.projection = projection;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.sortOrder = sortOrder;
			this.total = total;
		}

		@Override
		public DataSource<Integer, MediaItem> create() {
			// The source is created once and reused afterwards
			if (source == null) {
				source = new RingtonePositionalSource(contentResolver, uri, projection, selection, selectionArgs, sortOrder, total);
			}
			return source;
		}
	}

	public static class ContactSourceFactory extends DataSource.Factory<Integer, ContactItem> {

		public ContentResolver contentResolver;
		public Uri uri;
		public String[] projection;
		public String selection;
		public String[] selectionArgs;
		public int total;

		public ContactSourceFactory(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, int total) {
			this.contentResolver = contentResolver;
			this.uri = uri;
			this.projection = projection;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.total = total;
		}

		@Override
		public DataSource<Integer, ContactItem> create() {
			// Returns a new source on each call, using the total counted when this factory was
			// built.
			return new ContactPositionalSource(contentResolver, uri, projection, selection, selectionArgs, total);
		}
	}
}
