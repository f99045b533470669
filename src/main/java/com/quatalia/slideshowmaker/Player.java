/*
 * Previews a Clip inside a FrameLayout: video items play in a VideoView, image items show in an
 * ImageView for their duration, and the clip's sound plays in a separate looping MediaPlayer.
 * playingItemIndex selects the current item. A Handler loop that reposts every 50 ms between
 * onResume and onPause moves to the next item once an image's elapsed time or a video's position
 * reaches its duration times scale. Image time is kept in position, duration and startTime and
 * advanced on each getCurrentPosition call. seekToPlayer turns a timeline millisecond into an item
 * and an offset, getPlayerPosition does the reverse, and reaching the end pauses everything and
 * calls OnPlayMovie.onFinish. setClip must come before the playback methods, which read clip.
 */
package com.quatalia.slideshowmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.ringdroid.WaveformView;
import com.zentenia.timeline.MovieItem;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class Player extends FrameLayout {
    public static final int STATE_PAUSE = 0;
    public static final int STATE_PLAY = 1;

    /**
     * -1 means no item is selected; the first getNextClip call moves it to 0.
     */
    private int playingItemIndex = -1;

    private VideoView videoView;
    private ImageView imageView;
    /**
     * Captured from the VideoView's onPrepared; until then setVolume does nothing.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayer soundPlayer;

    public Player self() {
        return this;
    }

    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    public WaveformView audioTrack;
    private Clip clip;
    private int state = STATE_PAUSE;

    private View view;

    /**
     * Elapsed milliseconds inside the current image item, advanced and capped by
     * getCurrentPosition.
     */
    private int position;
    private int duration;
    /**
     * True while an image item is being timed; cleared when a video item takes over or playback
     * runs out.
     */
    private boolean timerOn = false;

    /**
     * System.nanoTime value at the last update of position.
     */
    private long startTime;
    private Handler timerHandler = new Handler();
    /**
     * Multiplier on every item's duration in the end checks: with 0.5, a 4000 ms item ends at 2000
     * ms.
     */
    private float scale = 1.0f;

    /**
     * Path now loaded in soundPlayer, so setSound can skip reloading the same file.
     */
    private String soundPath;

    private OnPlayMovie onPlayMovie;

    public interface OnPlayMovie {
        public void onFinish();
    }

    public void setOnPlayMovie(OnPlayMovie onPlayMovie) {
        this.onPlayMovie = onPlayMovie;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            // image items are timed here; advance when the image's duration is over
            if (state == STATE_PLAY) {
                if (timerOn) {
                    // This call also adds the elapsed time to position, so it is what moves image
                    // time forward.
                    if (getCurrentPosition() >= duration * scale) {
                        MovieItem item = setPlayerNextClip();
                        // getNextClip returns item 0 only when the index was -1, so the sound is
                        // loaded and restarted from 0 only then.
                        if (item != null && clip.items.size() > 0 && item.equals(clip.items.get(0))) {
                        	setSound(clip.getSound());
                        	soundPlayer.seekTo(0);
                        }
                        
                        if (item == null) {
                        	timerOn = false;
                        }
                    }
                }
            }

            int currentVideoPosition = videoView.getCurrentPosition();
            int videoDuration = 0;
            if (getCurrentClip() != null) {
                videoDuration = getCurrentClip().getClipDuration();
            }

            if (state == STATE_PLAY && getCurrentClip() != null && getCurrentClip().getType() == MovieItem.MOVIEITEM_TYPE_CLIP) {
                // Compares against the item's clip duration, not the file length, so a video is
                // cut off at its clip duration times scale.
                if (currentVideoPosition >= videoDuration * scale) {
                    setPlayerNextClip();
                }
            }

            // Reposts itself, so the loop runs until onPause removes the callback.
            timerHandler.postDelayed(this, 50);
        }
    };

    private int lastPosition = 0;
    private Context context;

    public Player(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        loadViews();
    }

    public Player(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        loadViews();
    }

    public Player(Context context) {
        super(context);
        this.context = context;
        loadViews();
    }

    public void setClip(Clip clip) {
        this.clip = clip;
    }

    /**
     * Skipped in the layout editor; inflates R.layout.player into this view and sets up the image
     * loader options once per instance.
     */
    public void loadViews() {
        if (isInEditMode()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.player, this);

        imageView = view.findViewById(R.id.imageView);
        videoView = view.findViewById(R.id.videoView);
        soundPlayer = new MediaPlayer();

        // onPrepared runs for every new video path, so each prepared video gets the current volume
        // split.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                self().mediaPlayer = mp;
                setVolume();
            }
        });

        videoView.bringToFront();
        videoView.requestFocus();
        videoView.showContextMenu();

        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height to save memory.
        decodingOptions.inSampleSize = 4;

        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .decodingOptions(decodingOptions)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();
    }

    /**
     * Keeps exactly one source audible: with a clip sound the video is muted, and without one the
     * sound player is.
     */
    private void setVolume() {
        if (mediaPlayer != null) {
            if (clip.getSound() != null) {
                mediaPlayer.setVolume(0.00f, 0.00f);
                soundPlayer.setVolume(1f, 1f);
            } else {
                mediaPlayer.setVolume(1f, 1f);
                soundPlayer.setVolume(0.00f, 0.00f);
            }
        }
    }

    public boolean isPlayerPlaying() {
        return state == STATE_PLAY;
    }

    /**
     * Acts only while playing; saves the sound position so the next play resumes from it.
     */
    public void stopPlayer() {
        if (isPlayerPlaying()) {
            state = STATE_PAUSE;
            videoView.pause();
            soundPlayer.pause();
            lastPosition = soundPlayer.getCurrentPosition();
        }
    }

    /**
     * Returns true only when it switched to play. Sound resumes from lastPosition: where it was
     * paused, or the last seek.
     */
    public boolean playPausePlayer() {
        boolean isPlayed = false;
        if (isPlayerPlaying()) {
            state = STATE_PAUSE;
            videoView.pause();
            soundPlayer.pause();
            lastPosition = soundPlayer.getCurrentPosition();
        } else {
            state = STATE_PLAY;
            MovieItem item = getCurrentClip();
            if (item != null) {
                setSound(clip.getSound());
                soundPlayer.seekTo(lastPosition);
            	soundPlayer.start();
            	
                if (item.getType() == MovieItem.MOVIEITEM_TYPE_CLIP) {
                	Log.d("Movie", "videoView.start");
                    videoView.start();
                    setVolume();
                } else {
                    // Resets the time base to now while keeping position, so the image resumes
                    // from where it stopped.
                    startTimer();
                }
            }
            isPlayed = true;
        }
        return isPlayed;
    }

    /**
     * Null while the index is -1 or past the end of the clip.
     */
    public MovieItem getCurrentClip() {
        if (playingItemIndex < clip.size() && playingItemIndex > -1) {
            return clip.items.get(playingItemIndex);
        }
        return null;
    }

    /**
     * Always moves the index; past the end it is clamped to the last item and null is returned.
     * For 3 items at index 2, the index goes to 3, back to 2, and the result is null.
     */
    public MovieItem getNextClip() {
        MovieItem playingItem = null;
        playingItemIndex++;
        if (playingItemIndex >= clip.size()) {
            playingItemIndex = clip.size() - 1;
        } else if (playingItemIndex > -1) {
            playingItem = clip.items.get(playingItemIndex);
        }
        return playingItem;
    }

	/**
	 * A null item or path resets the player and clears soundPath. The same path returns at once,
	 * so the playing position is kept. A new path is loaded, looped and prepared synchronously,
	 * and an IOException is only printed, leaving soundPath unchanged.
	 */
	public void setSound(MovieItem soundItem) {
		if (soundItem == null || soundItem.getPath() == null) {
        	soundPlayer.reset();
        	soundPath = null;
        } else {
        	String path = soundItem.getPath();
        	if (path.equals(soundPath)) {
        		return;
			}
        	
        	File file = new File(path);
        	try (FileInputStream fis = new FileInputStream(file)) {
	            FileDescriptor fd = fis.getFD();
	            
	            soundPlayer.reset();
	            soundPlayer.setDataSource(fd);
	            soundPlayer.setLooping(true);
	            
	            soundPlayer.prepare();
	            
	            soundPath = path;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
        }
	}
    
    /**
     * Advances the index and shows the next item: a video is loaded and started only in PLAY,
     * while an image is displayed and timed from 0 over its duration with the video paused. At the
     * end of the clip it pauses both players and fires onFinish.
     */
    public MovieItem setPlayerNextClip() {
        MovieItem nextItem = getNextClip();
        if (nextItem != null) {
            if (nextItem.getType() == MovieItem.MOVIEITEM_TYPE_CLIP) {
                timerOn = false;
                videoView.setVideoPath(nextItem.getPath());
                videoView.seekTo(0);
                if (!videoView.isPlaying() && state == STATE_PLAY) {
                    videoView.start();
                }
                videoView.setVisibility(VISIBLE);
                imageView.setVisibility(INVISIBLE);
            } else {
                imageLoader.displayImage("file://" + nextItem.getPath(), imageView, options);
                startTimer(0, nextItem.getClipDuration());
                videoView.pause();
                videoView.setVisibility(INVISIBLE);
                imageView.setVisibility(VISIBLE);
            }
        } else {
        	Log.d("Movie", "PAUSE");
            state = STATE_PAUSE;
            videoView.pause();
            soundPlayer.pause();
            if (onPlayMovie != null) {
                onPlayMovie.onFinish();
            }
        }
        return nextItem;
    }

    /**
     * Does nothing unless playing; marks now as the base for measuring elapsed image time.
     */
    public void startTimer() {
        if (state == STATE_PLAY) {
            startTime = System.nanoTime();
            timerOn = true;
        }
    }

    /**
     * position and duration are stored even when paused; only the time base waits for PLAY.
     */
    public void startTimer(int position, int duration) {
        this.position = position;
        this.duration = duration;
        startTimer();
    }

    public int getVideoPosition() {
        getCurrentClip();
        return videoView.getCurrentPosition();
    }

    /**
     * Offset inside the current item plus the durations of all items before it. With durations
     * 3000, 5000 and 4000 at index 2 and offset 1500, the result is 3000 + 5000 + 1500 = 9500.
     * Index -1 gives 0.
     */
    public int getPlayerPosition() {
        int position = 0;

        MovieItem item = getCurrentClip();
        if (item != null) {
            if (item.getType() == MovieItem.MOVIEITEM_TYPE_CLIP) {
                position = position + getVideoPosition();
            } else {
                position = position + getCurrentPosition();
            }
        }

        for (int i = 0; i < clip.size(); i++) {
            if (i < playingItemIndex) {
                position = position + clip.items.get(i).getClipDuration();
            }
            if (i > playingItemIndex) {
                break;
            }
        }

        return position;
    }

    public void setSoundLastPosition() {
        soundPlayer.seekTo(lastPosition);
    }

    /**
     * Adds up durations until the total passes msec. With 3000, 5000 and 4000 and msec 6000, item
     * 1 is reached at a total of 8000, so the offset is 5000 - (8000 - 6000) = 3000. The sound
     * seeks to msec itself. If msec is at or beyond the total, nothing changes. An empty clip only
     * clears both views.
     */
    public void seekToPlayer(int msec) {
        int clipsDuration = 0;

        if (clip.size() == 0) {
            videoView.setVideoURI(null);
            imageView.setImageURI(null);
        }

        // find the item that contains msec and the offset inside it
        for (int i = 0; i < clip.size(); i++) {
            clipsDuration = clipsDuration + clip.items.get(i).getClipDuration();
            if (clipsDuration > msec) {
                MovieItem playingItem = clip.items.get(i);

                int restOfClipDuration = clipsDuration - msec;
                int currentPosition = playingItem.getClipDuration() - restOfClipDuration;
                if (playingItem != null) {
                    if (playingItem.getType() == MovieItem.MOVIEITEM_TYPE_CLIP) {
                        timerOn = false;
                        // The same video item is only seeked, not reloaded.
                        if (playingItem != getCurrentClip()) {
                            videoView.setVideoPath(playingItem.getPath());

                            if (!videoView.isPlaying() && state == STATE_PLAY) {
                                videoView.start();
                            }
                            videoView.setVisibility(VISIBLE);
                            imageView.setVisibility(INVISIBLE);
                        }

                        videoView.seekTo(currentPosition);
                        soundPlayer.seekTo(msec);

                        lastPosition = msec;
                    } else {
                        imageLoader.displayImage("file://" + playingItem.getPath(), imageView, options);

                        // The image timer starts at the offset within the item; it runs only when
                        // already in PLAY.
                        startTimer(currentPosition, playingItem.getClipDuration());
                        
                        soundPlayer.seekTo(msec);
                        
                        videoView.pause();
                        videoView.setVisibility(INVISIBLE);
                        imageView.setVisibility(VISIBLE);

                        lastPosition = msec;
                    }
                }
                playingItemIndex = i;
                break;
            }
        }
    }

    /**
     * Starts the 50 ms loop immediately; onPause removes it.
     */
    public void onResume() {
        timerHandler.postDelayed(timerRunnable, 0);
    }

    public void onPause() {
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * In PLAY, adds the milliseconds since startTime and moves startTime forward, so each interval
     * counts once; then caps at duration times scale. Position 1000 plus 60 ms gives 1060, and a
     * 2000 ms item at scale 1 stops at 2000.
     */
    public int getCurrentPosition() {
        if (state == STATE_PLAY) {
            long newTime = System.nanoTime();
            position = position + (int) ((newTime - startTime) / 1000000);
            startTime = newTime;
        }

        if (position > duration * scale) {
            position = (int) (duration * scale);
        }

        return position;
    }
}
