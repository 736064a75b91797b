package com.elvalio.kit.json;

/**
 * Told how a JsonStreamer read or write went, and of the progress of long reads.
 */
public interface JsonStreamerListener {
	public void onStreamComplete();
	public void onStreamFailed(String error);
	public void onProgress(int progress);
}
