/*
 * Runs playlist loading, expanding and saving as queued background jobs, one at a time, and
 * reports each outcome through local broadcasts. Each job first records a status in private shared
 * preferences so other components can poll it through readStatus and its helpers. A load reads a
 * file into the static current playlist; an expand rebuilds that current playlist from
 * string-array resources and may then save it; a save writes the current playlist to a private
 * file. Cancel intents are caught in onStartCommand before queueing, so they can interrupt the job
 * that is running.
 */
package com.dorrivan.aghani7;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio510243_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and read by callers outside the service; set after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;
	// Actions that we expect to receive by intent:
	private static final String ACTION_PREFIX = "com.dorrivan.aghani7.Audio510243.PlaylistManager.";
	/**
	 * Broadcast actions reuse the action prefix, so receivers filter on the same namespace as
	 * requests.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX;
	private static final String ACTION_LOAD = ACTION_PREFIX + 
			"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + 
			"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + 
			"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + 
			"action.CANCEL";

	// Actions that we can broadcast to indicate progress: 
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + 
			"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + 
			"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + 
			"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + 
			"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + 
			"broadcast.ERROR";

	// Intent extras used:
	private static final String EXTRA_PREFIX = "com.dorrivan.aghani7.PlaylistManager.extra.";
	/**
	 * Extras use their own prefix, which differs from the action prefix.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	// The following extras are only for internal use.
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + 
			"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + 
			"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
			"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
			"TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
			"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + 
			"MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + 
			"PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + 
			"STATUS";

	// Store service status in a shared preferences file:
	private static final String MY_PREFS = ACTION_PREFIX.substring(0, 
			ACTION_PREFIX.length() - 1);
	/**
	 * Key under which setStatus stores the status name, in a preferences file named after the
	 * action prefix without its trailing dot.
	 */
	private static final String MY_PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the stored status for this instance; broadcasts read it to report why a job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.Store playlistStore;
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Once set, it stays true for this instance, so every intent still queued behind a cancel ends
	 * as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio510243_PlaylistManager() {
		super("Audio510243_PlaylistManager");
	}
	
