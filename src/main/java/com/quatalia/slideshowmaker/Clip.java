/*
 * Collects a movie's items in a public list that callers add to directly, plus one separate sound
 * item kept through a getter and setter. The item count and the total length are both read from
 * that list, so an empty clip has size 0 and length 0.
 */
package com.quatalia.slideshowmaker;

import com.zentenia.timeline.MovieItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A movie being made: its items in timeline order and the sound played under all of them.
 */
public class Clip {
	public List<MovieItem> items = new ArrayList<MovieItem>();
	/**
	 * A random UUID string made once per Clip; FFMpegDecoder.createThumbnail names its output
	 * preview<UID>.jpg, so each clip's preview gets its own file.
	 */
	public String UID = UUID.randomUUID().toString();

	private MovieItem sound;

	public MovieItem getSound() {
		return sound;
	}

	public void setSound(MovieItem sound) {
		this.sound = sound;
	}

	/**
	 * The sum of the items' durations, in milliseconds. The sound does not count.
	 */
	public int getClipDuration() {
		int duration = 0;
		for (MovieItem item : items) {
			duration += item.getClipDuration();
		}
		return duration;
	}

	public int size() {
		return items.size();
	}
}
