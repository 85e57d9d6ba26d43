// Stand-in for the native gomobile engine binding (io.nekohasekai.libbox): the engine's own log. It
// appends to <workingPath>/<log.output> (the app reads engine.log there for its diagnostics), from the
// config's log.level up, with timestamps when log.timestamp is set.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

final class EngineLog {
    static final int DEBUG = 1, INFO = 2, WARN = 3, ERROR = 4;
    private static final List<String> LEVELS = Arrays.asList("trace", "debug", "info", "warn", "error", "fatal", "panic");

    private static File file;
    private static int level = WARN;
    private static boolean timestamp = true;

    private EngineLog() {
    }

    /** Applies the config's log section; without setup or output nothing is written. */
    static synchronized void configure(JSONObject log) {
        file = null;
        if (log == null || log.optBoolean("disabled", false)) return;
        int index = LEVELS.indexOf(log.optString("level", "info"));
        level = index < 0 ? INFO : index;
        timestamp = log.optBoolean("timestamp", false);
        String output = log.optString("output", "");
        String working = Libbox.workingPath();
        if (output.isEmpty() || working == null) return;
        File target = new File(output);
        file = target.isAbsolute() ? target : new File(working, output);
    }

    static void debug(String message) { write(DEBUG, message); }
    static void info(String message) { write(INFO, message); }
    static void warn(String message) { write(WARN, message); }
    static void error(String message) { write(ERROR, message); }

    private static synchronized void write(int severity, String message) {
        if (file == null || severity < level) return;
        String stamp = timestamp ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US).format(new Date()) : "";
        String line = stamp + LEVELS.get(severity).toUpperCase(Locale.US) + " " + message + "\n";
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // A log that cannot be written never stops the engine.
        }
    }
}
