package com.ringdroid.soundfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for ringdroid's SoundFile, which no registry serves. It decodes what the JDK's
 * javax.sound.sampled reads (WAV, AIFF, AU) to 16-bit samples and gives one gain level per frame
 * of samples.
 */
public class SoundFile {
	/** Samples per channel in one frame of getGainHeights. */
	private static final int SAMPLES_PER_FRAME = 1024;

	public interface ProgressListener {
		void reportProgress(double fractionComplete);
	}

	public static class InvalidInputException extends Exception {
		public InvalidInputException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private short[] samples;
	private int channels;

	public static SoundFile create(String path, ProgressListener listener)
			throws FileNotFoundException, IOException, InvalidInputException {
		File file = new File(path);
		if (!file.isFile()) {
			throw new FileNotFoundException(path);
		}
		// Other formats, MP3 among them, end in InvalidInputException here, whereas ringdroid's
		// SoundFile decodes them through Android's media codecs.
		try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
			AudioFormat format = in.getFormat();
			AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
			AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, in);
			long total = decoded.getFrameLength() * pcm.getFrameSize();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[64 * 1024];
			int read;
			while ((read = decoded.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
				if (listener != null && total > 0) {
					listener.reportProgress((double) bytes.size() / total);
				}
			}
			byte[] data = bytes.toByteArray();
			SoundFile soundFile = new SoundFile();
			soundFile.channels = pcm.getChannels();
			soundFile.samples = new short[data.length / 2];
			for (int i = 0; i < soundFile.samples.length; i++) {
				soundFile.samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
			}
			return soundFile;
		} catch (UnsupportedAudioFileException | IllegalArgumentException e) {
			throw new InvalidInputException("cannot decode " + path, e);
		}
	}

	/**
	 * The root mean square of the samples in each frame, all channels together, from 0 to 32767.
	 */
	public int[] getGainHeights() {
		int frameLength = SAMPLES_PER_FRAME * channels;
		int[] heights = new int[(samples.length + frameLength - 1) / frameLength];
		for (int frame = 0; frame < heights.length; frame++) {
			int end = Math.min(samples.length, (frame + 1) * frameLength);
			double sum = 0;
			for (int i = frame * frameLength; i < end; i++) {
				sum += (double) samples[i] * samples[i];
			}
			heights[frame] = (int) Math.sqrt(sum / (end - frame * frameLength));
		}
		return heights;
	}
}
