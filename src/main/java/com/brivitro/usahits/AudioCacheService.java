/*
 * Runs an Android service that owns an audio cache map and turns start commands into work for
 * separate services: FileDownloader fetches audio files, AudioCacheSaver writes the map to a file
 * and AudioCacheLoader reads one back. Those services answer by broadcast, and three inner
 * receivers, registered in onCreate and removed in onDestroy, update each URI's status and cached
 * flag and then re-broadcast the results under AudioCache actions. The savingFile, loadingFile,
 * loadedFile and pendingFile fields let switchTo save the current cache file before it loads
 * another. The load is started from the saver receiver once that save is saved, cancelled or
 * fails. The PlaylistLoader lookups and setters forward to the map and return empty defaults once
 * it is null, and alias methods at the end forward to the same members.
 */
package com.brivitro.usahits;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements PlaylistLoader by delegation: every interface method except setListener forwards to
 * the cache field, which is itself a PlaylistLoader.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
	/**
	 * Set only through setListener and not passed to the map, which keeps its own
	 * ServiceCacheListener or CacheLoadListener.
	 */
	CacheListener listener;
	/**
	 * Name of the cache file whose save is in flight, or empty. Saver replies for any other name
	 * are ignored, and saveCacheFile skips a repeat request for this name.
	 */
	String savingFile;
	boolean saving;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the cache file whose load is in flight, or empty. It plays the same filtering role
	 * for loader replies and loadCache.
	 */
	String loadingFile;
	boolean loading;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * File the current map came from; it is set only when a load reports LOADED, and it is the
	 * file saved by onDestroy and by switchTo before a switch.
	 */
	String loadedFile = "";
	/**
	 * File to load once the running save reports back; empty means nothing is waiting.
	 */
	String pendingFile = "";
	/**
	 * Starts as a fresh map, is replaced by the map a load delivers and becomes null in onDestroy,
	 * which is why the forwarding methods check it.
	 */
	PlaylistLoader cache = new AudioCacheMap();
	private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
	private final Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		IBinder result = new ServiceBinder(this);
		return result;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again after
		// all of them unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		// The field initializer already made a map; it is replaced only when null or the shared
		// DEFAULT_CACHE instance, so the listener below is not attached to the shared default.
		if (cache == null || cache == AudioCacheMap.DEFAULT_CACHE) 
			cache = new AudioCacheMap();
		// Status changes inside the map reach the service through this listener.
		cache.setListener(new ServiceCacheListener(this));
		if (this.downloaderReceiver == null) {
			// Listens for the downloader's four outcomes, which FileDownloaderReceiver turns into
			// map status and AudioCache broadcasts.
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.brivitro.usahits.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.brivitro.usahits.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.brivitro.usahits.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver(this);
			if (this.downloaderReceiver != null) registerReceiver(this.downloaderReceiver, filter);
		}
		if (this.saverReceiver == null) {
			// Saver replies; each one ends the current save and may start the pending load.
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.brivitro.usahits.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.brivitro.usahits.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheService.AudioCacheSaverReceiver(this);
			if (this.saverReceiver != null) {
				registerReceiver(this.saverReceiver, filter);
				this.saving = false;
				this.savingFile = "";
			}
		}
		if (this.loaderReceiver == null) {
			// Loader replies; LOADED carries the new map as a parcelable extra.
			IntentFilter filter = new IntentFilter("com.brivitro.usahits.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.brivitro.usahits.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.brivitro.usahits.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver(this);
			if (this.loaderReceiver != null) {
				registerReceiver(this.loaderReceiver, filter);
				this.loading = false;
				this.loadingFile = "";
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.saving = false;
			this.savingFile = "";
		}
		if (this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loading = false;
			this.loadingFile = "";
		}
		// The receivers are already unregistered at this point, so no SAVED reply for this final
		// save reaches this instance. With loadedFile empty, saveCacheFile does nothing.
		saveCacheFile(loadedFile);
		if (cache != null) cache.setListener(null);
		// From here on, every forwarding method returns its empty default.
		cache = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.brivitro.usahits.AudioCache.action.START")) {
			//Do nothing so far
		}
		else if (action.equals("com.brivitro.usahits.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.brivitro.usahits.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name, for
			// both save and load.
			if (fileName == null || fileName.length() == 0) fileName = "com.brivitro.usahits_cache.dat";
			saveCacheFile(fileName);
		}
		else if (action.equals("com.brivitro.usahits.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.brivitro.usahits.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) fileName = "com.brivitro.usahits_cache.dat";
			loadCache(fileName);
		}
		else if (action.equals("com.brivitro.usahits.AudioCache.action.SET_ITEM")) {
			//Do nothing so far
		}
		else if (action.equals("com.brivitro.usahits.AudioCache.action.DOWNLOAD")) {
			String sourceUri = intent.getStringExtra("com.brivitro.usahits.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.brivitro.usahits.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
			// The overwrite flag only decides whether an existing cached copy short-circuits the
			// request; the downloader itself is always told not to overwrite.
			download(sourceUri, overwrite, autoPlay);
		}
		else if (action.equals("com.brivitro.usahits.AudioCache.action.DELETE")) {
			String sourceUri = intent.getStringExtra("com.brivitro.usahits.extra.FROM_URI");
			deleteCached(sourceUri);
		}
		// With START_NOT_STICKY, Android does not recreate the service after killing it unless new
		// start intents are pending.
		return START_NOT_STICKY;
	}
	
	/**
	 * With a map present, these forwarding methods answer from it. After onDestroy they return
	 * false, CacheItem.empty(), empty strings or CacheState.NONE, and the setters do nothing.
	 */
	@Override
	public boolean contains(String sourceUri) {
		boolean result = false;
		if (cache != null) result = cache.contains(sourceUri);
		return result;
	}
	
	@Override
	public CacheItem getItem(String sourceUri) {
		CacheItem result = CacheItem.empty();
		if (cache != null) result = cache.getItem(sourceUri);
		return result;
	}
	
	@Override
	public String getCacheDirectory() {
		String result = "";
		if (cache != null) result = cache.getCacheDirectory();
		return result;
	}
	
	@Override
	public void setListener(CacheListener listener) {
		// Stores the listener on the service only; the map keeps the listener set in onCreate or
		// after a load.
		this.listener = listener;
	}
	
	@Override
	public boolean isCached(String sourceUri) {
		boolean result = false;
		if (cache != null) result = cache.isCached(sourceUri);
		return result;
	}
	
	@Override
	public void setProgress(String sourceUri, int progress) {
		if (cache != null) cache.setProgress(sourceUri, progress);
	}
	
	@Override
	public void setProgressAndStatus(String sourceUri, int progress, CacheState status) {
		if (cache != null) cache.setProgressAndStatus(sourceUri, progress, status);
	}
	
	@Override
	public CacheState getStatus(String sourceUri) {
		CacheState result = CacheState.NONE;
		if (cache != null) result = cache.getStatus(sourceUri);
		return result;
	}
	
	@Override
	public void setStatus(String sourceUri, CacheState status) {
		if (cache != null) cache.setStatus(sourceUri, status);
	}
	
	@Override
	public String getPath(String sourceUri) {
		String result = "";
		if (cache != null) result = cache.getPath(sourceUri);
		return result;
	}
	
	@Override
	public String getSourceUri(String filename) {
		String result = "";
		if (cache != null) result = cache.getSourceUri(filename);
		return result;
	}
	
	@Override
	public void setPath(String sourceUri, String path) {
		if (cache != null) cache.setPath(sourceUri, path);
	}
	
	@Override
	public String generatePath(String sourceUri) {
		String result = "";
		if (cache != null) result = cache.generatePath(sourceUri);
		return result;
	}
	
	/**
	 * Null or empty names do nothing. With no file loaded, the target is loaded at once. A
	 * different file is kept in pendingFile while the current one is saved, and the saver receiver
	 * loads it after any save outcome. The same file only clears a pending switch.
	 */
	public void switchTo(String file) {
		if (file != null) {
			if (file.length() > 0) {
				if (this.loadedFile == null || this.loadedFile.length() == 0) {
					//No file loaded - try to load the current file
					loadCache(file);
				}
				else {
					if (!file.equals(this.loadedFile)) {
						//Store the file and try saving cache
						this.pendingFile = file;
						// If a save of loadedFile is already running, saveCacheFile skips this
						// call, and the pending load still starts when that earlier save reports
						// back.
						saveCacheFile(this.loadedFile);
					}
					else this.pendingFile = "";
				}
			}
		}
	}

	/**
	 * Only a DOWNLOADING entry gets a CANCEL intent to FileDownloader; QUEUED and all other states
	 * are left alone. The status changes only when a CANCELLED broadcast later reaches
	 * FileDownloaderReceiver.
	 */
	public void cancelDownload(String uri) {
		if (cache != null) {
			if (uri != null) {
				if (uri.length() > 0) {
					CacheState status = cache.getStatus(uri);
					if (status != CacheState.QUEUED) {
						if (status == CacheState.DOWNLOADING) {
							Context context = getApplicationContext();
							Intent cancel = new Intent("com.brivitro.usahits.FileDownloader.action.CANCEL", 
									null, context, FileDownloader.class);
							cancel.putExtra("com.brivitro.usahits.extra.FROM_URI", uri);
							startService(cancel);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true whenever deletion is allowed and the entry is cached, even when the stored path
	 * is null or empty and nothing is removed.
	 */
	public boolean deleteCached(String uri) {
		boolean result = false;
		if (cache != null) {
			if (uri != null) {
				if (uri.length() > 0) {
					// Deletion is gated by the same CacheSettings flag that gates downloads.
					if (CacheSettings.isDownloadAllowed()) {
						if (cache.isCached(uri)) {
							result = true;
							String filename = cache.getPath(uri);
							if (filename != null) {
								if (filename.length() > 0) {
									// An existing file goes to FileDeleteTask with a
									// FileDeleteCallback for this URI and path. A file that is
									// already gone only has its entry marked uncached and READY.
									if ((new File(filename).exists())) {
										FileDeleteCallback delete = new FileDeleteCallback(this, uri, filename);
										new FileDeleteTask(delete).execute(filename);
									}
									else {
										cache.setCached(uri, false);
										cache.setStatus(uri, CacheState.READY);
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when an existing cached copy was reported or a download was started. Returns
	 * false when the map is gone, the URI is null or empty, or downloads are not allowed.
	 */
	public boolean download(String uri, boolean overwrite, boolean autoPlay) {
		boolean result = false;
		if (cache != null) {
			if (uri != null) {
				if (uri.length() > 0) {
					//A cached file that still exists is reported instead of downloaded again
					if (!overwrite && cache.isCached(uri)) {
						String filename = cache.getPath(uri);
						// If the recorded file has vanished, control falls through and the URI is
						// downloaded again, subject to the settings check.
						if ((new File(filename)).exists()) {
							cache.setStatus(uri, CacheState.READY);
							//Might have to do something about the autoplay here
							Intent downloaded = new Intent();
							downloaded.setAction("com.brivitro.usahits.AudioCache.broadcast.ALREADY_IN_CACHE");
							downloaded.addCategory(Intent.CATEGORY_DEFAULT);
							downloaded.putExtra("com.brivitro.usahits.extra.FROM_URI", uri);
							downloaded.putExtra("com.brivitro.usahits.extra.TO_PATH", filename);
							downloaded.putExtra("com.brivitro.usahits.extra.AUTOPLAY", autoPlay);
							sendBroadcast(downloaded);
							return true;
						}
					}
					//Check that download is allowed
					if (CacheSettings.isDownloadAllowed()) {
						// Marked QUEUED before the downloader starts. FileDownloaderReceiver then
						// moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, and
						// cancelDownload ignores it until it reaches DOWNLOADING.
						cache.setStatus(uri, CacheState.QUEUED);
						//Download and cache as a file
						//Make sure whole directory exists
						new File(cache.getCacheDirectory()).mkdirs();
						// A fresh path is generated and stored on every download, so TO_PATH below
						// reads back this same value from the map.
						String file = cache.generatePath(uri);
						cache.setPath(uri, file);
						Intent download = new Intent(this, FileDownloader.class);
						download.putExtra("com.brivitro.usahits.extra.FROM_URI", uri);
						download.putExtra("com.brivitro.usahits.extra.TO_PATH", cache.getPath(uri));
						download.putExtra("com.brivitro.usahits.extra.ACCEPT_HEADER", "audio/*");
						download.putExtra("com.brivitro.usahits.extra.AUTOPLAY", autoPlay);
						download.putExtra("com.brivitro.usahits.extra.OVERWRITE", false);
						ArrayList<String> unacceptableMimeType = new ArrayList<String>();
						unacceptableMimeType.add("text/html");
						download.putStringArrayListExtra(
								"com.brivitro.usahits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeType);
						startService(download);
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Hands the whole map to AudioCacheSaver in the intent, which needs the cast to AudioCacheMap.
	 * A repeat request for the file already being saved is dropped, but a different file replaces
	 * savingFile, so replies for the earlier file are then ignored.
	 */
	private void saveCacheFile(String file) {
		if (file != null) {
			if (file.length() > 0) {
				if (cache != null) {
					if (!file.equals(this.savingFile)) {
						// Save the cache onto the file
						Intent saver = new Intent(this, AudioCacheSaver.class);
						saver.putExtra("com.brivitro.usahits.extra.AUDIO_CACHE",
								(AudioCacheMap) cache);
						saver.putExtra("com.brivitro.usahits.extra.FILENAME", file);
						this.saving = true;
						this.savingFile = file;
						startService(saver);
					}
				}
			}
		}
	}

	/**
	 * Works like saveCacheFile, but against loadingFile: a repeat load of the file already loading
	 * is dropped, and a different file takes over loadingFile.
	 */
	void loadCache(String file) {
		if (file != null) {
			if (file.length() > 0) {
				if (cache != null) {
					if (!file.equals(this.loadingFile)) {
						// Load file and overwrite cache file
						Intent loader = new Intent(this, AudioCacheLoader.class);
						loader.putExtra("com.brivitro.usahits.extra.FILENAME", file);
						this.loading = true;
						this.loadingFile = file;
						startService(loader);
						// Clearing a matching pendingFile here stops the saver receiver from
						// starting the same load a second time.
						if (file.equals(this.pendingFile))
							this.pendingFile = "";
					}
				}
			}
		}
	}

	void broadcastDeleted(String fromUri, String toPath) {
		// Each broadcast helper re-announces an event under an AudioCache action with
		// CATEGORY_DEFAULT, so clients filter on these actions instead of the worker services'
		// own.
		Intent deleted = new Intent();
		deleted.setAction("com.brivitro.usahits.AudioCache.broadcast.DELETED");
		deleted.addCategory(Intent.CATEGORY_DEFAULT);
		deleted.putExtra("com.brivitro.usahits.extra.FROM_URI", fromUri);
		deleted.putExtra("com.brivitro.usahits.extra.TO_PATH", toPath);
		sendBroadcast(deleted);
	}

	void broadcastDownloading(String fromUri, String toPath) {
		Intent downloading = new Intent();
		downloading.setAction("com.brivitro.usahits.AudioCache.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		downloading.putExtra("com.brivitro.usahits.extra.FROM_URI", fromUri);
		downloading.putExtra("com.brivitro.usahits.extra.TO_PATH", toPath);
		sendBroadcast(downloading);
	}

	void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent downloaded = new Intent();
		downloaded.setAction("com.brivitro.usahits.AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra("com.brivitro.usahits.extra.FROM_URI", fromUri);
		downloaded.putExtra("com.brivitro.usahits.extra.TO_PATH", toPath);
		downloaded.putExtra("com.brivitro.usahits.extra.AUTOPLAY", autoPlay);
		sendBroadcast(downloaded);
	}

	/**
	 * The URI goes under the FILE key here, as in broadcastError and broadcastStatusChange, not
	 * under FROM_URI.
	 */
	void broadcastErrorMessage(String fromUri, String errorMessage) {
		Intent error = new Intent();
		error.setAction("com.brivitro.usahits.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.brivitro.usahits.extra.ERROR_MESSAGE", errorMessage);
		error.putExtra("com.brivitro.usahits.extra.FILE", fromUri);
		sendBroadcast(error);
	}

	/**
	 * Called by the saver and loader receivers, so despite the parameter name the value is a cache
	 * file name, sent under FILENAME.
	 */
	void broadcastCancelled(String fromUri) {
		Intent cancelled = new Intent();
		cancelled.setAction("com.brivitro.usahits.AudioCache.broadcast.CANCELLED");
		cancelled.addCategory(Intent.CATEGORY_DEFAULT);
		cancelled.putExtra("com.brivitro.usahits.extra.FILENAME", fromUri);
		sendBroadcast(cancelled);
	}

	void broadcastLoaded(String file) {
		Intent loaded = new Intent();
		loaded.setAction("com.brivitro.usahits.AudioCache.broadcast.LOADED");
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtra("com.brivitro.usahits.extra.FILENAME", file);
		sendBroadcast(loaded);
	}

	void broadcastSaved(String file) {
		Intent saved = new Intent();
		saved.setAction("com.brivitro.usahits.AudioCache.broadcast.SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.brivitro.usahits.extra.FILENAME", file);
		sendBroadcast(saved);
	}

	/**
	 * Sends an empty FILE, so a receiver cannot tell which URI or cache file failed.
	 */
	void broadcastError() {
		Intent error = new Intent();
		error.setAction("com.brivitro.usahits.AudioCache.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.brivitro.usahits.extra.FILE", "");
		sendBroadcast(error);
	}

	/**
	 * The status travels as the enum name, for example "DOWNLOADING", so a receiver rebuilds it
	 * with CacheState.valueOf.
	 */
	void broadcastStatusChange(String fromUri, CacheState cond) {
		Intent statusChange = new Intent();
		statusChange.setAction("com.brivitro.usahits.AudioCache.broadcast.STATUS_CHANGE");
		statusChange.addCategory(Intent.CATEGORY_DEFAULT);
		statusChange.putExtra("com.brivitro.usahits.extra.STATUS", cond.name());
		statusChange.putExtra("com.brivitro.usahits.extra.FILE", fromUri);
		sendBroadcast(statusChange);
	}

	@Override
	public void setCached(String uri, boolean value) {
		if (cache != null) cache.setCached(uri, value);
	}

	/**
	 * Each branch ignores an intent with a null or empty URI, or a URI the map does not hold, so
	 * downloads started without a map entry change nothing here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// This branch uses its own if rather than else-if; because the actions differ, at most
			// one branch still runs per intent.
			if ("com.brivitro.usahits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.brivitro.usahits.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (service.cache.contains(fromUri)) {
							final String toPath = intent.getStringExtra("com.brivitro.usahits.extra.TO_PATH");
							service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
							service.broadcastDownloading(fromUri, toPath);
						}
					}
				}
			}
			if ("com.brivitro.usahits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.brivitro.usahits.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (service.cache.contains(fromUri)) {
							final String toPath = intent.getStringExtra("com.brivitro.usahits.extra.TO_PATH");
							// Setting the cached flag lets isCached, and the short-circuit in
							// download, treat the entry as present.
							service.cache.setCached(fromUri, true);
							service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
							boolean autoPlay  = intent.getBooleanExtra("com.brivitro.usahits.extra.AUTOPLAY", false);
							service.broadcastDownloaded(fromUri, toPath, autoPlay);
						}
					}
				}
			}
			else if ("com.brivitro.usahits.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.brivitro.usahits.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (service.cache.contains(fromUri)) {
							// Cancellation only updates the status; no AudioCache broadcast
							// follows.
							service.cache.setStatus(fromUri, CacheState.CANCELLED);
						}
					}
				}
			}
			else if ("com.brivitro.usahits.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.brivitro.usahits.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (service.cache.contains(fromUri)) {
							service.cache.setStatus(fromUri, CacheState.ERROR);
							String message = intent.getStringExtra("com.brivitro.usahits.extra.ERROR_MESSAGE");
							// A non-empty message goes through broadcastErrorMessage with the URI. A null or empty
							// one yields broadcastError, which sends an empty FILE.
							if (message != null) {
								if (message.length() > 0) {
									service.broadcastErrorMessage(fromUri, message);
								}
								else {
									service.broadcastError();
								}
							}
							else {
								service.broadcastError();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A reply counts only when its FILENAME equals savingFile. SAVED, CANCELLED and ERROR all
	 * clear the saving state and start a pending load, so a switchTo goes ahead even when its save
	 * fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brivitro.usahits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.brivitro.usahits.extra.FILENAME");
				if (file != null) {
					if (file.equals(service.savingFile)) {
						service.broadcastSaved(file);
						service.saving = false;
						service.savingFile = "";
						if (service.pendingFile != null) {
							if (service.pendingFile.length() > 0) {
								// loadCache already clears a matching pendingFile; this reset also
								// covers the case where loadCache skipped the file because it was
								// already loading.
								service.loadCache(service.pendingFile);
								service.pendingFile = "";
							}
						}
					}
				}
			}
			else if ("com.brivitro.usahits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.brivitro.usahits.extra.FILENAME");
				if (file != null) {
					if (file.equals(service.savingFile)) {
						service.broadcastCancelled(file);
						service.saving = false;
						service.savingFile = "";
						if (service.pendingFile != null) {
							if (service.pendingFile.length() > 0) {
								service.loadCache(service.pendingFile);
								service.pendingFile = "";
							}
						}
					}
				}
			}
			else if ("com.brivitro.usahits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.brivitro.usahits.extra.FILENAME");
				if (file != null) {
					if (file.equals(service.savingFile)) {
						service.broadcastError();
						service.saving = false;
						service.savingFile = "";
						if (service.pendingFile != null) {
							if (service.pendingFile.length() > 0) {
								service.loadCache(service.pendingFile);
								service.pendingFile = "";
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only LOADED changes the map. CANCELLED and ERROR clear the loading state and leave the
	 * previous map and loadedFile in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.brivitro.usahits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.brivitro.usahits.extra.FILENAME");
				if (file != null) {
					if (file.equals(service.loadingFile)) {
						service.loadedFile = file;
						// The service switches to the map that arrived in the intent. It then gets
						// a CacheLoadListener built on this receiver, not the ServiceCacheListener
						// from onCreate.
						service.cache = 
								(AudioCacheMap) intent.getParcelableExtra("com.brivitro.usahits.extra.AUDIO_CACHE");
						if (file.equals(service.pendingFile)) service.pendingFile = "";
						service.cache.setListener(new CacheLoadListener(this));
						service.broadcastLoaded(file);
						service.loading = false;
						service.loadingFile = "";
					}
				}
			}
			else if ("com.brivitro.usahits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.brivitro.usahits.extra.FILENAME");
				if (file != null) {
					if (file.equals(service.loadingFile)) {
						service.broadcastCancelled(file);
						service.loading = false;
						service.loadingFile = "";
					}
				}
			}
			else if ("com.brivitro.usahits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.brivitro.usahits.extra.FILENAME");
				if (file != null) {
					if (file.equals(service.loadingFile)) {
						service.broadcastError();
						service.loading = false;
						service.loadingFile = "";
					}
				}
			}
		}
	}

	// Names the stations use for the members above.
	public CacheItem get(String uri) { return getItem(uri); }
	public void setState(String uri, CacheState status) { setStatus(uri, status); }
	/**
	 * queueDownload, startCaching and enqueue all forward to download with the same arguments and
	 * result.
	 */
	public boolean queueDownload(String uri, boolean overwrite, boolean autoPlay) { return download(uri, overwrite, autoPlay); }
	public boolean startCaching(String uri, boolean overwrite, boolean autoPlay) { return download(uri, overwrite, autoPlay); }
	public String getCachePath(String uri) { return getPath(uri); }
	public String getCacheFilePath(String uri) { return getPath(uri); }
	public boolean delete(String uri) { return deleteCached(uri); }
	public boolean deleteCachedFile(String uri) { return deleteCached(uri); }
	/**
	 * removeFromCache, setEntryState, update and removeEntry each pass only the item's URI and the
	 * progress to setProgress; no entry is removed.
	 */
	public void removeFromCache(AudioItem item, int progress) { setProgress(item.getUri(), progress); }
	public String getCachedFilePath(String uri) { return getPath(uri); }
	public String getCachedPath(String uri) { return getPath(uri); }
	public String getCacheFilename(String uri) { return getPath(uri); }
	public void setEntryState(AudioItem item, int progress) { setProgress(item.getUri(), progress); }
	public String getFilePath(String uri) { return getPath(uri); }
	public boolean enqueue(String uri, boolean overwrite, boolean autoPlay) { return download(uri, overwrite, autoPlay); }
	public void update(AudioItem item, int progress) { setProgress(item.getUri(), progress); }
	public void removeEntry(AudioItem item, int progress) { setProgress(item.getUri(), progress); }
}
