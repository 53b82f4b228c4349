/*
 * Callbacks through which an update reports download start, per-file additions, progress and
 * removals, and its end.
 */
package com.lorrelia.synchronizer;

public interface ProgressListener
{
	public void finish();
	public void removeFile(String file);
	public void addProgress(String file, int count);
	public void addFile(String file, long length);
	public void startDownload(long length, int timeout);
	public void shutdown();
	public int getProgress();
}
