// Stands in for the device's audio decoder: tells Robolectric's ShadowMediaPlayer the real
// length of the file a MediaPlayer is given (a path, a file: URI or a media-store content: URI),
// read from the file's header as MediaScanner does. setDataSource throws an IOException for a file
// that is missing or cannot be decoded.
package stubs.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.media.MediaScanner;

public final class DeviceDecoder {
    private DeviceDecoder() {
    }

    /** Installs the decoder for this app; ms is the preparation delay of prepareAsync. */
    public static void install(final Context context, final int preparationDelayMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            File file = file(context, name);
            if (file == null || !file.isFile()) throwUnchecked(new FileNotFoundException(name));
            long ms = MediaScanner.durationMs(file);
            if (ms < 0) throwUnchecked(new IOException("cannot decode " + file));
            return new ShadowMediaPlayer.MediaInfo((int) ms, preparationDelayMs);
        });
    }

    /** Lets the IOException out of the provider, as MediaPlayer.setDataSource declares it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static File file(Context context, String source) {
        if (source == null) return null;
        Uri uri = Uri.parse(source);
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[] {"_data"},
                    null, null, null)) {
                return c != null && c.moveToFirst() ? new File(c.getString(0)) : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
        return new File("file".equals(uri.getScheme()) ? uri.getPath() : source);
    }
}
