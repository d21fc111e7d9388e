/*
 * Lists the device's MediaStore playlists and lets the user open, rename, delete or create them.
 * setupList attaches a PlaylistAdapter and starts a CursorLoader over the playlists table, and the
 * loader callbacks swap each result cursor into that adapter. Each row's edit and remove buttons
 * carry tags that the adapter's listeners pass to showEditDialog and showDeleteDialog. Rename,
 * delete and create each call PlaylistManager on a new thread, then post the UI update through a
 * Handler created with the fragment. Creating a playlist starts CreatePlaylistActivity for a
 * result and finishes in onActivityResult, and tapping a row adds a PlaylistSongsFragment on the
 * back stack.
 */
package com.ixlefen.music_player01.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.music_player01.activity.CreatePlaylistActivity;
import com.ixlefen.music_player01.loader.PlaylistManager;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

public class PlaylistFragment extends BaseSearchFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Static and post-incremented in setupList, so each list setup uses a new loader id; the first
     * is 543122.
     */
    protected static int loaderId = 543122;
    protected android.support.v4.widget.SimpleCursorAdapter playlistAdapter;
    private ListView playlistList;
    /**
     * Both handlers use the looper of the thread that constructed the fragment. handler posts the
     * delete and create toasts, and refreshHandler restores the edit button after a rename.
     */
    private Handler handler = new Handler();
    private Handler refreshHandler = new Handler();
    /**
     * Loaded in onCreate and shared by every edit button that spins during a rename.
     */
    private RotateAnimation rotateAnimation;

    /**
     * Binds playlist rows and routes each row's edit and remove taps back to the enclosing
     * fragment's dialogs.
     */
    protected class PlaylistAdapter extends android.support.v4.widget.SimpleCursorAdapter {

        private int layoutResId;
        protected LayoutInflater inflater;
        private View.OnClickListener itemClickListener;
        private View.OnClickListener editClickListener;
        private View.OnClickListener removeClickListener;
        private Context context;

        public PlaylistAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.editClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // bindView stores the tag as a Pair of the playlist name and id.
                    Pair<String, Integer> pair = (Pair<String, Integer>) v.getTag();
                    PlaylistFragment.this.showEditDialog((ImageButton) v, pair.first, pair.second);
                }
            };
            this.removeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For remove buttons, bindView stores the tag as just the playlist name.
                    String str = (String) v.getTag();
                    PlaylistFragment.this.showDeleteDialog(str);
                }
            };
            this.layoutResId = layout;
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Cursor cursor = (Cursor) PlaylistAdapter.this.getItem(((Integer) v.getTag()).intValue());
                    if (cursor != null) {
                    }
                }
            };
        }

        // inflates a new row view
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return this.inflater.inflate(this.layoutResId, null);
        }

        // binds a playlist row and tags its edit and remove buttons
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // super.bindView fills R.id.album with the "name" column through the from/to mapping.
            // The tags are set again on every bind because row views are recycled, so a reused row
            // always points at its current playlist.
            super.bindView(view, context, cursor);
            ImageButton removeButton = (ImageButton) view.findViewById(R.id.remove);
            ImageButton editButton = (ImageButton) view.findViewById(R.id.edit);
            ((TextView) view.findViewById(R.id.album)).setTextColor(PlayerSettings.themeColor);
            String playlistName = cursor.getString(cursor.getColumnIndex("name"));
            int playlistId = cursor.getInt(cursor.getColumnIndex("_id"));
            removeButton.setOnClickListener(this.removeClickListener);
            removeButton.setTag(playlistName);
            editButton.setOnClickListener(this.editClickListener);
            editButton.setTag(Pair.create(playlistName, Integer.valueOf(playlistId)));
        }
    }

    private void setupList(LayoutInflater inflater, View view) {
        this.playlistList = (ListView) view.findViewById(R.id.grid);
        // The cursor starts as null and is filled when the loader delivers in onLoadFinished.
        this.playlistAdapter = new PlaylistAdapter(getActivity(), R.layout.row_playlist, null, new String[]{"name"}, new int[]{R.id.album}, 0);
        this.playlistList.setAdapter(this.playlistAdapter);
        this.playlistList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(i);
                if (cursor != null) {
                    // The id is read as a string because PlaylistSongsFragment.newInstance takes
                    // strings.
                    String playlistId = cursor.getString(cursor.getColumnIndex("_id"));
                    String playlistTitle = cursor.getString(cursor.getColumnIndex("name"));
                    PlaylistSongsFragment fragment = PlaylistSongsFragment.newInstance(playlistId, playlistTitle);
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // add, rather than replace, keeps the list underneath. The back-stack entry,
                    // named with the playlist id, lets Back pop just the songs fragment.
                    fragmentTransaction.addToBackStack("PlaylistCurrentLocale" + playlistId);
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    fragmentTransaction.add(R.id.fragmentConteinerPlaylist, fragment).commit();
                }
            }
        });
        // The loader callbacks come to this fragment, which creates its loader through
        // createCursorLoader.
        getLoaderManager().initLoader(loaderId++, null, this);
    }

    /**
     * Opens a rename dialog pre-filled with the current title. The button is the row's edit
     * button, which shows progress while the rename runs.
     */
    private void showEditDialog(final ImageButton button, final String title, final Integer playlistId) {
        final android.support.v4.app.FragmentActivity context = getActivity();
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_edit_album, null);
        final EditText titleEdit = (EditText) layout.findViewById(R.id.titleEdit);
        titleEdit.setText(title);
        // This places the cursor at the end of the existing name.
        titleEdit.setSelection(title.length());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_upload_edit_playlist);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The unchanged check comes first, so an edit that trims back to the old name
                // reports nothing to update. For example, "Rock" edited to "Rock  " trims to
                // "Rock". Only a changed empty result is rejected as empty.
                final String newPlName = titleEdit.getText().toString().trim();
                if (newPlName.equals(title)) {
                    Toast.makeText(context, R.string.msg_nothing_update, Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(newPlName)) {
                    Toast.makeText(context, R.string.msg_cannot_edit_empty_filed, Toast.LENGTH_LONG).show();
                } else {
                    // The spinning icon stays until the worker posts back once renamePlaylist
                    // returns.
                    button.setBackgroundResource(R.drawable.ic_rest);
                    button.startAnimation(rotateAnimation);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This runs on the worker thread; only the button update is posted
                            // back to the handler's thread.
                            PlaylistManager.renamePlaylist(context, playlistId, newPlName);
                            refreshHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    button.clearAnimation();
                                    button.setBackgroundResource(R.drawable.r_edit);
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setView(layout);
        builder.show();
    }

    private void showDeleteDialog(final String playlistName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The name is appended directly to the message string, with nothing in between.
        builder.setMessage(getResources().getString(R.string.dialog_remove_message_playlist) + playlistName);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The application context outlives this fragment's activity, which may be gone
                // before the worker or its toast runs.
                final Context context = getActivity().getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, when deleting "Rock" succeeds, the message is "Rock "
                        // followed by the deleted string; on failure, the failure string comes
                        // first, then a space and the name.
                        final String msg = PlaylistManager.deletePlaylist(context, playlistName)
                                ? playlistName + " " + context.getString(R.string.dialog_has_been_deleted)
                                : context.getString(R.string.dialog_has_been_deleted_fail) + " " + playlistName;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).start();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // creates the playlist loader
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return createCursorLoader(id, args);
    }

    // loader reset: drop the adapter's cursor
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        if (this.playlistAdapter != null) {
            this.playlistAdapter.swapCursor(null);
        }
    }

    // load finished: hand the new cursor to the adapter
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored, so the adapter keeps showing its previous rows.
        if (!(this.playlistAdapter == null || data == null)) {
            this.playlistAdapter.swapCursor(data);
        }
    }

    /**
     * Loads every playlist with all columns, no selection and the provider's default order.
     */
    protected android.support.v4.content.Loader<Cursor> createCursorLoader(int id, Bundle args) {
        return new android.support.v4.content.CursorLoader(getActivity(), MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
    }

    /**
     * Search input is not applied here, so the playlist list stays unfiltered.
     */
    @Override
    public void applyFilter(String query) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 20 must match the request code used in onClick.
        if (resultCode == Activity.RESULT_OK && requestCode == 20) {
            // The name returned by CreatePlaylistActivity is created on a worker thread, and a
            // success or failure toast is posted back afterward.
            final String playlistName = data.getStringExtra(CreatePlaylistActivity.EXTRA_ALBUM_TITLE);
            final Context context = getActivity().getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean created = PlaylistManager.createPlaylist(context, playlistName);
                    PlaylistFragment.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (created) {
                                Toast.makeText(context, R.string.msg_was_create_playlist, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, R.string.msg_cannot_create_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the addNew button is handled; any other view id does nothing.
        switch (v.getId()) {
            case R.id.addNew:
                startActivityForResult(new Intent(getActivity(), CreatePlaylistActivity.class), 20);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        // The cast requires that R.anim.rotate load as a RotateAnimation; any other animation type
        // throws ClassCastException here.
        this.rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned here, before the superclass builds the view, rather than in onCreate.
        layoutId = R.layout.fragment_playlist;
        View result = super.onCreateView(inflater, container, savedInstanceState);
        result.findViewById(R.id.addNew).setOnClickListener(this);
        setupList(inflater, result);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This redraws the rows from the adapter's current cursor; it does not run a new query.
        this.playlistAdapter.notifyDataSetChanged();
    }
}
