/*
 * A plain holder with public fields that MovieItem.generateThumbnails fills in, one per thumbnail,
 * each pointing back to its item.
 */
package com.zentenia.timeline;

import java.util.UUID;

/**
 * One thumbnail of a MovieItem on the timeline: where it starts in the item, how long it covers,
 * and the picture's path.
 */
public class Frame {
	public String UID = UUID.randomUUID().toString();
	public MovieItem parentMovieItem;
	public int position;
	public long duration;
	public String path;
}
