/*
 * Shows the full player screen: a sliding panel holding the large cover, controls, volume and seek
 * bars, with a compact bar on top. Playback lives in the player reached through getMediaPlayer().
 * A PlayerListener registered in onResume pushes track, position, buffer and play-state changes
 * into the views, and onPause clears it. Covers, lyrics and artist bios load off the main thread
 * and come back through mainHandler, where a cover is shown only if it still matches
 * currentTrack's id. onCreate needs layoutResId, then setupPanel finds the panel views and calls
 * setupControls to wire the buttons and bars.
 */
package com.ixlefen.music_player01.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixlefen.music_player01.fragment.BaseSearchFragment;
import com.ixlefen.music_player01.format.DurationFormat;
import com.ixlefen.music_player01.format.cache.ArtworkCache;
import com.ixlefen.music_player01.media.lookup.LastFmArtist;
import com.ixlefen.music_player01.media.lookup.LyricsFetcher;
import com.ixlefen.music_player01.media.player.PlaybackController;
import com.ixlefen.music_player01.media.player.PlaybackController.PlaybackMode;
import com.ixlefen.music_player01.media.player.PlayerListener;
import com.ixlefen.music_player01.media.player.SeekButtonListener;
import com.ixlefen.music_player01.media.player.SeekDirection;
import com.ixlefen.music_player01.model.Track;
import com.ixlefen.music_player01.settings.App;
import com.ixlefen.music_player01.settings.PlayerSettings;
import com.ixlefen.music_player01.widget.SquareImageView;
import com.musicplayerdo.vnm.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerActivity extends BaseActivity {

	/**
	 * Static, so it is shared by every instance in the process; playTracks sets it, and from then
	 * on updateTrackInfo reveals the player bar.
	 */
	private static boolean playbackStarted = false;

	private SeekBar volumeSeekBar;
	private SeekBar progressSeekBar;
	private RelativeLayout soundSection;
	protected ImageButton repeatButton;
	protected ImageButton shuffleButton;
	protected ImageButton nextButton;
	protected ImageButton previousButton;
	private ImageButton playPauseButton;
	private ImageButton lyricsButton;
	private ImageButton favoriteButton;
	private ImageButton shareButton;
	private ImageButton infoButton;
	private ImageButton bioButton;
	private ImageButton soundButton;
	private ImageButton listTracksButton;
	private ToggleButton soundToggle;
	protected TextView artistNameText;
	protected TextView songTitleText;
	private TextView positionText;
	private TextView durationText;
	protected LinearLayout playerBar;
	protected SquareImageView barImage;
	private ImageView coverImage;
	private ImageView arrowImage;
	private ProgressBar lyricsProgress;
	private ProgressBar coverLoader;
	private ProgressBar bioProgress;
	private RelativeLayout rootLayout;
	private RelativeLayout playerBarControls;
	private PlayerListener playerListener;
	/**
	 * Runs cover and lyrics lookups. At most three run at once, and later tasks wait in the queue;
	 * onDestroy shuts it down.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);
	private App app = App.getInstance();
	/**
	 * Only its id is ever written, in onTrackChanged. The cover callbacks compare against it, so a
	 * result that arrives after the track changed is dropped instead of shown.
	 */
	private Track currentTrack = new Track();
	/**
	 * Must hold a layout resource before onCreate calls setContentView; nothing in this class
	 * assigns it.
	 */
	protected int layoutResId;
	protected SlidingUpPanelLayout slidingPanel;
	private boolean isPanelExpanded;
	/**
	 * The panel's parallax offset in pixels: the layouts' sothree:paralaxOffset of 100dp.
	 */
	private int paralaxLimit;

	/**
	 * Chooses pause or play from the player's state at the moment of the click; the button icon is
	 * changed by the listener's onPlaying and onPaused callbacks, not here.
	 */
	private OnClickListener playPauseListener = new OnClickListener() {

		public void onClick(View v) {

			if (getMediaPlayer().isPlaying()) {
				getMediaPlayer().pause();

			} else {
				getMediaPlayer().play();
			}
		}
	};
	/**
	 * getMediaPlayer() is evaluated while the activity is being constructed, so both seek
	 * listeners hold the player it returned at that moment.
	 */
	private SeekButtonListener forwardTouchListener = new SeekButtonListener(
			getMediaPlayer(), SeekDirection.EForward);
	private SeekButtonListener rewindTouchListener = new SeekButtonListener(
			getMediaPlayer(), SeekDirection.ERewind);
	/**
	 * The four modes act as two independent switches, and this listener flips only the shuffle
	 * half while keeping repeat: REPEAT becomes SHUFFLE_AND_REPEAT, and SHUFFLE_AND_REPEAT becomes
	 * REPEAT.
	 */
	private OnClickListener shuffleClickListener = new OnClickListener() {
		
		// Only the enable path does any work: the queue is reshuffled and play restarts at index
		// 0. Turning shuffle off changes only the mode, so the queue keeps its shuffled order.
		private void applyShuffle(boolean active) {
			PlaybackController queue = getMediaPlayer().getController();
			
			if (active && queue != null) {
				queue.shuffle();
			
				// reset playback to beginning of newly shuffled playlist
				getMediaPlayer().playIndex(0);
			}
		}

		public void onClick(View v) {
			Log.d("SHUFFLE ",getMediaPlayer().getPlaybackMode().toString());
			switch (getMediaPlayer().getPlaybackMode()) {
			case NORMAL:
				
				getMediaPlayer().setPlaybackMode(PlaybackMode.SHUFFLE);
				shuffleButton.setImageResource(R.drawable.shuffle_active);
				applyShuffle(true);

				break;
			case REPEAT:
				getMediaPlayer().setPlaybackMode(PlaybackMode.SHUFFLE_AND_REPEAT);
				shuffleButton
						.setImageResource(R.drawable.shuffle_active);
				applyShuffle(true);
				break;
			case SHUFFLE:
				getMediaPlayer().setPlaybackMode(PlaybackMode.NORMAL);
				shuffleButton
						.setImageResource(R.drawable.shuffle_inactive);
				
				break;
			case SHUFFLE_AND_REPEAT:
				getMediaPlayer().setPlaybackMode(PlaybackMode.REPEAT);
				shuffleButton
						.setImageResource(R.drawable.shuffle_inactive);
				break;
			}
		}
	};

	/**
	 * Mirrors the shuffle listener for the repeat half of the mode. Unlike shuffle, it also tells
	 * the controller through setRepeat, on both enable and disable.
	 */
	private OnClickListener repeatClickListener = new OnClickListener() {
		
		private void applyRepeat(boolean active) {
			getMediaPlayer().getController().setRepeat(active);
		}

		public void onClick(View v) {
			Log.d("REPEAT ",getMediaPlayer().getPlaybackMode().toString());
			
			switch (getMediaPlayer().getPlaybackMode()) {
			case NORMAL:
				
				
				applyRepeat(true);
				getMediaPlayer().setPlaybackMode(PlaybackMode.REPEAT);
				repeatButton.setImageResource(R.drawable.repeat_active);

				break;
			case REPEAT:
				applyRepeat(false);
				getMediaPlayer().setPlaybackMode(PlaybackMode.NORMAL);
				repeatButton.setImageResource(R.drawable.repeat_inactive);

				
				break;
			case SHUFFLE:
				applyRepeat(true);
				getMediaPlayer().setPlaybackMode(
						PlaybackMode.SHUFFLE_AND_REPEAT);
				repeatButton.setImageResource(R.drawable.repeat_active);
				break;
			case SHUFFLE_AND_REPEAT:
				applyRepeat(false);
				getMediaPlayer().setPlaybackMode(PlaybackMode.SHUFFLE);
				repeatButton.setImageResource(R.drawable.repeat_inactive);
				break;
			}
		}
	};
	/**
	 * Keys of covers being fetched. Entries are removed only inside runnables posted to
	 * mainHandler.
	 */
	private Set<Long> mLoadingSet = new HashSet<Long>();
	/**
	 * Created during construction on the main thread, so it posts to the main looper; every
	 * runnable posted through it touches views.
	 */
	private Handler mainHandler = new Handler();

	/**
	 * Runs on an executor thread, called from loadCover when no local artwork exists. It stores
	 * the artist image URL on the track, then downloads, decodes and scales the image. A bad URL,
	 * an I/O error or an undecodable stream leaves the bitmap null.
	 */
	private void fetchRemoteCover(final PlayerActivity activity, final Track track,
			String artist, final long coverKey) {
		InputStream in = null;
		Bitmap bitmap = null;
		String bigCover = LastFmArtist.getArtistMegaImage(artist);
		track.setImageUrl(bigCover);
		try {
			URL url = new URL(bigCover);
			URLConnection connection = url.openConnection();
			in = connection.getInputStream();

			Bitmap unscaledBitmap = BitmapFactory.decodeStream(in);
			if (unscaledBitmap != null) {
				// The same PlayerSettings.coverSize value is used as width and height, so the
				// cover comes out square.
				bitmap = Bitmap.createScaledBitmap(unscaledBitmap,
						PlayerSettings.coverSize,
						PlayerSettings.coverSize, true);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}

		if (activity != null && mainHandler != null) {
			final Bitmap finalBitmap = bitmap;
			// On the main thread the key leaves mLoadingSet, so a later loadCover can try again.
			// The views change only if the track is still current: the bitmap is shown and cached,
			// or the cover is cleared when the download failed.
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					try {

						mLoadingSet.remove(coverKey);
						if (track.getId().equals(currentTrack.getId())) {
							coverLoader.setVisibility(View.GONE);

							if (finalBitmap != null) {
								Log.i("Player", "from execute remote");
								coverImage.setImageBitmap(finalBitmap);
								ArtworkCache.putArtwork(coverKey, finalBitmap);
							} else {
								coverImage.setImageBitmap(null);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();

					}

				}
			});

		}
	}

	/**
	 * Refreshes the compact bar. Its thumbnail comes from ArtworkCache.loadBitmap with the key
	 * artist + "_" + album id, e.g. "A_12". That key differs from the long key loadCover uses, so
	 * the two lookups are separate.
	 */
	private void updateTrackInfo(Track track) {
		if (track != null) {
			// The bar stays GONE, as setupPanel left it, until a queue has been started through
			// playTracks.
			if (playbackStarted) {
				playerBar.setVisibility(View.VISIBLE);
			}

			artistNameText.setText(track.getArtist());
			songTitleText.setText(track.getTitle());
			String key = track.getArtist() + "_" + track.getAlbumId();
			barImage.setImageBitmap(ArtworkCache.loadBitmap(key));
		}

	}

	/**
	 * Fills the large cover. It clears the image and shows the spinner, then serves the cover from
	 * cache or starts one background load per key. The key is the hash of artist plus album id,
	 * e.g. "A" and "12" hash the string "A12".
	 */
	private void loadCover(final Track track) {
		Log.i("Player", "loadCover");
		
		coverImage.setImageBitmap(null);
		coverLoader.setVisibility(View.VISIBLE);
		final String idText = track.getAlbumId();
		final String namePart = track.getArtist();
		final long coverKey = (namePart + idText).hashCode();
		Bitmap cachedArtwork = ArtworkCache.getArtworkFromCache(coverKey);
		if (cachedArtwork != null) {
			Log.i("Player", "from cach big cover");
			
			coverLoader.setVisibility(View.GONE);
			coverImage.setImageBitmap(cachedArtwork);
		} else {
			// A load for this key is already running. Returning keeps the spinner visible until
			// that load's callback hides it.
			if (mLoadingSet.contains(coverKey)) {
				Log.i("Player", "mLoadingSet");
				return;
			}

			mLoadingSet.add(coverKey);
			final PlayerActivity self = this;
			executor.execute(new Runnable() {

				@Override
				public void run() {
					// The album id text is parsed to a long for the local artwork lookup.
					Long albumId = Long.valueOf(idText);
					final Bitmap artwork = ArtworkCache.loadArtwork(PlayerActivity.this,
							albumId, PlayerSettings.coverSize,
							PlayerSettings.coverSize);

					if (artwork != null) {
						// Cached on the worker thread before the post, so a loadCover call made
						// after this point gets a cache hit.
						ArtworkCache.putArtwork(coverKey, artwork);
						mainHandler.post(new Runnable() {

							@Override
							public void run() {
								mLoadingSet.remove(coverKey);
								if (track.getId().equals(
										currentTrack.getId())) {
									coverLoader
											.setVisibility(View.GONE);
									coverImage.setImageBitmap(artwork);
								}
								Log.i("Player", "from execute local");
							}
						});
					} else {
						// no local artwork, fall back to the artist image from the web
						fetchRemoteCover(self, track, namePart, coverKey);
					}

				}
			});

		}

	}

	private void setupPanel() {
		slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_panel);
		// Converts the layouts' 100dp parallax offset to pixels, e.g. density 1.5 gives 150 and
		// density 2 gives 200.
		paralaxLimit = Math.round(100 * getResources().getDisplayMetrics().density);
		slidingPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {

				// The other views follow the panel's parallax offset in pixels, not the fractional
				// slideOffset.
				float offset = slidingPanel.getCurrentParalaxOffset();

				slideOtherViews(offset);

			}

			@Override
			public void onPanelExpanded(View panel) {
				isPanelExpanded = true;
				Log.i("Player", "onPanelExpanded");
				arrowImage
						.setBackgroundResource(R.drawable.one_arrow_down_shadow);
				// Covers are loaded only while the panel is expanded, because onTrackChanged skips
				// loadCover when it is collapsed. This call catches up on the track that is
				// playing now.
				Track track = getMediaPlayer().getController().getCurrentTrack();
				loadCover(track);

			}

			@Override
			public void onPanelCollapsed(View panel) {
				isPanelExpanded = false;
				Log.i("Player", "onPanelCollapsed");
				arrowImage
						.setBackgroundResource(R.drawable.one_arrow_up_shadow);

			}

			@Override
			public void onPanelAnchored(View panel) {
				Log.i("Player", "onPanelAnchored");

			}
		});
		// These views must be found before setupControls runs, because applyColors at its end
		// paints them with the theme color.
		playerBarControls = (RelativeLayout) findViewById(R.id.playerBarControlls);
		rootLayout = (RelativeLayout) findViewById(R.id.rootPlayer);
		playerBar = (LinearLayout) findViewById(R.id.playerBar);
		playerBar.setVisibility(View.GONE);

		setupControls();
		Log.i("Player", "isPanelExpanded " + isPanelExpanded);

	}

	/**
	 * Finds the controls and attaches their listeners. Both seek bars must be assigned before
	 * applyColors runs at the end, since it sets their drawables.
	 */
	private void setupControls() {
		App.getInstance().notifyEvent(App.AppEventType.TRACK);
		barImage = (SquareImageView) findViewById(R.id.imageBar);
		arrowImage = (ImageView) findViewById(R.id.arrowPanel);
		barImage.setBackgroundResource(R.drawable.ic_launcher);
		songTitleText = (TextView) findViewById(R.id.titleSong);
		artistNameText = (TextView) findViewById(R.id.titleArtist);
		positionText = (TextView) findViewById(R.id.firstTime);
		durationText = (TextView) findViewById(R.id.secondTime);
		playPauseButton = (ImageButton) findViewById(R.id.play_pause);
		playPauseButton.setOnClickListener(playPauseListener);

		coverImage = (ImageView) findViewById(R.id.image);
		coverLoader = (ProgressBar) findViewById(R.id.loaderBar);

		lyricsButton = (ImageButton) findViewById(R.id.lyrics);
		lyricsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showLyrics();

			}
		});
		favoriteButton = (ImageButton) findViewById(R.id.favorite);
		favoriteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hands the current track's title and path to AddToPlaylistActivity; nothing
				// happens while no queue exists.
				PlaybackController queue = getMediaPlayer().getController();
				if (queue != null) {
					Track currentTrack = queue.getCurrentTrack();

					Intent intent = new Intent();
					intent.putExtra("track_names", currentTrack.getTitle());
					intent.putExtra("track_paths", currentTrack.getPath());
					intent.setClass(PlayerActivity.this,
							AddToPlaylistActivity.class);
					startActivity(intent);
				}
			}
		});
		shareButton = (ImageButton) findViewById(R.id.share);
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PlaybackController queue = getMediaPlayer().getController();
				if (queue != null) {
					Track currentTrack = queue.getCurrentTrack();

					// Offers the track file to other apps as an audio stream, through a file URI
					// built from its path, via the system chooser.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("audio/*");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+currentTrack.getPath()));
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.msg_share_sound)));
				}
			}
		});
		infoButton = (ImageButton) findViewById(R.id.info);
		infoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PlaybackController queue = getMediaPlayer().getController();
				if (queue != null) {
					Track currentTrack = queue.getCurrentTrack();

					// DetailsActivity receives the current track's path, title, album and artist.
					Intent intent = new Intent(PlayerActivity.this, DetailsActivity.class);
					intent.putExtra("track_path", currentTrack.getPath());
					intent.putExtra("track_name", currentTrack.getTitle());
					intent.putExtra("ALBUM_NAME", currentTrack.getAlbum());
					intent.putExtra("ARTIST_NAME", currentTrack.getArtist());
					startActivity(intent);
				}
			}
		});
		bioButton = (ImageButton) findViewById(R.id.bio);
		bioProgress = (ProgressBar) findViewById(R.id.bioProgress);
		lyricsProgress = (ProgressBar) findViewById(R.id.lyricsProgress);
		bioButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The button is swapped for a spinner while the bio is fetched on a plain thread.
				// The main-thread callback swaps them back and opens BioActivity, or shows a toast
				// when the bio is null or empty.
				bioButton.setVisibility(View.GONE);
				bioProgress.setVisibility(View.VISIBLE);

				PlaybackController queue = getMediaPlayer().getController();
				if (queue != null) {
					Track currentTrack = queue.getCurrentTrack();
					final String artistName = currentTrack.getArtist();

					new Thread(new Runnable() {
						public void run() {
							final String bio = LastFmArtist
									.getArtistBio(artistName);
							mainHandler.post(new Runnable() {

								public void run() {
									bioProgress.setVisibility(View.GONE);
									bioButton.setVisibility(View.VISIBLE);
									if (!TextUtils.isEmpty(bio)) {
										startActivity(new Intent(
												PlayerActivity.this, BioActivity.class)
												.putExtra("EXTRA_TEXT", bio)
												.putExtra("EXTRA_TRACK_NAME",
														artistName));

									} else {
										Toast.makeText(
												PlayerActivity.this,
												R.string.msg_nothing_found,
												Toast.LENGTH_SHORT).show();
									}

								}
							});
						}

					}).start();

				}

			}

		});
		final Animation hideAnimation = AnimationUtils.loadAnimation(this,
				R.anim.fade_out);
		// When the fade ends the section is set GONE; without this it would reappear once the
		// animation finished.
		hideAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				soundSection.setVisibility(View.GONE);
			}
		});

		final Handler handler = new Handler();
		// fades out the volume section when it is still shown
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if (soundSection.getVisibility() == View.VISIBLE) {
					soundSection.startAnimation(hideAnimation);
				}
			}
		};
		soundSection = (RelativeLayout) findViewById(R.id.soundSec);

		volumeSeekBar = (SeekBar) findViewById(R.id.soundSeekBar);
		// The bar runs from 0 to 100, and its start value is the saved volume.
		volumeSeekBar.setMax(100);
		volumeSeekBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					// Lifting a finger schedules the fade 6000 ms later, and pressing again
					// cancels it and shows the section at once. Returning false lets the SeekBar
					// still handle the touch.
					handler.postDelayed(runnable, 6000);
				} else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					soundSection.clearAnimation();
					soundSection.setVisibility(View.VISIBLE);
					handler.removeCallbacks(runnable);
				}
				return false;
			}
		});

		int volume = PlayerSettings.getPlayerVolume();
		// setProgress runs before the change listener is attached, so seeding the bar does not
		// call setVolume.
		volumeSeekBar.setProgress(volume);
		volumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Every change goes to the player at once; the level is saved only when
						// dragging stops.
						getMediaPlayer().setVolume(progress);

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int progress = seekBar.getProgress();
						PlayerSettings.instance.setPlayerVolume(PlayerActivity.this,
								progress);

						// Dragging to 0 unchecks the toggle and any other value checks it. Per
						// CompoundButton, the toggle's listener runs only when the checked state
						// actually changes.
						if (progress == 0) {
							soundToggle.setChecked(false);

						} else {
							soundToggle.setChecked(true);
						}

					}
				});
		soundToggle = (ToggleButton) findViewById(R.id.soundImage);
		soundToggle
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking restores the saved volume, and unchecking sets 0 without
						// touching the saved value, so unmuting returns to the last level. Both
						// the toggle and the sound button icons follow.
						if (isChecked) {
							getMediaPlayer().setVolume(PlayerSettings.getPlayerVolume());
							soundToggle
									.setButtonDrawable(R.drawable.ic_volume);
							soundButton
									.setImageResource(R.drawable.ic_volume);
						} else {
							getMediaPlayer().setVolume(0);
							soundButton
									.setImageResource(R.drawable.ic_volume_off);
							soundToggle
									.setButtonDrawable(R.drawable.ic_volume_off);
						}

					}
				});

		soundButton = (ImageButton) findViewById(R.id.sound);
		soundButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// A tap on a hidden section shows it and schedules the fade after 6000 ms. A tap
				// while it is visible stops any running fade and hides it at once; a still-pending
				// runnable then finds it not VISIBLE and does nothing.
				if (soundSection.getVisibility() == View.GONE) {
					soundSection.setVisibility(View.VISIBLE);
					handler.postDelayed(runnable, 6000);
				} else {
					soundSection.clearAnimation();
					soundSection.setVisibility(View.GONE);

				}
			}
		});

		nextButton = (ImageButton) findViewById(R.id.next);
		// Next and previous get touch listeners rather than click listeners, so SeekButtonListener
		// sees each press and release.
		nextButton.setOnTouchListener(forwardTouchListener);
		previousButton = (ImageButton) findViewById(R.id.previous);
		previousButton.setOnTouchListener(rewindTouchListener);
		progressSeekBar = (SeekBar) findViewById(R.id.seekBar);

		progressSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar arg0, int progress,
							boolean byUser) {
						// Programmatic updates from onPositionChanged have byUser false and never
						// seek. While dragging, only every tenth value seeks, e.g. 30 seeks to
						// 30000 and 31 to 39 are skipped; releasing seeks to the exact value.
						if (!byUser)
							return;

						if (progress % 10 == 0)
							getMediaPlayer().seekTo(progress * 1000);

					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						getMediaPlayer().seekTo(seekBar.getProgress() * 1000);

					}
				});

		shuffleButton = (ImageButton) findViewById(R.id.shuffle);
		shuffleButton.setOnClickListener(shuffleClickListener);
		repeatButton = (ImageButton) findViewById(R.id.repeat);
		repeatButton.setOnClickListener(repeatClickListener);

		applyColors();
		listTracksButton = (ImageButton) findViewById(R.id.listTracks);
		listTracksButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// The track list returns its choice through onActivityResult under request code 0.
				Intent intent = new Intent(PlayerActivity.this, ListTracksActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, 0);

			}
		});

	}

	/**
	 * Gives both bars the white scrubber drawables, then paints the panel, both bars and the root
	 * with PlayerSettings.themeColor.
	 */
	private void applyColors() {

		progressSeekBar
				.setProgressDrawable(getResources()
						.getDrawable(R.drawable.white_scrubber_progress_horizontal_holo_light));
		progressSeekBar.setThumb(getResources().getDrawable(
				R.drawable.white_scrubber_control_selector_holo_light));
		volumeSeekBar
				.setProgressDrawable(getResources()
						.getDrawable(R.drawable.white_scrubber_progress_horizontal_holo_light));
		volumeSeekBar.setThumb(getResources().getDrawable(
				R.drawable.white_scrubber_control_selector_holo_light));

		int color = PlayerSettings.themeColor;

		slidingPanel.setBackgroundColor(color);

		playerBar.setBackgroundColor(color);
		playerBarControls.setBackgroundColor(color);
		rootLayout.setBackgroundColor(color);
		applyTextShadows();

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void applyTextShadows() {
		// Below API 11 no shadow is set. Above it, the views first switch to software layers and
		// then get a one-pixel black shadow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			artistNameText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			songTitleText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			artistNameText.setShadowLayer(1, 1, 1, Color.BLACK);
			songTitleText.setShadowLayer(1, 1, 1, Color.BLACK);
		}

	}

	/**
	 * Swaps the lyrics button for a spinner and fetches on the executor. Back on the main thread
	 * it restores both, then either shows a toast or opens DialogActivity with the lyrics, track
	 * name and artist.
	 */
	private void showLyrics() {
		lyricsProgress.setVisibility(View.VISIBLE);
		lyricsButton.setVisibility(View.GONE);

		PlaybackController queue = getMediaPlayer().getController();
		if (queue != null) {
			Track currentTrack = queue.getCurrentTrack();
			final String artistName = currentTrack.getArtist();
			final String trackName = currentTrack.getTitle();

			executor.execute(new Runnable() {
				@Override
				public void run() {
					final String lyrics = LyricsFetcher.fetchLyrics(artistName,
							trackName);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							lyricsProgress.setVisibility(View.GONE);
							lyricsButton.setVisibility(View.VISIBLE);
							if (TextUtils.isEmpty(lyrics)) {
								Toast.makeText(PlayerActivity.this,
										R.string.msg_lyrics_not_found,
										Toast.LENGTH_LONG).show();
							} else {

								startActivity(new Intent(PlayerActivity.this,
										DialogActivity.class).putExtra(
										"EXTRA_TEXT", lyrics).putExtra(
										"EXTRA_TRACK_NAME", trackName).putExtra(
										"EXTRA_ARTIST_NAME", artistName));
							}
						}
					});
				}
			});

		}

	}

	// Moves the window's other views along with the panel and hides them once
	// the panel has slid past the limit. ViewStubs are left alone, as showing one inflates it.
	@SuppressLint("NewApi")
	public void slideOtherViews(float offset) {

		// The parent of the content frame holds the window's views alongside it. Every child
		// except the content frame itself is moved or hidden.
		ViewGroup contentParent = (ViewGroup) this
				.findViewById(android.R.id.content).getParent();
		int n = contentParent.getChildCount();

		for (int i = 0; i < n; i++) {
			View v = contentParent.getChildAt(i);

			if (v.getId() != android.R.id.content && !(v instanceof ViewStub)) {
				// With a 200 px limit, an offset of -200 or lower hides the views, while -150
				// shows them shifted up by 150 px.
				if (offset <= -paralaxLimit) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						v.setTranslationY(offset);
					} else {
						// Below API 11, the NineOldAndroids AnimatorProxy supplies the
						// translation.
						com.nineoldandroids.view.animation.AnimatorProxy.wrap(v).setTranslationY(offset);
					}
				}
			}
		}

	}

	// The queue starts at the chosen track and continues with the ones before it.
	public void playTracks(Context context, ArrayList<Track> tracks,
			int position, BaseSearchFragment fragment) {

		// Example: tracks t0 to t4 with position 3 give the queue t3, t4, t0, t1, t2; position 0
		// keeps the list as it is.
		PlaybackController queue = new PlaybackController();
		if (position != 0) {

			queue.addTracks(tracks.subList(position, tracks.size()));
			queue.addTracks(tracks.subList(0, position));

		} else {
			queue.addTracks(tracks);
		}

		// The new controller replaces the player's queue, and the static flag lets the compact bar
		// show from now on.
		App.getInstance().getPlayer().setController(queue);
		playbackStarted = true;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				
				// The list screen returns the chosen queue index, read as 0 when the extra is
				// missing; results other than RESULT_OK are ignored.
				int selectedPosition = data.getIntExtra("EXTRA_INDEX", 0);
				
				getMediaPlayer().playIndex(selectedPosition);
				
				
				
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(layoutResId);
		
		setupPanel();
	

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This interrupts running tasks and drops queued ones. Runnables already posted to
		// mainHandler still run.
		executor.shutdownNow();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Passes App null in place of the listener, so player events stop reaching this activity's
		// views while it is paused.
		App.getInstance().setPlayerListener(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new listener is created on each resume. The field keeps it so the code below can
		// replay the current track through it at once.
		App.getInstance().setPlayerListener(
				playerListener = new PlayerListener() {
					@Override
					public void onTrackChanged(Track track) {
						if (currentTrack == null)
							return;
						if (track == null)
							return;

						// Only the id is copied; the cover callbacks compare against it to drop
						// stale results. The cover loads here only while the panel is expanded,
						// and onPanelExpanded handles the collapsed case.
						currentTrack.setId(track.getId());
						updateTrackInfo(track);
						if (slidingPanel.isExpanded())
							loadCover(track);
						// Position and progress restart at 0, and the bar's maximum becomes the
						// track duration, in the same units that onPositionChanged later sets as
						// progress.
						positionText.setText(DurationFormat.formatDuration(0));
						durationText.setText(DurationFormat.formatDuration(track
								.getDuration()));
						progressSeekBar.setProgress(0);
						progressSeekBar.setMax(track.getDuration());

						if (getMediaPlayer() != null) {
							if (getMediaPlayer().isPlaying()) {
								playPauseButton
										.setImageResource(R.drawable.pause);
							} else {
								playPauseButton
										.setImageResource(R.drawable.play);
							}

						}

					}

					@Override
					public void onPositionChanged(int position) {
						positionText.setText(DurationFormat
								.formatDuration(position));
						progressSeekBar.setProgress(position);
					}

					@Override
					public void onBufferProgress(int progress) {
						// The buffer percentage is scaled to the bar's maximum, e.g. 50 with a
						// maximum of 240 gives a secondary progress of 120.
						int secondaryProgress = (int) ((progress / 100f) * progressSeekBar
								.getMax());
						progressSeekBar.setSecondaryProgress(secondaryProgress);
					}

					@Override
					public boolean onPlaying() {
						playPauseButton.setImageResource(R.drawable.pause);
						return true;
					}

					@Override
					public void onPaused() {
						playPauseButton.setImageResource(R.drawable.play);
					}

					@Override
					public void onStopped() {
						playPauseButton.setImageResource(R.drawable.play);
					}

					@Override
					public void onError() {
						Toast.makeText(PlayerActivity.this,
								R.string.msg_stream_error, Toast.LENGTH_LONG)
								.show();
					}

				});

		// Replays the current track so the views match the player after resume, even before any
		// new event arrives.
		PlaybackController queue = getMediaPlayer().getController();
		if (queue != null) {
			Track currentTrack = queue.getCurrentTrack();
			playerListener.onTrackChanged(currentTrack);
		}

	}

}
