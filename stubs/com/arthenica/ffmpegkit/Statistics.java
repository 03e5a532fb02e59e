// Working replacement for FFmpegKit's Statistics, run on Debian's ffmpeg: one progress report of a running session.
package com.arthenica.ffmpegkit;

public class Statistics {
    private final long sessionId;
    private final double time;
    private final long size;

    /**
     * Carries no frame, fps, quality, bitrate or speed, all of which FFmpegKit's Statistics has.
     */
    public Statistics(long sessionId, double time, long size) {
        this.sessionId = sessionId;
        this.time = time;
        this.size = size;
    }

    public long getSessionId() {
        return sessionId;
    }

    /** Encoded time so far, in milliseconds. */
    public double getTime() {
        return time;
    }

    /** Output size so far, in bytes. */
    public long getSize() {
        return size;
    }
}
