// Working replacement for FFmpegKit, run on Debian's ffmpeg: starts sessions on background threads and cancels them.
package com.arthenica.ffmpegkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class FFmpegKit {
    private static final AtomicLong nextSessionId = new AtomicLong(1);
    static final Set<FFmpegSession> runningSessions = ConcurrentHashMap.newKeySet();

    private FFmpegKit() {
    }

    /** Runs ffmpeg with the arguments of {@code command} on a worker thread; callbacks arrive on that thread. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(nextSessionId.getAndIncrement(), parseArguments(command),
                completeCallback, logCallback, statisticsCallback);
        runningSessions.add(session);
        // Each session gets its own daemon thread, with no cap on how many run at once; FFmpegKit
        // runs async sessions on an executor pool with a concurrency limit.
        Thread worker = new Thread(session::run, "ffmpeg-session-" + session.getSessionId());
        worker.setDaemon(true);
        worker.start();
        return session;
    }

    /** Ends every running session; each completes with ReturnCode 255 (cancel). */
    public static void cancel() {
        for (FFmpegSession session : runningSessions) {
            session.cancel();
        }
    }

    /** Splits at whitespace; a single- or double-quoted part stays in one argument, without its quotes. */
    static List<String> parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inArgument = false;
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArgument = true;
            } else if (Character.isWhitespace(c)) {
                if (inArgument) {
                    arguments.add(current.toString());
                    current.setLength(0);
                    inArgument = false;
                }
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) {
            arguments.add(current.toString());
        }
        return arguments;
    }
}
