// Working replacement for FFmpegKit's FFmpegSession, run on Debian's ffmpeg: one ffmpeg process, its progress and exit code.
package com.arthenica.ffmpegkit;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFmpegSession {
    private static final String TAG = "ffmpeg-kit";

    private final long sessionId;
    private final List<String> arguments;
    private final FFmpegSessionCompleteCallback completeCallback;
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;
    private Process process;
    private boolean cancelled;
    private volatile ReturnCode returnCode;

    FFmpegSession(long sessionId, List<String> arguments, FFmpegSessionCompleteCallback completeCallback,
                  LogCallback logCallback, StatisticsCallback statisticsCallback) {
        this.sessionId = sessionId;
        this.arguments = arguments;
        this.completeCallback = completeCallback;
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    public long getSessionId() {
        return sessionId;
    }

    /** The exit code of ffmpeg, or null while it runs. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    synchronized void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    void run() {
        int exitCode;
        try {
            Process started = start();
            if (started == null) {
                exitCode = ReturnCode.CANCEL;
            } else {
                Thread logReader = new Thread(() -> readLog(started.getErrorStream()), "ffmpeg-log-" + sessionId);
                logReader.setDaemon(true);
                logReader.start();
                readProgress(started.getInputStream());
                logReader.join();
                exitCode = started.waitFor();
            }
        } catch (IOException e) {
            log("ffmpeg could not run: " + e);
            exitCode = 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            exitCode = ReturnCode.CANCEL;
        }
        FFmpegKit.runningSessions.remove(this);
        synchronized (this) {
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitCode);
        }
        if (completeCallback != null) {
            completeCallback.apply(this);
        }
    }

    private synchronized Process start() throws IOException {
        if (cancelled) {
            return null;
        }
        List<String> command = new ArrayList<>();
        // Runs an external ffmpeg binary, taken from the ffmpeg.path system property or
        // /usr/bin/ffmpeg; FFmpegKit runs its bundled native library in-process. The progress
        // flags go ahead of the caller's arguments so that stdout carries key=value blocks for
        // readProgress.
        command.add(System.getProperty("ffmpeg.path", "/usr/bin/ffmpeg"));
        command.add("-nostdin");
        command.add("-progress");
        command.add("pipe:1");
        command.add("-nostats");
        command.addAll(arguments);
        process = new ProcessBuilder(command).start();
        process.getOutputStream().close();
        return process;
    }

    /** Reads ffmpeg's -progress blocks (key=value lines, each block ending with progress=...). */
    private void readProgress(InputStream stream) throws IOException {
        long timeUs = 0;
        long size = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int equals = line.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String key = line.substring(0, equals).trim();
            String value = line.substring(equals + 1).trim();
            if (key.equals("out_time_us")) {
                timeUs = parseLong(value, timeUs);
            } else if (key.equals("total_size")) {
                size = parseLong(value, size);
            } else if (key.equals("progress")) {
                // Only time and size are filled in, from the -progress block; out_time_us is
                // turned into milliseconds, so 2500000 gives 2500.0.
                Statistics statistics = new Statistics(sessionId, timeUs / 1000.0, size);
                if (statisticsCallback != null) {
                    statisticsCallback.apply(statistics);
                }
                StatisticsCallback global = FFmpegKitConfig.globalStatisticsCallback;
                if (global != null) {
                    global.apply(statistics);
                }
            }
        }
    }

    private void readLog(InputStream stream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                log(line);
            }
        } catch (IOException e) {
            log("ffmpeg log ended: " + e);
        }
    }

    private void log(String line) {
        Log.d(TAG, sessionId + ": " + line);
        if (logCallback != null) {
            logCallback.apply(line);
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
