// Working replacement for FFmpegKit's FFmpegSessionCompleteCallback, run on Debian's ffmpeg: called when ffmpeg exits.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
