/*
 * Callbacks an encoder uses to report MP4 creation, start, added frames, progress and the finished
 * path.
 */
package com.quatalia.slideshowmaker;

public interface OnEncoding{
	public void onCreateMP4();
	public void onStart(String path);
	public void onAddFrame(int progress);
	public void onProgress(int progress);
	public void onFinish(String path);
}
