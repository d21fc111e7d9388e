/*
 * Shows an options menu for the track described by the launching intent's extras, and closes at
 * once if no track id came with it. Each option either opens another screen with the track's
 * fields and closes this one (details, add to playlist, bio, lyrics), starts DownloadDeleteService
 * after a confirmation, or runs background work: editing MediaStore tags, removing the track from
 * the playlist given by PLAYLIST_ID, or fetching artist bio and lyrics. Background results are
 * posted back to the UI thread through a Handler before any view is touched. onCreate must run
 * first, since it binds the views and the handler that the listeners use.
 */
package com.ixlefen.music_player01.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlefen.music_player01.download.DownloadDeleteService;
import com.ixlefen.music_player01.loader.PlaylistManager;
import com.ixlefen.music_player01.media.lookup.LastFmArtist;
import com.ixlefen.music_player01.media.lookup.LyricsFetcher;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.musicplayerdo.vnm.R;

import java.io.File;

public class MenuActivity extends Activity {

	/**
	 * Extra keys under which fetched text and names are handed to BioActivity and DialogActivity.
	 */
	private static final String EXTRA_TEXT = "EXTRA_TEXT";
	private static final String EXTRA_TRACK_NAME = "EXTRA_TRACK_NAME";
	private static final String EXTRA_ARTIST_NAME = "EXTRA_ARTIST_NAME";
	private TextView editButton, bioButton, lyricsButton, shareButton,
			deleteButton, closeButton, titleView, detailsButton,
			favoriteButton, removeFavoriteButton;
	private View separator1, separatorBio, separatorLyrics, separatorFavorite;
	private View separatorBioAlt;
	private ImageView bioProgress, lyricsProgress;
	private RotateAnimation rotateAnimation;

	/**
	 * Copied from the intent extras in onCreate; a non-empty playlistId enables the
	 * remove-from-playlist option and the playlist change notification after an edit.
	 */
	private String trackId, trackName, albumName, artistName, albumId,
			trackPath, playlistId;
	private File file;
	/**
	 * mainHandler is created during construction and handler in onCreate, both on the UI thread,
	 * so runnables posted to either run there.
	 */
	private Handler mainHandler = new Handler();
	private RelativeLayout closeSection;
	private Handler handler;

