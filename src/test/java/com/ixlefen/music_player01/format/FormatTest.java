/*
 * Plain JUnit checks, run without Robolectric, of the duration and file-size text shown on screens
 * and of StringCache, the cache for web responses, which holds at most ten entries and drops the
 * earliest one put.
 */
package com.ixlefen.music_player01.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixlefen.music_player01.format.file.FileSizeFormat;
import com.ixlefen.music_player01.format.net.StringCache;

import java.util.Locale;

import org.junit.Test;

/** The rules the screens' numbers and the web cache rest on. */
public class FormatTest {

    @Test
    public void durationIsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", DurationFormat.formatDuration(0));
        assertEquals("0:09", DurationFormat.formatDuration(9));
        assertEquals("1:00", DurationFormat.formatDuration(60));
        assertEquals("2:05", DurationFormat.formatDuration(125));
        // 3725 s is 62 × 60 + 5, so minutes keep counting past an hour instead of rolling into
        // hours.
        assertEquals("62:05", DurationFormat.formatDuration(3725));
    }

    @Test
    public void fileSizeInBytesThenPowersOf1024WithOneDecimal() {
        Locale before = Locale.getDefault();
        // The default locale is forced to US so the decimal separator is a dot; the finally block
        // restores it so other tests do not see the change.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("0 B", FileSizeFormat.formatSize(0));
            assertEquals("1023 B", FileSizeFormat.formatSize(1023));
            assertEquals("1.0 Kb", FileSizeFormat.formatSize(1024));
            // 1536 / 1024 = 1.5, so sizes from 1024 up are shown in the next unit with one
            // decimal.
            assertEquals("1.5 Kb", FileSizeFormat.formatSize(1536));
            assertEquals("1.0 Mb", FileSizeFormat.formatSize(1L << 20));
            // 4500000 / 1048576 ≈ 4.29, rounded to one decimal as 4.3.
            assertEquals("4.3 Mb", FileSizeFormat.formatSize(4500000));
            // 2L << 30 is exactly 2 × 1024³ bytes.
            assertEquals("2.0 Gb", FileSizeFormat.formatSize(2L << 30));
            assertEquals("1.0 Tb", FileSizeFormat.formatSize(1L << 40));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void stringCacheEvictsTheOldestOfMoreThanTenEntries() {
        StringCache cache = new StringCache();
        for (int i = 0; i < 10; i++) cache.put("url" + i, "body" + i);
        // Reading url0 just before the eleventh put does not save it: eviction follows the order
        // of puts, not of reads.
        assertEquals("body0", cache.get("url0"));
        cache.put("url10", "body10");
        assertNull("read does not keep the oldest", cache.get("url0"));
        for (int i = 1; i <= 10; i++) assertEquals("body" + i, cache.get("url" + i));
        // url1 is now the oldest, so the twelfth entry pushes it out.
        cache.put("url11", "body11");
        assertNull(cache.get("url1"));
        assertNull(cache.get("never put"));
    }
}
