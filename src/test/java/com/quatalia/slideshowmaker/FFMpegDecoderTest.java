/*
 * Robolectric tests that run FFMpegDecoder's static methods against a real ffmpeg binary. Inputs
 * are made with Media.make and outputs are read back with ffprobe. Every operation reports its end
 * through onConvert, which counts into finished. awaitFinish runs the main looper until the first
 * report comes and then fails if more than one has. setUp forces the ABI and clears FFmpeg's
 * singleton, so each test loads the binary afresh.
 */
package com.quatalia.slideshowmaker;

import static com.quatalia.slideshowmaker.Media.item;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.zentenia.timeline.MovieItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FFMpegDecoderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private final AtomicInteger finished = new AtomicInteger();
	/**
	 * Each operation must call this exactly once, so a count of 2 catches an operation that
	 * reports twice.
	 */
	private final FFMpegDecoder.OnConvert onConvert = finished::incrementAndGet;
	private File work;

	@Before
	public void setUp() throws Exception {
		// FFmpegAndroid picks its binary by ABI; its x86 asset is the stand-in for Debian's ffmpeg.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
		// Clearing the cached singleton makes FFmpeg.getInstance build a new instance under the
		// ABI set above, instead of returning one left by an earlier test.
		ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
		work = folder.newFolder("work");
	}

	private void awaitFinish() throws InterruptedException {
		Media.idleUntil(() -> finished.get() > 0);
		// Checked right after the first report, so a second report that came in the same looper
		// pass also fails the test.
		assertEquals(1, finished.get());
	}

	@Test
	public void trimMoviesTurnsEachImageIntoWholeSecondsOfVideo() throws Exception {
		File image = Media.make(folder.newFile("photo.jpg"), "-f", "lavfi", "-i", "color=red:s=32x24", "-frames:v", "1");
		Clip clip = new Clip();
		MovieItem video = item(MovieItem.MOVIEITEM_TYPE_CLIP, 4000, image);
		// past 100 s the copies need all five digits of image%05d
		MovieItem picture = item(MovieItem.MOVIEITEM_TYPE_IMAGE, 101500, image);
		clip.items.add(video);
		clip.items.add(picture);

		FFMpegDecoder.trimMovies(context, clip, work.getPath(), onConvert);
		awaitFinish();

		// A video item is left as it is: only images are turned into trimmed movies.
		assertNull(video.getTrimPath());
		assertEquals(work + "/trim1.mp4", picture.getTrimPath());
		// The 101500 ms image becomes a 101.0 s video, so the extra half second is dropped rather
		// than rounded up.
		assertEquals(101.0, Media.duration(new File(picture.getTrimPath()), "v"), 0.01);
	}

	@Test
	public void trimMoviesWithoutImagesFinishesAtOnce() throws Exception {
		Clip clip = new Clip();
		clip.items.add(item(MovieItem.MOVIEITEM_TYPE_CLIP, 4000, folder.newFile("movie.mp4")));

		FFMpegDecoder.trimMovies(context, clip, work.getPath(), onConvert);

		// There is no wait here: with nothing to convert, the callback has already run by the time
		// trimMovies returns.
		assertEquals(1, finished.get());
	}

	@Test
	public void createThumbnailGrabsAFrameFiveSecondsIntoTheVideo() throws Exception {
		File movie = Media.make(folder.newFile("movie.mp4"), "-f", "lavfi", "-i", "testsrc=d=7:s=64x48");
		Clip clip = new Clip();
		clip.items.add(item(MovieItem.MOVIEITEM_TYPE_CLIP, 7000, movie));

		FFMpegDecoder.createThumbnail(context, clip, work.getPath(), onConvert);
		awaitFinish();

		// The test source lasts 7 s, so a frame at the 5 s mark exists. ffprobe prints the codec
		// and then the width, one per line, so the preview is a JPEG as wide as the 64x48 movie.
		File preview = new File(work, "preview" + clip.UID + ".jpg");
		assertEquals("mjpeg\n64", Media.probe(preview, "-show_entries", "stream=codec_name,width"));
	}

	@Test
	public void createThumbnailSkipsEmptyClipsAndLeadingImages() throws Exception {
		Clip clip = new Clip();
		FFMpegDecoder.createThumbnail(context, clip, work.getPath(), onConvert);
		clip.items.add(item(MovieItem.MOVIEITEM_TYPE_IMAGE, 3000, folder.newFile("photo.jpg")));
		FFMpegDecoder.createThumbnail(context, clip, work.getPath(), onConvert);

		// Neither call may start any work. The pause and the idle give stray background work time
		// to post a callback or write a file before the two counts are checked.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, finished.get());
		assertEquals(0, work.list().length);
	}

	private File mergedMovie() throws Exception {
		// Written as merge.mp4 in the work folder, with 4 s of 64x48 video and a 4 s sine track;
		// the movie clip uses the same file as its item.
		return Media.make(new File(work, "merge.mp4"), "-f", "lavfi", "-i", "testsrc=d=4:s=64x48", "-f", "lavfi",
				"-i", "sine=d=4");
	}

	private static Clip movieClip(File movie) {
		Clip clip = new Clip();
		clip.items.add(item(MovieItem.MOVIEITEM_TYPE_CLIP, 4000, movie));
		return clip;
	}

	private File removeSound(Clip clip) throws Exception {
		// TemporaryFolder.newFolder throws if the folder already exists, so this helper can run
		// only once per test.
		File out = folder.newFolder("out");
		FFMpegDecoder.removeSound(context, clip, work.getPath(), out.getPath(), onConvert);
		awaitFinish();
		File[] written = out.listFiles();
		assertEquals(1, written.length);
		// The name must be slideshowmaker followed by a four-digit field and five two-digit fields
		// joined by dashes, ending in .mp4.
		assertTrue(written[0].getName().matches("slideshowmaker\\d{4}(-\\d\\d){5}\\.mp4"));
		return written[0];
	}

	@Test
	public void removeSoundWithoutSoundCopiesTheMergedMovie() throws Exception {
		File merge = mergedMovie();

		File movie = removeSound(movieClip(merge));

		// With no sound set, the output matches the merged movie byte for byte, so it was copied
		// and not re-encoded.
		assertArrayEquals(Files.readAllBytes(merge.toPath()), Files.readAllBytes(movie.toPath()));
	}

	/** The movie removeSound writes with the clip's sound: one video and one audio stream, both 4 s. */
	private void assertSoundtrack(Clip clip) throws Exception {
		File movie = removeSound(clip);
		// ffprobe prints one line per stream in file order, so this needs exactly one video stream
		// followed by one audio stream.
		assertEquals("video\naudio", Media.probe(movie, "-show_entries", "stream=codec_type"));
		assertEquals(4.0, Media.duration(movie, "v"), 0.1);
		// Audio gets a looser tolerance than video for its 4 s length.
		assertEquals(4.0, Media.duration(movie, "a"), 0.2);
	}

	@Test
	public void removeSoundLoopsAShortMp3UnderTheWholeMovie() throws Exception {
		Clip clip = movieClip(mergedMovie());
		File mp3 = Media.make(folder.newFile("song.mp3"), "-f", "lavfi", "-i", "sine=f=880:d=1.5");
		// A 1.5 s sound under a 4 s movie must be looped, and the looped copy is left in the work
		// folder as loop_sound.mp3.
		clip.setSound(item(MovieItem.MOVIEITEM_TYPE_SOUND, 1500, mp3));

		assertSoundtrack(clip);
		assertTrue(new File(work, "loop_sound.mp3").exists());
	}

	@Test
	public void removeSoundReencodesAndCutsALongerWav() throws Exception {
		Clip clip = movieClip(mergedMovie());
		File wav = Media.make(folder.newFile("song.wav"), "-f", "lavfi", "-i", "sine=f=440:d=9");
		clip.setSound(item(MovieItem.MOVIEITEM_TYPE_SOUND, 9000, wav));

		assertSoundtrack(clip);
		// A 9 s sound already covers the 4 s movie, so no looped copy is made and the sound is
		// only cut.
		assertFalse(new File(work, "loop_sound.mp3").exists());
	}

	@Test
	public void convertDecodesToStereoPcmAt44100() throws Exception {
		// A mono 22050 Hz source, so that both the sample rate and the channel count must change.
		File mp3 = Media.make(folder.newFile("voice.mp3"), "-f", "lavfi", "-i", "sine=d=1", "-ar", "22050", "-ac", "1");
		File wav = new File(work, "voice.wav");

		FFMpegDecoder.convert(context, mp3.getPath(), wav.getPath(), onConvert);
		awaitFinish();

		// Three lines: the codec, the sample rate and the channel count.
		assertEquals("pcm_s16le\n44100\n2", Media.probe(wav, "-show_entries", "stream=codec_name,sample_rate,channels"));
	}

	@Test
	public void commandsThatCannotStartWhileAnotherRunsStillFinish() throws Exception {
		FFmpeg ffmpeg = FFmpeg.getInstance(context);
		FFMpegDecoder.loadFFMpegBinary(ffmpeg, context);
		// -re reads the 2 s silent source in real time, so ffmpeg stays busy for about 2 s. Its
		// output goes to the null muxer and is thrown away.
		ffmpeg.execute(new String[] {"-re", "-f", "lavfi", "-i", "anullsrc", "-t", "2", "-f", "null", "-"},
				new ExecuteBinaryResponseHandler());
		// Waits until the library reports the command as running, so the two calls below meet a
		// busy binary.
		Media.idleUntil(ffmpeg::isFFmpegCommandRunning);
		Clip clip = new Clip();
		clip.items.add(item(MovieItem.MOVIEITEM_TYPE_IMAGE, 1000, folder.newFile("photo.jpg")));

		FFMpegDecoder.trimMovies(context, clip, work.getPath(), onConvert);
		// The input is a bare name that points at no file; the call can't run anyway, and it must
		// still report its end.
		FFMpegDecoder.convert(context, "voice.mp3", work + "/voice.wav", onConvert);

		assertEquals(2, finished.get());
		// Lets the blocking command end so it can't spill into the next test.
		Media.idleUntil(() -> !ffmpeg.isFFmpegCommandRunning());
	}

	@Test
	public void loadFFMpegBinaryToastsOnAnUnsupportedDevice() {
		// No binary exists for this ABI, so loading fails and the only sign is the toast.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");

		FFMpegDecoder.loadFFMpegBinary(FFmpeg.getInstance(context), context);

		assertEquals("FFmpeg is not supported on your device", ShadowToast.getTextOfLatestToast());
	}
}
