/*
 * Adapts an ArrayList of Album entries to list rows, reading each row's name and track count from
 * the Album at that position. The same list object is handed to ArrayAdapter and also kept in
 * items, so changes made through either reference show in the adapter. The colors, cache and
 * loading flag are set up in the constructor.
 */
package com.ixlefen.music_player01.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlefen.music_player01.model.Album;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows folders (Album items) as rows: the name in the theme color, the track count below it.
 */
public class FolderAdapter extends ArrayAdapter<Album>
{
    /**
     * The same row layout as GenreAdapter, so both lists look alike.
     */
    private int rowLayout = R.layout.row_genre_and_folder;
    protected LayoutInflater inflater;
    protected int textColor;
    protected int highlightColor;

    protected int backgroundColor = R.color.blue_opacity;
    protected int rowBackground   = R.drawable.selector_row;

    protected HashMap<String, Album> cache;
    protected AtomicBoolean loadingFlag;

    private ArrayList<Album> items;

    private Context context;

    public FolderAdapter(Context context, ArrayList<Album> items)
    {
        // Resource id 0 is passed because getView inflates rowLayout itself and never uses
        // ArrayAdapter's default row view.
        super(context, 0, items);

        this.cache        = new HashMap<>();
        // Starts false, meaning no load is in progress.
        this.loadingFlag  = new AtomicBoolean(false);
        this.context      = context;
        this.inflater     = LayoutInflater.from(context);
        this.items        = items;
        this.textColor    = context.getResources().getColor(R.color.white);
        this.highlightColor = context.getResources().getColor(R.color.blue_light);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on each call, and convertView is not reused.
        View row = inflater.inflate(rowLayout, parent, false);
        TextView title     = (TextView)row.findViewById(R.id.title);
        TextView subtitle  = (TextView)row.findViewById(R.id.size);
        Album item       = getItem(position);

        title.setText(item.getName());
        // String.valueOf is needed: setText with a bare int would treat the count as a string
        // resource id.
        subtitle.setText(String.valueOf(item.getTrackCount()));
        title.setTextColor(PlayerSettings.themeColor);

        return row;
    }
}
