// Working replacement for FFmpegKit's StatisticsCallback, run on Debian's ffmpeg: receives progress on the worker thread.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
