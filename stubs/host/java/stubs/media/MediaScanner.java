// Stands in for the device's media scanner: reads an audio file's tags and header with
// jaudiotagger, the way the scanner fills the media store (title, else the file name; artist and
// album, else "<unknown>"; genre; duration in ms; the embedded cover for album art).
package stubs.media;

import java.io.File;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.GenreTypes;

public final class MediaScanner {
    /** The media store's name for a missing artist or album (MediaStore.UNKNOWN_STRING). */
    public static final String UNKNOWN = "<unknown>";

    private static final Pattern GENRE_CODE = Pattern.compile("^\\(?(\\d+)\\)?$");

    static {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /** What the scanner learns from one file. */
    public static final class Info {
        public String title, artist, album, genre, mimeType;
        public int track, year;
        public long durationMs;
        public byte[] cover;
    }

    private MediaScanner() {
    }

    /** The MIME type of a file the scanner takes as audio, else null. */
    public static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "m4b": case "mp4": return "audio/mp4";
            case "ogg": case "oga": return "audio/ogg";
            case "opus": return "audio/opus";
            case "flac": return "audio/flac";
            case "wav": return "audio/x-wav";
            case "wma": return "audio/x-ms-wma";
            case "aif": case "aiff": case "aifc": return "audio/x-aiff";
            case "dsf": return "audio/x-dsf";
            default: return null;
        }
    }

    /** Reads one audio file; null when it is not audio or cannot be read. */
    public static Info read(File file) {
        String mime = mimeType(file);
        if (mime == null || !file.isFile()) return null;
        AudioFile af;
        try {
            af = AudioFileIO.read(file);
        } catch (Exception | Error e) {
            return null;
        }
        Info info = new Info();
        info.mimeType = mime;
        info.durationMs = Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000);
        Tag tag = af.getTag();
        info.title = field(tag, FieldKey.TITLE);
        info.artist = field(tag, FieldKey.ARTIST);
        info.album = field(tag, FieldKey.ALBUM);
        info.genre = genreName(field(tag, FieldKey.GENRE));
        info.track = number(field(tag, FieldKey.TRACK));
        info.year = number(field(tag, FieldKey.YEAR));
        if (tag != null) {
            try {
                Artwork art = tag.getFirstArtwork();
                if (art != null && art.getBinaryData() != null && art.getBinaryData().length > 0) {
                    info.cover = art.getBinaryData();
                }
            } catch (RuntimeException ignored) {
                // a tag format without pictures
            }
        }
        if (info.title == null) {
            String name = file.getName();
            info.title = name.substring(0, name.lastIndexOf('.'));
        }
        if (info.artist == null) info.artist = UNKNOWN;
        if (info.album == null) info.album = UNKNOWN;
        return info;
    }

    /** The decoder's view of a file: its length in ms, or -1 when it cannot be decoded. */
    public static long durationMs(File file) {
        Info info = read(file);
        return info == null ? -1 : info.durationMs;
    }

    private static String field(Tag tag, FieldKey key) {
        if (tag == null) return null;
        try {
            String v = tag.getFirst(key);
            return v == null || v.trim().isEmpty() ? null : v.trim();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** ID3 genres may be stored as "(17)" or "17"; the scanner shows the name. */
    private static String genreName(String genre) {
        if (genre == null) return null;
        Matcher m = GENRE_CODE.matcher(genre);
        if (m.matches()) {
            String name = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(m.group(1)));
            if (name != null) return name;
        }
        return genre;
    }

    private static int number(String s) {
        if (s == null) return 0;
        Matcher m = Pattern.compile("^\\d+").matcher(s);
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }
}
