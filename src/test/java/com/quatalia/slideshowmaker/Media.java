/*
 * Static helpers for the tests. make and probe both call the ffmpeg and ffprobe on the PATH
 * through run, which merges stderr into stdout and fails the test on a nonzero exit. item builds a
 * MovieItem from a type, a length and a file. idleUntil polls a condition while running the main
 * looper.
 */
package com.quatalia.slideshowmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zentenia.timeline.MovieItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test media made and read back with Debian's ffmpeg and ffprobe, and waiting on the main looper. */
public final class Media {
	private Media() {
	}

	/** Runs ffmpeg with args, writing out, for example ("-f", "lavfi", "-i", "testsrc=d=2"). */
	public static File make(File out, String... args) {
		// -v error keeps the output to errors only. -y lets ffmpeg overwrite the empty file that
		// TemporaryFolder.newFile has already created; without it ffmpeg would not write over that
		// file.
		List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		command.addAll(Arrays.asList(args));
		command.add(out.getPath());
		run(command);
		return out;
	}

	/** A timeline item of a type, lasting duration ms, on file. */
	public static MovieItem item(int type, int duration, File file) {
		MovieItem item = new MovieItem(duration);
		item.setType(type);
		item.setPath(file.getPath());
		return item;
	}

	/** ffprobe's output for options, for example ("-show_entries", "stream=codec_type"), one value a line. */
	public static String probe(File file, String... options) {
		// nw=1 drops the section wrappers and nk=1 drops the keys, so each value prints alone on
		// its own line, for example "video\naudio".
		List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-of", "default=nw=1:nk=1"));
		command.addAll(Arrays.asList(options));
		command.add(file.getPath());
		return run(command).trim();
	}

	/** Seconds of the first stream of a type, "v" or "a". */
	public static double duration(File file, String streamType) {
		// "v:0" picks the first video stream. An output that is not a number, such as N/A, throws
		// NumberFormatException.
		return Double.parseDouble(probe(file, "-select_streams", streamType + ":0", "-show_entries", "stream=duration"));
	}

	private static String run(List<String> command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// All output is read before waitFor, so the child can't block on a full pipe.
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// The message holds the command and everything it printed, so a failing ffmpeg call
			// shows why it failed.
			assertEquals(command + ": " + output, 0, process.waitFor());
			return output;
		} catch (IOException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets background work finish and runs what it posts to the main looper, until done. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// A 60 s deadline. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
			// Each pass sleeps 20 ms so that background threads can move on, then runs whatever
			// they posted to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
