package com.elvalio.kit.weblocker;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Process-wide queue of SyncOperations, run one at a time, in order, on a background thread that
 * is started when work is added and ends when the queue is empty. The queue holds the copy that
 * createSyncOperationWithOperation() gives. An operation that answers SYNC_STATUS_RETRY goes back
 * to the end of the queue and the thread waits RETRY_DELAY_MS before going on; OK and FATAL drop
 * it, and so does cancelling it.
 */
public class SyncQueue {

	private static final String TAG = "SyncQueue";
	private static final long RETRY_DELAY_MS = 30 * 1000;

	private static SyncQueue instance;

	private Context context;
	private final ArrayList<SyncOperation> operations = new ArrayList<SyncOperation>();
	private Thread worker;

	private SyncQueue(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SyncQueue getInstance(Context context) {
		if (instance == null) {
			instance = new SyncQueue(context);
		}
		return instance;
	}

	public static void add(SyncOperation operation, Context context) {
		getInstance(context).enqueue(operation, false);
	}

	/** Adds the operation unless one with the same id is still pending. */
	public static void addIfNotInQueue(SyncOperation operation, Context context) {
		getInstance(context).enqueue(operation, true);
	}

	public static void cancelOperationsWithId(String id, Context context) {
		SyncQueue queue = getInstance(context);
		synchronized (queue.operations) {
			for (SyncOperation operation : queue.operations) {
				if (id.equals(operation.getId())) {
					operation.cancel();
				}
			}
		}
	}

	/** Counts the operations with this id that are queued and not cancelled. */
	public static int getPendingTransactionCountForID(String id, Context context) {
		SyncQueue queue = getInstance(context);
		synchronized (queue.operations) {
			return queue.countPending(id);
		}
	}

	/** Cancels and drops every queued operation. Does nothing before getInstance has run. */
	public static void clearQueue() {
		SyncQueue queue;
		synchronized (SyncQueue.class) {
			queue = instance;
		}
		if (queue == null) return;
		synchronized (queue.operations) {
			for (SyncOperation operation : queue.operations) {
				operation.cancel();
			}
			queue.operations.clear();
		}
	}

	private int countPending(String id) {
		int count = 0;
		for (SyncOperation operation : operations) {
			if (id.equals(operation.getId()) && !operation.isCancelled()) {
				count++;
			}
		}
		return count;
	}

	private void enqueue(SyncOperation operation, boolean onlyIfNotPending) {
		synchronized (operations) {
			if (onlyIfNotPending && countPending(operation.getId()) > 0) {
				DebugLog.i(TAG, "operation already queued: " + operation.getId());
				return;
			}
			operations.add(operation.createSyncOperationWithOperation());
			if (worker == null) {
				worker = new Thread(new Runnable() {
					public void run() {
						runOperations();
					}
				}, TAG);
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	private void runOperations() {
		while (true) {
			SyncOperation operation;
			synchronized (operations) {
				if (operations.isEmpty()) {
					worker = null;
					return;
				}
				operation = operations.get(0);
			}

			SyncOperation.SyncStatus status = SyncOperation.SyncStatus.SYNC_STATUS_FATAL;
			if (!operation.isCancelled()) {
				try {
					status = operation.sync(context);
				} catch (IOException e) {
					DebugLog.e(TAG, "IOException: " + e);
					status = SyncOperation.SyncStatus.SYNC_STATUS_RETRY;
				}
			}
			DebugLog.i(TAG, "operation " + operation.getId() + " finished with " + status);

			boolean retry = false;
			synchronized (operations) {
				operations.remove(operation);
				if (status == SyncOperation.SyncStatus.SYNC_STATUS_RETRY && !operation.isCancelled()) {
					operations.add(operation);
					retry = true;
				}
			}
			if (retry) {
				try {
					Thread.sleep(RETRY_DELAY_MS);
				} catch (InterruptedException e) {
					DebugLog.e(TAG, "InterruptedException: " + e);
				}
			}
		}
	}
}
