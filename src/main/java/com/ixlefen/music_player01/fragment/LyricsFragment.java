/*
 * Lists lyrics saved as .txt files in the configured lyrics folder and opens one in LyricsActivity
 * when tapped. The file list is read once, when the view is created, then wrapped in LyricsFile
 * items and shown through a DownloadedLyricsAdapter, whose own filter receives the search text.
 * The search controls are wired again here on the same views the base class found, replacing its
 * listeners. A tapped file is read as UTF-16, and its text and track name go to the activity as
 * extras; any failure shows a toast.
 */
package com.ixlefen.music_player01.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.ixlefen.music_player01.activity.LyricsActivity;
import com.ixlefen.music_player01.adapter.DownloadedLyricsAdapter;
import com.ixlefen.music_player01.model.LyricsFile;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class LyricsFragment extends BaseSearchFragment implements SearchView.OnQueryTextListener {

    private ListView lyricsList;
    private DownloadedLyricsAdapter lyricsAdapter;

    /**
     * Uses the lyrics adapter's filter because the base cursor adapter is not set here; does
     * nothing before the list is built.
     */
    @Override
    public void applyFilter(String newText) {
        if (lyricsAdapter != null) {
            lyricsAdapter.getFilter().filter(newText);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView, which inflates layoutId.
        layoutId = R.layout.fragment_lyrics_downloaded;
        View v = super.onCreateView(inflater, container, savedInstanceState);

        final ImageView searchButton = (ImageView) v.findViewById(R.id.searchButton);
        final ImageView closeButton = (ImageView) v.findViewById(R.id.searchClose);
        final RelativeLayout filterSection = (RelativeLayout) v.findViewById(R.id.filterSec);

        // Unlike the base class, this does not check for null, so the layout must contain the
        // filter section, search view and both buttons.
        filterSection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        final SearchView searchView = (SearchView) v.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(this);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                filterSection.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.GONE);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {

                filterSection.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                return false;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                searchView.onActionViewCollapsed();
                filterSection.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
            }
        });

        final String folder = PlayerSettings.lyricsFolder;

        // Only names ending in lowercase ".txt" are listed, so "song.TXT" is left out; listFiles
        // guarantees no order.
        File[] files = new File(folder).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().endsWith(".txt");
            }
        });
        // listFiles returns null when the folder is missing or unreadable
        if (files == null) {
            files = new File[0];
        }


        List<File> filesList = new ArrayList<>(Arrays.asList(files));

        lyricsList = (ListView) v.findViewById(R.id.grid);
        ArrayList<LyricsFile> lyricsFiles = new ArrayList<>();
        for (File file : filesList) {
            lyricsFiles.add(new LyricsFile(file));
        }

        // The adapter gets the list built here, which changes only when the view is recreated.
        lyricsAdapter = new DownloadedLyricsAdapter(getActivity(), lyricsFiles);
        lyricsList.setAdapter(lyricsAdapter);


        lyricsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                LyricsFile lyricsFile = (LyricsFile) arg0.getItemAtPosition(arg2);

                try {

                    // readLines strips line endings, so "\n" is added back after each line: lines
                    // "a" and "b" become "a\nb\n".
                    List<String> lines = FileUtils.readLines(lyricsFile.getFile(), "utf-16");
                    StringBuilder builder = new StringBuilder();

                    for (String line : lines) {
                        builder.append(line).append("\n");
                    }

                    Intent i = new Intent(getActivity(), LyricsActivity.class).putExtra("EXTRA_TEXT", builder.toString()).putExtra("EXTRA_TRACK_NAME", lyricsFile.getTrackName());
                    getActivity().startActivity(i);

                } catch (Exception e) {
                    // Any exception, such as a missing or unreadable file, ends here, and no
                    // activity is started.
                    Toast.makeText(getActivity(), R.string.msg_cannot_load_lyrics, Toast.LENGTH_SHORT).show();
                }


            }
        });

        return v;
    }

    @Override
    public boolean onQueryTextSubmit(String arg0) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Same rule as the base class: only a visible page filters, here through the lyrics
        // adapter.
        if (isVisible()) {

            applyFilter(newText);
        }
        return true;
    }

}
