/*
 * Shows tracks as numbered rows with the artist and duration, filterable by title. Each row has a
 * hidden action bar, and the row of the track now playing gets a marked background. A single
 * onClick serves three buttons: editButton, tagged with a Pair of bar and track, toggles the bar;
 * the lyrics and favorite buttons, tagged with the Track by bindButtons, start a lyrics lookup or
 * open AddToPlaylistActivity. The lookup runs on a new thread and posts its result back through
 * the caller's handler, which restores the button and then shows a toast or opens DialogActivity.
 */
package com.ixlefen.music_player01.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.music_player01.activity.AddToPlaylistActivity;
import com.ixlefen.music_player01.activity.DialogActivity;
import com.ixlefen.music_player01.format.DurationFormat;
import com.ixlefen.music_player01.media.lookup.LyricsFetcher;
import com.ixlefen.music_player01.media.player.PlaybackController;
import com.ixlefen.music_player01.model.Track;
import com.ixlefen.music_player01.settings.App;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

public class ListTracksAdapter extends FilterableListAdapter<Track>
        implements View.OnClickListener
{
    private String favoriteLabel;

    protected static int rowLayout = R.layout.row_list_track;
    /**
     * The App singleton is fetched once, when the adapter is built.
     */
    protected App app = App.getInstance();
    protected RotateAnimation spinAnimation;

    /**
     * The runnable posted here changes views, so the caller must give a handler that runs on the
     * UI thread.
     */
    private Handler handler;
    private Context context;

    public ListTracksAdapter(Activity context, Handler trackStateHandler)
    {
        // Starts with an empty list; tracks are added later through addItem.
        super(context, rowLayout);
        this.handler       = trackStateHandler;
        this.favoriteLabel = context.getString(R.string.msg_insert_into_favorite);
        this.context       = context;
        this.spinAnimation = (RotateAnimation)AnimationUtils.loadAnimation(context, R.anim.rotate);
    }


    /**
     * The title and path travel as the extras "track_names" and "track_paths".
     */
    private void addToFavorite(ImageButton button, final Track track)
    {
        Intent intent = new Intent();
        intent.putExtra("track_names",  track.getTitle());
        intent.putExtra("track_paths",  track.getPath());
        intent.setClass(context, AddToPlaylistActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getSearchText(Track track)
    {
        return track.getTitle();
    }

    protected void toggleDetails(View clickedView)
    {
        // Only editButton carries this Pair tag, which getView sets.
        @SuppressWarnings("unchecked")
        Pair<LinearLayout, Track> pair = (Pair<LinearLayout, Track>)clickedView.getTag();
        LinearLayout bar  = pair.first;
        Track track   = pair.second;

        if (bar.getVisibility() == View.GONE)
        {
            // Buttons are bound only when the bar opens; opening it again binds them again to the
            // same track.
            bindButtons(bar, track);
            bar.setVisibility(View.VISIBLE);
            // The expanded flag is kept in step with the bar's visibility.
            track.setExpanded(true);

            Log.i("ListTracksAdapter", "true");
        }
        else
       {
            bar.setVisibility(View.GONE);
            track.setExpanded(false);
            Log.i("ListTracksAdapter", "false");
        }
    }

    protected void fetchLyrics(final ImageButton button, final Track track)
    {
        // Turning off clicks blocks a second lookup while this one runs; the posted runnable turns
        // them back on.
        button.setBackgroundResource(R.drawable.ic_rest);
        button.startAnimation(spinAnimation);
        button.setClickable(false);

        new Thread(new Runnable()
        {
            public void run()
            {
                // These values are read on the worker thread and held final so the posted runnable
                // can use them.
                final String artist = track.getArtist();
                final String title  = track.getTitle();
                final String lyrics = LyricsFetcher.fetchLyrics(artist, title);

                // The button and the toast are touched only inside this posted runnable, not on
                // the worker thread.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        button.setBackgroundResource(R.drawable.r_lyrics_black);
                        button.clearAnimation();
                        button.setClickable(true);

                        // A null or empty result counts as not found.
                        if (TextUtils.isEmpty(lyrics))
                        {
                            Toast.makeText(context, R.string.msg_lyrics_not_found, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // context is the Activity given to the constructor, so starting an
                            // activity here needs no new-task flag.
                            context.startActivity(new Intent(
                                    context,
                                    DialogActivity.class)
                                    .putExtra("EXTRA_TEXT", lyrics)
                                    .putExtra("EXTRA_TRACK_NAME", title)
                                    .putExtra("EXTRA_ARTIST_NAME", artist));
                        }
                    }
                });
            }
        }).start();
    }

    protected void bindButtons(LinearLayout parent, Track track)
    {
        ImageButton lyricsBtn = (ImageButton)parent.findViewById(R.id.lyrics);
        ImageButton favoriteBtn = (ImageButton)parent.findViewById(R.id.favorite);
        lyricsBtn.setTag(track);
        favoriteBtn.setTag(track);
        lyricsBtn.setOnClickListener(this);
        favoriteBtn.setOnClickListener(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row           = inflater.inflate(rowLayout, parent, false);
        ImageButton button = (ImageButton)row.findViewById(R.id.editButton);
        LinearLayout bar   = (LinearLayout)row.findViewById(R.id.editSec);
        TextView time      = (TextView)row.findViewById(R.id.time);
        TextView title     = (TextView)row.findViewById(R.id.title);
        TextView subtitle  = (TextView)row.findViewById(R.id.desc);

        title.setTextColor(PlayerSettings.themeColor);
        final Track t = getItem(position);
        // Each binding resets the track to collapsed and hides the bar, so a row that scrolls away
        // and back comes back closed.
        t.setExpanded(false);
        bar.setVisibility(View.GONE);
        button.setTag(Pair.create(bar, t));
        button.setOnClickListener(this);

        // Numbering is 1-based over the shown list, so position 0 gives "1. Title", and the
        // numbers follow the filtered order.
        title.setText((position + 1) + ". " + t.getTitle());

        // Mark the row of the track that is currently playing
        PlaybackController controller = App.getInstance().getPlayer().getController();
        // When the player has no controller yet, no row is marked.
        if(controller != null){
            if (controller.getCurrentTrack().getId().equals(t.getId()))
            {
                row.setBackgroundResource(R.drawable.drop_shadow_row);
            }
        }

        String artist = t.getArtist();
        if (!TextUtils.isEmpty(artist))
        {
            subtitle.setText(artist);
        }
        else
           {
            // A "?" stands in when the track has no artist.
            subtitle.setText("?");
        }

        time.setText(DurationFormat.formatDuration(t.getDuration()));

        return row;
    }

    @Override
    public void onClick(View button)
    {
        // editButton is handled first because its tag is a Pair; casting it to Track below would
        // throw a ClassCastException.
        if (button.getId() == R.id.editButton)
        {
            toggleDetails(button);
            return;
        }

        Track tag = (Track)button.getTag();
        ImageButton b = (ImageButton)button;
        // Ids other than lyrics and favorite are ignored.
        switch (button.getId())
        {
            case R.id.lyrics:
                fetchLyrics(b, tag);
                break;
            case R.id.favorite:
                addToFavorite(b, tag);
                break;
            default:
                break;
        }
    }
}
