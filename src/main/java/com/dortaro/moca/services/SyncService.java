/*
 * Keeps two repeating broadcasts scheduled, a sync every hour and an upload every 15 minutes, and
 * handles the intents they deliver on the IntentService worker thread. An upload intent calls
 * StorageManager.uploadAsync, a sync intent calls MOCA.performFetchWithCallback, and a
 * power-connected intent does both and then forces the alarms to be rescheduled. Callers are
 * expected to start it through startServiceWithWakeLock, which acquires a wake lock and passes its
 * id as an extra. The handler releases that lock after dispatch, or at once when the SDK is not
 * initialized. The static PendingIntent fields are shared by every instance in the process, so
 * re-creating the service does not schedule the alarms twice.
 */
package com.dortaro.moca.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.core.AlarmScheduler;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.utils.MLog;

public class SyncService extends IntentService {

	public SyncService() {
		super("SyncService");
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();
		
		// IntentService instances are created again after each queue drains, so passing false
		// keeps alarms already held in the static fields and schedules only the ones still
		// missing.
		scheduleAlarms(false /*don't force rescheduling*/);
	}

	/**
	 * Static so they outlive a single service instance; null means not scheduled in this process,
	 * or scheduling failed, and the next scheduleAlarms call retries.
	 */
	private static PendingIntent _syncIntent;
	private static PendingIntent _uploadIntent;
	
	/**
	 * synchronized serializes onCreate on the main thread with handlePowerOn on the worker thread
	 * of the same instance, both of which touch the static fields.
	 */
	private synchronized void scheduleAlarms(boolean forceReschedule) {
		scheduleSyncAlarm(forceReschedule);
		scheduleUploadAlarm(forceReschedule);

		MLog.i("Alarms rescheduled");
	}

	private void scheduleSyncAlarm(boolean forceReschedule) {
		// Unless forced, an existing alarm is kept so the repeating schedule is not restarted.
		if (!forceReschedule && _syncIntent != null)
			return;
		if (_syncIntent != null) {
			safeCancelAlarm(_syncIntent);
			_syncIntent = null;
		}
		final int syncIntervalHours = 1;
		try {
			// 1 * 60 * 60 * 1000L = 3,600,000 ms; the long literal keeps the product in long
			// arithmetic.
			_syncIntent = AlarmScheduler.scheduleBroadcastEvery(getApplicationContext(),
					MOCACoreReceiver.ACTION_SYNC, syncIntervalHours * 60 * 60 * 1000L);
			MLog.i("Scheduled sync alarms every " + syncIntervalHours + " hour");
		}
		catch (Exception e) {
			// _syncIntent is still null here, so the next onCreate tries again.
			MLog.e("Failed to schedule sync alarm. Continue", e);
		}
	}

	private void scheduleUploadAlarm(boolean forceReschedule) {
		if (!forceReschedule && _uploadIntent != null)
			return;
		if (_uploadIntent != null) {
			safeCancelAlarm(_uploadIntent);
			_uploadIntent = null;
		}
		final int uploadIntervalMinutes = 15;
		try {
			// 15 * 60 * 1000L = 900,000 ms.
			_uploadIntent = AlarmScheduler.scheduleBroadcastEvery(getApplicationContext(),
					MOCACoreReceiver.ACTION_UPLOAD, uploadIntervalMinutes * 60 * 1000L);
			MLog.i("Scheduled upload alarms every " + uploadIntervalMinutes + " minutes");
		}
		catch (Exception e) {
			MLog.e("Failed to schedule upload alarm. Continue", e);
		}
	}

	/**
	 * Failures to cancel are logged and swallowed so that rescheduling still goes ahead.
	 */
	private void safeCancelAlarm(PendingIntent intent) {
		if (intent != null) {
			try {
				AlarmScheduler.cancelBroadcast(getApplicationContext(), intent);
			} catch (Exception e) {
				MLog.e("Failed to cancel alarm", e);
			}
		}
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// do not handle alarms callbacks if library isn't initialized
		try {
			// Alarms can fire after a process restart before the SDK is set up; such intents are
			// dropped, and the wake lock they carry is released.
			if (!MOCA.initialized()) {
				MLog.v("Ignoring sync intent because MOCA SDK is not initialized");
				if (intent != null)
					WakeLockManager.releaseWakeLock(intent.getIntExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID, -1));
				return;
			}
			
			// safely handle intent
			safeHandleIntent(intent);
		}
		catch (Exception e) {
			// Exceptions are logged, not rethrown, so the worker goes on to later queued intents.
			MLog.e("SyncService handle intent failed", e);
		}
	}

	private void safeHandleIntent(Intent intent) throws Exception {
		
		if (MLog.isVerboseEnabled()) {
			MLog.v("Sync service started with intent: " + intent);
		}
		
		// With no intent there is no wake-lock id to read, so nothing is released.
		if (intent == null)
			return;
		
		// Check wake lock
		int wakeLockId = intent.getIntExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID, -1);
		// A plain intent, such as the one EventTracker.start sends, yields -1, and the finally
		// block then releases nothing, because issued ids start at 1.
		intent.removeExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID);
		try {
			String action = intent.getAction();
			
			// upload
			if (MOCACoreReceiver.ACTION_UPLOAD.equals(action)) {
				handleUpload(intent);
				return;
			}
			
			// sync
			if (MOCACoreReceiver.ACTION_SYNC.equals(action)) {
				handleSync(intent);
				return;
			}
			
			// battery on
			if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				handlePowerOn(intent);
				return;
			}
		}
		finally {
			// if wake lock presents then release it
			if (wakeLockId >= 0)
				WakeLockManager.releaseWakeLock(wakeLockId);
		}
	}

	void handleUpload(Intent intent) {
		// start upload on StorageManager
		StorageManager mgr = StorageManager.getInstance();
		if (mgr != null) {
			mgr.uploadAsync();
			MLog.i("upload started");
		}
	}	
	
	void handleSync(Intent intent) {
		MOCA.performFetchWithCallback(null);
		MLog.i("sync started");
	}
	
	/**
	 * Runs sync and upload at once, then cancels and recreates both alarms with force set to true.
	 */
	void handlePowerOn(Intent intent) {
		// sync
		handleSync(intent);
		// upload
		handleUpload(intent);
		// reschedule alarms
		scheduleAlarms(true /*force rescheduling*/);
		
		MLog.i("power on handled");
	}
	
	/**
	 * Mutates the caller's intent by setting its class and the wake-lock extra. The lock is
	 * acquired before startService so the device stays awake until onHandleIntent runs;
	 * WakeLockManager also gives it a 60-second timeout.
	 */
	public static void startServiceWithWakeLock(Context context, Intent intent) {
		MLog.v("SyncService startService");
		intent.setClass(context, SyncService.class);
		// set wake lock id
		int wakeLockId = WakeLockManager.acquireWakeLock();
		intent.putExtra(WakeLockManager.EXTRA_WAKE_LOCK_ID, wakeLockId);
		// start service; the wake lock is released if it cannot start
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// If the service cannot be started, no handler will ever release the lock, so it is
			// released here before rethrowing.
			WakeLockManager.releaseWakeLock(wakeLockId);
			throw e;
		}
	}
}
