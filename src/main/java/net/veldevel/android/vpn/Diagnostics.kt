package net.veldevel.android.vpn

import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * Diagnostics: the event feed that accompanies a bug report. Callers must
 * not add secrets to it. Bounded to the last 80 events.
 */
object Diagnostics {
    private val events = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe. It is only used inside add, under the lock on this
     * object.
     */
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** Tunnel engine working directory (for the engine log). */
    @Volatile
    var engineDirectory: java.io.File? = null

    /** Network description for the report. */
    @Volatile
    var network: String = "-"

    /** Ways description for the report. */
    @Volatile
    var ways: String = "-"

    fun add(text: String) {
        synchronized(this) {
            // Each event is cut to 220 characters after the timestamp.
            events.addLast(clock.format(Date()) + " " + text.take(220))
            // Keeps at most 80 events, dropping the oldest first.
            while (events.size > 80) events.removeFirst()
        }
    }

    /**
     * Engine log tail, with addresses, identifiers and long hex strings
     * redacted. Null when no log exists or it can't be read.
     */
    private fun engineLog(): String? = runCatching {
        val dir = engineDirectory ?: return null
        val file = java.io.File(dir, "engine.log")
        if (!file.isFile) return null
        // Keeps the last 6000 bytes. The cut can split a UTF-8 character, which decodes as a
        // replacement character on the dropped first line.
        val bytes = file.readBytes()
        val tail = bytes.takeLast(6_000).toByteArray()
        val text = tail.toString(Charsets.UTF_8).lines().drop(if (bytes.size > 6_000) 1 else 0)  // first line may be cut
        text.takeLast(40).joinToString("\n") {
            // Only dashed UUIDs and IPv4 addresses are masked, plus hex runs of 32 or more
            // characters. Each line is then cut to 260 characters.
            it.replace(Regex("""[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"""), "<id>")
                .replace(Regex("""\b\d{1,3}(\.\d{1,3}){3}\b"""), "<ip>")
                .replace(Regex("""\b[0-9a-fA-F]{32,}\b"""), "<hex>")
                .take(260)
        } + "\n"
    }.getOrNull()

    /** The report: device and network context, last failure, connect trace, event feed and engine log tail. */
    @Synchronized
    fun dump(version: String, phase: String): String = buildString {
        append("Sang Shekanan $version, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}\n")
        append("network=$network phase=$phase ways=$ways\n")
        val failure = TunnelRuntime.failure
        if (failure != null) append("engine: $failure\n")
        ConnectTraceRecorder.trace.value?.let { trace ->
            append("last connect: ${trace.totalMs} ms; ")
            append(
                trace.steps.joinToString {
                    "${it.name}=${it.ms}ms${if (it.ok) "" else " FAILED"}${if (it.detail.isEmpty()) "" else "(${it.detail})"}"
                },
            )
            append("\n")
        }
        append("--\n")
        // Reads events under the same lock add takes, since both synchronize on this object.
        events.forEach { append(it).append('\n') }
        // Tail of the engine's own log.
        engineLog()?.let {
            append("-- engine log (last lines, addresses removed)\n")
            append(it)
        }
    }
}
