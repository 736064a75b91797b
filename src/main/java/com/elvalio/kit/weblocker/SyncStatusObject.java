package com.elvalio.kit.weblocker;

/** The progress that SyncManager reports: the step now running and a text for the user. */
public class SyncStatusObject {

	private int syncStep;
	private String syncActivityDesc;

	public SyncStatusObject() {
		clear();
	}

	public void clear() {
		syncStep = SyncManager.SYNC_STEP_NONE;
		syncActivityDesc = null;
	}

	public int getSyncStep() {
		return syncStep;
	}

	public void setSyncStep(int syncStep) {
		this.syncStep = syncStep;
	}

	public String getSyncActivityDesc() {
		return syncActivityDesc;
	}

	public void setSyncActivityDesc(String syncActivityDesc) {
		this.syncActivityDesc = syncActivityDesc;
	}
}
