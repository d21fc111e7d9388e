/*
 * Scrapes song lyrics from a lyrics web page using Jsoup. The artist and track names are first
 * cleaned, then lowercased and hyphenated into the page path. The page is downloaded and the text
 * nodes of its first songLyricsV14 paragraph are joined. Empty input or any failure gives null.
 */
package com.ixlefen.music_player01.media.lookup;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class LyricsFetcher{

    private static String cleanTitle(String title) {
        // The pattern is greedy, so it removes from the first "(" to the last ")"; for example,
        // "Song (Live) (Remix)" becomes "Song" after trimming.
        title = title.replaceAll("\\(.*\\)", ""); // Round brackets
        // Drops a featuring credit and everything after it, case-insensitively; for example, "Hit
        // feat Someone" becomes "Hit".
        title = title.replaceAll("(?i)\\s+(feat|feat.)\\s+.*$", ""); // Featuring...
        title = title.trim();
        return title;
    }

    public static String fetchLyrics(String artistName,String trackName){
        String lyrics = null;
        if(TextUtils.isEmpty(artistName)
                || TextUtils.isEmpty(trackName)){
            return lyrics;
        }
        try{
            String url = "http://www.songlyrics.com";
            StringBuilder stringBuilder = new StringBuilder();
            artistName = cleanTitle(artistName);
            trackName = cleanTitle(trackName);
            Log.i("SongLyrics",artistName);
            Log.i("SongLyrics",trackName);
            // For example, the artist "Daft Punk" becomes the path segment "/daft-punk/".
            url += ("/" + artistName.replace(" ","-").toLowerCase(Locale.ENGLISH)+ "/");
            url += (trackName.replace(" ","-").toLowerCase(Locale.ENGLISH)
                    + "-lyrics" + "/");
            Document doc = Jsoup.connect(url).timeout(30000).get();
            // get(0) throws when the page has no matching paragraph; the catch below turns that
            // into a null result.
            Element el = doc.select("p.songLyricsV14").get(0);
            // Only direct text children are kept, so text inside nested elements is left out.
            for (Node child : el.childNodes()) {
                if (child instanceof TextNode) {
                    stringBuilder.append(((TextNode) child).getWholeText());
                }
            }
            lyrics = stringBuilder.toString();

        }catch (Exception e){
            e.printStackTrace();
        }
        return lyrics;
    }

}
