/*
 * Robolectric tests of MovieItem.generateThumbnails for image and sound items. setUp sends
 * AsyncTask work to a PausedExecutorService. Sound decoding then waits until runBackground drains
 * that executor and the main looper, so each test can check the item before and after. prepared
 * counts OnPrepareSound callbacks.
 */
package com.zentenia.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.quatalia.slideshowmaker.Media;
import com.quatalia.slideshowmaker.R;
import com.ringdroid.soundfile.SoundFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MovieItemTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final PausedExecutorService background = new PausedExecutorService();
	private int prepared;

	@Before
	public void setUp() {
		// Background tasks now stay queued until runAll, and hasQueuedTasks shows whether a call
		// started any.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Test
	public void imageItemGetsOneFrameUnderTheAppsTempFolder() {
		MovieItem item = new MovieItem(3000);
		item.setType(MovieItem.MOVIEITEM_TYPE_IMAGE);

		item.generateThumbnails(context);

		assertEquals(1, item.getThumbnails().size());
		Frame frame = item.getThumbnails().get(0);
		assertSame(item, frame.parentMovieItem);
		assertEquals(0, frame.position);
		assertEquals(3000, frame.duration);
		String temp = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name) + "/.temp/";
		assertTrue(frame.path, frame.path.startsWith("file://" + temp));
		assertTrue(frame.path, frame.path.endsWith(frame.UID + ".jpg"));
	}

	private MovieItem sound(File file) {
		// Each sound starts at DEFAULT_FRAME_DURATION, so a test can see whether the media's
		// length replaces it.
		MovieItem item = Media.item(MovieItem.MOVIEITEM_TYPE_SOUND, MovieItem.DEFAULT_FRAME_DURATION, file);
		item.setOnMovieStateChange(() -> prepared++);
		return item;
	}

	private void runBackground() {
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void soundItemTakesTheMediaDurationAndDecodesOnce() throws Exception {
		File wav = Media.make(folder.newFile("song.wav"), "-f", "lavfi", "-i", "sine=d=1.5");
		// the length Robolectric's MediaPlayer gives the file
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + wav.getPath()), new MediaInfo(1500, 0));
		MovieItem item = sound(wav);

		item.generateThumbnails(context);
		assertEquals(1500, item.getClipDuration());
		// The length is read at once, before any background work, and sound items get no
		// thumbnails.
		assertTrue(item.getThumbnails().isEmpty());
		runBackground();

		assertEquals(1, prepared);
		SoundFile soundFile = item.getSoundFile();
		assertNotNull(soundFile);

		item.generateThumbnails(context);
		// Once a SoundFile exists, a second call queues nothing, so the file is decoded only once
		// and the callback isn't repeated.
		assertFalse(background.hasQueuedTasks());
		runBackground();
		assertEquals(1, prepared);
		assertSame(soundFile, item.getSoundFile());
	}

	@Test
	public void soundThatCannotBeDecodedStillReportsPrepared() throws Exception {
		File broken = folder.newFile("broken.wav");
		// Four bytes that no audio reader accepts.
		Files.write(broken.toPath(), new byte[] {1, 2, 3, 4});
		MovieItem item = sound(broken);

		// MediaPlayer can't open it either, so the item keeps its given length
		item.generateThumbnails(context);
		assertEquals(MovieItem.DEFAULT_FRAME_DURATION, item.getClipDuration());
		runBackground();

		// The callback fires even when decoding fails, and the SoundFile is then null.
		assertEquals(1, prepared);
		assertNull(item.getSoundFile());
	}
}
