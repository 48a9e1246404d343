// Replacement for the FFmpegAndroid library (not served): runs the machine's own ffmpeg binary
// with the caller's arguments on a worker thread. Each line ffmpeg prints is reported through
// onProgress, then onSuccess or onFailure (by exit status) with the whole output, then onFinish;
// the callbacks arrive on the main thread, as the library delivers them.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Process mProcess;

    /**
     * The context is ignored here, while the library keeps it to find the ffmpeg binary it
     * installs in the app's files.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FFmpeg();
        }
        return sInstance;
    }

    public synchronized void execute(String[] cmd, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        // Unlike the library, which rejects an empty cmd array with IllegalArgumentException, this
        // stub runs ffmpeg with only -nostdin.
        if (mProcess != null) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }
        final List<String> command = new ArrayList<String>();
        // Runs the ffmpeg found on the system path, not a binary bundled with the app.
        command.add("ffmpeg");
        command.add("-nostdin");
        command.addAll(Arrays.asList(cmd));
        final Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            post(handler, null, false, e.toString());
            return;
        }
        mProcess = process;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        post(handler, line, null, null);
                    }
                    success = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    output.append(e.toString());
                }
                synchronized (FFmpeg.this) {
                    mProcess = null;
                }
                post(handler, null, success, output.toString());
            }
        }, "ffmpeg").start();
    }

    /**
     * Stops the running command, if any; its handler then hears of a failure.
     */
    public synchronized boolean killRunningProcesses() {
        if (mProcess == null) {
            return false;
        }
        mProcess.destroy();
        return true;
    }

    private void post(final FFmpegExecuteResponseHandler handler, final String progress,
                      final Boolean success, final String output) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    handler.onProgress(progress);
                    return;
                }
                if (success) {
                    handler.onSuccess(output);
                } else {
                    handler.onFailure(output);
                }
                handler.onFinish();
            }
        });
    }
}
