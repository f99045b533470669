/*
 * Draws nothing, unlike ringdroid's, which draws a waveform.
 */
package com.ringdroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for ringdroid's waveform view, which no registry serves: a plain View. Player only
 * holds a field of this type.
 */
public class WaveformView extends View {
	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
