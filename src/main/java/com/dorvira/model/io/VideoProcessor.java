/*
 * Runs a recording through three ffmpeg steps in order: joining the part files, cropping to a
 * square with an optional watermark overlay, and grabbing a one-frame thumbnail. The constructor
 * starts the chain. Each step's handler calls a state method from onFinish, and that method either
 * reports an error to the listener or starts the next step. The crop reads the joined file and the
 * thumbnail reads the cropped file, so the order matters. cancel() sets mCancelled, kills the
 * running ffmpeg process and drops the listener, and the state methods check this before going on.
 */
package com.dorvira.model.io;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.dorvira.android.DorviRaEngine;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the ffmpeg steps for a recording: concatenation of the parts, square
 * crop with optional watermark, and thumbnail generation.
 */
public class VideoProcessor {

	/**
	 * Set by cancel() and checked by the state methods, so a step that finishes after cancellation
	 * does not start the next one.
	 */
	private boolean mCancelled = false;

	private String[] mVideoFilenames;
	private String mOutputFilename;
	private String mWatermarkAssetName;
	private String mOutputDir;
	private Context mContext;

	private VideoProcessorListener mListener;

	public VideoProcessor(Context context, String videoFIlenames[], String resultFilename,
			String watermarkFilename, VideoProcessorListener listener) {

		mVideoFilenames = videoFIlenames;
		mOutputFilename = resultFilename;
		mWatermarkAssetName = watermarkFilename;
		// Directory of the output path with its trailing slash, e.g. "/sdcard/x/out.mp4" gives
		// "/sdcard/x/". With no slash, lastIndexOf returns -1 and this is the empty string, so
		// files.txt becomes a relative path.
		mOutputDir = resultFilename.substring(0, resultFilename.lastIndexOf("/") + 1);
		mContext = context;
		mListener = listener;

		mCancelled = false;
		// The listener must not be null here. Building the object is what starts processing; later
		// steps are started only from the handlers' onFinish callbacks.
		mListener.onProcessStarted();
		doConcat();
	}

