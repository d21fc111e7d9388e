/*
 * Shows the device's artists in a grid, one cell per artist, with the name and a cover image. A
 * cursor loader fills the grid with music rows grouped by artist, and text typed in the search box
 * replaces that cursor with one from queryArtists. Each cell's cover is looked up from the artist
 * and an album id taken from the same grouped row. Tapping a cell pushes an ArtistSongsFragment
 * for that artist above the grid, on the back stack.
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

public class ArtistFragment extends TrackListFragment {

    /**
     * Requires listView to hold a GridView, set in onCreateView; the adapter begins with a null
     * cursor.
     */
    private void setUpGrid() {
        String []from = { "artist" };
        int []to = { R.id.artistId};
        adapter = new ArtistCursorAdapter(getActivity(), R.layout.row_artists, null, from, to, 0, 5);

        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            // Called by the adapter's filter off the main thread, and its cursor replaces the
            // current one. A null constraint becomes "", whose pattern "%%" matches every non-null
            // artist name.
            public Cursor runQuery(CharSequence str) {

                String filter = "";
                if (str != null) {
                    filter = str.toString();
                }
                return queryArtists(filter);
            }
        });

        ((GridView) listView).setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        // Takes the next id from the shared baseLoaderId counter, with this fragment as callbacks.
        getLoaderManager().initLoader(++baseLoaderId, null, this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {

                selectedPosition = position;

                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                // The artist_id column must be in the cursor; the loader's null projection and
                // queryArtists both provide it.
                String id = cursor.getString(cursor.getColumnIndex("artist_id"));
                String artist = cursor.getString(cursor.getColumnIndex("artist"));

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // This is the same back stack name used for album taps.
                ft.addToBackStack("DownloadedMediaArtistCurrent");
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                // Added over the grid rather than replacing it, so back returns to the grid.
                ft.add(R.id.fragmentConteinerMedia, ArtistSongsFragment.newInstance(id, artist)).commit();

            }
        });

    }


    protected class ArtistCursorAdapter extends SimpleCursorAdapter {

        protected LayoutInflater inflater;
        private Context context;
        private int layoutId;


        public ArtistCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
                                   int flags, int icons) {
            super(context, layout, cursor, from, to, flags);
            this.layoutId = layout;
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {


            return inflater.inflate(layoutId, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            super.bindView(view, context, cursor);

            String artist = cursor.getString(cursor.getColumnIndex("artist"));
            // With rows grouped by artist, SQLite returns album_id from one of that artist's rows,
            // so the cover shows one of the artist's albums.
            String id = cursor.getString(cursor.getColumnIndex("album_id"));


            SquareImageView imgAlbum = (SquareImageView) view.findViewById(R.id.image);
            imgAlbum.loadCover(mContext,artist, id);

        }

    }


    /**
     * Returns one row per artist whose name contains filter, sorted by name; "beat" becomes
     * "%beat%" and matches "The Beatles". ARTIST_ID and ALBUM_ID are selected because the click
     * handler and bindView read them, and _ID because CursorAdapter requires it.
     */
    Cursor queryArtists(String filter) {

        String [] whereArgs = new String[]{"%" + filter +"%"};

        String [] columns = new String[]{MediaStore.Audio.Media._ID ,MediaStore.Audio.Media.ARTIST , MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM };

        // The closing parenthesis in the selection lets a GROUP BY clause be appended
        return getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Artists.ARTIST+ " LIKE ? ) GROUP BY ("+ MediaStore.Audio.Artists.ARTIST, whereArgs, MediaStore.Audio.Artists.ARTIST);

    }


    @Override
    protected Loader<Cursor> createLoader(int id, Bundle bundle) {
        // Music rows only, grouped one per artist by closing the WHERE parenthesis, and sorted by
        // artist name.
        return new CursorLoader(getActivity(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0) GROUP BY (" + MediaStore.Audio.Artists.ARTIST,
                null, MediaStore.Audio.Artists.ARTIST);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shares the album grid layout, chosen before the view is created.
        layoutId = R.layout.fragment_album_artist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Assigned before setUpGrid, which casts it to GridView.
        listView = (AbsListView)view.findViewById(R.id.grid);
        setUpGrid();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
