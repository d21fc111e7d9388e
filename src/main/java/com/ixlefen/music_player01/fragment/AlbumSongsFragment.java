/*
 * Shows the tracks of one album by extending SongsFragment and narrowing its loader and title
 * filter to a single album id. newInstance stores the album id, album name and artist name in the
 * arguments bundle, and onCreate reads them back, so albumId must be set before either query runs.
 * onCreateView builds the view through the superclass, points the header's back button at the
 * activity's back handling, titles the header with the album name, and then calls setupListView. A
 * tapped row records its position and starts playback from that cursor.
 */
package com.ixlefen.music_player01.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.musicplayerdo.vnm.R;

public class AlbumSongsFragment extends SongsFragment {
    /**
     * Static, so every instance shares it. It is incremented before each initLoader call, which
     * gives each setup a distinct loader id; the first is 4335.
     */
    private static int loaderIdCounter = 4334;
    protected String albumId;
    protected String artistName;
    protected String albumName;


    /**
     * These bundle keys must match the ones onCreate reads; a key mismatch leaves the fields null.
     */
    public static AlbumSongsFragment newInstance(String idAlbum, String nameAlbum, String artistName) {
        Bundle args = new Bundle();
        args.putString("Songs_id", idAlbum);
        args.putString("Songs_name", nameAlbum);
        args.putString("ARTIST_NAME", artistName);
        AlbumSongsFragment fragment = new AlbumSongsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    Cursor queryMediaByTitle(String query) {
        // Both the title substring and the album id must match. For example, the query "love"
        // becomes the pattern "%love%" for this album only; an empty query gives "%%", which
        // matches every title in the album.
        return getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
          "_id",
          "artist",
          "artist_id",
          "title",
          "album",
          "album_id",
          "_data",
          "duration"
        }, "title LIKE ? AND album_id = ?", new String[]{
        "%" + query + "%", this.albumId
        }, "date_added DESC");
    }

    @Override
    protected android.support.v4.content.Loader<Cursor> createLoader(int id, Bundle args) {
        // A null projection returns all columns. Only rows whose album_id equals albumId are
        // loaded, newest first.
        return new android.support.v4.content.CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "album_id = ?", new String[]{this.albumId},
                "date_added DESC");
    }

    @Override
    protected void setupListView() {
        // The column order differs from SongsFragment: album goes to R.id.desc and artist goes to
        // R.id.album.
        adapter = new TrackAdapter(getActivity(), R.layout.row_music, null, new String[]{
                "title",
                "album",
                "artist"
        }, new int[]{
                R.id.title,
                R.id.desc,
                R.id.album
        }, 0, 5);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint becomes an empty string, so clearing the filter shows the
                // whole album again.
                return queryMediaByTitle(constraint != null ? constraint.toString() : "");
            }
        });
        ((ListView) listView).setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        getLoaderManager().initLoader(++loaderIdCounter, null, this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedPosition = position;
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                playFromCursor(selectedPosition, cursor);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        this.albumId = b.getString("Songs_id");
        this.albumName = b.getString("Songs_name");
        this.artistName = b.getString("ARTIST_NAME");
        // This is assigned after super.onCreate, so it replaces the layout SongsFragment.onCreate
        // sets.
        layoutId = R.layout.fragment_current;
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Setting a listener makes the header clickable, so taps on it are taken by the header and
        // do nothing.
        view.findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ImageView backButton = (ImageView) view.findViewById(R.id.headerBack);
        backButton.setImageResource(R.drawable.r_menu_albums);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        listView = (AbsListView) view.findViewById(R.id.grid);
        // When the name is null or empty, the header keeps the text from its layout.
        if (!TextUtils.isEmpty(this.albumName)) {
            ((TextView) view.findViewById(R.id.headerTitle)).setText(this.albumName);
        }
        setupListView();
        return view;
    }
}