	/**
	 * Crops the video to a square of the smaller of its width and height and,
	 * if a watermark asset is set, overlays it in the bottom right corner.
	 */
	private void doRotateCropWatermark() {

		// Inserts "_tmp" before the last dot, e.g. "clip.mp4" becomes "clip_tmp.mp4", so the input
		// stays intact while ffmpeg reads it. The output name must contain a dot, or substring
		// throws.
		String tmpFilename = mOutputFilename.substring(0, mOutputFilename.lastIndexOf("."))
				+ "_tmp" + mOutputFilename.substring(mOutputFilename.lastIndexOf("."));
		File file = new File(tmpFilename);
		// Removes a leftover temp file, since this command has no -y flag to overwrite an existing
		// target.
		file.delete();

		String cmd = "-i " + mOutputFilename;

		if (mWatermarkAssetName != null) {
			// The watermark becomes the second input, which the overlay filter draws on top of the
			// cropped first input.
			cmd += " -i " + getWatermarkFilename(mWatermarkAssetName);
		}

		cmd += " -c:a copy";

		cmd += " -filter_complex ";
		// Crops width and height both to min(in_h,in_w), centred by ffmpeg's default, e.g.
		// 1280x720 becomes 720x720.
		cmd += "crop='min(in_h,in_w):min(in_h,in_w)'";
		if (mWatermarkAssetName != null) {
			// Chained after the crop, so the position is worked out on the cropped frame: 10
			// pixels in from the right and bottom edges.
			cmd += ",overlay=main_w-overlay_w-10:main_h-overlay_h-10";
		}

		cmd += " -threads 5 -preset ultrafast -strict -2";
		cmd += " " + tmpFilename;

		debugLog("EXECUTE(" + cmd + ")");

		ffmpeg = FFmpeg.getInstance(DorviRaEngine.engine().context());
		try {

			// The command is split on single spaces, so no path may contain a space; the filter
			// expressions are written without spaces for the same reason.
			ffmpeg.execute(cmd.split(" "), new ExecuteBinaryResponseHandler() {

				// These fields carry the result from onSuccess or onFailure to onFinish, where the
				// chain continues.
				boolean success = false;
				String errorMessage = "";
				double mVideoLengthSecs = 0;

				@Override
				public void onStart() {
					debugLog("onStart");
				}

				@Override
				public void onProgress(String message) {
					debugLog("onProgress: " + message);
					// The duration is parsed once, from the first log line with "Duration: ", e.g.
					// "Duration: 00:01:30.00," gives 90 seconds, and is passed to the listener.
					if (mVideoLengthSecs == 0) {
						Pattern p = Pattern.compile("(?<=Duration: )([^,]*)");
						Matcher m = p.matcher(message);
						if (m.find()) {
							mVideoLengthSecs = VideoProcessor.this.toSeconds(m.group(1));
							debugLog("Total duration: " + mVideoLengthSecs + " seconds.");
							if (mListener != null) {
								mListener.onDuration(mVideoLengthSecs);
							}
						}
					}
					// Each line with "time=" gives the position reached, e.g. time=00:00:45.00
					// against 90 seconds reports 50 percent.
					Pattern p = Pattern.compile("(?<=time=)([^, ]*)");
					Matcher m = p.matcher(message);
					if (m.find()) {
						double progress = VideoProcessor.this.toSeconds(m.group(1))
								/ mVideoLengthSecs;
						debugLog("Progress: " + Math.round(progress * 100) + "%");
						VideoProcessor.this.setProgress((int) Math.round(progress * 100));
					}
				}

				@Override
				public void onFailure(String message) {
					errorMessage = formatErrorMessage("CROP", message);
					debugLog("onFailure: " + message);
				}

				@Override
				public void onSuccess(String message) {
					debugLog("onSuccess: " + message);
					// Moves the cropped temp file over the joined output, so later steps and the
					// listener see the final name.
					new File(mOutputFilename).delete();
					new File(tmpFilename).renameTo(new File(mOutputFilename));
					success = true;
				}

				@Override
				public void onFinish() {
					debugLog("onFinish");
					// Runs after success or failure alike; success is true only if onSuccess ran.
					VideoProcessor.this.onRotateCropWatermark(success, errorMessage);
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			// Handle if FFmpeg is already running
			debugLog("EXCEPTION: " + e);
			// A command that is already running counts as a failed crop step.
			VideoProcessor.this.onRotateCropWatermark(false, formatErrorMessage("CROP", e.toString()));
		}
	}

	/**
	 * Concatenate couple of video files in to one
	 */
	private void doConcat() {

		String outFilename = mOutputFilename;
		// List file for ffmpeg's concat demuxer, with one "file '<path>'" line per part in array
		// order; "-safe 0" allows absolute paths in it.
		String filesListPath = mOutputDir + "files.txt";
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(filesListPath, "UTF-8");
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
			VideoProcessor.this.onVideoConcat(false, formatErrorMessage("CONCAT", e.toString()));
			return;
		}

		for (String filename : mVideoFilenames) {
			writer.println("file '" + filename + "'");
		}
		// Closed before ffmpeg starts, so the whole list is on disk when it is read.
		writer.close();

		File file = new File(outFilename);
		file.delete();

		// Stream copy joins the parts without re-encoding, which needs the parts to share codec
		// settings.
		String cmd = "-f concat -safe 0 -i " + filesListPath + " -c:v copy -c:a copy";
		cmd += " " + outFilename;

		debugLog("EXECUTE(" + cmd + ")");

		ffmpeg = FFmpeg.getInstance(DorviRaEngine.engine().context());
		try {

			ffmpeg.execute(cmd.split(" "), new ExecuteBinaryResponseHandler() {

				boolean success = false;
				String errorMessage = "";

				@Override
				public void onStart() {
				}

				@Override
				public void onProgress(String message) {
				}

				@Override
				public void onFailure(String message) {
					errorMessage = formatErrorMessage("CONCAT", message);
				}

				@Override
				public void onSuccess(String message) {
					success = true;
				}

				@Override
				public void onFinish() {
					debugLog("onFinish");
					// The list and the part files are deleted whether or not the join worked,
					// before the result is reported.
					VideoProcessor.this.deleteTmpFiles();
					VideoProcessor.this.onVideoConcat(success, errorMessage);
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			// Handle if FFmpeg is already running
			debugLog("EXCEPTION: " + e);
			VideoProcessor.this.onVideoConcat(false, formatErrorMessage("CONCAT", e.toString()));
		}
	}

	/**
	 * Passed unchanged with every error and completion callback.
	 */
	private String debugInfo = "";

	private String formatErrorMessage(String type, String message) {

		// Keeps only the tail of the message so the result is at most 255 characters, e.g. for
		// "CROP" it keeps the last 250 characters after "CROP:".
		return type
				+ ":"
				+ message.substring(Math.max(0, message.length() - (254 - type.length())));
	}

	private void generateThumbnail() {

		final String thumbFilename = getThumbnailFilename(mOutputFilename);

		File file = new File(thumbFilename);
		file.delete();

		// -y overwrites, -ss 0.5 seeks half a second in, -an drops audio, and -vframes 1 writes a
		// single frame of the cropped video.
		String cmd = "-y -ss 0.5 -i " + mOutputFilename + " -an -vframes 1 " + thumbFilename;

		debugLog("EXECUTE(" + cmd + ")");

		ffmpeg = FFmpeg.getInstance(DorviRaEngine.engine().context());
		try {

			ffmpeg.execute(cmd.split(" "), new ExecuteBinaryResponseHandler() {

				boolean success = false;
				String errorMessage = "";

				@Override
				public void onSuccess(String message) {
					success = true;
				}

				@Override
				public void onFailure(String message) {
					errorMessage = formatErrorMessage("THUMB", message);
				}

				@Override
				public void onFinish() {
					debugLog("onFinish");
					VideoProcessor.this.onThumbnailGenerated(mOutputFilename, thumbFilename,
							success, errorMessage);
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {
			// Handle if FFmpeg is already running
			debugLog("EXCEPTION: " + e);
			VideoProcessor.this.onThumbnailGenerated(mOutputFilename, thumbFilename, false, formatErrorMessage("THUMB", e.toString()));
		}
	}

	private void deleteTmpFiles() {

		// The callers' part files are deleted too, so they must not be needed after the join.
		new File(mOutputDir + "files.txt").delete();

		for (String filename : mVideoFilenames) {
			new File(filename).delete();
		}
	}

	private void setProgress(int value) {

		if (mListener != null) {
			mListener.onProgress(value);
		}
	}

	/**
	 * Converts time string like "17:05:16.65" into seconds 17*3600 + 5*60 +
	 * 16.65
	 */
	private double toSeconds(String time) {

		// Needs exactly hours:minutes:seconds; fewer fields throw ArrayIndexOutOfBoundsException,
		// and text that is not numeric throws NumberFormatException.
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
				+ Double.parseDouble(parts[2]);
	}

	private String getThumbnailFilename(String videoFilename) {

		// Replaces every ".mp4", e.g. "a.mp4" gives "a.jpg"; a name without ".mp4" comes back
		// unchanged.
		return videoFilename.replace(".mp4", ".jpg");
	}

	/**
	 * Copies the asset into the DorviRa folder on external storage. The path is returned even if
	 * the copy failed.
	 */
	private String getWatermarkFilename(String assetName) {

		// The asset is copied to a real file because ffmpeg takes file paths as its inputs.
		String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DorviRa/";
		AssetManager assetManager = mContext.getAssets();
		InputStream inStream = null;
		@SuppressWarnings("unused")
		OutputStream outStream = null;

		try {
			inStream = assetManager.open(assetName);
			File outFile = new File(baseDir, assetName);
			outStream = new FileOutputStream(outFile);
			FileUtils.copyFile(inStream, outStream);

		} catch (IOException e) {
			debugLog("Failed to copy asset file: " + assetName, e);
		} finally {
			closeStream(inStream);
			closeStream(outStream);
		}

		return baseDir + assetName;
	}

	private void closeStream(Closeable stream) {

		// Either stream may still be null if opening failed before it was assigned.
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			debugLog("Failed to close stream", e);
		}
	}

	private void debugLog(String message) {

		Log.d("FFMPEG", message);
	}

	private void debugLog(String message, Throwable th) {

		Log.d("FFMPEG", message, th);
	}

	/**
	 * Callbacks for one run: onError or onComplete ends it, and onCancel is sent by cancel().
	 */
	public interface VideoProcessorListener {
		void onProcessStarted();

		void onDuration(double durationSecs);

		void onProgress(int progressPercent);

		void onError(String message, String debugInfo);

		void onComplete(String resultFilename, String previewFilename, String debugInfo);

		void onCancel();
	}

	// --------------------------------
	// State machine
	private FFmpeg ffmpeg;

	public void cancel() {
		mCancelled = true;
		if (ffmpeg != null) {
			// Its handler's onFinish may still come in after this, which is why the state methods
			// check for cancellation.
			ffmpeg.killRunningProcesses();
		}

		if (mListener != null) {
			mListener.onCancel();
		}

		// A null listener also stops progress reports and tells onThumbnailGenerated that the run
		// was cancelled.
		mListener = null;
	}

	private void onVideoConcat(boolean success, String errorMessage) {
		if (mCancelled) {
			return;
		}
		if (!success) {
			mListener.onError(errorMessage, debugInfo);
		} else {
			doRotateCropWatermark();
		}
	}

	private void onRotateCropWatermark(boolean success, String errorMessage) {
		if (mCancelled) {
			return;
		}

		if (!success) {
			mListener.onError(errorMessage, debugInfo);
		} else {
			generateThumbnail();
		}
	}

	private void onThumbnailGenerated(String videoFilename, String thumbnailFilename,
			boolean success, String errorMessage) {

		// Checks the listener, not mCancelled; cancel() sets both.
		if (mListener == null) {
			return; // cancelled
		}

		if (!success) {
			mListener.onError(errorMessage, debugInfo);
		} else {
			mListener.onComplete(videoFilename, thumbnailFilename, debugInfo);
		}
	}
}
