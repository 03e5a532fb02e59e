// Working replacement for FFmpegKit's LogCallback, run on Debian's ffmpeg: receives each line ffmpeg writes to stderr.
package com.arthenica.ffmpegkit;

@FunctionalInterface
public interface LogCallback {
    /**
     * Gets a plain text line here; FFmpegKit's callback gets a Log holding the session id, level
     * and message.
     */
    void apply(String line);
}
