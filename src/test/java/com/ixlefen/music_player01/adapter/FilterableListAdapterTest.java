/*
 * Tests the word-prefix filter of FilterableListAdapter through a small String subclass whose
 * search text is the item itself. The filter helper starts the adapter's filter, then alternates
 * between draining the Robolectric main looper and short sleeps until the completion callback
 * fires, because the filtering runs on another thread and its results are published on the main
 * one. The shown helper reads what the adapter currently exposes through getCount and getItem, so
 * both tests check the visible rows rather than the stored list.
 */
package com.ixlefen.music_player01.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The word-prefix filter of the now-playing list and the saved-lyrics page. */
@RunWith(RobolectricTestRunner.class)
public class FilterableListAdapterTest {

    /**
     * The smallest concrete adapter: a resource id of 0 and a null view are enough because the
     * tests only read getCount and getItem.
     */
    private static class Names extends FilterableListAdapter<String> {
        Names(String... names) {
            // Wrapped in an ArrayList so the list handed over is resizable, unlike the fixed-size
            // view Arrays.asList returns.
            super(RuntimeEnvironment.getApplication(), 0, new ArrayList<>(Arrays.asList(names)));
        }

        @Override
        protected String getSearchText(String item) {
            return item;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    @Test
    public void filterKeepsItemsWithAWordOrTheWholeTextStartingWithItIgnoringCase() {
        Names names = new Names("Hello World", "Hello Love", "Lonely Road", "Glow");
        // "LO" keeps "Hello Love" (the word "Love") and "Lonely Road" (the first word) but not
        // "Glow", whose "lo" is inside a word.
        assertEquals(Arrays.asList("Hello Love", "Lonely Road"), filter(names, "LO"));
        // "hello w" spans two words, so it matches only as a prefix of the whole text "Hello
        // World".
        assertEquals(Arrays.asList("Hello World"), filter(names, "hello w"));
        assertEquals(Arrays.asList(), filter(names, "xyz"));
        // An empty text brings back every item in its original order.
        assertEquals(Arrays.asList("Hello World", "Hello Love", "Lonely Road", "Glow"),
                filter(names, ""));
    }

    @Test
    public void whileFilteredAnAddedItemWaitsForTheNextFilterARemovedOneGoesAtOnce() {
        Names names = new Names("Hello Love", "Lonely Road", "Glow");
        filter(names, "lo");
        // While "lo" is applied, the new "Lost" is not shown although it would match; the removed
        // "Lonely Road" is dropped from the shown rows at once.
        names.addItem("Lost");
        names.removeItem("Lonely Road");
        assertEquals(Arrays.asList("Hello Love"), shown(names));
        // Clearing the filter shows the added item at the end: "Hello Love", "Glow", "Lost".
        assertEquals(Arrays.asList("Hello Love", "Glow", "Lost"), filter(names, ""));
    }

    private static List<String> filter(Names names, String text) {
        AtomicBoolean done = new AtomicBoolean();
        names.getFilter().filter(text, count -> done.set(true));
        // At most 500 rounds of a 10 ms sleep, about five seconds, before the assert below fails.
        for (int i = 0; i < 500 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("filter finished", done.get());
        return shown(names);
    }

    private static List<String> shown(Names names) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < names.getCount(); i++) out.add(names.getItem(i));
        return out;
    }
}
