/*
 * Contract for an encoder that reports through OnEncoding and can be started or cancelled.
 */
package com.quatalia.slideshowmaker;

public interface IEncoder {
	
	public void setOnEncoding(OnEncoding onEncoding);
	public void cancelEncoding(boolean bCanceled);
	public void startEncoding();
	
}