	/**
	 * Tints every action label with the theme color; only the close label gets the shadow, and
	 * only on Honeycomb or later, where setLayerType exists.
	 */
	private void updateTextColors() {

		int color = PlayerSettings.themeColor;

		detailsButton.setTextColor(color);
		shareButton.setTextColor(color);
		deleteButton.setTextColor(color);
		bioButton.setTextColor(color);
		lyricsButton.setTextColor(color);
		favoriteButton.setTextColor(color);
		removeFavoriteButton.setTextColor(color);
		editButton.setTextColor(color);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			applyTextShadow(closeButton);

		}
	}

	/**
	 * msg is a string resource; the track name is appended directly after its text with no
	 * separator added. Confirming hands the id and path to DownloadDeleteService, which does the
	 * deletion, and closes the menu without waiting for it.
	 */
	private void showDeleteDialog(int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(msg) + trackName);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(getApplicationContext(),
								DownloadDeleteService.class);
						intent.putExtra("trackId", trackId);
						intent.putExtra("trackPath", trackPath);
						intent.putExtra("track_media_store", true);
						startService(intent);
						finish();
					}
				});

		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Binds the fixed actions; bio and lyrics use the shared listener fields so those handlers can
	 * detach and reattach themselves while loading.
	 */
	private void setClickListeners() {

		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showEditDialog();
			}

		});

		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// AddToPlaylistActivity receives only the track name and path, not the id.
				Intent intent = new Intent();
				intent.putExtra("track_names", trackName);
				intent.putExtra("track_paths", trackPath);
				intent.setClass(MenuActivity.this, AddToPlaylistActivity.class);
				startActivity(intent);
				finish();

			}
		});

		detailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent detailsIntent = new Intent(MenuActivity.this,
						DetailsActivity.class);
				detailsIntent.putExtra("track_path", trackPath);
				detailsIntent.putExtra("track_name", trackName);

				detailsIntent.putExtra("ALBUM_NAME",
						albumName);
				detailsIntent
						.putExtra("ARTIST_NAME", artistName);
				startActivity(detailsIntent);
				finish();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeleteDialog(R.string.dialog_remove_message);
			}

		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("audio/*");
				// The shared stream is a file URI built from the raw path, so the receiving app
				// reads the file itself rather than a MediaStore entry.
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"
						+ trackPath));
				startActivity(Intent.createChooser(shareIntent, getResources()
						.getString(R.string.msg_share_sound)));
			}
		});

		bioButton.setOnClickListener(bioClickListener);

		lyricsButton.setOnClickListener(lyricsClickListener);
	}

	private void showEditDialog() {
		// Null fields become empty strings so they can be compared with the edited text later;
		// each cursor is then placed at the end of its text.
		final String originalTitle = trackName == null ? "" : trackName;
		final String originalArtist = artistName == null ? "" : artistName;
		final String originalAlbum = albumName == null ? "" : albumName;

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_edit_media, null);
		final EditText titleEdit = (EditText) view.findViewById(R.id.titleEdit);
		titleEdit.setText(originalTitle);
		titleEdit.setSelection(originalTitle.length());

		final EditText artistEdit = (EditText) view
				.findViewById(R.id.artistEdit);
		artistEdit.setText(originalArtist);
		artistEdit.setSelection(originalArtist.length());

		final EditText albumEdit = (EditText) view.findViewById(R.id.albumEdit);
		albumEdit.setText(originalAlbum);
		albumEdit.setSelection(originalAlbum.length());

		final Activity activity = this;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_upload_edit_song);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The MediaStore update runs on a worker thread while finish() is called
						// right away, so the menu closes before the write completes and no result
						// is reported.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Only the edited values are trimmed: if the original title is
								// "Song" and the user types "Song ", trimming makes them equal and
								// TITLE is not written.
								String title = titleEdit.getText().toString()
										.trim();
								String artist = artistEdit.getText().toString()
										.trim();
								String album = albumEdit.getText().toString()
										.trim();
								// The row URI is the external audio collection with trackId
								// appended, so trackId must be a numeric string.
								Uri uri = ContentUris.withAppendedId(
										MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
										Integer.valueOf(
												trackId));
								ContentValues values = new ContentValues(1);
								// Only changed fields are written; a change of case counts.
								if (!title.equals(originalTitle)) {
									values.put(MediaStore.Audio.Media.TITLE, title);
								}
								if (!artist.equals(originalArtist)) {
									values.put(MediaStore.Audio.Media.ARTIST, artist);
								}
								if (!album.equals(originalAlbum)) {
									values.put(MediaStore.Audio.Media.ALBUM, album);
								}
								ContentResolver contentResolver = activity
										.getContentResolver();
								// With nothing changed there is nothing to write, and an empty
								// update would throw.
								if (values.size() > 0) {
									contentResolver.update(uri, values, null, null);
								}

								// notify about update
								if (!TextUtils.isEmpty(playlistId)) {
									contentResolver
											.notifyChange(
													MediaStore.Audio.Playlists.Members
															.getContentUri(
																	"external",
																	Long.valueOf(playlistId)),
													null);
								}
							}
						}).start();
						finish();
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.setView(view);
		builder.show();
	}

	/**
	 * Draws a one-pixel black shadow offset down and right, and switches the view to a software
	 * layer.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void applyTextShadow(TextView button) {
		button.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		button.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Title-bar removal must precede setContentView, which happens further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		trackId = intent.getStringExtra("track_id");
		trackName = intent.getStringExtra("track_name");
		trackPath = intent.getStringExtra("track_path");
		albumName = intent.getStringExtra("ALBUM_NAME");
		albumId = intent.getStringExtra("ALBUM_ID");
		artistName = intent.getStringExtra("ARTIST_NAME");
		playlistId = intent.getStringExtra("PLAYLIST_ID");

		// Without a track id none of the actions can work, so the menu closes before any view is
		// inflated.
		if (trackId == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_menu);

		titleView = (TextView) findViewById(R.id.title);

		titleView.setText(trackName);

		closeButton = (TextView) findViewById(R.id.close);

		closeSection = (RelativeLayout) findViewById(R.id.closeSec);
		closeSection.setBackgroundColor(PlayerSettings.themeColor);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close reports RESULT_CANCELED to a caller that started this for a result; the
				// other actions finish without setting a result.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		file = new File(trackPath);

		separatorBio = this.findViewById(R.id.sep6);
		bioButton = (TextView) findViewById(R.id.bioSec);

		separatorLyrics = this.findViewById(R.id.sep7);
		lyricsButton = (TextView) findViewById(R.id.lyricsSec);

		// sep6 is looked up twice, so separatorBio and separatorBioAlt are the same view.
		separatorBioAlt = this.findViewById(R.id.sep6);
		// Bio and lyrics both query by artist, so they are hidden when the artist is missing or
		// contains the lowercase text "unknown"; the check is case-sensitive.
		if (artistName == null || artistName.contains("unknown")) {
			bioButton.setVisibility(View.GONE);
			separatorLyrics.setVisibility(View.GONE);
			separatorBio.setVisibility(View.GONE);
			lyricsButton.setVisibility(View.GONE);
			separatorBioAlt.setVisibility(View.GONE);
		}

		shareButton = (TextView) findViewById(R.id.shareSec);
		deleteButton = (TextView) findViewById(R.id.deleteSec);
		detailsButton = (TextView) findViewById(R.id.detailsSec);
		editButton = (TextView) findViewById(R.id.editSec);
		rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this,
				R.anim.rotate);
		bioProgress = (ImageView) findViewById(R.id.bioProgress);
		lyricsProgress = (ImageView) findViewById(R.id.lyricsProgress);

		favoriteButton = (TextView) findViewById(R.id.favoriteSec);
		removeFavoriteButton = (TextView) findViewById(R.id.removeFavoriteSec);

		separatorFavorite = this.findViewById(R.id.sep20);

		separator1 = this.findViewById(R.id.sep1);
		// A non-empty playlist id reveals and wires the remove option; otherwise the option and
		// its separator are hidden.
		if (!TextUtils.isEmpty(playlistId)) {
			removeFavoriteButton.setVisibility(View.VISIBLE);
			separatorFavorite.setVisibility(View.VISIBLE);
			// remove from the playlist
			removeFavoriteButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Removal runs off the UI thread; the boolean result is
									// carried into the posted runnable, which is why it is final.
									final boolean removed = PlaylistManager
											.removeTrackFromPlaylist(getApplicationContext(),
													trackId, Long
															.valueOf(playlistId));
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											// On success the option is hidden and a confirmation
											// shown, on failure an error toast; either way the
											// menu then closes.
											if (removed) {
												removeFavoriteButton
														.setVisibility(View.GONE);
												separatorFavorite
														.setVisibility(View.GONE);
												Toast.makeText(
														getApplicationContext(),
														R.string.msg_track_was_removed_from_playlists,
														Toast.LENGTH_SHORT)
														.show();
											} else {
												Toast.makeText(
														getApplicationContext(),
														R.string.msg_cannot_remove_track_from_playlist,
														Toast.LENGTH_SHORT)
														.show();
											}
											finish();
										}
									});
								}
							}).start();
						}
					});
		} else {
			removeFavoriteButton.setVisibility(View.GONE);
			separatorFavorite.setVisibility(View.GONE);
		}

		updateTextColors();
		setClickListeners();

		// Created on the UI thread; the bio and lyrics callbacks post through it, and their
		// buttons are only bound after this point in onCreate.
		handler = new Handler();

	}

	/**
	 * Shows a spinning progress icon and detaches itself from the button so repeated taps cannot
	 * start parallel lookups; the listener is reattached once the result is back, whether or not
	 * anything was found.
	 */
	final View.OnClickListener bioClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			bioProgress.setVisibility(View.VISIBLE);
			bioProgress.startAnimation(rotateAnimation);
			bioButton.setOnClickListener(null);
			new Thread(new Runnable() {
				public void run() {
					// The lookup runs on the worker thread; an empty or null result leads to the
					// not-found toast and the menu stays open.
					final String text = LastFmArtist.getArtistBio(artistName);
					handler.post(new Runnable() {
						public void run() {
							bioProgress.setVisibility(View.GONE);
							bioProgress.clearAnimation();
							bioButton.setOnClickListener(bioClickListener);

							if (!TextUtils.isEmpty(text)) {
								// The artist name travels under EXTRA_TRACK_NAME for the bio
								// screen.
								startActivity(new Intent(MenuActivity.this,
										BioActivity.class).putExtra(EXTRA_TEXT,
										text).putExtra(EXTRA_TRACK_NAME,
										artistName));
								finish();

							} else {
								Toast.makeText(MenuActivity.this,
										R.string.msg_nothing_found,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}).start();
		}
	};

	/**
	 * Follows the same pattern as the bio listener, but queries with artist and track name, and a
	 * hit opens DialogActivity with the lyrics, track and artist.
	 */
	final View.OnClickListener lyricsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			lyricsProgress.setVisibility(View.VISIBLE);
			lyricsProgress.startAnimation(rotateAnimation);
			lyricsButton.setOnClickListener(null);
			new Thread(new Runnable() {
				public void run() {
					final String lyrics = LyricsFetcher.fetchLyrics(artistName,
							trackName);
					handler.post(new Runnable() {
						public void run() {
							lyricsProgress.setVisibility(View.GONE);
							lyricsProgress.clearAnimation();
							lyricsButton.setOnClickListener(lyricsClickListener);

							// A missing result keeps the menu open with a long toast, and the
							// reattached listener allows another try.
							if (TextUtils.isEmpty(lyrics)) {
								Toast.makeText(MenuActivity.this,
										R.string.msg_lyrics_not_found,
										Toast.LENGTH_LONG).show();
							} else {
								startActivity(new Intent(MenuActivity.this,
										DialogActivity.class).putExtra(
										EXTRA_TEXT, lyrics).putExtra(
										EXTRA_TRACK_NAME, trackName)
										.putExtra(EXTRA_ARTIST_NAME, artistName));
								finish();

							}
						}
					});
				}
			}).start();
		}
	};
}
