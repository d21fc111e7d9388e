/*
 * Fills rows with each genre's name in the current theme color and its track count underneath. The
 * constructor supplies no list, so genres are added later through ArrayAdapter's own methods.
 */
package com.ixlefen.music_player01.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixlefen.music_player01.model.Genre;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

/**
 * Shows Genre items as rows, using the same row layout as the folder list.
 */
public class GenreAdapter extends ArrayAdapter<Genre>
{
    protected static int rowLayout = R.layout.row_genre_and_folder;
    private   Context context;
    protected LayoutInflater inflater;
    private   int textColor;

    public GenreAdapter(Activity context)
    {
        super(context, rowLayout);
        this.context    = context;
        // Resolved once from resources at construction.
        this.textColor  = context.getResources().getColor(R.color.red);
        this.inflater   = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row         = inflater.inflate(rowLayout, parent, false);
        TextView title   = (TextView)row.findViewById(R.id.title);
        TextView subtitle= (TextView)row.findViewById(R.id.size);
        Genre info       = getItem(position);

        title.setText(info.getName());
        // Converted to text so the count is not taken as a resource id.
        subtitle.setText(String.valueOf(info.getTrackCount()));

        // The theme color is read each time a row is bound, so rows built after it changes pick up
        // the new value.
        title.setTextColor(PlayerSettings.themeColor);

        return row;
    }
}
