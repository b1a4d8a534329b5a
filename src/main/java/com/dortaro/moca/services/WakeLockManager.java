package com.dortaro.moca.services;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.SparseArray;

import com.dortaro.moca.MOCA;

/**
 * Hands out partial wake locks by integer id so they can travel in an intent extra and be released
 * in another component.
 */
public class WakeLockManager {

	public static final String EXTRA_WAKE_LOCK_ID =  "com.dortaro.moca.EXTRA_WAKE_LOCK_ID";

	/// store already obtained wake locks
	private static final SparseArray<WakeLock> wakeLocks = new SparseArray<>();
	/// wake lock id counter (1,2,3,....)
	private static int nextWakeLockID = 0;
	/// 1 minute timeout
	private static final  long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

	/**
	 * Acquire and store new wake lock.
	 * Wake lock can be released with call releaseWakeLock
	 */
	public synchronized static int acquireWakeLock() {
		// acquire wake lock
		Context context = MOCA.getApplication();
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MOCA_GCM_WAKE_LOCK");
		// Not reference counted: a single release frees the lock however often it was acquired.
		wakeLock.setReferenceCounted(false);
		// The timeout frees the lock even if releaseWakeLock is never called; the map entry then
		// stays until released by id.
		wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);

		// store wake lock and generate ID
		wakeLocks.append(++nextWakeLockID, wakeLock);

		// return ID
		return nextWakeLockID;
	}

	/**
	 * Release wake lock by ID
	 */
	public synchronized static void releaseWakeLock(int lockID) {
		// Unknown or already released ids are ignored.
		WakeLock wakeLock = wakeLocks.get(lockID);
		if (wakeLock != null) {
			// remove wake lock
			wakeLocks.remove(lockID);
			// release if not already released
			if (wakeLock.isHeld())
				wakeLock.release();
		}
	}

}
