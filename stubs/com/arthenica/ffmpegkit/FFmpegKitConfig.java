// Working replacement for FFmpegKit's FFmpegKitConfig, run on Debian's ffmpeg: the global statistics callback and readable paths for URIs.
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public final class FFmpegKitConfig {
    static volatile StatisticsCallback globalStatisticsCallback;

    private FFmpegKitConfig() {
    }

    /** Sets the callback that gets the statistics of every session, besides each session's own. */
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        globalStatisticsCallback = callback;
    }

    /** A path ffmpeg can read: the file's path for a file URI or plain path, else a copy of the stream in the cache dir. */
    public static String getSafParameterForRead(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            return uri.getPath();
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("no stream for " + uri);
            }
            // The whole stream is copied before ffmpeg starts; FFmpegKit instead passes an open
            // file descriptor as a saf: parameter, without copying.
            File copy = File.createTempFile("saf_", ".tmp", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return copy.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