/************** Client access methods for Activities or Services ********************************************************/
/************************************************************************************************************************/
	static Intent buildLoadIntent(Context context, String filename) {
		Intent serviceIntent;
		serviceIntent = new Intent(ACTION_LOAD, null, context, 
															Audio510243_PlaylistManager.class);
		// Max age 0 turns off the staleness check in loadPlaylist; without this extra the load
		// defaults to 24 hours.
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// Max age = 0 means don't check age
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return serviceIntent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; otherwise it maps the enum name written by
	 * setStatus back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences preferences;
		String statusString;
		PlaylistStatus status;
		
		status = PlaylistStatus.UNKNOWN;
		preferences = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(MY_PREF_STATUS)))  {
			statusString = preferences.getString(MY_PREF_STATUS, status.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * These checks read the shared preference rather than a live instance, so they work without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper serviceContext) {
		PlaylistStatus status;
		boolean answer;
		
		status = readStatus(serviceContext);
		answer = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return answer;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper serviceContext) {
		PlaylistStatus status;
		boolean answer;
		
		status = readStatus(serviceContext);
		answer = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return answer;
	}
	
	static boolean isExpanding(ContextWrapper serviceContext) {
		PlaylistStatus status;
		
		status = readStatus(serviceContext);
		return (status == PlaylistStatus.EXPANDING);
	}


/*********** Private methods *******************************************************************************************/
/************************************************************************************************************************/
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void setStatus (PlaylistStatus newStatus) {
		SharedPreferences preferences;
		SharedPreferences.Editor prefEditor;
		
		// Sets the in-memory field before persisting, so a broadcast sent right after a status
		// change carries the new name.
		status = newStatus;
	    preferences = this.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
	    if (preferences != null) {
	    	prefEditor = preferences.edit();
			if (prefEditor != null) {
				prefEditor.putString(MY_PREF_STATUS, status.name());
				// commit writes synchronously, so a caller reading the status afterwards sees this
				// value.
				prefEditor.commit();
			}
	    }
	}

	/**
	 * Either argument may be null and is then left out of the broadcast; the status extra tells
	 * the receiver which step failed.
	 */
	private void broadcastError(String filename, String playlistMD5) {
		Intent intent;

		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Error status:
		intent.putExtra(EXTRA_STATUS, status.name());

		// Maybe filename:
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		// Maybe current playlist id:
		if (playlistMD5 != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistMD5);
		
	    broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		// This runs on the main thread while a queued job may be running on the worker thread.
		// That is why a cancel takes effect at once instead of waiting its turn in the queue.
		if ((intent != null) && (ACTION_CANCEL.equals((action = intent.getAction())))) {
			// User is cancelling. Cause the current task and all remaining tasks to return
			// as "cancelled" right away, then stop the service.
			cancelled = true;
			// Mark the running work as cancelled:
			if (playlistStore != null) {
				// Marking the store cancelled lets a load in progress report isCancelled, which
				// onHandleIntent checks after loadPlaylist returns.
				playlistStore.state = Playlist.Store.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			 }
			stopSelf();
		}
		// The cancel intent is still passed to the superclass and queued, and onHandleIntent
		// ignores it there.
		return (super.onStartCommand(intent, flags, startId));
	}
	
	@Override
	public void onDestroy() {
		// A running save is not marked cancelled when the service is destroyed; a pending or
		// running load is.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) && 
				((playlistStore.state == Playlist.Store.State.PENDING) ||
				 (playlistStore.state == Playlist.Store.State.RUNNING))) {
				playlistStore.state = Playlist.Store.State.CANCELLED;
			}
		}
		// The expander is cancelled in any status, but only while it is pending or running.
		if ((playlistExpander != null) &&
			((playlistExpander.state == Playlist.Expander.State.PENDING) ||
			 (playlistExpander.state == Playlist.Expander.State.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		// A null intent does nothing.
		if (intent == null) {
			// At the moment I don't have to handle this case
		} else {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename;
				
				filename = intent.getStringExtra(EXTRA_FILENAME);

				// Load playlist. If any error, status is set inside the called method:
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 
						1000L);
				Playlist playlist;
				
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (! "".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a playlist returned just
					// before a cancel is dropped and the current playlist is kept.
					if (cancelled || 
							((playlistStore != null) && (playlistStore.isCancelled()))||
							((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
							    // Notify everyone the playlist has been loaded:
			            		Intent intentNotify = new Intent();
			            		intentNotify.setAction(BROADCAST_LOADED);
			        			intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
			            		// The static current playlist is replaced before the broadcast is
			            		// sent, so receivers that call getCurrentPlaylist see the new one.
			            		Audio510243_PlaylistManager.setCurrentPlaylist(playlist);
		            			intentNotify.putExtra(EXTRA_FILENAME, filename);
		            			intentNotify.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			                    broadcastManager.sendBroadcast(intentNotify);
							}
						} else {
		            		// Not-loaded carries the status left by loadPlaylist: NOT_FOUND, STALE
		            		// or ERROR_LOADING. If the store failed without an exception, it is
		            		// still LOADING.
		            		Intent intentNotify = new Intent();
		            		intentNotify.setAction(BROADCAST_NOT_LOADED);
		        			intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
		        			intentNotify.putExtra(EXTRA_STATUS, status.name());
		        			intentNotify.putExtra(EXTRA_FILENAME, filename);
		                    broadcastManager.sendBroadcast(intentNotify);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist, currentPlaylist;
				
				String currentPlaylistMD5;
				int files_res_id, titles_res_id, 
					    descriptions_res_id, track_types_res_id;
				String filename;
				String[] files, titles, descriptions, track_types;
				Resources resources;
				boolean save;
				
				playlist = null;
				
				// Expanding works on the current playlist; without one it reports ERROR_EXPANDING
				// with neither a filename nor an id.
				currentPlaylist = Audio510243_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					currentPlaylistMD5 = currentPlaylist.playlistId;
					// Missing resource-id extras default to 0.
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces save off. A null filename with the save flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					save = ("".equals(filename))? 
								false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This early return skips the whole expansion if a cancel has already arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
						return;
					} else {
						if ((resources = this.getResources()) != null) {
							// Recreate a playlist object in memory with all the attributes of the old one:
							playlistExpander = new Playlist.Expander(currentPlaylist.playlistId, 
																currentPlaylist.title);
							if (playlistExpander != null) {
								files = resources.getStringArray(files_res_id);
								titles = resources.getStringArray(titles_res_id);
								descriptions = resources.getStringArray(descriptions_res_id);
								track_types = resources.getStringArray(track_types_res_id);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.artist = currentPlaylist.artist;
								playlistExpander.album = currentPlaylist.album;
								playlistExpander.artwork = currentPlaylist.artwork;
								// Expand the playlist from the resource arrays.
								playlist = (playlistExpander.expand(files, titles, descriptions, 
											track_types)).build();
							}
						}
					}
					// The expander may have been cancelled from onStartCommand during expand, so
					// its result is discarded here even if one was built.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistMD5);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
		            		// The old playlist is passed to forgetPlaylist before the new one
		            		// becomes current; loadPlaylist's rememberPlaylist call is the
		            		// counterpart on a load.
		            		AudioService.forgetPlaylist(currentPlaylist);
							if (playlist != null) {
							    // Notify everyone the playlist has been expanded/rebuilt:
			            		Intent intentNotify = new Intent();
			            		intentNotify.setAction(BROADCAST_EXPANDED);
			        			intentNotify.addCategory(Intent.CATEGORY_DEFAULT);
			            		Audio510243_PlaylistManager.setCurrentPlaylist(playlist);
			        			intentNotify.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			                    broadcastManager.sendBroadcast(intentNotify);
							}
							// Save the new playlist into a file, if needed
							if (save) savePlaylist(playlist, filename);
						} else {
							// ERROR_EXPANDING here covers a null result, including the case where
							// getResources returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistMD5);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
				// playlist or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(Audio510243_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

    /**
     * Parse a playlist file from the file system into memory. 
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result;
		long now;
		
		result = null;
		// Stored in the field so onStartCommand and onDestroy can mark this load as cancelled
		// while it runs.
		this.playlistStore = new Playlist.Store();
		
		if (this.playlistStore != null) {
		   try {
				// The time is taken before loading, so the age is measured from when the job
				// started reading.
				now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// A cancelled or failed store returns null without a new status, which leaves it
				// at LOADING.
				if ((this.playlistStore.isCancelled()) || (this.playlistStore.state == Playlist.Store.State.FAILED)) {
					result = null; // cancelled or failed
				} else if ((maxAge > 0) && 
							((now - this.playlistStore.timestamp < 0) || 
							(now - this.playlistStore.timestamp > maxAge))) {
					// File too old:
					result = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					// FRESH is set only when a Playlist object is built from the store.
					result = new Playlist(this.playlistStore, this, (byte) 0);
					setStatus(PlaylistStatus.FRESH);
					 AudioService.rememberPlaylist(result);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other I/O errors.
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		DataOutputStream dos = null;
		IOException caught = null;

		// Invalid input fails fast with a broadcast and never touches the file system.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Copy the playlist into a store, which we'll now use to write it to file.
			playlistStore = new Playlist.Store(playlist);
			if (playlistStore != null) {		
				try {
					// The store is marked RUNNING so onDestroy, which skips stores during SAVING,
					// and onStartCommand can see that a write is in progress.
					playlistStore.state = Playlist.Store.State.RUNNING;
					// openFileOutput writes to the app's private files directory in MODE_PRIVATE,
					// which replaces any existing file of that name.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
							MODE_PRIVATE)));
					playlistStore.write(dos);
					playlistStore.state = Playlist.Store.State.FINISHED;
				} catch (IOException e) {
					caught = e;
					// FINISHED is set only if write returns; any IOException from opening or
					// writing marks the store FAILED.
					playlistStore.state = Playlist.Store.State.FAILED;
				} finally {
					if (dos != null) {
						try {
							// The inner finally makes close run even when flush throws. An
							// exception from either replaces one caught during the write.
							try {
								dos.flush();
							} finally {
								dos.close();
							}
						} catch (IOException e) {
							caught = e;
						}
					}
				}
				// A flush or close failure counts as a failed save even after the store reached
				// FINISHED.
				if (caught != null) {
					caught.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} else {
					setStatus(PlaylistStatus.SAVED);

					Intent intentNotify = new Intent();
				    intentNotify.setAction(BROADCAST_SAVED);
					intentNotify.addCategory(Intent.CATEGORY_DEFAULT);

					intentNotify.putExtra(EXTRA_FILENAME, filename);
					
                    // The saved broadcast names only the file, not the playlist id.
                    broadcastManager.sendBroadcast(intentNotify);
				}
			}
		}
	}

	/**
	 * Exposes the shared action and broadcast prefix to code outside this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
