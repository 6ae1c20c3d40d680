/*
 * Loads an audio cache map from a named file on the IntentService worker thread and registers it
 * with AudioCacheService. The outcome is reported as a local broadcast that carries the request's
 * extras. Each request gets a fresh CancelFlag that is passed into the load, and a CANCEL intent
 * or onDestroy cancels it from the main thread.
 */
package com.sysazo.dangdutremix;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.sysazo.dangdutremix.extra.FILENAME";

	private static final String ACTION_CANCEL = "com.sysazo.dangdutremix.AudioCacheLoader.action.CANCEL";

	private static final String BROADCAST_CANCELLED      = "com.sysazo.dangdutremix.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_LOADED         = "com.sysazo.dangdutremix.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.sysazo.dangdutremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR          = "com.sysazo.dangdutremix.AudioCacheLoader.broadcast.ERROR";

	/**
	 * Replaced for every load request, so a cancel reaches only the most recent task.
	 */
	private CancelableTask cacheTask;
	private LocalBroadcastManager broadcaster;
	
	// INITIALIZATION

	public AudioCacheLoader() {
		super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	if (cacheTask != null) {
    		cacheTask.cancel();
    		cacheTask = null;
    	}
    	super.onDestroy();
    }
	
	// INTENT SERVICE

	@Override
    protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; it is no load request.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A null or empty filename gives ERROR at once, without creating a task.
		if (filename == null || filename.length() <= 0)
			broadcast(BROADCAST_ERROR, intent);
		else {
			cacheTask = new CancelFlag();
			
			AudioCacheMap cache = null;
	        try {
	        	cache = new AudioCacheMap(null);
	        	cache.load(this, filename, cacheTask);
	        	// A cancelled load is never registered, even if the map was partly filled.
	        	if (cacheTask.isCancelled())
	        		broadcast(BROADCAST_CANCELLED, intent, filename);
	        	else {
		        	AudioCacheService.registerCache(filename, cache);
					broadcast(BROADCAST_LOADED, intent);
	        	}
			} catch (FileNotFoundException e) {
				broadcast(BROADCAST_FILE_NOT_FOUND, intent);
			} catch (IOException e) {
				e.printStackTrace();
				broadcast(BROADCAST_ERROR, intent);
			}
		}
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        String action = intent.getAction();
	        // Acted on here on the main thread, because the worker may be blocked in a load; the
	        // CANCEL intent is still queued and then skipped by onHandleIntent.
	        if (action != null && action.equals(ACTION_CANCEL)) {
	    		if (cacheTask != null) 
	    			cacheTask.cancel();
	            stopSelf();
	        }
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private void broadcast(String action, Intent intent) {
		broadcast(action, intent, null);
    }

    private void broadcast(String action, Intent intent, String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get the filename and anything else the
		// caller put in. An explicit filename is written afterwards and overrides the copied value
		// for the same key.
		if (intent != null && intent.getExtras() != null)
			broadcast.putExtras(intent.getExtras());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
    }
}
