/*
 * Looks up artist images and biographies through the Last.fm web API. Each public getter first
 * skips empty names and names containing "unknown". It then builds a request URL from the
 * URL-encoded name plus the shared key and format suffix, fetches the JSON text through
 * HttpFetcher, and passes it to a parser. The two image getters send the same artist.search
 * request and differ only in which image size their parser picks. getArtistBio calls
 * artist.getInfo with the device language. Each of them returns null on any failure instead of
 * throwing.
 */
package com.ixlefen.music_player01.media.lookup;

import android.text.TextUtils;
import android.util.Log;

import com.ixlefen.music_player01.format.exception.AppException;
import com.ixlefen.music_player01.format.net.HttpFetcher;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastFmArtist{

    /**
     * Appended to every request URL; the format part makes the service answer in JSON, which all
     * three parsers expect.
     */
    private static String getApiKeySuffix() {
        String res = "&api_key=" + "YOUR_LASTFM_API_KEY";
        res += "&format=json";
        return res;
    }

    /**
     * 获取歌手头像（extralarge尺寸）
     * @param artistName 歌手名
     * @return 图片地址，失败时为null
     */
    public static String getArtistImage(String artistName) {
        // Names that are empty or contain "unknown" (case-sensitive) are never sent; every path
        // through this branch ends in returning null.
        if (TextUtils.isEmpty(artistName) || artistName.contains("unknown")) {
            if (artistName == null)
                return null;
        } else {
            String api_key = getApiKeySuffix();

            try {

                // limit=1 asks for just the top match; URLEncoder turns a name such as "Daft Punk"
                // into "Daft+Punk" so that spaces are valid in the query.
                String requestUrl = "http://ws.audioscrobbler.com/2.0/?method=artist.search&artist=" + URLEncoder.encode(artistName, "UTF-8") + "&limit=1" + api_key;

                String content = null;
                try {

                    // A fetch failure raises AppException, which is printed, and null is returned.
                    content = HttpFetcher.fetch(requestUrl);

                    return parseExtraLargeImage(content);
                } catch (AppException e) {
                    e.printStackTrace();
                }

                return null;
            } catch (Exception e) {

            }
        }

        return null;
    }
    /**
     * 获取歌手头像（mega尺寸）
     * @param artistName 歌手名
     * @return 图片地址，失败时为null
     */
    public static String getArtistMegaImage(String artistName) {
        // Same guard and request as getArtistImage; only the parser call differs.
        if (TextUtils.isEmpty(artistName) || artistName.contains("unknown")) {
            if (artistName == null)
                return null;
        } else {
            String api_key = getApiKeySuffix();

            try {

                // The outer catch also covers an unsupported encoding thrown by URLEncoder.
                String requestUrl = "http://ws.audioscrobbler.com/2.0/?method=artist.search&artist=" + URLEncoder.encode(artistName, "UTF-8") + "&limit=1" + api_key;

                String content = null;
                try {

                    content = HttpFetcher.fetch(requestUrl);

                    // A null result here means no image entry with size "mega" was found in the
                    // first match.
                    return parseMegaImage(content);
                } catch (AppException e) {
                    e.printStackTrace();
                }

                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
    /**
     * Walks results, then artistmatches, then the first artist, then its image array, and returns
     * the "#text" of the first entry whose size is "extralarge" in any letter case. Null input,
     * any missing level or any exception while parsing gives null.
     */
    public static String parseExtraLargeImage(String s){
        String result = null;
                        if(s != null){
                                try {
                                        JSONObject jobj = new JSONObject(s)
                                                .optJSONObject("results");
                                        Log.i("|||",""+jobj.toString());
                                        jobj = jobj.optJSONObject("artistmatches");
                                        Log.i("getImageUrlArtist()","1");
                                        if (null != jobj) {
                                        	Log.i("getImageUrlArtist()","2");
                                                JSONArray jsonArray = jobj.optJSONArray("artist");
                                                if (null != jsonArray) {
                                                	Log.i("getImageUrlArtist()","3");
                                                        // Only the first artist match is examined, which
                                                        // fits the limit of one sent in the request.
                                                        jsonArray = jsonArray.optJSONObject(0).optJSONArray("image");
                                                        if (null != jsonArray) {
                                                        	Log.i("getImageUrlArtist()","4");
                                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                                                        String size = jsonObject1.getString("size");
                                                                        // For example, in an image array whose sizes are
                                                                        // "large" then "extralarge", the second entry's text
                                                                        // is returned and the loop stops.
                                                                        if (size.equalsIgnoreCase("extralarge")) {
                                                                                result = jsonObject1.getString("#text");
                                                                                Log.i("getImageUrlArtist()",""+result);
                                                                                break;

                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                        return result;
                }
                
   /**
    * Same walk as parseExtraLargeImage, but it picks the entry sized "mega"; if no entry has that
    * size, null is returned.
    */
   public static String parseMegaImage(String s){
           String result = null;
                           if(s != null){
                                   try {
                                           JSONObject jobj = new JSONObject(s)
                                                   .optJSONObject("results");
                                           jobj = jobj.optJSONObject("artistmatches");
                                           Log.i("getImageUrlArtist()","1");
                                           if (null != jobj) {
                                           	Log.i("getImageUrlArtist()","2");
                                                   JSONArray jsonArray = jobj.optJSONArray("artist");
                                                   if (null != jsonArray) {
                                                   	Log.i("getImageUrlArtist()","3");
                                                           jsonArray = jsonArray.optJSONObject(0).optJSONArray("image");
                                                           if (null != jsonArray) {
                                                           	Log.i("getImageUrlArtist()","4");
                                                                   for (int i = 0; i < jsonArray.length(); i++) {
                                                                           JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                                                           String size = jsonObject1.getString("size");
                                                                           if (size.equalsIgnoreCase("mega")) {
                                                                                   result = jsonObject1.getString("#text");
                                                                                   break;

                                                                           }
                                                                   }
                                                           }
                                                   }
                                           }
                                   } catch (Exception e) {
                                           e.printStackTrace();
                                   }
                           }
                           return result;
                   }
    /**
     * Uses the same name guard as the image getters; lang comes from the default locale, for
     * example "en", and autocorrect=1 lets the service fix a misspelled artist name.
     */
    public static String getArtistBio(String artistName) {

        if (TextUtils.isEmpty(artistName) || artistName.contains("unknown")) {
            if (artistName == null)
                return null;
        } else {
            String api_key = getApiKeySuffix();
            String requestUrl;

            try {
                String lang = Locale.getDefault().getLanguage();
                requestUrl = "http://ws.audioscrobbler.com/2.0/?method=artist.getInfo&artist=" + URLEncoder.encode(artistName, "UTF-8") + "&lang=" + lang
                        + "&autocorrect=1" + api_key;
                String content = null;
                try {
                    content = HttpFetcher.fetch(requestUrl);
                    return parseBio(content);
                } catch (AppException e) {
                    e.printStackTrace();
                }
                return null;
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Reads artist, then bio, then content; optString yields an empty string rather than null when
     * content is missing, while a missing bio object leaves the result null.
     */
    private static String parseBio(String s){
        String result = null;
        if(s != null){
            try {
                JSONObject jobj = new JSONObject(s)
                        .optJSONObject("artist");
                jobj = jobj.optJSONObject("bio");
                if (null != jobj) {
                    result = jobj.optString("content");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
