/*
 * Robolectric tests of the Player view. setUp builds Player inside an activity, takes the first
 * MediaPlayer it creates as the sound player and gives it the shared clip. The tests add image and
 * video items, then drive Player with setPlayerNextClip, playPausePlayer, seekToPlayer and
 * stopPlayer. idleFor moves the main looper's clock forward. The checks cover the visible view,
 * the current item, the sound player's state and pending seek, and how many times onPlayMovie
 * fired.
 */
package com.quatalia.slideshowmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zentenia.timeline.MovieItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Robolectric stands in for the device's media players; ShadowVideoView's position moves only by seekTo. */
@RunWith(RobolectricTestRunner.class)
// Player's timer reads System.nanoTime: instrumenting it puts that on Robolectric's clock.
@Config(instrumentedPackages = "com.quatalia.slideshowmaker.Player")
public class PlayerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<MediaPlayer> created = new ArrayList<>();
	private final Clip clip = new Clip();
	private Player player;
	private MediaPlayer soundPlayer;
	private ShadowMediaPlayer sound;
	private ImageView imageView;
	private VideoView videoView;
	private int finished;

	@Before
	public void setUp() {
		// Every source reports a 10000 ms length with no preparation delay, so each player
		// prepares at once and a sound seek to 8500 stays in range.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(10000, 0));
		// a device reports a call in the wrong state as an error, where the shadow would throw
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
			shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
			created.add(mediaPlayer);
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		player = new Player(activity);
		// The constructor creates this MediaPlayer before anything else, so index 0 is the sound
		// player.
		soundPlayer = created.get(0);
		sound = shadowOf(soundPlayer);
		activity.setContentView(player);
		imageView = player.findViewById(R.id.imageView);
		videoView = player.findViewById(R.id.videoView);
		player.setClip(clip);
		player.setOnPlayMovie(() -> finished++);
		// Called only after the clip and the finish listener are set.
		player.onResume();
	}

	private MovieItem add(int type, int duration, File file) {
		MovieItem item = Media.item(type, duration, file);
		clip.items.add(item);
		return item;
	}

	private File image() throws Exception {
		return Media.make(folder.newFile("photo.jpg"), "-f", "lavfi", "-i", "color=blue:s=32x24", "-frames:v", "1");
	}

	private void withSound() throws Exception {
		File wav = Media.make(folder.newFile("song.wav"), "-f", "lavfi", "-i", "sine=d=1");
		clip.setSound(Media.item(MovieItem.MOVIEITEM_TYPE_SOUND, 1000, wav));
	}

	private static void idleFor(int msec) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
	}

	/** What the device does once the video is prepared: VideoView hands over its MediaPlayer. */
	private MediaPlayer prepareVideo() {
		MediaPlayer video = new MediaPlayer();
		ShadowVideoView shadow = shadowOf(videoView);
		// The listener is the one Player set on the VideoView. Calling it with a fresh MediaPlayer
		// lets the test read the volume Player gives the video's own sound.
		shadow.getOnPreparedListener().onPrepared(video);
		return video;
	}

	@Test
	public void playShowsEachItemInTurnUnderTheClipsSound() throws Exception {
		add(MovieItem.MOVIEITEM_TYPE_IMAGE, 3000, image());
		MovieItem movie = add(MovieItem.MOVIEITEM_TYPE_CLIP, 5000, folder.newFile("movie.mp4"));
		withSound();

		player.setPlayerNextClip();
		assertTrue(player.playPausePlayer());
		// The image loads asynchronously, so the test waits for a drawable before checking
		// visibility.
		Media.idleUntil(() -> imageView.getDrawable() != null);
		assertEquals(View.VISIBLE, imageView.getVisibility());
		assertEquals(State.STARTED, sound.getState());
		// The 1 s sound loops so that it runs under the whole 8000 ms timeline.
		assertTrue(soundPlayer.isLooping());

		// 3000 ms is the image's length, so the player moves on to the video.
		idleFor(3000);
		assertSame(movie, player.getCurrentClip());
		assertEquals(movie.getPath(), shadowOf(videoView).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
		assertEquals(View.VISIBLE, videoView.getVisibility());
		assertEquals(View.INVISIBLE, imageView.getVisibility());
		// With a clip sound the video is muted (0) and the sound plays at full volume.
		// withoutSoundTheVideoKeepsItsOwn checks the other case.
		assertEquals(0f, shadowOf(prepareVideo()).getLeftVolume(), 0f);
		assertEquals(1f, sound.getLeftVolume(), 0f);

		idleFor(1000);
		assertEquals(0, finished);
		// Seeking to 5000, the end of the 5000 ms video, is the only way to move the shadow's
		// position. Player then sees the last item finish.
		videoView.seekTo(5000);
		idleFor(50);
		// Within 50 ms Player reports the end once, stops and pauses the sound. A further second
		// brings no second report.
		assertEquals(1, finished);
		assertFalse(player.isPlayerPlaying());
		assertEquals(State.PAUSED, sound.getState());
		idleFor(1000);
		assertEquals(1, finished);
	}

	@Test
	public void seekLandsOnTheItemAndOffsetThatHoldIt() throws Exception {
		add(MovieItem.MOVIEITEM_TYPE_IMAGE, 3000, image());
		MovieItem movie = add(MovieItem.MOVIEITEM_TYPE_CLIP, 5000, folder.newFile("movie.mp4"));
		MovieItem last = add(MovieItem.MOVIEITEM_TYPE_IMAGE, 2000, folder.newFile("last.jpg"));
		withSound();
		player.setPlayerNextClip();
		player.playPausePlayer();

		// The image covers 0 to 3000 and the video 3000 to 8000, so 4000 lands 1000 ms into the
		// video.
		player.seekToPlayer(4000);
		assertSame(movie, player.getCurrentClip());
		assertEquals(1000, videoView.getCurrentPosition());
		// the clip's sound runs under the whole timeline
		assertEquals(4000, sound.getPendingSeek());
		assertEquals(4000, player.getPlayerPosition());
		// 3500 ms on, the timeline is at about 7500, still short of 8000, where the video ends.
		idleFor(3500);
		assertSame(movie, player.getCurrentClip());

		// showing a view moves Robolectric's clock by a frame, so time is read from that clock
		long seekTime = SystemClock.uptimeMillis();
		player.seekToPlayer(8500);
		assertSame(last, player.getCurrentClip());
		assertEquals(View.VISIBLE, imageView.getVisibility());
		assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
		assertEquals(8500, sound.getPendingSeek());
		idleFor(1000);
		// The position is the seek target plus the clock time since the seek, measured from
		// seekTime so that the frame the view change cost is counted.
		assertEquals(8500 + SystemClock.uptimeMillis() - seekTime, player.getPlayerPosition());
		assertEquals(0, finished);
		// The last image ends at 10000, 1500 ms after the seek. It is not over after the first
		// 1000 ms plus the frame, and it is over after 550 more.
		idleFor(550);
		assertEquals(1, finished);
	}

	@Test
	public void nextClipStopsAtTheEndAndSeekPastTheTotalChangesNothing() throws Exception {
		MovieItem first = add(MovieItem.MOVIEITEM_TYPE_IMAGE, 3000, image());
		MovieItem second = add(MovieItem.MOVIEITEM_TYPE_IMAGE, 2000, folder.newFile("second.jpg"));

		// 2500 lies inside the first image (0 to 3000), so this seek takes effect.
		player.seekToPlayer(2500);
		// 5000 equals the total length (3000 + 2000), so it is ignored and the position stays at
		// 2500.
		player.seekToPlayer(5000);
		assertSame(first, player.getCurrentClip());
		assertEquals(2500, player.getPlayerPosition());

		// getNextClip moves the current item forward and returns it.
		assertSame(second, player.getNextClip());
		// Past the last item it returns null and leaves the last one current.
		assertNull(player.getNextClip());
		assertNull(player.getNextClip());
		assertSame(second, player.getCurrentClip());
	}

	@Test
	public void stopHoldsAScaledImageAndPlayResumesIt() throws Exception {
		add(MovieItem.MOVIEITEM_TYPE_IMAGE, 3000, image());
		withSound();
		player.setScale(2f);
		player.setPlayerNextClip();
		player.playPausePlayer();

		// These numbers fit the 3000 ms image lasting 6000 ms at scale 2: 4000 ms before the stop,
		// then about 2000 after play resumes.
		idleFor(4000);
		player.stopPlayer();
		assertFalse(player.isPlayerPlaying());
		assertEquals(State.PAUSED, sound.getState());
		// While stopped, the timer doesn't run, so 5000 ms bring no report.
		idleFor(5000);
		assertEquals(0, finished);

		assertTrue(player.playPausePlayer());
		assertEquals(State.STARTED, sound.getState());
		// the sound goes on from where it was stopped
		assertEquals(4000, sound.getPendingSeek());
		// 1950 ms leaves the 2000 ms that remain unfinished, and 100 ms more passes the end.
		idleFor(1950);
		assertEquals(0, finished);
		idleFor(100);
		assertEquals(1, finished);
	}

	@Test
	public void withoutSoundTheVideoKeepsItsOwn() throws Exception {
		add(MovieItem.MOVIEITEM_TYPE_CLIP, 5000, folder.newFile("movie.mp4"));
		player.setPlayerNextClip();
		player.playPausePlayer();

		// With no clip sound set, the video's own player keeps full volume.
		assertEquals(1f, shadowOf(prepareVideo()).getLeftVolume(), 0f);
	}
}
