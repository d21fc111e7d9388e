/*
 * Lists downloaded lyrics files, one row each with a name, a description and a remove icon, and
 * lets the user search them by name through the inherited word-prefix filter. Each remove icon
 * carries its LyricsFile as a view tag. One shared click listener reads that tag and asks for
 * confirmation in a dialog. On OK it deletes the file from storage and then calls removeItem,
 * which drops the entry from both the full list and the filtered list.
 */
package com.ixlefen.music_player01.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlefen.music_player01.model.LyricsFile;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.util.ArrayList;

public class DownloadedLyricsAdapter extends FilterableListAdapter<LyricsFile>
{

    /**
     * Static, so every instance shares it; it is passed to the superclass and inflated again for
     * each row.
     */
    protected static int rowLayout = R.layout.row_lyrics_downloaded;

    private String deleteMessage;
    private Context context;

    public DownloadedLyricsAdapter(Activity context, ArrayList<LyricsFile> files)
    {
        super(context, rowLayout, files);
        this.context       = context;
        // Read once here and joined with the file name at click time, e.g. body + "\n" +
        // "song.lrc" + " ?".
        this.deleteMessage = context.getResources().getString(R.string.dialog_delete_lyrics_body);
    }

    @Override
    protected String getSearchText(LyricsFile file)
    {
        // Only the name is searched, so text that appears only in the description never matches a
        // filter.
        return file.getName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is ignored, so nothing from an
        // earlier row carries over.
        View row = inflater.inflate(rowLayout, parent, false);
        LyricsFile item       = getItem(position);
        ImageView removeBtn   = (ImageView)row.findViewById(R.id.remove);

        // The tag lets the single shared listener find which file this row's button belongs to.
        removeBtn.setTag(item);
        removeBtn.setOnClickListener(deleteClickListener);

        TextView title     = (TextView)row.findViewById(R.id.title);
        title.setText(item.getName());
        TextView desc      = (TextView)row.findViewById(R.id.desc);
        desc.setText(item.getDescription());

        title.setTextColor(PlayerSettings.themeColor);

        return row;
    }

    /**
     * Created once per adapter, after the superclass constructor and before the constructor body;
     * context and deleteMessage are read only when a click happens, by which time the constructor
     * has set them.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View button)
        {
            final LyricsFile item = (LyricsFile)button.getTag();
            AlertDialog.Builder confirm = new AlertDialog.Builder(context);
            confirm.setTitle(R.string.dialog_delete_lyrics_title);
            confirm.setMessage(deleteMessage + "\n" + item.getName() + " ?");
            confirm.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The file is deleted from storage first, then the item leaves the adapter.
                    item.getFile().delete();
                    // removeItem takes the item out of the full list and the shown list, then
                    // refreshes the list view.
                    removeItem(item);
                };
            });
            confirm.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                };
            });

            confirm.create().show();
        }
    };

}
