/*
 * Shows the device's albums in a grid, one cell per album, with title, artist and a cover image.
 * Once the view exists, the grid is wired up: a cursor loader supplies music rows grouped by
 * album, and text typed in the search box swaps in a cursor from queryAlbums that matches it. Each
 * cell's cover comes from the album id and artist in its row. Tapping a cell pushes an
 * AlbumSongsFragment for that album above the grid, on the back stack.
 */
package com.ixlefen.music_player01.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.GridView;

import com.ixlefen.music_player01.widget.SquareImageView;
import com.musicplayerdo.vnm.R;

public class AlbumFragment extends TrackListFragment {

    /**
     * Needs listView to hold a GridView first, which onCreateView arranges; the adapter starts
     * with a null cursor.
     */
    private void setUpGrid() {
        String []from = { "album", "artist"};
        int []to = { R.id.albumId, R.id.artistId};
        // The from and to arrays pair up by index: the album column fills R.id.albumId and artist
        // fills R.id.artistId.
        adapter = new AlbumCursorAdapter(getActivity(), R.layout.row_albums, null, from, to, 0, 5);

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            // The adapter's filter runs this off the main thread and swaps in the returned cursor;
            // a null constraint becomes "", so the pattern "%%" matches every album with a
            // non-null title.
            public Cursor runQuery(CharSequence str) {

                String filter = "";
                if (str != null) {
                    filter = str.toString();
                }
                return queryAlbums(filter);
            }
        });

        ((GridView) listView).setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        // The pre-increment gives this loader a fresh id from the shared baseLoaderId counter;
        // this fragment acts as the loader callbacks.
        getLoaderManager().initLoader(++baseLoaderId, null, this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

                selectedPosition = position;

                // The item at a position is the adapter's cursor moved to that row, so its columns
                // are read directly.
                Cursor cursor = (Cursor) arg0.getItemAtPosition(position);
                String id = cursor.getString(cursor.getColumnIndex("album_id"));
                String album = cursor.getString(cursor.getColumnIndex("album"));
                String artist = cursor.getString(cursor.getColumnIndex("artist"));

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.addToBackStack("DownloadedMediaArtistCurrent");
                // Set before add, since custom animations only apply to operations added after
                // them.
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // add rather than replace keeps the grid underneath; pressing back pops this
                // transaction and shows it again.
                ft.add(R.id.fragmentConteinerMedia, AlbumSongsFragment.newInstance(id, album, artist)).commit();

            }
        });

    }


    /**
     * Binds title and artist text through the from/to mapping and loads a cover image for each
     * cell.
     */
    protected class AlbumCursorAdapter extends SimpleCursorAdapter {

        protected LayoutInflater inflater;
        private Context context;
        private int layoutId;


        public AlbumCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
                                  int flags, int icons) {
            super(context, layout, cursor, from, to, flags);
            this.layoutId = layout;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {


            // Inflated from the layout id kept in the constructor; the parent is not passed.
            return inflater.inflate(layoutId, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // The superclass first fills the text views from the from/to mapping; the cover is
            // loaded afterwards.
            super.bindView(view, context, cursor);

            String id = cursor.getString(cursor.getColumnIndex("album_id"));
            String artist = cursor.getString(cursor.getColumnIndex("artist"));


            SquareImageView imgAlbum = (SquareImageView) view.findViewById(R.id.image);
            // mContext is the adapter's own context from CursorAdapter; the cover is looked up by
            // artist and album id.
            imgAlbum.loadCover(mContext,artist, id);

        }

    }


    /**
     * Returns albums whose title contains filter, ignoring case for ASCII letters as SQLite LIKE
     * does: filter "ab" becomes "%ab%" and matches "Abbey Road". Rows come back one per album,
     * ordered by artist descending. _ID is selected because CursorAdapter needs an _id column.
     */
    Cursor queryAlbums(String filter) {

        String [] whereArgs = new String[]{"%" + filter +"%"};

        String [] columns = new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM };

        // The closing parenthesis in the selection lets a GROUP BY clause be appended
        return getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.ALBUM + " LIKE ? ) GROUP BY ("+ MediaStore.Audio.Media.ALBUM, whereArgs,MediaStore.Audio.Media.ARTIST + " DESC");

    }


    @Override
    protected Loader<Cursor> createLoader(int id, Bundle bundle) {
        // Selects rows flagged as music, closes the provider's WHERE parenthesis to group them one
        // per album, and sorts by album title; the null projection returns all columns, so
        // album_id, album and artist are there for binding and clicks.
        return new CursorLoader(getActivity(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0) GROUP BY (" + android.provider.MediaStore.Audio.AudioColumns.ALBUM,
                null, MediaStore.Audio.Media.ALBUM);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the view is created so onCreateView inflates the album grid layout.
        layoutId = R.layout.fragment_album_artist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Must be assigned before setUpGrid, which casts it to GridView.
        listView = (AbsListView)view.findViewById(R.id.grid);
        setUpGrid();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
