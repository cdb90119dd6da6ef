// A stand-in for the system TV provider (authority android.media.tv), which Robolectric lacks.
// The tests and the start command register it as the system would, e.g.
//   ProviderInfo info = new ProviderInfo(); info.authority = TvContract.AUTHORITY;
//   Robolectric.buildContentProvider(StandInTvProvider.class).create(info);
// It keeps channels and programs in SQLite with the TvContract column names the app reads and
// writes, and serves /channel, /channel/#, /channel/#/logo, /program and /program/#.
package stubs.tv;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.Programs;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class StandInTvProvider extends ContentProvider {
    private static final String CHANNELS = "channels";
    private static final String PROGRAMS = "programs";

    private static final int CHANNEL_LIST = 1;
    private static final int CHANNEL_ITEM = 2;
    private static final int CHANNEL_LOGO = 3;
    private static final int PROGRAM_LIST = 4;
    private static final int PROGRAM_ITEM = 5;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(TvContract.AUTHORITY, "channel", CHANNEL_LIST);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#", CHANNEL_ITEM);
        MATCHER.addURI(TvContract.AUTHORITY, "channel/#/logo", CHANNEL_LOGO);
        MATCHER.addURI(TvContract.AUTHORITY, "program", PROGRAM_LIST);
        MATCHER.addURI(TvContract.AUTHORITY, "program/#", PROGRAM_ITEM);
    }

    private SQLiteOpenHelper helper;

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "stand_in_tv.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only these columns exist, while the system provider accepts every documented
            // TvContract column. A value for any other column makes insert return null and makes
            // update throw SQLiteException here.
            db.execSQL("CREATE TABLE " + CHANNELS + " ("
                    + Channels._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Channels.COLUMN_PACKAGE_NAME + " TEXT,"
                    + Channels.COLUMN_INPUT_ID + " TEXT NOT NULL,"
                    + Channels.COLUMN_TYPE + " TEXT NOT NULL DEFAULT '" + Channels.TYPE_OTHER + "',"
                    + Channels.COLUMN_SERVICE_TYPE + " TEXT NOT NULL DEFAULT '" + Channels.SERVICE_TYPE_AUDIO_VIDEO + "',"
                    + Channels.COLUMN_DISPLAY_NUMBER + " TEXT,"
                    + Channels.COLUMN_DISPLAY_NAME + " TEXT,"
                    + Channels.COLUMN_BROWSABLE + " INTEGER NOT NULL DEFAULT 0,"
                    + Channels.COLUMN_LOCKED + " INTEGER NOT NULL DEFAULT 0,"
                    + Channels.COLUMN_INTERNAL_PROVIDER_DATA + " BLOB)");
            db.execSQL("CREATE TABLE " + PROGRAMS + " ("
                    + Programs._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Programs.COLUMN_PACKAGE_NAME + " TEXT,"
                    + Programs.COLUMN_CHANNEL_ID + " INTEGER NOT NULL,"
                    + Programs.COLUMN_TITLE + " TEXT,"
                    + Programs.COLUMN_SEASON_NUMBER + " INTEGER,"
                    + Programs.COLUMN_SEASON_DISPLAY_NUMBER + " TEXT,"
                    + Programs.COLUMN_EPISODE_NUMBER + " INTEGER,"
                    + Programs.COLUMN_EPISODE_DISPLAY_NUMBER + " TEXT,"
                    + Programs.COLUMN_EPISODE_TITLE + " TEXT,"
                    + Programs.COLUMN_START_TIME_UTC_MILLIS + " INTEGER,"
                    + Programs.COLUMN_END_TIME_UTC_MILLIS + " INTEGER,"
                    + Programs.COLUMN_CANONICAL_GENRE + " TEXT,"
                    + Programs.COLUMN_SHORT_DESCRIPTION + " TEXT,"
                    + Programs.COLUMN_LONG_DESCRIPTION + " TEXT,"
                    + Programs.COLUMN_CONTENT_RATING + " TEXT,"
                    + Programs.COLUMN_RECORDING_PROHIBITED + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CHANNEL_LIST:
                return Channels.CONTENT_TYPE;
            case CHANNEL_ITEM:
                return Channels.CONTENT_ITEM_TYPE;
            case CHANNEL_LOGO:
                return "image/png";
            case PROGRAM_LIST:
                return Programs.CONTENT_TYPE;
            case PROGRAM_ITEM:
                return Programs.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    /** Table, selection and arguments for a uri, with the caller's selection and arguments appended. */
    private static final class Where {
        final String table;
        final StringBuilder selection = new StringBuilder();
        final List<String> args = new ArrayList<>();

        Where(String table) {
            this.table = table;
        }

        void add(String clause, String... values) {
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append('(').append(clause).append(')');
            for (String v : values) {
                args.add(v);
            }
        }

        String selection() {
            return selection.length() > 0 ? selection.toString() : null;
        }

        String[] args() {
            return args.toArray(new String[0]);
        }
    }

    /**
     * No permission is checked and rows of every package match. The system provider requires the
     * EPG data permissions and limits callers without full guide access to rows of their own
     * package.
     */
    private static Where where(Uri uri, String selection, String[] selectionArgs) {
        Where w;
        switch (MATCHER.match(uri)) {
            case CHANNEL_LIST:
                w = new Where(CHANNELS);
                String input = uri.getQueryParameter("input");
                if (input != null) {
                    w.add(Channels.COLUMN_INPUT_ID + " = ?", input);
                }
                break;
            case CHANNEL_ITEM:
                w = new Where(CHANNELS);
                w.add(Channels._ID + " = ?", uri.getLastPathSegment());
                break;
            case PROGRAM_LIST:
                w = new Where(PROGRAMS);
                String channel = uri.getQueryParameter("channel");
                if (channel != null) {
                    w.add(Programs.COLUMN_CHANNEL_ID + " = ?", channel);
                }
                String start = uri.getQueryParameter("start_time");
                String end = uri.getQueryParameter("end_time");
                if (start != null && end != null) {
                    // Programs overlapping the period, as the system provider selects them.
                    w.add(Programs.COLUMN_END_TIME_UTC_MILLIS + " >= ? AND "
                            + Programs.COLUMN_START_TIME_UTC_MILLIS + " <= ?", start, end);
                }
                break;
            case PROGRAM_ITEM:
                w = new Where(PROGRAMS);
                w.add(Programs._ID + " = ?", uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        if (!TextUtils.isEmpty(selection)) {
            w.add(selection, selectionArgs != null ? selectionArgs : new String[0]);
        }
        return w;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Where w = where(uri, selection, selectionArgs);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(w.table);
        String order = sortOrder;
        if (order == null && PROGRAMS.equals(w.table)) {
            order = Programs.COLUMN_START_TIME_UTC_MILLIS;
        }
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, w.selection(), w.args(), null, null, order);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        String table;
        Uri base;
        if (match == CHANNEL_LIST) {
            table = CHANNELS;
            base = Channels.CONTENT_URI;
        } else if (match == PROGRAM_LIST) {
            table = PROGRAMS;
            base = Programs.CONTENT_URI;
        } else {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // package_name is stored only as the caller supplies it, possibly null. The system
        // provider sets that column to the calling package itself.
        long id = helper.getWritableDatabase().insert(table, null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(base, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where w = where(uri, selection, selectionArgs);
        int count = helper.getWritableDatabase().update(w.table, values, w.selection(), w.args());
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where w = where(uri, selection, selectionArgs);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            if (CHANNELS.equals(w.table)) {
                // A channel's programs go with it, as in the system provider.
                db.delete(PROGRAMS, Programs.COLUMN_CHANNEL_ID + " IN (SELECT " + Channels._ID + " FROM "
                        + CHANNELS + (w.selection() != null ? " WHERE " + w.selection() : "") + ")", w.args());
            }
            count = db.delete(w.table, w.selection(), w.args());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** Channel logos are kept as files beside the database, one per channel row. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CHANNEL_LOGO) {
            throw new FileNotFoundException(uri.toString());
        }
        String channelId = uri.getPathSegments().get(1);
        File dir = new File(getContext().getFilesDir(), "stand_in_tv_logos");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new FileNotFoundException(dir.toString());
        }
        File file = new File(dir, "channel_" + channelId + ".png");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
