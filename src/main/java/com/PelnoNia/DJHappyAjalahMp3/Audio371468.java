/*
 * Shows one playlist of audio tracks in a RecyclerView with a control bar, and drives playback by
 * sending action intents to a bound AudioService while an AudioCacheService tracks downloads. The
 * playlist is built in memory from resource arrays, or, when those arrays mark it as expandable,
 * is loaded or expanded by Audio371468_PlaylistManager and handed back through local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist, a service sync and a rebound adapter.
 * onStart binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them again. The playback UI comes back from AudioServiceReceiver broadcasts and a
 * once-a-second poller. Shuffle and repeat modes persist in shared preferences. A track can be set
 * as ringtone, notification or alarm sound only after a write-settings or storage permission step
 * that keeps its request in pendingPermType and pendingTrackIndex.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons, and as the adapter's row-click and
 * context-menu listener, so a single instance handles every user action on the list and controls.
 */
public class Audio371468 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen started in runSettingsAction;
	 * onActivityResult matches on it to resume the pending ringtone action.
	 */
	private static final int CAN_WRITE_SETTINGS = 50;

	// Permissions
	private static final int PERM_RINGTONE_STORAGE = 1;
	/**
	 * Each of these permission types, together with PERM_RINGTONE_STORAGE above, is stored in
	 * pendingPermType and is also passed to requestPermissions as the request code.
	 * onRequestPermissionsResult maps it back to the matching RingtoneManager type.
	 */
	private static final int PERM_NOTIFICATION_STORAGE = 2;
	private static final int PERM_ALARM_STORAGE = 3;

	/**
	 * Context menu group ids carry the action, while the item id carries the playlist position.
	 * onContextItemSelected switches on the group and reads the position from the item id.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_NOW = 14;
	private static final int MENU_GROUP_PLAY_NEXT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_SET_PROGRESS_TO_START = 18;
	private static final int MENU_GROUP_DELETE_FILE = 19;

	/**
	 * Managed dialog ids passed to showDialog. onCreateDialog builds the dialogs and
	 * onPrepareDialog fills them each time they are shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Set to -1 until onCreate resolves it through AppInfoHelper. The resolved id names the app in
	 * share text when no track text is available.
	 */
	int appNameId = -1;
	/**
	 * Holds a ringtone request across the permission dialog, the system permission prompt or the
	 * settings screen. -1 means nothing is pending, and every outcome path resets both fields to
	 * -1.
	 */
	private int pendingPermType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Feature switches that gate both the context menu entries added in onCreateContextMenu and
	 * their handling in onContextItemSelected. All of them start enabled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private static boolean firstRun = true;
	/**
	 * Static, so one checker instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio371468_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * The list shown and controlled here. It stays null until onCreate builds it or a playlist
	 * manager broadcast delivers it, and it is replaced as a whole rather than edited in place.
	 */
	private Playlist playlist;
	/**
	 * Requests playback of the first track once both the list and the service are ready. onCreate
	 * sets it, and setupRecycler or onServiceConnected consumes it once.
	 */
	private boolean autoPlay;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. -1 means no track was
	 * requested, and a requested track takes priority over autoPlay.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A named private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate
	 * from getPreferences, which stores the list scroll index and the player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.PelnoNia.DJHappyAjalahMp3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. Because valueOf either returns a constant
	 * or throws IllegalArgumentException on an unknown name, the fallback chain below runs only
	 * when getPrefs returned null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.RepeatMode.valueOf(prefs
				.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			result = null;

		if (result == null) {
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}

	/**
	 * Mirrors getRepeatMode for the shuffle mode under the PLAYLIST_MODE key, defaulting to
	 * SEQUENTIAL. An unrecognised stored name throws from valueOf.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			result = Playlist.ShuffleMode.valueOf(prefs
				.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			result = null;

		if (result == null) {
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	/**
	 * Runs a ringtone, notification or alarm request that needs WRITE_EXTERNAL_STORAGE. When the
	 * permission is already granted it calls setRingtone at once; otherwise it asks for it, and
	 * the request code carries the permission type to onRequestPermissionsResult. It is called
	 * from onContextItemSelected when settings can be written, and from onActivityResult after the
	 * settings screen.
	 */
	private void runStorageAction(int permType, int trackIndex) {
		// Save the type and index so we can use them later
		pendingPermType = permType;
		pendingTrackIndex = trackIndex;

		// Check if we already have permission
		int permissionCheck =
				android.support.v4.content.ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Granted already: dispatch by type now, then clear the pending fields so a later
		// permission callback cannot repeat the action.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// We already have permission to write.
			switch (pendingPermType) {
			case PERM_RINGTONE_STORAGE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERM_NOTIFICATION_STORAGE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERM_ALARM_STORAGE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermType = -1;
			pendingTrackIndex = -1;
		} else {
			// Check if we need to display an explanation
			if (ActivityCompat
				.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// The rationale path asks the user first. Only the positive button goes on to the
				// system prompt; every other outcome drops the pending request.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both dialog buttons share this listener (see showPermissionDialog),
							// so `which` is what tells yes from no.
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancelled
								pendingPermType = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermType becomes the request code, so its value (1, 2 or
								// 3) selects the case in onRequestPermissionsResult.
								ActivityCompat
									.requestPermissions(Audio371468.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermType);
								break;

							default:
								// Cancelled
								pendingPermType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},

					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelled
							pendingPermType = -1;
							pendingTrackIndex = -1;
						}
					});

				// No explanation needed, we can request the permission.
			} else {

				// Set the action to be performed after the permission request
				ActivityCompat
						.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							pendingPermType);

			}
		}
	}

	/**
	 * Builds a yes/no dialog in which the same listener handles both buttons and must branch on
	 * `which`. The cancel listener covers back and outside-touch dismissal, which neither button
	 * reports.
	 */
	private void showPermissionDialog(String msg,
		DialogInterface.OnClickListener positiveListener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.yes, positiveListener)
			.setNegativeButton(android.R.string.no, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Writing system settings needs a runtime grant only from API 23 (M) on. Earlier releases
	 * always report true.
	 */
	private boolean canWriteSettings(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	/**
	 * Prompts for the write-settings grant before a ringtone action. On yes it opens the system
	 * screen for this package, and onActivityResult re-checks the grant and continues into
	 * runStorageAction. Callers use it only when canWriteSettings is false.
	 */
	private void runSettingsAction(int permType, int trackIndex) {
		// Save the type and index so we can use them later
		pendingPermType = permType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancelled
						pendingPermType = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// The result of this screen carries no grant flag, so onActivityResult
						// queries canWriteSettings again instead of reading resultCode.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.PelnoNia.DJHappyAjalahMp3"));
						startActivityForResult(intent, CAN_WRITE_SETTINGS);
						break;

					default:
						// Cancelled
						pendingPermType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},

			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelled
					pendingPermType = -1;
					pendingTrackIndex = -1;
				}
			});

	}

	/**
	 * resultCode is ignored for CAN_WRITE_SETTINGS because the grant is re-checked directly. The
	 * stored request resumes only if both pending fields are still set, and a denial clears them.
	 * Every request code also reaches super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case CAN_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingPermType != -1 && pendingTrackIndex != -1) {
					runStorageAction(pendingPermType, pendingTrackIndex);
				}
			} else {
				pendingPermType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * requestCode is the permission type that runStorageAction stored. An empty grantResults array
	 * (a cancelled prompt) or a denial performs nothing, and codes not handled here go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		switch (requestCode) {
		case Audio371468.PERM_RINGTONE_STORAGE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case Audio371468.PERM_NOTIFICATION_STORAGE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case Audio371468.PERM_ALARM_STORAGE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared after the switch so that setRingtone above can still read pendingTrackIndex. The
		// reset happens whatever the outcome, including unknown request codes.
		pendingPermType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Assigned in onCreate and used afterwards by several methods without a null check, so it must
	 * be set before any playback or broadcast handling runs.
	 */
	protected RecyclerView recyclerView;

	@Override
	public void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), comes from a row that is no
		// longer bound and is ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu item id is set to the row position, which onContextItemSelected reads back. Entries
	 * are added only for a valid index, and track info only when the item exists, in which case
	 * its title becomes the header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Setting a ringtone also requires telephony, matching the check that setRingtone
			// repeats for TYPE_RINGTONE.
			if (ringtoneEnabled) {
				if (isPhoneCapable()) {
					menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		// -1 means no toolbar colour is available, so the control bar keeps its current
		// background. applyThemeColors still runs and, given -1 as the primary colour, derives one
		// from the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsContainer =
					(LinearLayout) findViewById(R.id.music_controls);

			if (controlsContainer != null)
				controlsContainer.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(primaryColor);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists live in the manager's saved file. Status EXPANDED rebuilds
		// from the resource arrays; status SAVED reloads the file if it is younger than 86400000
		// ms (24 × 60 × 60 × 1000, one day). Any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio371468_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * PHONE_TYPE_NONE means the device has no telephony radio. When no TelephonyManager is
	 * returned the device is treated as phone capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null)
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return true;
	}

	/**
	 * True when the track type and file arrays describe an expandable playlist. In that case the
	 * list comes from the playlist manager, is saved in onStop and can be rebuilt from the refresh
	 * action.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the options menu existed; onCreateOptionsMenu
	 * starts it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;
	boolean showingTrackInfo;
	/**
	 * The last text passed to setTrackTitle. Receivers compare it with R.string.no_track to tell
	 * an idle title from real track text.
	 */
	private String statusText;

	/**
	 * True for a non-null URL other than the one recorded in lastBadHtml, so a live stream whose
	 * fetch failed with code -3 or -1 is not fetched again.
	 */
	private boolean isNewHtml(String html) {
		return html != null && html.equals(lastBadHtml) == false;
	}

	// Checks whether the cached copy of a file exists on storage
	private boolean isCachedFilePresent(String path) {
		// The checks are short-circuited, so an unbound cache service or a null or empty path
		// yields false before getCachePath or the file system is touched.
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * the receiver expand a fresh list instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent =
			new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.action.LOAD", null, this,
				Audio371468_PlaylistManager.class);
		intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371468_playlist.json");
		intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * On connection the UI is refreshed first, and the blinker is restarted if the service is
	 * paused on this list. The two playlists are then reconciled and any pending auto play is
	 * consumed. The shuffle and repeat icons are redrawn from the stored modes even when no
	 * playlist exists yet.
	 */
	private ServiceConnection playerConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {

				ServiceBinder binder = (ServiceBinder) service;
				//get service
				audioService = (AudioService) binder.serviceRef.get();
				serviceBound = true;
				// Runs before any playlist reconciliation, so it reflects whether the service
				// already held a list matching this one.
				refreshPlaybackUi();
				if (audioService != null) {
					if (isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}

				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// When the service already holds a non-empty matching list, the activity and
					// the adapter switch to the Playlist object the service returned, so the
					// current index and state come from the service. A non-matching list is left
					// alone.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter =
								(PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					} else {
						// The service has no list, or an empty one, so this one is installed with
						// start index 0 and auto start turned off.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
					}

					// A requested track wins over plain auto play, which starts the first track.
					// Each is consumed once.
					// As when the playlist arrives later, playback already under way is not interrupted.
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlay = false;
					} else if (autoPlay) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlay = false;
					}
				}

				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only serviceBound is cleared here; audioService and bindRequested keep their
				// values.
				serviceBound = false;
			}
		};

	/**
	 * onStart binds only when both flags are false, so bindRequested stops a second bindService
	 * while a bind is in flight. onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Once connected, the cache service is pointed at its files and a CacheWarmTask is started to
	 * reconcile each item's cache state. onStop cancels that task before unbinding.
	 */
	private ServiceConnection cacheConnection =
		new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				cacheService = (AudioCacheService) binder.serviceRef.get();
				cacheBound = true;
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.requestLoad("Audio371468_cache.dat");

				// The list's cache marks are brought in line with the cache.
				cacheWarmTask = new CacheWarmTask();
				// owner has to be set before execute, because doInBackground reads the playlist
				// and both services through it straight away.
				cacheWarmTask.owner = Audio371468.this;
				cacheWarmTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// cacheService keeps its last reference after a disconnect; only the bound flag
				// and cacheManager are reset.
				cacheBound = false;
				cacheManager = null;
			}
		};

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheManager cacheManager;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each tick flips the current-time text between visible and invisible to show a paused state.
	 * stopBlink halts it and leaves the text visible.
	 */
	private Blinker blinker =
		new Blinker(new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkOn
							? View.VISIBLE
							: View.INVISIBLE);

						// Flipped after use, so the next tick applies the opposite visibility.
						blinkOn = !blinkOn;
					}
				}
			});

	/**
	 * Inflated once in onCreateDialog and filled by onPrepareDialog. onSaveInstanceState reads its
	 * scroll position while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the track info dialog's content between applyTrackInfo and
	 * onPrepareDialog, and are saved and restored with the instance state so a recreated activity
	 * shows the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown,
	 * cleared when showTrackInfo runs or the fetch is cancelled, and saved so a recreated activity
	 * can fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info loader. Cancelling the progress dialog and onDestroy both cancel it.
	 */
	InfoLoadTask infoTask;
	/**
	 * Declared volatile so a value written by the loader's error callback is visible to later
	 * isNewHtml reads on any thread.
	 */
	volatile String lastBadHtml;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheWarmTask cacheWarmTask;

	/**
	 * A single Toast instance is reused, so a new message replaces the text of the one on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Both colours stay at this initial value until applyThemeColors runs at the end of onCreate.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Formats "title (artist, album, year)" with missing parts dropped, plus the URI when the item
	 * shows it. Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)".
	 * Without a title only the URI or "" is used, and every result, even for a null item, is
	 * passed through R.string.listening_to.
	 */
	private String buildTrackText(AudioItem item) {
		String result = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist, album, year;
				result = item.title;

				artist = item.artist;
				album = item.album;
				year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				// The parentheses are added only when at least one of the three parts is present,
				// and the comma rules below never leave a leading comma.
				if (haveArtist || haveAlbum || haveYear) {
					result += " (";
					if (haveArtist) {
						result += artist;
						if (haveAlbum) {
							result += (", " + album);
						}

						if (haveYear) {
							result += (", " + year);
						}
					} else {
						if (haveAlbum) {
							result += album;
							if (haveYear) {
								result += (", " + year);
							}
						} else {
							if (haveYear) {
								result += year;
							}
						}
					}

					result += ")";
				}

				// The URI follows the title text after a single space.
				if (item.showsUri()) {
					if (result.length() > 0)
						result += " ";
					result += item.uri;
				}
			} else {
				result = item.uri != null && item.uri.length() > 0
					? item.uri
					: "";
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Null or empty messages are dropped. The toast is created lazily with empty text and then
	 * given the message.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread. Dialog work from the
	 * loader callbacks is routed through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	/**
	 * Making the view visible after stopping means a blink that stopped in its hidden phase does
	 * not leave the time hidden.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Works out activeColor from the given primary colour, or from the toolbar theme's text colour
	 * when it is -1, and derives inactiveColor as that theme's tint of it. Playback controls and
	 * time texts get the active colour, while the shuffle and repeat indicators get the inactive
	 * one until their update methods retint them.
	 */
	private void applyThemeColors(int primaryColor) {
		int toolbarTheme;

		if (primaryColor != -1) {
			activeColor = primaryColor;
		} else {
			toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
			}
		}

		// Starts equal to activeColor, so without a toolbar theme attribute (resolveAttr returns
		// 0) the indicators match the other controls.
		inactiveColor = activeColor;
		toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemeWrapper(this, toolbarTheme), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// The info view is inflated each time this dialog is created and kept in trackInfoView for
		// onPrepareDialog. Both the OK button and cancellation clear showingTrackInfo so it is not
		// restored later.
		if (id == DIALOG_TRACK_INFO) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				.create();
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// An indeterminate progress dialog shown while a loader runs. Cancelling it stops the
			// loader and forgets the item.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						// removeDialog discards the managed instance, so the next showDialog goes
						// through onCreateDialog again rather than reusing this one.
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section, with its heading and divider line, is shown only when its text is
			// non-empty and hidden with GONE otherwise. A missing title falls back to
			// R.string.track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle
					: getString(R.string.track_has_no_title);

					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after the dialog is laid out, when the
							// restored trackInfoScrollY can actually be reached.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Starts the loader that matches pendingItem. Live streams fetch stream metadata
			// unless their URL is lastBadHtml, assets read a file descriptor, and other items are
			// read by URI. Each success path ends in showTrackInfo, which removes this dialog and
			// shows the info dialog.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (isNewHtml(item.uri)) {
						// Download the current shoutcast string as HTML to parse
						ItemListener.TrackCallback listener =
							new ItemListener.TrackCallback() {
								@Override
								public void onLoaded(LoadResult result) {
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String html, int code) {
									// Codes -3 and -1 keep the URL in lastBadHtml, so it is not
									// fetched again.
									if (code == -3 || code == -1)
										lastBadHtml = html;
								}
							};

						pendingItem = item;
						ItemListener shoutcastLoader = new ItemListener(listener);
						infoTask = shoutcastLoader;
						shoutcastLoader.execute(item.uri);
					}
					else {
						// A URL already marked bad is not fetched again; the dialog opens at once
						// with empty metadata, so only the title and description show.
						showTrackInfo(item, LoadResult.emptyMetadata());
					}
				}
				else {
					// For non-live items, the info delivered to the callback is not used and empty
					// metadata is passed on instead.
					TrackInfoListener listener =
						new TrackInfoListener() {
							// The dialog shows no tags: applyTrackInfo empties artist, album
							// and year.
							@Override
							public void onTrackInfo(TrackInfo info) {
								showTrackInfo(item, LoadResult.emptyMetadata());
							}
						};

					pendingItem = item;
					if (item.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
						infoTask = assetLoader;
						try {
							String path = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when there is one.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							assetLoader.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// A missing asset still produces a dialog: showTrackInfo with a null
							// result shows just the item's title and description.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else {
						FileInfoLoader fileLoader = new FileInfoLoader(listener);
						infoTask = fileLoader;
						fileLoader.execute(item.uri);
					}
				}
			} else {
				// With nothing to fetch, the progress dialog is removed through a post, after this
				// prepare call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other type throws
	 * IllegalArgumentException; the callers here pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		int nameResId;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameResId);
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for ringtones, that the device has telephony. Only then
	 * does it pass the item, its folder and the type to SetRingtoneService. Each failure shows its
	 * own long toast.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index)
			? playlist.getItem(index)
			: null;

			if (item != null) {
				if (item.source.isLive()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
							Toast.LENGTH_LONG)
							.show();
				}
				else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
				}
				else {
					// Create an intent for the service
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The item, the playlist folder and the type travel as extras, so the service
					// does not need this activity's playlist.
					intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
					intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
			} else {
				Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to write this playlist to the JSON file. The list is published
	 * through setCurrentPlaylist before startService, so it is in place when the SAVE intent is
	 * delivered.
	 */
	private void savePlaylist() {
		Intent intent =
		new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.action.SAVE", null, this,
			Audio371468_PlaylistManager.class);
		intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371468_playlist.json");

		// Publishes the list that the SAVE action writes out.
		Audio371468_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist shell carrying path, source, modes and id, plus the
	 * resource array ids it needs to fill in the tracks. The manager saves the result and
	 * broadcasts PLAYLIST_EXPANDED; the refresh animation runs until that broadcast or
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent =
			new Intent("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio371468_PlaylistManager.class);

		// Configure the playlist builder
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio371468/playlist_839204_417767_371468";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		// The same id the in-memory build in onCreate uses, so a list built either way carries
		// this activity's class name.
		expander.playlistId = getClass().getName();

		// Provide the playlist manager with the playlist
		Audio371468_PlaylistManager.setCurrentPlaylist(expander.build());

		// Provide resource ids so that the playlist manager can expand the playlist
		intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio371468_track_files);
		intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio371468_track_titles);
		intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio371468_track_descriptions);
		intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio371468_track_types);

		// Provide the playlist name
		intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.FILENAME", "Audio371468_playlist.json");

		// Save the file after expanding it
		intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service
		startService(intent);

		// Make the refresh action show progress
		startRefreshAnim();
	}

	/**
	 * This setter and the two below look their view up lazily and cache it. playTrack and onStop
	 * reset trackTitleView so the title view is found again.
	 */
	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTimeText);
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(totalTimeText);
	}

	/**
	 * statusText is recorded even when the view cannot be found, because the receivers compare
	 * against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();

		// Play installs this playlist in the service and plays the current index, or 0 when there
		// is no playlist. Pause and stop only send the service's action, and nothing is sent while
		// the service is unbound.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);

				intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this list it moves tracks itself. Otherwise only the local
			// cursor moves and the rows are redrawn, and nothing plays.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between two states, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
			// then back to OFF, each change with a toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	/**
	 * Creates the adapter on the first call and later only gives it the new playlist. It scrolls
	 * to the saved listIndex, then consumes any pending auto play. Both a null recyclerView and a
	 * missing playlist or service are tolerated.
	 */
	private void setupRecycler() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			final int rowLayoutId = R.layout.audio_list_row_audio371468;
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this, this, playlist,
					rowLayoutId));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Reads the activity's own preferences, where savePlaybackPrefs stores the first fully
		// visible row.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// A pending auto play starts a track only if the service is stopped or is paused on
		// a different playlist, so playback of this list that is already running is not restarted.
		// The request is consumed either way.
		if (playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: auto play starts only if the service is stopped
			// or paused on another list, and the request is cleared even when nothing starts.
			if (autoPlayTrack >= 0) {
				boolean match = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !match))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlay = false;

			} else if (autoPlay) {
				boolean match = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !match))
					playTrack(0);

				autoPlay = false;
			}
		}
	}

	/**
	 * Moves this playlist's cursor, then plays the track if both the adapter item and the service
	 * exist. The first play also binds the service with the same intent. Without an item or a
	 * service only the cursor moves.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent =
					new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
			intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", index);

			startService(intent);
			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView = null;

			// The play intent doubles as the bind intent. bindRequested is set first so onStart
			// does not bind a second time.
			if (serviceBound == false) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlaybackUi();
		}
	}

	/**
	 * Exactly one of play and pause is visible. Example: the service playing another list gives
	 * playing=false, so play shows.
	 */
	private void updatePlayButtons(boolean playing)
	{
		// The pause button is shown only while this playlist is playing
		if (playing && isPlayingPlaylist())
			playing = true;
		else
			playing = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (playing == true)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playing == true)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True whenever the service's playlist matches this one, whether the service is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean result = false;

		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist()))
				result = true;
		}

		return result;
	}

	/**
	 * Applies the mode to both lists and reshuffles the local one. The service's list is
	 * reshuffled only when there is no local list or hasSameOrder reports a different order.
	 * Switching to SEQUENTIAL only sets the mode. The mode is then persisted and shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// after this call.
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Pushes the mode to the service and the local list, redraws the icon and persists it. A null
	 * or empty toastMsg, as the options menu passes, suppresses the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator =
			(ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			// Shuffle on only retints the indicator in the active colour and keeps its current
			// drawable; the other modes restore the shuffle drawable with the inactive tint.
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));

				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));

				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator =
			(ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			// ONE_TRACK swaps to the repeat-one drawable. ALL_TRACKS and OFF use the plain repeat
			// drawable, told apart only by the active or inactive tint.
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));

				repeatIndicator.setColorFilter(ThemeUtils
					.getThemeColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_one_black_24dp));

				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));

				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIndicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));

				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	protected LinearLayoutManager layoutManager;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: views and listeners come first, then restored state, then the
		// auto-play decision, then the playlist source, which may call setupRecycler and so needs
		// recyclerView and layoutManager ready.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio371468_activity_title);

		// The stub is replaced by the music_controls layout. With NO_ID the inflated root keeps
		// the id from its own layout, and the stub is hidden if inflation yields no view.
		ViewStub controlsContainer = (ViewStub) findViewById(R.id.music_controls);
		if (controlsContainer != null) {
			controlsContainer.setLayoutResource(R.layout.music_controls);
			controlsContainer.setInflatedId(View.NO_ID);

			if (controlsContainer.inflate() == null) {
				controlsContainer.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prev = (ImageButton) findViewById(R.id.prev);

		if (prev != null)
			prev.setOnClickListener(this);

		ImageButton next = (ImageButton) findViewById(R.id.next);

		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle =
			(ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat =
			(ImageButton) findViewById(R.id.indicator_repeat);

		if (repeat != null)
			repeat.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppInfoHelper.getAppNameResId(this);

		boolean showingInfo = false;
		// Restores the dialog, title and refresh state written by onSaveInstanceState; the keys
		// must match there. showingInfo records that an info fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// A track requested by the launching intent. Combined with autoPlay below, only a
			// fresh launch that did not come from a notification may start playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is idle an expandable list is loaded from its file, and any other list
		// is built from the resource arrays and shown at once. When it is busy, the list arrives
		// later through a broadcast.
		if (Audio371468_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio371468_track_types,
				R.array.Audio371468_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: recreated while an info dialog or fetch was open gives a max age of 0;
				// otherwise the saved file may be up to one day old.
				boolean autoAge = !showingTrackInfo && !showingInfo;
				loadPlaylist(autoAge ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio371468/playlist_839204_417767_371468";

				// Fill in the playlist
				expander = expander.withTracks(
					this,
					R.array.Audio371468_track_files,
					R.array.Audio371468_track_titles,
					R.array.Audio371468_track_descriptions,
					R.array.Audio371468_track_types);

				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.playlistId = getClass().getName();

				// Now build the populated playlist
				playlist = expander.build();

				// The in-memory list is shown at once, without waiting for any broadcast.
				setupRecycler();
			}
		}
		else {

			// On a fresh start expandability is recomputed, since no saved state supplies it; the
			// refresh animation shows while the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio371468_track_types,
					R.array.Audio371468_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio371468_PlaylistManager.isExpanding(this)) {
				startRefreshAnim();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);//Suggesting that hardware keys control music volume

		LinearLayout adContainer =
			(LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adContainer);

		// Remember the current display rotation
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			lastRotation = rotation;
		}

		// -1 derives colours from the theme until onToolbarSwatchReady supplies a primary colour.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContainer =
			(LinearLayout) findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adContainer);
	}

	/**
	 * The share item is pinned to the action bar or removed according to shareMenuEnabled. The
	 * refresh item is kept only when needRefreshAction is set, and a refresh animation deferred by
	 * startRefreshAnim starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareMenuItem =
			menu.findItem(R.id.share);

		// Check if there is a share menu item available
		if (shareMenuItem != null)
		{
			// Determine if the menu should show the share button
			if (shareMenuEnabled)
			{
				// Show the shared menu item in the action bar
				shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
			else
			{
				// Remove the share menu item
				menu.removeItem(R.id.share);
			}
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnim();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	private boolean configChanging;

	/**
	 * Cancels any info loader and drops the service reference; unbinding and receiver cleanup
	 * already happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Stores the first fully visible row (0 when none is) for setupRecycler to scroll back to,
	 * plus the player state and current track. It runs in onPause and before a refresh.
	 */
	private void savePlaybackPrefs() {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPrefs();

		configChanging = false;
	}

	/**
	 * Until the menu is built, refreshMenuItem is null and the request is only remembered in
	 * startProgressWhenReady. Expanding the item's action view shows the progress.
	 */
	private void startRefreshAnim() {
		startProgressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	private void stopRefreshAnim() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		String toastMsg = null;
		boolean handled = false;

		// Repeat entries need a playlist. Shuffle entries never set handled, so
		// super.onOptionsItemSelected also sees them.
		switch (id) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, toastMsg);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMsg);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMsg);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMsg);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMsg);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The service's now-playing text is used unless it is empty or equal to R.string.no_track,
		// with the current item's URI appended when shown. Without a track in the service, the
		// local current item is formatted. Any empty result falls back to the app name.
		case R.id.share:
			// get current track info
			String trackTitle;
			String shareText = "";
			AudioItem currentItem;

			if (audioService != null && audioService.hasTrack()) {
				trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null &&
					trackTitle.length() > 0 &&
					trackTitle.equals(getString(R.string.no_track)) == false) {

					shareText = getString(R.string.listening_to, trackTitle);
				}

				currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.showsUri()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += currentItem.uri;
				}
			} else if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1)
					shareText = buildTrackText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				String appName = AppInfoHelper.getAppName(this, appNameId);

				shareText = getString(R.string.listening_to, appName);
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT,
				shareText);

			startActivity(sendIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
					null, this, audioService.getClass()));
			}
			handled = true;
			break;

		// Saves the list position first, because the rebuilt playlist replaces the adapter
		// contents.
		case R.id.refresh:
			savePlaybackPrefs();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	// Fills the track info fields shown by the track info dialog
	private void applyTrackInfo(AudioItem item, LoadResult loadResult) {
		String shoutcastInfo;
		// Metadata is used only when the result is non-null and not the shared emptyMetadata
		// instance, compared by identity. Example: item "Radio" and song title "Tune" give
		// "Radio", two line separators, then "Tune".
		if (loadResult != null && loadResult != LoadResult.emptyMetadata()) {
			String sep = System.getProperty("line.separator");
			trackInfoTitle = loadResult.getSongTitle().length() > 0
				? item.title + sep + sep + loadResult.getSongTitle()
				: item.title;

			// Any nonzero online counts as online.
			int statusId = (loadResult.online != 0) ? R.string.metadata_status_online
				: R.string.metadata_status_offline;

			// Five lines joined by the system line separator: status, current and unique
			// listeners, peak, maximum and bitrate.
			shoutcastInfo = getString(statusId) + sep
				+ getString(R.string.metadata_current_listeners,
					loadResult.currentListeners, loadResult.uniqueListeners) + sep
				+ getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + sep
				+ getString(R.string.metadata_max_listeners, loadResult.maxListeners) + sep
				+ getString(R.string.metadata_bitrate, loadResult.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always emptied here, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the loader state at once, then removes the progress dialog, fills the fields, resets
	 * the scroll and shows the info dialog in a posted runnable, so loader callbacks never touch
	 * dialogs directly.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(item, loadResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	// Moves the service onto the given playlist, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Installs newPlaylist in the service and carries over the service's current track and
		// playback state, unless the service holds a different, non-matching list, which is then
		// left in place.
		if (audioService != null && newPlaylist != null) {
			Playlist playlistOld = audioService.getPlaylist();
			if (playlistOld != null) {
				Playlist.prepare();

				// Both callers have already assigned newPlaylist to the playlist field, so this
				// compares the service's list with the new one.
				if (!playlistOld.isEqualTo(playlist)) {
					// The service is on an unrelated list: return without installing, so its
					// playback is not redirected.
					if (!playlistOld.matches(newPlaylist))
						return;

					// Example: the service's list has index 3, but its item differs from the
					// service's current item, so the track is searched in the new list, first by
					// item and then by URI for retitled tracks.
					int index = playlistOld.getCurrentIndex();

					// Find the currently playing track in the new list
					if (index == -1 || !AudioItem.areSame(playlistOld.getItem(index),
						audioService.getCurrentItem())) {

						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							index = newPlaylist.indexOf(item);

							if (index == -1) {
								// Handle tracks whose names have changed but where the URI is identical
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new list takes over the service's playback state even when no matching track
				// was found.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu item ids carry the playlist position set in onCreateContextMenu, and the group
		// id carries the action.
		int position = item.getItemId();
		RecyclerView.Adapter adapter;
		Intent intent = null;

		// A position of -1 marks an item not added by onCreateContextMenu, so super handles it.
		if (position == -1)
			return super.onContextItemSelected(item);

		switch(item.getGroupId()) {
		// Each ringtone-type action needs the write-settings grant first: with it the storage step
		// runs, and without it the settings prompt comes first and later resumes the storage step.
		case MENU_GROUP_RINGTONE:
			if (ringtoneEnabled) {
				if (canWriteSettings())
					runStorageAction(PERM_RINGTONE_STORAGE, position);
				else
					runSettingsAction(PERM_RINGTONE_STORAGE, position);
			}
			break;

		case MENU_GROUP_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings())
					runStorageAction(PERM_NOTIFICATION_STORAGE, position);
				else
					runSettingsAction(PERM_NOTIFICATION_STORAGE, position);
			}
			break;

		case MENU_GROUP_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings())
					runStorageAction(PERM_ALARM_STORAGE, position);
				else
					runSettingsAction(PERM_ALARM_STORAGE, position);
			}
			break;

		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						String shareText = buildTrackText(audioItem);

						if (shareText.length() == 0) {
							String appName = AppInfoHelper.getAppName(this, appNameId);

							shareText = getString(R.string.listening_to, appName);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT,
							shareText);
					}
					else {
						Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// With the cache service bound the call is direct; otherwise a DELETE intent starts
		// AudioCacheService with the URI.
		case MENU_GROUP_DELETE_FILE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
					} else {
						intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;

		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					audioItem.source.isLive();
					// Showing the progress dialog triggers onPrepareDialog, which starts the
					// loader for pendingItem.
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Only playable, non-live items are downloaded. This download does not start playback
		// afterwards.
		case MENU_GROUP_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null && audioItem.isPlayable()
					&& audioItem.source.isLive() == false) {

					if (cacheService != null) {
						cacheService.download(audioItem.uri);
					} else {
						intent = new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", false);

						startService(intent);
					}
				}
			}
			break;

		case MENU_GROUP_PLAY_NOW:
		case MENU_GROUP_PLAY_NEXT:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case MENU_GROUP_PLAY:
			// Download the track, then start playing it
			if (playlist != null) {
				// Builds a play PendingIntent for this position, including a nested PendingIntent
				// that reloads the playlist file, and hands it to the cache service with the
				// download. A bound service gets it directly, an unbound one through a DOWNLOAD
				// intent.
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null && audioItem.isPlayable()
					&& audioItem.source.isLive() == false) {

					// Each PendingIntent gets its own request code from PendingIntentIds.
					// PendingIntents that differ only in extras would otherwise resolve to the
					// same one and carry the first one's extras.
					int requestCode = PendingIntentIds.next();
					String trackName = audioItem.title;

					Intent autoplayIntent = new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.PLAY",
						null, this, AudioService.class);
					autoplayIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TRACK_INDEX", position);
					autoplayIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						autoplayIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_ID", playlist.id);

					autoplayIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_MANAGER_PREFIX",
						Audio371468_PlaylistManager.getPrefix());

					if (trackName != null && !trackName.isEmpty())
						autoplayIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.TITLE", trackName);

					Intent playlistIntent =
						Audio371468_PlaylistManager.createLoadIntent(this,
							"Audio371468_playlist.json");

					// This nested PendingIntent draws its own request code, so it cannot match the
					// play PendingIntent that holds it.
					autoplayIntent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, PendingIntentIds.next(), playlistIntent, 0));
					PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
					if (playIntent != null) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri, false, true, playIntent);
						} else {
							intent =
								new Intent("com.PelnoNia.DJHappyAjalahMp3.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY", true);
							intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;

		case MENU_GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				// Pause, stop and rewind act on the service only when it holds this list and the
				// position is its current track.
				if (playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {

					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {

					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

		// Rewinding the current track of this list seeks the service to 0 and also clears its
		// cached progress. For any other row only the cached progress is cleared, and only while
		// the cache service is bound.
		case MENU_GROUP_SET_PROGRESS_TO_START:
			if (audioService != null && playlist != null) {
				boolean updateAdapter = false;

				if (playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {

					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress2(playlist.getUri(position), 0);
					updateAdapter = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(position), 0);
					updateAdapter = true;
				}

				// Redrawn because rows show cached progress.
				if (updateAdapter) {
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Needs a bound cache service; unlike download and delete there is no intent fallback.
		case MENU_GROUP_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
					cacheService.cancelDownload(audioItem.uri);
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group reports true, including those whose action was switched off or found
		// no playlist.
		return true;
	}

	/**
	 * Checks the current shuffle and repeat entries from the stored modes each time the menu
	 * opens, so they reflect changes made through the indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem =
			menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				menuItem = subMenu.findItem(getShuffleMode() ==
					Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem =
			menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId;
				switch (mode) {
				case OFF:
					resId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;

				default:
					resId = R.id.repeat_mode_off;
					break;
				}

				menuItem = subMenu.findItem(resId);

				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds to the player service with a START action unless a bind already exists or is in
		// flight.
		if (serviceBound == false && bindRequested == false) {
			// Now bind to the player service
			bindRequested = true;
			Intent intent =
					new Intent("com.PelnoNia.DJHappyAjalahMp3.audio.action.START",
						null, this, AudioService.class);
			intent.putExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (cacheBound == false)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start pairs with one stop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED");

			filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED");
			filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED");
			filter.addAction("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR");

			// Set the intent category to default
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR");

			// Set the intent category to default
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Create a new broadcast filter
			IntentFilter filter = new IntentFilter(
				"com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.ERROR");

			// Set the intent category to default
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Instantiate a new receiver
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs after the binds are requested but possibly before the service connects, when it
		// shows the idle no-track state.
		refreshPlaybackUi();
	}

	private void refreshPlaybackUi() {

		// Update the seek bar length and playback position
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The seek bar is looked up again on each call, because onStop nulls it.
		if (seekBar == null)
			return;

		// Without the service, or with the service on another list, the bar resets to idle:
		// disabled, 0:00 / 0:00, no-track title, no blinking.
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack() == true) {
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when none is shown yet or it reads no-track, so a title
			// set by a broadcast is kept.
			if (trackTitleView == null || statusText == null ||
				statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int seekPosition = audioService.getPosition();
			String currentTimeText;
			// -1 means the position is unknown and shows as 0:00; duration works the same below.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				currentTimeText = TimeFormat.format(seekPosition);
			} else {
				seekBar.setProgress(0);
				currentTimeText = "0:00";
			}

			setCurrentTimeText(currentTimeText);

			int duration = audioService.getDuration();
			String totalTimeText = "0:00";
			if (duration != -1)
				totalTimeText = TimeFormat.format(duration);

			setTotalTimeText(totalTimeText);

			// Starts the once-a-second progressUpdater, which posts itself again only while
			// playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else
			seekBar.setProgress(0);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, and only when the service holds this list; the time text
				// follows the thumb in either case.
				if (fromUser && audioService != null) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormat.format(progress));
				}
			}
		});

		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Polls the service position every second while playing and stops scheduling itself once
	 * playback is no longer active.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} else {
					// A -1 position is passed through; SeekBar clamps it to its minimum, and the
					// text shows 0:00.
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				//playback could have paused by now so check again
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on every stop, unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio371468_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The warm task is cancelled before the cache service unbinds, since its loop calls that
		// service.
		if (cacheWarmTask != null) {
			cacheWarmTask.cancel(true);
			cacheWarmTask = null;
		}

		if (cacheBound == true) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound == true) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (blinker != null) {
			blinker.stop();
		}

		// View references are dropped so the next start looks the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnim();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// TrackInfoScrollY is not written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so playback of another
	 * list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the playlist is not the same as that which is playing, just return
			if (isPlayingPlaylist() == false)
				return;

			// valueOf on the state extra picks the UI case. Each case sets the play or pause
			// buttons and the blink, and the list is redrawn afterwards so rows can show the new
			// state.
			if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent
					.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.STATE");

				intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.PLAYER_TYPE", 0);

				// Update the UI based on the current state
				switch (AudioService.PlaybackState.valueOf(playbackState)) {
				// While preparing, the pause button shows and the position resets before any audio
				// starts.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayButtons(true);
					stopBlink();

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlaybackUi();

					updatePlayButtons(true);
					stopBlink();
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);

					setCurrentTimeText("0:00");
					updatePlayButtons(false);
					stopBlink();

					// On stop the title is blanked unless it already reads no-track.
					if (statusText != null &&
						statusText.equals(getString(R.string.no_track)) == false) {

						setTrackTitle("");
					}
					break;

				case Paused:
					updatePlayButtons(false);

					if (blinker != null)
						blinker.start();
					break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.PelnoNia.DJHappyAjalahMp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}

			} else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the now playing text
				String nowPlayingText = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string. Non-empty text received while the
				// service is stopped and a real title is shown is blanked instead.
				if (nowPlayingText != null &&
					nowPlayingText.length() != 0) {

					if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getPlaybackState();
						if (playbackState == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {

							nowPlayingText = "";
						}
					}
				} else
					nowPlayingText = getString(R.string.no_track);

				setTrackTitle(nowPlayingText);
			}
			else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.PelnoNia.DJHappyAjalahMp3.broadcast.ERROR".equals(action)) {
				// Display the error message text
				String errorMessage = intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.extra.ERROR_MESSAGE");

				// Error text replaces the track title; a missing message leaves the title
				// unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.PelnoNia.DJHappyAjalahMp3.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Takes finished playlist manager work. A loaded or expanded list replaces the current one
	 * with the stored modes kept, is synced to the service and rebound to the adapter. A missing
	 * file triggers expansion, and an expansion error ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no list or one
				// matching the old list.
				boolean wasPlaying = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Save the existing repeat mode and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The stored modes override whatever modes the loaded file carried.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist
				Playlist loadedPlaylist = Audio371468_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupRecycler();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the loaded list back, now carrying the stored modes.
					savePlaylist();
					// The service is moved onto the new list even after syncServicePlaylist
					// returned early for a non-matching list.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null)
									blinker.start();
							}
						}
					}
				}
			}
			else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// The playlist needs to be created
				expandPlaylist();

			}
			else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same sequence as PLAYLIST_LOADED, without the save and the UI refresh, since
				// expansion already saved the file.
				boolean wasPlaying = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// Save the existing repeat mode and shuffle mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist
				Playlist loadedPlaylist = Audio371468_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupRecycler();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

				}

				// Ends the animation even when no expanded list could be read.
				stopRefreshAnim();
			} else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.PelnoNia.DJHappyAjalahMp3.Audio371468.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
					intent.getStringExtra("com.PelnoNia.DJHappyAjalahMp3.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Only expansion errors change the UI, by ending the refresh animation that
					// expandPlaylist started.
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnim();
						break;
					default:
						// Ignore the other cases
						break;
					}
				}
			}
		}
	}

	/**
	 * AsyncTask that brings the cache status of the playlist items up to date.
	 */
	final class CacheWarmTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be set before execute; every service and playlist access in doInBackground goes
		 * through it.
		 */
		Audio371468 owner;

		@Override
		protected Boolean doInBackground(Object[] params) {
			final Playlist playlist = owner.playlist;
			boolean playlistModified = false;

			// With no playlist or no cache service nothing is checked and the result is false.
			if (playlist != null && owner.cacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownload();

				if (owner.audioService != null) {
					final boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// The current item only counts when the service holds this playlist; otherwise
					// items are compared with AudioItem.empty().
					AudioItem expected = samePlaylist
						? owner.audioService.getCurrentItem()
						: AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							final String uriString = item.uri;

							final boolean isCurrentItem = item.isSameAs(expected);

							// Only items that isDownloaded reports are reconciled here; the
							// current-item check below runs for every item.
							if (owner.cacheService.isDownloaded(uriString)) {
								final CacheItem cacheItem = owner.cacheService.getCacheItem(uriString);

								// Entries marked downloaded lose that mark when caching is off or the
								// cached file is gone.
								if (cacheItem.downloaded) {
									// Example: an entry flagged downloaded whose file was deleted,
									// or with caching off, loses the flag and the list is redrawn.
									if (!(cacheEnabled && owner.isCachedFilePresent(cacheItem.path))) {
										owner.cacheService.setDownloaded(uriString, false);
										playlistModified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An entry in state DOWNLOADED without the flag gains it when
									// its file exists, and otherwise resets to NONE.
									if (cacheEnabled && owner.isCachedFilePresent(cacheItem.path)) {
										owner.cacheService.setDownloaded(uriString, true);
									} else {
										owner.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}
									playlistModified = true;
								}

								// Start queued downloads, reset stale playing states
								final CacheItem.CacheState status = cacheItem.state;
								// With auto download on, queued entries start downloading, but
								// only playable, non-live items.
								if (autoDownload &&
									status == CacheItem.CacheState.QUEUED) {

									if (item.isPlayable() &&
										!item.source.isLive())
										owner.cacheService.download(item.uri);

								}
								else if ((status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) &&
									(samePlaylist == false ||
									isCurrentItem == false)) {

									// A PLAYING or STREAMING mark on any item other than the
									// service's current one is stale and becomes STOPPED.
									owner.cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
									playlistModified = true;
								}
							}

							// Check the status of the item if it is the currently playing item
							if (samePlaylist && isCurrentItem) {
								// The current item's state follows the service: PLAYING or
								// STREAMING while playing, PAUSED while paused. A stopped service
								// leaves it unchanged.
								CacheItem.CacheState state;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!owner.audioService.isPaused())
										continue;
									state = CacheItem.CacheState.PAUSED;
								}
								owner.cacheService.setStatus(uriString, state);
								playlistModified = true;
							}
						}
					}
				} else {
					// Without the player service only download marks are reconciled; items that
					// already agree with their files are skipped with continue and do not count as
					// modified.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							final String uriString = item.uri;

							if (owner.cacheService.isDownloaded(uriString)) {
								final CacheItem cacheItem = owner.cacheService.getCacheItem(uriString);

								if (cacheItem.downloaded) {
									if (cacheEnabled && owner.isCachedFilePresent(cacheItem.path))
										continue;
									owner.cacheService.setDownloaded(uriString, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && owner.isCachedFilePresent(cacheItem.path)) {
										owner.cacheService.setDownloaded(uriString, true);
									} else {
										owner.cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
									}
								}
								playlistModified = true;
							}
						}
					}
				}
			}

			// True when any cache state changed, which makes onPostExecute redraw the rows.
			return new Boolean(playlistModified);
		}

		@Override
		protected void onCancelled() { }

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread after the background pass; a cancelled task or an unchanged
			// cache skips the redraw.
			if (!isCancelled() && result && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
