/*
 * Builds FFmpeg argument lists for the slideshow's media jobs and runs them through the FFmpeg
 * wrapper library: image items become one-frame-per-second video segments, the first video item
 * gives a preview frame, and the merged movie's audio is replaced by the clip's sound track. Each
 * queued job loads the binary, refills the static commands list, resets commandNumber to 0 and
 * passes the first command to FFMpegExecute, whose onFinish callback starts each following command
 * until OnConvert is called. Because commands and commandNumber are static, only one queue is
 * tracked at a time, and starting a job replaces the previous one. convert runs one
 * audio-extraction command on its own, outside that queue.
 */
package com.quatalia.slideshowmaker;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.zentenia.timeline.MovieItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class FFMpegDecoder {
	/**
	 * Prefix joined directly to the date stamp from getDateFileName, with no separator, to name
	 * the final movie written to outPath.
	 */
	private static final String APP_NAME = "slideshowmaker";
	/**
	 * SimpleDateFormat pattern with one-second resolution, so names made within the same second
	 * are equal.
	 */
	private static final String FILE_NAME_FORMAT = "yyyy-MM-dd-HH-mm-ss";
	
	/**
	 * Called once when a job's command queue ends, whether its commands succeeded or failed, or at
	 * once when nothing is queued.
	 */
	public interface OnConvert {
		public void onFinish();
	}
	
	
	/**
	 * Index into commands of the command now running; FFMpegExecute's onFinish increments it
	 * before choosing the next command.
	 */
	static int commandNumber = 0;
	/**
	 * Argument arrays of the current job, run in list order; each job assigns a new list.
	 */
	static List<String[]> commands = new ArrayList<String[]>();
	
	/**
	 * Only image items get a command; each is queued to encode into trim<i>.mp4, and the item's
	 * trim path is set at queue time, before FFmpeg has written the file. With no image items,
	 * onConvert is called synchronously.
	 */
	public static void trimMovies(Context context, Clip clip, String workPath, final OnConvert onConvert) {
		FFmpeg ffmpeg = FFmpeg.getInstance(context);
		loadFFMpegBinary(ffmpeg, context);
		
		commands = new ArrayList<String[]>();

		for (int i = 0; i < clip.items.size(); i++) {
			if (clip.items.get(i).getType() == MovieItem.MOVIEITEM_TYPE_IMAGE) {
				// One folder per item index, so copies of different images never share a numbered
				// sequence.
				File dir = new File(workPath + "/image" + i + "/");
				dir.mkdirs();

				// Integer division drops the remainder: 2500 ms gives 2 copies, and anything under
				// 1000 ms gives none, though a command for that folder is still queued.
				int duration = clip.items.get(i).getClipDuration() / 1000;
				
				// one copy of the image per second of its duration, numbered for the image2 sequence
				for (int n = 1; n < duration + 1; n++) {
					// Zero-pads n to the five digits that image%05d expects: 7 becomes "00007", 42
					// becomes "00042"; from 10000 up, n is used as is.
					String num = "";
					if (n < 10) {
						num = "0000" + n;
					} else if (n < 100) {
						num = "000" + n;
					} else if (n < 1000) {
						num = "00" + n;
					} else if (n < 10000) {
						num = "0" + n;
					} else {
						num = "" + n;
					}
					copyFile(clip.items.get(i).getPath(), workPath + "/image" + i + "/" + "image" + num + ".JPG");
				}
				
				// Input and output rates are both 1, so each numbered copy becomes one second of
				// video; 3 copies give a segment of about 3 seconds, encoded at 1500k.
				String[] command = {"-r", "1", "-f", "image2", "-r", "1", "-i", workPath + "/image" + i + "/" + "image%05d.JPG", "-b", "1500k", "-r", "1", workPath + "/trim" + i + ".mp4"};
				clip.items.get(i).setTrimPath(workPath + "/trim" + i + ".mp4");
				commands.add(command);
			}
		}
		
		// Reset before the first command so onFinish counts steps of this queue only.
		commandNumber = 0;

		// commandNumber is 0 here, so this test means the queue is empty.
		if (commands.size() == commandNumber) {
			if (onConvert != null) {
				onConvert.onFinish();
			}
		} else {
			FFMpegExecute(ffmpeg, commands.get(0), onConvert);
		}
	}
	
	/**
	 * Works only when the first item is a video; otherwise it returns without calling onConvert.
	 * The frame is written to preview<UID>.jpg in workPath.
	 */
	public static void createThumbnail(Context context, Clip clip, String workPath, final OnConvert onConvert) {
		if (clip.items.size() == 0) {
			return;
		}
		
		if (clip.items.get(0).getType() != MovieItem.MOVIEITEM_TYPE_CLIP) {
			return;
		}

		FFmpeg ffmpeg = FFmpeg.getInstance(context);
		loadFFMpegBinary(ffmpeg, context);

		commands = new ArrayList<String[]>();

		// "-ss" placed before "-i" seeks the input to 5 seconds, and "-vframes 1" writes a single
		// image.
		String[] command = {"-ss", "00:00:05", "-i", clip.items.get(0).getPath(), "-f", "image2", "-vframes", "1", workPath + "/preview" + clip.UID + ".jpg"};
		commands.add(command);
		
		commandNumber = 0;

		if (commands.size() == commandNumber) {
			if (onConvert != null) {
				onConvert.onFinish();
			}
		} else {
			FFMpegExecute(ffmpeg, commands.get(0), onConvert);
		}
	}
	
	/**
	 * With no sound, merge.mp4 is copied synchronously to the dated output name and onConvert is
	 * called. Otherwise up to five commands are queued, in order: strip audio, convert the sound
	 * to MP3 when needed, loop it when shorter than the movie, cut it to the movie length, and mux
	 * audio and video into the output.
	 */
	public static void removeSound(Context context, Clip clip, String workPath, String outPath, final OnConvert onConvert) {
		if (clip.getSound() == null) {
			copyFile(workPath + "/merge.mp4", outPath + "/" + APP_NAME + getDateFileName() + ".mp4");
			if (onConvert != null) {
				onConvert.onFinish();
			}
		} else {
			FFmpeg ffmpeg = FFmpeg.getInstance(context);
			loadFFMpegBinary(ffmpeg, context);
			commands = new ArrayList<String[]>();
			
			// "-an" drops the audio stream; "-vcodec copy" keeps the video without re-encoding.
			String[] command = {"-i", workPath + "/merge.mp4", "-an", "-vcodec", "copy", workPath + "/remove_sound.mp4"};
			commands.add(command);

			// Set only when loop_sound.mp3 is queued; picks which MP3 the cut step reads.
			boolean bIsLoop = false;
			
			int soundDuration = clip.getSound().getClipDuration();
			int clipDuration = clip.getClipDuration();
			
			// A .mp3 source is copied right away; any other format is re-encoded by a queued
			// libmp3lame command, which runs before the steps that read temp.mp3 because the queue
			// keeps list order.
			if (clip.getSound().getPath().endsWith(".mp3")) {
				copyFile(clip.getSound().getPath(), workPath + "/temp.mp3");
			} else {
				command = new String[]{"-i", clip.getSound().getPath(), "-acodec", "libmp3lame", workPath + "/temp.mp3"};
				commands.add(command);
			}

			// sound shorter than the movie: concatenate it enough times to cover the whole movie
			if (soundDuration < clipDuration) {
				bIsLoop = true;
				// Enough repeats to cover the movie: clip 25000 ms and sound 10000 ms give 25000 /
				// 10000 + 1 = 3 copies, 30000 ms in all.
				int number = clipDuration / soundDuration + 1;
				
				// Concat demuxer list; the relative name temp.mp3 is resolved against the folder
				// of list.txt, which is workPath.
				File file = new File(workPath + "/list.txt");
				// A write error is only printed, and the method goes on to queue the concat
				// command.
				try (Writer output = new BufferedWriter(new FileWriter(file))) {
				    for (int i = 0; i < number; i++) {
				    	output.append("file temp.mp3\n");
					}
				} catch ( IOException e ) {
				    e.printStackTrace();
				}

				// "-c copy" joins the listed copies without re-encoding.
				command = new String[]{"-f", "concat", "-i", workPath + "/list.txt", "-c", "copy", workPath + "/loop_sound.mp3"};
				commands.add(command);
			}
			
			// "-y" overwrites an existing result_sound.mp3; "-t" takes whole seconds, so a 25900
			// ms clip gives "25".
			command = new String[8];
			command[0] = "-y";
			command[1] = "-t";
			command[2] = "" + clip.getClipDuration()/1000;
			command[3] = "-i";
			
			if (bIsLoop) {
				command[4] = workPath + "/loop_sound.mp3";
			} else {
				command[4] = workPath + "/temp.mp3";
			}
			
			command[5] = "-c";
			command[6] = "copy";
			command[7] = workPath + "/result_sound.mp3";
			
			commands.add(command);

			// Takes audio from result_sound.mp3 and video from remove_sound.mp4; "-strict
			// experimental" lets FFmpeg use encoders marked experimental. The output name is
			// stamped when the command is queued, not when it runs.
			command = new String[]{"-i", workPath + "/result_sound.mp3", "-i", workPath + "/remove_sound.mp4", "-strict", "experimental", outPath + "/" + APP_NAME + getDateFileName() + ".mp4"};
			commands.add(command);
			
			commandNumber = 0;
			
			if (commands.size() == commandNumber) {
				if (onConvert != null) {
					onConvert.onFinish();
				}
			} else {
				FFMpegExecute(ffmpeg, commands.get(0), onConvert);
			}
		}
	}
	
	/**
	 * Starts one queued command. Its onFinish, not onSuccess, starts the next one, and it calls
	 * onConvert after the last. If another command is still running, the queue ends there and
	 * onConvert is called at once.
	 */
	public static void FFMpegExecute (final FFmpeg ffmpeg, String[] command, final OnConvert onConvert) {
		try {
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                	Log.d("ffmpeg", "fail = " + s);
                }

                @Override
                public void onSuccess(String s) {
                	Log.d("ffmpeg", "success = " + s);
                }

                @Override
                public void onProgress(String s) {
                	Log.d("ffmpeg", s);
                	// Progress of the queue's second command is also logged under a separate tag.
                	if (commandNumber == 1) {
                		Log.d("ffmpeg2", s);
                	}
                }

                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                	// run the queued commands one after another
                	commandNumber++;
            		
                	// Once commandNumber equals the list size, the last command has finished, so
                	// the caller is told.
                	if (commands.size() != commandNumber) {
                		FFMpegExecute(ffmpeg, commands.get(commandNumber), onConvert);
                	} else {
                		if (onConvert != null) {
        					onConvert.onFinish();
        				}
                	}
                	
                    Log.d("ffmpeg", "finish!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            });
		} catch (FFmpegCommandAlreadyRunningException e) {
			if (onConvert != null) {
				onConvert.onFinish();
			}
		}
	}
    
    /**
     * Returns true after a full copy, or false after logging an IOException; FileOutputStream
     * truncates an existing target, and both streams are closed on either path.
     */
    private static boolean copyFile(String inName, String outName) {
		try (InputStream in = new FileInputStream(new File(inName));
				OutputStream out = new FileOutputStream(new File(outName))) {
			copyFile(in, out);
			out.flush();
			return true;
		} catch (IOException e) {
			Log.e("MovieMaker", "Failed to copy file: " + inName,
					e);
		}
		return false;
	}
    
    /**
     * Copies in 1024-byte chunks until read returns -1; it neither flushes nor closes the streams,
     * leaving that to the caller.
     */
    private static void copyFile(final InputStream in,
			final OutputStream out) throws IOException {
		final byte[] buffer = new byte[1024];
		 int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
    
    /**
     * If formatting throws, the name falls back to the hex form of a random UUID's hash code, up
     * to 8 hex digits.
     */
    public static String getDateFileName() {
        String newName = "";
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(FILE_NAME_FORMAT);
            newName = sdf.format(cal.getTime());

        } catch (Exception e) {
            newName = Integer.toHexString(UUID.randomUUID().hashCode());
        }
        return newName;
    }
    
    /**
     * Runs a single command directly and never touches commands or commandNumber; onConvert is
     * called when it finishes or when another command is already running.
     */
    public static void convert(Context context, String input, String output, final OnConvert onConvert) {
    	FFmpeg ffmpeg = FFmpeg.getInstance(context);
    	
    	loadFFMpegBinary(ffmpeg, context);

		// "-vn" drops video; the audio is decoded to 16-bit little-endian PCM at 44100 Hz with 2
		// channels.
		String cmd = "-i " + input + " -vn -acodec pcm_s16le -ar 44100 -ac 2 " + output;
		String[] command = cmd.split(" ");
		
		try {
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                	Log.d("ffmpeg", "fail = " + s);
                }

                @Override
                public void onSuccess(String s) {
                	Log.d("ffmpeg", "success = " + s);
                }

                @Override
                public void onProgress(String s) {
                	Log.d("ffmpeg", s);
                }

                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                	if (onConvert != null) {
    					onConvert.onFinish();
    				}
                    Log.d("ffmpeg", "finish!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            });
		} catch (FFmpegCommandAlreadyRunningException e) {
			if (onConvert != null) {
				onConvert.onFinish();
			}
		}
    }
    
    /**
     * A load failure, reported by callback or by exception, is shown only as a long toast; callers
     * go on to run their commands either way.
     */
    public static void loadFFMpegBinary(FFmpeg ffmpeg, final Context context) {
    	try {
    		ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
    			@Override
                public void onFailure() {
    				Toast.makeText(context, "FFmpeg is not supported on your device", Toast.LENGTH_LONG).show();
    			}
    		});
    	} catch (FFmpegNotSupportedException e) {
    		Toast.makeText(context, "FFmpeg is not supported on your device", Toast.LENGTH_LONG).show();
    	}
    }
}
