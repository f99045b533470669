package com.zentenia.timeline;

/**
 * Told when a MovieItem's state changes in the background.
 */
public interface OnMovieStateChange {
	/**
	 * A sound item's SoundFile has been decoded, or has failed to decode.
	 */
	public void OnPrepareSound();
}
