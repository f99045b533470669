/*
 * MovieItem models one timeline entry (a clip, an image or a sound) with a millisecond duration, a
 * source path, an optional trim path and a list of thumbnail Frames. generateThumbnails rebuilds
 * that list: an image gets a single Frame whose path points into a .temp folder under external
 * storage, while a sound takes its length from a MediaPlayer and starts a one-time background
 * decode. Clip items end up with an empty list. The decoded SoundFile becomes visible through
 * getSoundFile only after the task finishes on the UI thread and the OnMovieStateChange listener
 * is told; until then it returns null.
 */
package com.zentenia.timeline;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.edmodo.rangebar.R;
import com.ringdroid.soundfile.SoundFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MovieItem {
	public static final int DEFAULT_FRAME_DURATION = 5000;  
	
	/**
	 * The length getClipDuration reports; the constructor sets it, and generateThumbnails may
	 * overwrite it for sound items.
	 */
	private int frameDuration;
	
	private String path;
	private String trimPath = null;
	public int defaultFrameDuration;
	public String UID;
	private int type = MOVIEITEM_TYPE_CLIP;
	public static int MOVIEITEM_TYPE_CLIP = 0;
	public static int MOVIEITEM_TYPE_IMAGE = 1; 
	public static int MOVIEITEM_TYPE_SOUND = 2;
	
	private SoundFile soundFile;
	
	private List<Frame> thumbnails = new ArrayList<Frame>();
	
	public MovieItem (int defaultFrameDuration) {
		this.frameDuration = defaultFrameDuration;
		// Each instance gets a fresh random UID, so two items with the same path remain distinct.
		this.UID = UUID.randomUUID().toString();
	}
	
	public int getClipDuration() {
		return this.frameDuration;
	}
	
	public void setClipDuration(int duration) {
		this.frameDuration = duration;
	}
	
	public int getType () {
		return this.type;  
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTrimPath() {
		return this.trimPath;
	}
	
	public void setTrimPath(String path) {
		trimPath = path;
	}
	
	public List<Frame> getThumbnails() {
		return this.thumbnails;
	} 
	
	public void setThumbnails(List<Frame> frames) {
		this.thumbnails = frames;
	}
	
	public boolean selected = false;
	
	private OnMovieStateChange onMovieStateChange; 

	public void setOnMovieStateChange(OnMovieStateChange onMovieStateChange) {
		this.onMovieStateChange = onMovieStateChange;  
	}
	
	public void generateThumbnails(Context context) {
		String storagePath = Environment.getExternalStorageDirectory().toString();
		String targetPath = storagePath + "/" + context.getString(R.string.app_name) + "/.temp/";   
		
		// Clearing first keeps repeated calls from piling up frames; a clip item leaves this
		// method with an empty list.
		thumbnails.clear();
		
		if (type == MOVIEITEM_TYPE_IMAGE) {
			Frame frame = new Frame();
			frame.parentMovieItem = this;
			frame.position = 0;
			frame.duration = frameDuration;
			
			// The path only names a JPEG by the frame's UID inside the temp folder; nothing is
			// written to disk here.
			String picturePath = targetPath+"/"+frame.UID+".jpg";
			frame.path = "file://" + picturePath;
			this.frameDuration = (int)frame.duration;
			thumbnails.add(frame);   
		} else if (type == MOVIEITEM_TYPE_SOUND) {
			Uri uri = Uri.parse("file://" + path);
			MediaPlayer mpTmp = MediaPlayer.create(context,uri);
			// A sound item's clip length is the media's own duration in milliseconds, replacing
			// the value given to the constructor, unless no player can open the file (create
			// returns null). The player is only needed for that and is released at once.
			if (mpTmp != null) {
				this.frameDuration = mpTmp.getDuration();
				mpTmp.release();
			}
			
			// Decoding is started even when no player could open the file, so the decoder gets its
			// own attempt.
			prepareSound(context);
		}
	}

	private PrepareSoundTask soundTask = null;
	
	private void prepareSound(Context context) {
		Log.d("Movie","prepareSound()");
		// The task field is never reset, so each item decodes at most once; any later call is
		// ignored, even after a failed decode.
		if (type == MOVIEITEM_TYPE_SOUND && soundTask == null) {
			soundTask = new PrepareSoundTask(getPath());
			soundTask.execute();
		}
	}
	
	public SoundFile getSoundFile () {
		return this.soundFile;
	}

	class PrepareSoundTask extends AsyncTask<Object, Void, Void>{

		private SoundFile decodedSoundFile;
		private String soundPath;
		
		public PrepareSoundTask(String soundPath) {
			this.soundPath = soundPath;
			Log.d("Movie","set soundPath to "+soundPath);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Object... param) {
			// Skips work if a SoundFile is already published, leaving decodedSoundFile null and
			// the result unchanged.
			if (getSoundFile() == null) {
				try {
					Log.d("Movie","start create sound in background soundPath = "+soundPath);
					decodedSoundFile = SoundFile.create(soundPath, null);
					decodedSoundFile.getGainHeights();
				} catch (FileNotFoundException e) {
					Log.d("Movie","1");   
					e.printStackTrace();
				} catch (IOException e) {
					Log.d("Movie","2");
					e.printStackTrace();
				} catch (SoundFile.InvalidInputException e) {
					Log.d("Movie","3");
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.d("Movie","onPostExecute setSoundFile()");
			// onPostExecute runs on the UI thread, so soundFile is published there. On a decoding
			// error decodedSoundFile stays null, yet the listener is still notified.
			soundFile = decodedSoundFile;
			if (onMovieStateChange != null) {
				onMovieStateChange.OnPrepareSound();
			}
		}
		
	};



}
