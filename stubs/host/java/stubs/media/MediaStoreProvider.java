// Stands in for the device's media store (Android's MediaProvider, authority "media"): audio
// files, artists, albums, genres, playlists and album art, kept in SQLite and filled by
// scan(folder) with what MediaScanner reads from the files. Volume "external" only.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final int MEDIA = 1, MEDIA_ID = 2, MEDIA_GENRES = 3, GENRES = 4,
            PLAYLISTS = 5, PLAYLIST_ID = 6, MEMBERS = 7, ALBUMART = 8;
    private static final android.content.UriMatcher MATCHER =
            new android.content.UriMatcher(android.content.UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", MEDIA);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#/genres", MEDIA_GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart/#", ALBUMART);
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, artist TEXT,"
                + " artist_id INTEGER, album TEXT, album_id INTEGER, genre TEXT, track INTEGER,"
                + " year INTEGER, duration INTEGER, date_added INTEGER, date_modified INTEGER,"
                + " is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0,"
                + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0)",
        "CREATE TABLE artists (artist_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)",
        "CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)",
        "CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)",
        "CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " audio_id INTEGER, genre_id INTEGER)",
        "CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " _data TEXT, date_added INTEGER, date_modified INTEGER)",
        "CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
        "CREATE VIEW playlist_members AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                + " m.audio_id AS audio_id, m.play_order AS play_order, a._data AS _data,"
                + " a._display_name AS _display_name, a._size AS _size, a.mime_type AS mime_type,"
                + " a.title AS title, a.artist AS artist, a.artist_id AS artist_id,"
                + " a.album AS album, a.album_id AS album_id, a.genre AS genre, a.track AS track,"
                + " a.year AS year, a.duration AS duration, a.date_added AS date_added,"
                + " a.date_modified AS date_modified, a.is_music AS is_music"
                + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id",
        "CREATE VIEW audio_genres AS SELECT g._id AS _id, g.name AS name, m.audio_id AS audio_id"
                + " FROM audio_genres_map m JOIN genres g ON g._id = m.genre_id",
        "CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN"
                + " DELETE FROM audio_playlists_map WHERE audio_id = old._id;"
                + " DELETE FROM audio_genres_map WHERE audio_id = old._id; END",
        "CREATE TRIGGER playlists_cleanup AFTER DELETE ON audio_playlists BEGIN"
                + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END",
    };

    private SQLiteDatabase db;
    private File artDir;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) db.execSQL(sql);
        artDir = new File(getContext().getCacheDir(), "albumthumbs");
        return true;
    }

    /** Adds every audio file under dir (sorted by path) as the media scanner does; returns the count. */
    public int scan(File dir) {
        List<File> files = new ArrayList<>();
        collect(dir, files);
        int n = 0;
        for (File f : files) {
            MediaScanner.Info info = MediaScanner.read(f);
            if (info == null) {
                System.err.println("media scanner: skipped " + f + " (not readable as audio)");
                continue;
            }
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("_display_name", f.getName());
            v.put("_size", f.length());
            v.put("mime_type", info.mimeType);
            v.put("title", info.title);
            v.put("artist", info.artist);
            v.put("album", info.album);
            v.put("genre", info.genre);
            v.put("track", info.track);
            v.put("year", info.year);
            v.put("duration", info.durationMs);
            v.put("date_added", f.lastModified() / 1000);
            v.put("date_modified", f.lastModified() / 1000);
            v.put("is_music", 1);
            putKeys(v);
            long id = db.insertOrThrow("audio", null, v);
            if (info.genre != null) {
                long genreId = keyId("genres", "_id", "name", info.genre);
                ContentValues g = new ContentValues();
                g.put("audio_id", id);
                g.put("genre_id", genreId);
                db.insert("audio_genres_map", null, g);
            }
            if (info.cover != null) {
                File art = artFile(v.getAsLong("album_id"));
                if (!art.exists()) writeArt(art, info.cover);
            }
            n++;
        }
        if (n > 0) notify(Uri.parse("content://media/external/audio/media"));
        return n;
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) collect(f, out);
            else if (MediaScanner.mimeType(f) != null) out.add(f);
        }
    }

    /** Sets artist_id and album_id from the artist and album names in v, one id per name. */
    private void putKeys(ContentValues v) {
        if (v.containsKey("artist")) {
            v.put("artist_id", keyId("artists", "artist_id", "artist", v.getAsString("artist")));
        }
        if (v.containsKey("album")) {
            v.put("album_id", keyId("albums", "album_id", "album", v.getAsString("album")));
        }
    }

    private long keyId(String table, String idColumn, String nameColumn, String name) {
        if (name == null) name = MediaScanner.UNKNOWN;
        try (Cursor c = db.query(table, new String[] {idColumn}, nameColumn + " = ?",
                new String[] {name}, null, null, null)) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put(nameColumn, name);
        return db.insertOrThrow(table, null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] ids = {};
        switch (match(uri)) {
            case MEDIA:
                qb.setTables("audio");
                break;
            case MEDIA_ID:
                qb.setTables("audio");
                qb.appendWhere("_id = ?");
                ids = new String[] {uri.getPathSegments().get(3)};
                break;
            case MEDIA_GENRES:
                qb.setTables("audio_genres");
                qb.appendWhere("audio_id = ?");
                ids = new String[] {uri.getPathSegments().get(3)};
                break;
            case GENRES:
                qb.setTables("genres");
                qb.appendWhere("_id IN (SELECT genre_id FROM audio_genres_map)");
                break;
            case PLAYLISTS:
                qb.setTables("audio_playlists");
                break;
            case PLAYLIST_ID:
                qb.setTables("audio_playlists");
                qb.appendWhere("_id = ?");
                ids = new String[] {uri.getPathSegments().get(3)};
                break;
            case MEMBERS:
                qb.setTables("playlist_members");
                qb.appendWhere("playlist_id = ?");
                ids = new String[] {uri.getPathSegments().get(3)};
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // SQLiteQueryBuilder puts the selection in parentheses after the URI's own condition.
        Cursor c = qb.query(db, projection, selection, concat(ids, selectionArgs), null, null,
                sortOrder, uri.getQueryParameter("limit"));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        switch (match(uri)) {
            case PLAYLISTS: {
                v.put("date_added", now);
                v.put("date_modified", now);
                long id = db.insert("audio_playlists", null, v);
                if (id < 0) return null;
                Uri item = ContentUris.withAppendedId(uri, id);
                notify(item);
                return item;
            }
            case MEMBERS: {
                v.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                long id = db.insert("audio_playlists_map", null, v);
                if (id < 0) return null;
                notify(uri);
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                throw new UnsupportedOperationException("insert is not supported for " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues v = new ContentValues(values);
        int match = match(uri);
        String table;
        switch (match) {
            case MEDIA:
            case MEDIA_ID:
                table = "audio";
                putKeys(v);
                break;
            case PLAYLISTS:
            case PLAYLIST_ID:
                table = "audio_playlists";
                v.put("date_modified", System.currentTimeMillis() / 1000);
                break;
            default:
                throw new UnsupportedOperationException("update is not supported for " + uri);
        }
        Where w = where(uri, match, selection, selectionArgs, "_id");
        int n = db.update(table, v, w.sql, w.args);
        if (n > 0) notifyChanged(uri, table);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String table;
        String idColumn = "_id";
        switch (match) {
            case MEDIA:
            case MEDIA_ID:
                table = "audio";
                break;
            case PLAYLISTS:
            case PLAYLIST_ID:
                table = "audio_playlists";
                break;
            case MEMBERS:
                table = "audio_playlists_map";
                idColumn = "playlist_id";
                break;
            default:
                throw new UnsupportedOperationException("delete is not supported for " + uri);
        }
        Where w = where(uri, match, selection, selectionArgs, idColumn);
        int n = db.delete(table, w.sql, w.args);
        if (n > 0) notifyChanged(uri, table);
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(uri) != ALBUMART) throw new FileNotFoundException("No file for " + uri);
        long albumId = ContentUris.parseId(uri);
        File art = artFile(albumId);
        if (!art.exists()) {
            // Art not kept at scan time (the album came from an edit): take it from a track.
            try (Cursor c = db.query("audio", new String[] {"_data"}, "album_id = ?",
                    new String[] {String.valueOf(albumId)}, null, null, "_id")) {
                while (!art.exists() && c.moveToNext()) {
                    MediaScanner.Info info = MediaScanner.read(new File(c.getString(0)));
                    if (info != null && info.cover != null) writeArt(art, info.cover);
                }
            }
        }
        if (!art.exists()) throw new FileNotFoundException("No album art for " + uri);
        return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case MEDIA: return "vnd.android.cursor.dir/audio";
            case MEDIA_ID: return "vnd.android.cursor.item/audio";
            case MEDIA_GENRES: case GENRES: return "vnd.android.cursor.dir/genre";
            case PLAYLISTS: return "vnd.android.cursor.dir/playlist";
            case PLAYLIST_ID: return "vnd.android.cursor.item/playlist";
            case MEMBERS: return "vnd.android.cursor.dir/audio";
            case ALBUMART: return "image/jpeg";
            default: return null;
        }
    }

    private static int match(Uri uri) {
        int m = MATCHER.match(uri);
        List<String> seg = uri.getPathSegments();
        if (m != android.content.UriMatcher.NO_MATCH && !"external".equals(seg.get(0))) {
            throw new IllegalArgumentException("Volume not covered by the stand-in: " + uri);
        }
        return m;
    }

    private static final class Where {
        String sql;
        String[] args;
    }

    /** The row condition of an item or member URI, ANDed with the caller's selection. */
    private static Where where(Uri uri, int match, String selection, String[] args, String idColumn) {
        Where w = new Where();
        w.sql = selection;
        w.args = args;
        if (match == MEDIA_ID || match == PLAYLIST_ID || match == MEMBERS) {
            w.sql = idColumn + " = ?" + (selection == null || selection.isEmpty()
                    ? "" : " AND (" + selection + ")");
            w.args = concat(new String[] {uri.getPathSegments().get(3)}, args);
        }
        return w;
    }

    private static String[] concat(String[] a, String[] b) {
        if (b == null || b.length == 0) return a.length == 0 ? b : a;
        String[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Tells observers of the changed URI; an audio change also reaches every playlist's member
     * list, which shows the audio rows.
     */
    private void notifyChanged(Uri uri, String table) {
        notify(uri);
        if (!table.equals("audio")) return;
        try (Cursor c = db.query("audio_playlists", new String[] {"_id"}, null, null, null, null,
                null)) {
            while (c.moveToNext()) {
                notify(Uri.parse("content://media/external/audio/playlists/" + c.getLong(0)
                        + "/members"));
            }
        }
    }

    private void notify(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private File artFile(long albumId) {
        return new File(artDir, String.valueOf(albumId));
    }

    private static void writeArt(File art, byte[] data) {
        art.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(art)) {
            out.write(data);
        } catch (IOException e) {
            art.delete();
        }
    }
}
