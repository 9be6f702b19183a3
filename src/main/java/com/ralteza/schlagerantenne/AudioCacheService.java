/*
 * Keeps an in-memory map of audio cache items, keyed by source URI, for the cache file named by
 * currentKey, and drives separate loader, saver, downloader and updater services whose results
 * come back as local broadcasts. Commands enter through onStartCommand or the public methods, and
 * the four receivers registered in onCreate update the current map, the pending-download set and
 * the foreground progress notification, then rebroadcast AudioCache events. Maps pass between the
 * service and its helpers through the static cacheMaps table, keyed by cache file name, and
 * startSaver puts a map there before starting the saver. One save and one load are tracked at a
 * time through savingFilename and loadingFilename, and saver results for any other name are
 * dropped. Each queued download raises activeDownloads and holds the service in the foreground
 * until finishDownload brings the count back to zero, which also saves the map if activity was
 * recorded since the last save.
 */
package com.ralteza.schlagerantenne;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSyncTask
{
	/**
	 * Name of the cache file whose map is held in cache; empty until selectCache runs. download
	 * stamps it into each request as AUDIO_CACHE_FILENAME, and FileDownloaderReceiver compares
	 * that extra with it to tell current downloads from ones started under another file.
	 */
	String currentKey = "";
	/**
	 * The map every accessor and download call works on; selectCache and mergeAndDelete replace
	 * it, and it is null after onDestroy, so the public accessors fall back to defaults then.
	 */
	AudioCacheMap cache;

	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Together with lastActivityTime this decides hasUnsavedChanges; both start at 0, so there is
	 * nothing to save until the first activity.
	 */
	private long lastSaveTime;
	private long lastActivityTime;
	/**
	 * Name of the file the saver is working on, or "" when idle; startSaver refuses a second save
	 * of the same name while it is set.
	 */
	private String savingFilename;
	/**
	 * Name of the file the loader is working on, or "" when idle; loader CANCELLED, FILE_NOT_FOUND
	 * and ERROR results are reported only when they match it.
	 */
	private String loadingFilename;
	/**
	 * A load waiting for the running save to end; any saver outcome starts it and clears it.
	 */
	private String pendingLoad = "";
	/**
	 * Source URIs of downloads in flight; created on first add and set back to null once empty.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads queued by download() that have not yet reached finishDownload; the
	 * foreground notification stays up while it is above zero.
	 */
	private int activeDownloads;

	/**
	 * When set, receives every status change after it has been broadcast.
	 */
	private CacheSyncTask.StatusListener callback;

	/**
	 * Handles loader results; merge-and-delete loads fold another file's map into the current one,
	 * while normal loads are applied only if their file is still the current key.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.ralteza.schlagerantenne.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String origFilename = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FILENAME");
				if (origFilename == null || origFilename.length() <= 0)
					return;
				final boolean mergeAndDelete = intent.getBooleanExtra("com.ralteza.schlagerantenne.extra.MERGE_AND_DELETE", false);
				// This path returns before the loadingFilename check further down, so a merge load
				// leaves that field unchanged.
				if (mergeAndDelete)
				{
					if (mergeAndDelete(origFilename))
					{
						markActivity();
						broadcastLoaded(origFilename);
					}
					return;
				}
				// A load that finishes after the service has switched to another key is not
				// applied, but the check below still clears loadingFilename for it. selectCache
				// with continueList true merges the map that was current into the loaded one
				// before switching.
				if (origFilename.equals(currentKey))
				{
					selectCache(origFilename, true);
					if (origFilename.equals(pendingLoad))
						pendingLoad = "";
					markActivity();
					broadcastLoaded(origFilename);
				}
				// Clearing only on a match keeps the name of a newer load that has replaced this
				// one.
				if (origFilename.equals(loadingFilename))
					loadingFilename = "";
			}
			else if ("com.ralteza.schlagerantenne.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String origFilename = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FILENAME");
				if (origFilename != null && origFilename.equals(loadingFilename))
				{
					broadcastCancelled(origFilename);
					loadingFilename = "";
				}
			}
			else if ("com.ralteza.schlagerantenne.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String origFilename = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.ralteza.schlagerantenne.extra.MERGE_AND_DELETE", false);
				// A missing file during a merge is recorded in preferences and not reported as an
				// error.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, origFilename);
					return;
				}
				if (origFilename != null && origFilename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.ralteza.schlagerantenne.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String origFilename = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.ralteza.schlagerantenne.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without any broadcast.
				if (mergeAndDelete)
					return;
				if (origFilename != null && origFilename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles saver results; each outcome is accepted only for the name in savingFilename, clears
	 * it, and then starts any load that was waiting for the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.ralteza.schlagerantenne.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String origFilename = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FILENAME");
				if (origFilename == null || !origFilename.equals(savingFilename))
					return;

				// Setting lastSaveTime makes hasUnsavedChanges false until the next recorded
				// activity.
				markSaved();
				broadcastSaved(origFilename);
				savingFilename = "";

				// The load starts only after savingFilename is cleared, so the saver and loader do
				// not work at the same time from this path.
				if (pendingLoad != null && pendingLoad.length() > 0)
				{
					startLoader(pendingLoad);
					pendingLoad = "";
				}
			}
			else if ("com.ralteza.schlagerantenne.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String origFilename = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FILENAME");
				if (origFilename == null || !origFilename.equals(savingFilename))
					return;
				broadcastCancelled(origFilename);
				savingFilename = "";

				if (pendingLoad != null && pendingLoad.length() > 0)
				{
					startLoader(pendingLoad);
					pendingLoad = "";
				}
			}
			else if ("com.ralteza.schlagerantenne.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String origFilename = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FILENAME");
				if (origFilename == null || !origFilename.equals(savingFilename))
					return;
				broadcastError();
				savingFilename = "";

				if (pendingLoad != null && pendingLoad.length() > 0)
				{
					startLoader(pendingLoad);
					pendingLoad = "";
				}
			}
		}
	}

	/**
	 * Handles downloader events for URIs that belong to the current cache file or are present in
	 * the current map; events for other URIs are ignored, apart from the DOWNLOADED forwarding to
	 * the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			String origFilename = intent.getStringExtra("com.ralteza.schlagerantenne.extra.AUDIO_CACHE_FILENAME");
			// True when the download was started while this same cache file was current, since
			// download puts currentKey in AUDIO_CACHE_FILENAME.
			final boolean isCurrent = origFilename != null && origFilename.equals(currentKey);

			if ("com.ralteza.schlagerantenne.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (!isCurrent && !cache.hasItem(fromUri))
				{
					return;
				}

				final String toPath = intent.getStringExtra("com.ralteza.schlagerantenne.extra.TO_PATH");
				// The URI goes into the pending set here as well; since it is a set, a URI already
				// added by download() stays a single entry.
				cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
				addPendingDownload(fromUri);
				broadcastDownloading(fromUri, toPath);
			}

			if ("com.ralteza.schlagerantenne.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				// DOWNLOADED has two jobs: update the current map when the URI belongs to it, and,
				// for downloads started under another cache file, forward the result to the
				// updater service.
				boolean wasPending = false;
				final String toPath;
				if (isCurrent || cache.hasItem(fromUri))
				{
					toPath = intent.getStringExtra("com.ralteza.schlagerantenne.extra.TO_PATH");
					// deleteCacheItem clears this same flag with setFlag false when the file is
					// removed.
					cache.setFlag(fromUri, true);
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

					final boolean autoplay = intent.getBooleanExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY", false);
					// A PendingIntent that was cancelled in the meantime is skipped without error.
					if (autoplay)
					{
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (final PendingIntent.CanceledException e){}
						}
					}

					// Read before the removal on the next line so finishDownload runs for a
					// download that was counted. Example: with activeDownloads at 1 and this URI
					// pending, the count drops to 0, the map is saved if changed and the
					// notification is removed.
					wasPending = isCurrent || isPendingDownload(fromUri);
					removePendingDownload(fromUri);
					broadcastDownloaded(fromUri, toPath);

					if (wasPending)
					{
						finishDownload();
					}
				}
				else
				{
					toPath = intent.getStringExtra("com.ralteza.schlagerantenne.extra.TO_PATH");
				}
				// Current downloads are already recorded in the map above; others go to
				// AudioCacheUpdater with their own cache file name, and its SAVED, CANCELLED or
				// ERROR replies arrive in AudioCacheUpdaterReceiver.
				if (!isCurrent)
				{
					sendSetDownloaded(origFilename, fromUri, toPath, intent);
				}
			}
			else if ("com.ralteza.schlagerantenne.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (!isCurrent && !cache.hasItem(fromUri))
				{
					return;
				}

				// Missing byte counts default to 0, and a missing TO_PATH leaves the notification
				// text empty.
				final long progressBytes = intent.getLongExtra("com.ralteza.schlagerantenne.extra.PROGRESS_BYTES", 0);
				final long totalBytes = intent.getLongExtra("com.ralteza.schlagerantenne.extra.TOTAL_BYTES", 0);
				final String path = intent.getStringExtra("com.ralteza.schlagerantenne.extra.TO_PATH");
				final String filename = path != null ? getFileName(path) : "";

				// The shared builder and the same notification id as startForeground update the
				// one foreground notification in place instead of posting a new one.
				final Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			else if ("com.ralteza.schlagerantenne.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (!isCurrent && !cache.hasItem(fromUri))
				{
					return;
				}

				cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

				// The download count is released only for downloads that were current or pending,
				// so it matches the increment made in download().
				if (isCurrent || isPendingDownload(fromUri))
				{
					removePendingDownload(fromUri);
					finishDownload();
				}
			}
			else if ("com.ralteza.schlagerantenne.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (!isCurrent && !cache.hasItem(fromUri))
				{
					return;
				}

				cache.setState(fromUri, CacheItem.CacheState.ERROR);
				final String errorMessage = intent.getStringExtra("com.ralteza.schlagerantenne.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					// the message is passed on in the file extra
					final Intent errorIntent = new Intent();
					errorIntent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.ralteza.schlagerantenne.extra.FILE", errorMessage);

					localBroadcastManager.sendBroadcast(errorIntent);
				}
				else
				{
					// Without a message, the error broadcast carries an empty FILE extra.
					broadcastError();
				}

				if (isCurrent || isPendingDownload(fromUri))
				{
					removePendingDownload(fromUri);
					finishDownload();
				}
			}
		}
	}

	/**
	 * Handles updater replies; the KEY extra is the source URI that sendSetDownloaded placed
	 * there.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.ralteza.schlagerantenne.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String key = intent.getStringExtra("com.ralteza.schlagerantenne.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				final String path = intent.getStringExtra("com.ralteza.schlagerantenne.extra.PATH");

				final boolean autoplay = intent.getBooleanExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY", false);
				if (autoplay)
				{
					final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						} catch (final PendingIntent.CanceledException e){}
					}
				}

				// Both branches broadcast DOWNLOADED; only a pending key also leaves the pending
				// set and releases the download count.
				final boolean wasPending = isPendingDownload(key);
				if (wasPending)
				{
					removePendingDownload(key);
					broadcastDownloaded(key, path);
					finishDownload();
				}
				else
				{
					broadcastDownloaded(key, path);
				}
			}
			else if ("com.ralteza.schlagerantenne.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.ralteza.schlagerantenne.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				if (isPendingDownload(key))
				{
					removePendingDownload(key);
					finishDownload();
				}
			}
			else if ("com.ralteza.schlagerantenne.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.ralteza.schlagerantenne.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				if (isPendingDownload(key))
				{
					removePendingDownload(key);
					finishDownload();
				}
			}
		}
	}

	public AudioCacheService()
	{
		// Gives the accessors a map before onCreate; deleteListener is a field initializer, so it
		// is already assigned when this body runs.
		cache = new AudioCacheMap(deleteListener);
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Android O and later need a channel before notifying; its id "audio_cache" is the one
		// getNotificationBuilder uses, with low importance, hidden on the lock screen and without
		// badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The shared EMPTY map is swapped for a new one so the listener assignment below does not
		// attach to that shared instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteListener);

		cache.statusListener = statusListener;

		// Each receiver is registered only if it is not already present; the saver and loader
		// in-flight names start as "".
		if (downloaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.ralteza.schlagerantenne.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ralteza.schlagerantenne.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.ralteza.schlagerantenne.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ralteza.schlagerantenne.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ralteza.schlagerantenne.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.ralteza.schlagerantenne.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.ralteza.schlagerantenne.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.ralteza.schlagerantenne.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.ralteza.schlagerantenne.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.ralteza.schlagerantenne.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.ralteza.schlagerantenne.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.ralteza.schlagerantenne.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.ralteza.schlagerantenne.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.ralteza.schlagerantenne.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.ralteza.schlagerantenne.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			// Receivers are removed first so no helper result changes the state while the service
			// is torn down.
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This runs after savingFilename was reset above, so startSaver is not blocked by an
		// earlier save of the same name. The map is placed in cacheMaps before cache is set to
		// null.
		saveCache();

		if (cache != null)
		{
			// The map may stay in the static cacheMaps table, so its listeners are detached and it
			// no longer calls into this service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// SAVE_CACHE and LOAD_CACHE default to the current key when no file name is given; if both
		// are empty, startSaver and startLoader do nothing.
		final String action = intent.getAction();
		if (action.equals("com.ralteza.schlagerantenne.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.ralteza.schlagerantenne.AudioCache.action.SAVE_CACHE"))
		{
			String origFilename = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FILENAME");
			if (origFilename == null || origFilename.length() == 0)
			{
				if (currentKey != null && currentKey.length() > 0)
					origFilename = currentKey;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra("com.ralteza.schlagerantenne.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save when no activity has been recorded since the last
			// save; without it the save always starts unless the same name is already being saved.
			if (!onlyIfChanged || hasUnsavedChanges())
			{
				saveFile(origFilename);
			}
		}
		else if (action.equals("com.ralteza.schlagerantenne.AudioCache.action.LOAD_CACHE"))
		{
			String origFilename = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FILENAME");
			if (origFilename == null || origFilename.length() == 0)
			{
				if (currentKey != null && currentKey.length() > 0)
					origFilename = currentKey;
			}
			startLoader(origFilename);
		}
		else if (action.equals("com.ralteza.schlagerantenne.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.ralteza.schlagerantenne.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.ralteza.schlagerantenne.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.ralteza.schlagerantenne.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.ralteza.schlagerantenne.extra.FROM_URI");

			deleteCacheItem(fromUri);
		}

		// The service is not recreated by the system after being killed unless a new start request
		// arrives.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	private void broadcastSaved(final String origFilename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralteza.schlagerantenne.extra.FILENAME", origFilename);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(final String origFilename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralteza.schlagerantenne.extra.FILENAME", origFilename);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralteza.schlagerantenne.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralteza.schlagerantenne.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralteza.schlagerantenne.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralteza.schlagerantenne.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralteza.schlagerantenne.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralteza.schlagerantenne.extra.TO_PATH", toPath);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(final String origFilename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralteza.schlagerantenne.extra.FILENAME", origFilename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * ERROR with both the source URI in FILE and a readable message; broadcastError sends the same
	 * action with an empty FILE and no message.
	 */
	void broadcastErrorMessage(final String fromUri, final String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralteza.schlagerantenne.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ralteza.schlagerantenne.extra.FILE", fromUri);

		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralteza.schlagerantenne.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	private void markActivity()
	{
		lastActivityTime = System.currentTimeMillis();
	}

	private void markSaved()
	{
		lastSaveTime = System.currentTimeMillis();
	}

	private void saveCache()
	{
		// Saves the current map under currentKey only when activity is newer than the last save;
		// with an empty currentKey startSaver returns without doing anything.
		if (hasUnsavedChanges())
		{
			startSaver(currentKey, cache);
		}
	}

	private boolean hasUnsavedChanges()
	{
		// Example: activity at 1000 ms and last save at 900 ms gives true; equal times give false.
		return lastActivityTime > lastSaveTime;
	}

	// remembers that the cache file with this name was not found
	private static void markNotFound(final Context context, final String origFilename)
	{
		if (origFilename != null && origFilename.length() > 0)
		{
			final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null)
				{
					// Stored as "notfound_" plus the file name in the "AudioCacheService"
					// preferences; apply writes it asynchronously.
					editor.putBoolean("notfound_" + origFilename, true);
					editor.apply();
				}
			}
		}
	}


	void selectCache(final String filename, final boolean continueList)
	{
		// When no map is registered for the file, an empty one is registered and made current at
		// once while the loader reads the file; in that branch the previous map is not merged.
		AudioCacheMap audioCacheMap = getCacheMap(filename);

		if (audioCacheMap == null)
		{
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;
			putCacheMap(filename, cache);

			startLoader(filename);
		}
		else
		{
			audioCacheMap.deleteListener = deleteListener;
			audioCacheMap.statusListener = statusListener;
			// With continueList, items of the map that was current are merged into the selected
			// map before it replaces it; selecting the same map skips the merge.
			if (continueList && cache != null && audioCacheMap != cache)
			{
				audioCacheMap.mergeFrom(cache);
			}

			cache = audioCacheMap;
		}

		// Set last, so both branches end with the key and the map pointing to the same file.
		currentKey = filename;
	}

	void saveFile(final String origFilename)
	{
		startSaver(origFilename, cache);
	}

	private void startSaver(final String origFilename, final AudioCacheMap fromCache)
	{
		// An empty name, no map or a save already running for the same name ends the call without
		// starting the saver.
		if (origFilename == null || origFilename.length() <= 0 || fromCache == null)
			return;
		if (origFilename.equals(savingFilename))
			return;

		final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		// The intent carries only the file name; the map is put into the static table under that
		// name first.
		AudioCacheService.putCacheMap(origFilename, fromCache);
		intent.putExtra("com.ralteza.schlagerantenne.extra.FILENAME", origFilename);

		savingFilename = origFilename;

		// Started as a foreground service, which on Android O and later obliges the saver to call
		// startForeground soon after it starts.
		ContextCompat.startForegroundService(AudioCacheService.this, intent);
	}

	void startLoader(final String origFilename)
	{
		// A request for the file that is already loading is dropped; a different name replaces
		// loadingFilename, so results of the older load no longer match it.
		if (origFilename != null && origFilename.length() > 0 && !origFilename.equals(loadingFilename))
		{
			final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.ralteza.schlagerantenne.extra.FILENAME", origFilename);

			loadingFilename = origFilename;

			startService(intent);

			if (origFilename.equals(pendingLoad))
				pendingLoad = "";
		}
	}

	private boolean mergeAndDelete(final String origFilename)
	{
		// Returns false for an empty name, for the current key itself, or when no map is
		// registered under the name; the current map is then left unchanged.
		if (origFilename == null || origFilename.length() <= 0 || origFilename.equals(currentKey))
			return false;

		final AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(origFilename);

		if (audioCacheMap != null)
		{
			audioCacheMap.deleteListener = deleteListener;
			audioCacheMap.statusListener = statusListener;
			// The loaded map absorbs the current one and then becomes current under currentKey, so
			// items from both end up in one map.
			if (audioCacheMap != cache && cache != null)
			{
				audioCacheMap.mergeFrom(cache);
			}
			cache = audioCacheMap;
			putCacheMap(currentKey, cache);

			// The old file is looked up in the app's private files directory; the result of its
			// deletion is not used.
			final File deleteFile = getFileStreamPath(origFilename);
			final String deleteFilePathname = deleteFile.getAbsolutePath();

			if (deleteFile.exists())
			{
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
				{
					@Override
					public void onResult(boolean success)
					{
					}
				});
				task.execute(deleteFilePathname);
			}
			markNotFound(this, origFilename);

			// After the merge the old name is recorded as not found and its table entry is
			// dropped.
			AudioCacheService.removeCacheMap(origFilename);

			return true;
		}

		return false;
	}

	/**
	 * Attached to each map the service uses; turns a delete result into a DELETED broadcast or an
	 * ERROR carrying the formatted message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(final String fromUri, final String filename, final boolean success)
		{
			if (success)
			{
				broadcastDeleted(fromUri, filename);
			}
			else
			{
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};


	private CacheSyncTask.StatusListener statusListener = new CacheSyncTask.StatusListener()
	{
		@Override
		public final void onStatusChanged(final String key, final CacheItem.CacheState state)
		{
			// Every state change in the map counts as activity, so hasUnsavedChanges becomes true
			// and the next saveCache writes the map.
			markActivity();

			final Intent intent = new Intent();
			intent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ralteza.schlagerantenne.extra.STATUS", state.name());
			intent.putExtra("com.ralteza.schlagerantenne.extra.FILE", key);

			localBroadcastManager.sendBroadcast(intent);

			if (callback != null)
				callback.onStatusChanged(key, state);
		}
	};

	public final boolean enqueueDownload(final String fromUri)
	{
		// Plain enqueue: no overwrite, no autoplay, no PendingIntent.
		final boolean overwrite = false;
		final boolean autoplay = false;
		final PendingIntent autoplayIntent = null;

		return download(fromUri, overwrite, autoplay, autoplayIntent);
	}

	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
	{
		// A URI that is already in flight returns true without starting a second download.
		if (isPendingDownload(fromUri))
		{
			return true;
		}

		// check if we already have this file
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// overwrite only skips this check; the downloader itself is always given OVERWRITE
			// false further down.
			if (!overwrite && cache.isAvailable(fromUri))
			{
				final String toPath = cache.getPath(fromUri);
				if (new File(toPath).exists())
				{
					// A file still on disk is marked READY and announced instead of being
					// downloaded again.
					cache.setState(fromUri, CacheItem.CacheState.READY);

					final Intent intent = new Intent();
					intent.setAction("com.ralteza.schlagerantenne.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ralteza.schlagerantenne.extra.FROM_URI", fromUri);
					intent.putExtra("com.ralteza.schlagerantenne.extra.TO_PATH", toPath);

					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
				// we don't have a physical file anymore...
			}

			// When ConnectionPolicy refuses, the method returns false and the item's state is left
			// as it was.
			if (ConnectionPolicy.isAllowed())
			{
				cache.setState(fromUri, CacheItem.CacheState.QUEUED);

				final File cacheDir = new File(cache.getDirectory());
				cacheDir.mkdirs();

				// generate a filename from fromUri
				final String filename = cache.generatePath(fromUri);
				// The generated path is stored first so getPath on the next lines returns it for
				// the request.
				cache.putPath(fromUri, filename);

				final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

				intent.putExtra("com.ralteza.schlagerantenne.extra.FROM_URI", fromUri);
				intent.putExtra("com.ralteza.schlagerantenne.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.ralteza.schlagerantenne.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.ralteza.schlagerantenne.extra.AUDIO_CACHE_FILENAME", currentKey);
				intent.putExtra("com.ralteza.schlagerantenne.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.ralteza.schlagerantenne.extra.AUTOPLAY_INTENT", autoplayIntent);

				intent.putExtra("com.ralteza.schlagerantenne.extra.OVERWRITE", false);

				final ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.ralteza.schlagerantenne.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

				// Only a queued download is counted and shown, so each count meets its
				// finishDownload call.
				final Notification notification = getNotificationBuilder().setContentText("").build();
				activeDownloads++;
				// The foreground notification uses the same id that PROGRESS events later update.
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);

				// Added after the service is started, so a second call for the same URI returns
				// early at the top.
				addPendingDownload(fromUri);

				return true;
			}

		}

		return false;
	}

	public final boolean deleteCacheItem(final String fromUri)
	{
		// Returns false when there is no map, the URI is empty, ConnectionPolicy refuses or the
		// item is not available; otherwise true, even when nothing had to be deleted.
		if (cache == null || fromUri == null || fromUri.length() <= 0 || !ConnectionPolicy.isAllowed())
			return false;

		if (cache.isAvailable(fromUri))
		{
			final String filename = cache.getPath(fromUri);
			if (filename != null && filename.length() > 0)
			{
				// An existing file is deleted asynchronously and the item is reset in the
				// callback; a path whose file is already gone is reset immediately below; with no
				// path the item is left as it is.
				if (new File(filename).exists())
				{
					final AudioCacheMap deletingCache = cache;
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback()
					{
						@Override
						public void onResult(boolean success)
						{
							// This callback runs later, so it updates the map the delete started
							// on, even if the service was destroyed or another cache selected.
							if (success)
							{
								deletingCache.setFlag(fromUri, false);
								deletingCache.setState(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, filename);
							}
							else
							{
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
							}
						}
					});
					task.execute(filename);
					return true;
				}
				cache.setFlag(fromUri, false);
				cache.setState(fromUri, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * This and the accessors below delegate to the current map and fall back to "",
	 * CacheItem.empty(), false or no action when there is none, as after onDestroy.
	 */
	public final String getPath(final String fromUri)
	{
		if (cache != null)
			return cache.getPath(fromUri);
		return "";
	}

	public final CacheItem getItem(final String fromUri)
	{
		if (cache != null)
			return cache.getItem(fromUri);
		return CacheItem.empty();
	}

	public final boolean isAvailable(final String fromUri)
	{
		if (cache != null)
		{
			return cache.isAvailable(fromUri);
		}
		return false;
	}

	public final boolean hasItem(final String fromUri)
	{
		if (cache != null)
		{
			return cache.hasItem(fromUri);
		}
		return false;
	}

	public final void setItemStatus(final String fromUri, final CacheItem.CacheState state)
	{
		if (cache != null)
		{
			cache.setState(fromUri, state);
		}
	}

	public final void setItemFlag(final String fromUri, final boolean flag)
	{
		if (cache != null)
		{
			cache.setFlag(fromUri, flag);
		}
	}

	public final void setProgress(final String fromUri, final int loaded)
	{
		if (cache != null)
		{
			cache.setProgress(fromUri, loaded);
		}
	}



	/**
	 * Static table of maps by cache file name, shared by all instances of this service; created on
	 * first put and kept across onDestroy.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private static void removeCacheMap(final String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps != null)
			{
				cacheMaps.remove(filename);
			}
		}
	}

	public static void putCacheMap(final String filename, final AudioCacheMap map)
	{
		// An empty name is ignored, and a null map removes the entry for the name instead of
		// storing null.
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(filename, map);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getCacheMap(final String filename)
	{
		// Returns null for an empty name, before any map was stored, or when the name has no
		// entry.
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		return null;
	}

	private static String getFileName(final String filepath)
	{
		if (filepath == null)
			return "";
		// A forward slash is preferred; a backslash is looked for only when there is no slash.
		// Example: "/cache/a/song.mp3" gives "song.mp3", and a string without either separator
		// comes back unchanged.
		int pos = filepath.lastIndexOf('/');
		if (pos < 0)
			pos = filepath.lastIndexOf('\\');
		String filename = filepath;
		if (pos >= 0)
			filename = filename.substring(pos + 1);

		return filename;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused, so each PROGRESS update only changes text and bar on the same
		// builder; setOnlyAlertOnce keeps those updates from alerting again.
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The pending set holds source URIs and updater keys.
	 */
	boolean isPendingDownload(final String key)
	{
		// Null-safe for both the key and the set, which is null whenever it is empty.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	private void addPendingDownload(final String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	private void removePendingDownload(final String key)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(key);

			// Dropping the empty set lets the null check in isPendingDownload stand for "nothing
			// pending".
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	private void finishDownload()
	{
		// Example: two queued downloads give 2; the first finish leaves 1 and changes nothing, the
		// second reaches 0, saves the map if it changed and removes the notification. The clamp
		// keeps extra calls, such as for current downloads that were not counted, from pushing the
		// count below zero.
		activeDownloads--;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveCache();
			stopForeground(true);
		}
	}

	private void sendSetDownloaded(final String key, final String fromUri, final String localPath, final Intent copyExtras)
	{
		// All three values are required; if any is empty, nothing is forwarded.
		if (key == null || key.length() <= 0)
			return;
		if (fromUri == null || fromUri.length() <= 0)
			return;
		if (localPath == null || localPath.length() <= 0)
			return;

		final Intent intent = new Intent("com.ralteza.schlagerantenne.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

		// All extras of the downloader's broadcast, including AUTOPLAY and AUTOPLAY_INTENT, are
		// copied first; the three puts below then override the cache file name, KEY as the source
		// URI, and PATH.
		if (copyExtras != null)
			intent.putExtras(copyExtras.getExtras());

		intent.putExtra("com.ralteza.schlagerantenne.extra.AUDIO_CACHE_FILENAME", key);
		intent.putExtra("com.ralteza.schlagerantenne.extra.KEY", fromUri);
		intent.putExtra("com.ralteza.schlagerantenne.extra.PATH", localPath);

		ContextCompat.startForegroundService(this, intent);
	}

}
