/*
 * Reads one HTTP/1.1 response from a stream and throws IllegalStateException unless its status is
 * 200, it has exactly one Content-Length equal to BYTES and no Transfer-Encoding, and the full
 * body arrives; body bytes are discarded.
 */
package net.veldevel.policy

import java.io.InputStream

/** Reads one bounded HTTP response, checking its status and headers. */
object HttpTransferProof {
    const val BYTES = 64 * 1024

    fun read(input: InputStream) {
        val head = StringBuilder()
        // Reading one byte at a time stops exactly at the blank line, leaving the body unread;
        // headers are capped at 8192 characters.
        while (!head.endsWith("\r\n\r\n")) {
            check(head.length < 8192) { "headers-too-large" }
            val next = input.read()
            check(next >= 0) { "headers-truncated" }
            head.append(next.toChar())
        }
        val lines = head.split("\r\n")
        check(lines.first().startsWith("HTTP/1.1 200 ")) { "status" }
        val linear =
            lines.drop(1).filter {
                it.substringBefore(':').equals("Content-Length", ignoreCase = true)
            }
        check(
            linear.size == 1 && linear.single().substringAfter(':').trim().toIntOrNull() == BYTES,
        ) { "length" }
        check(
            lines.none {
                it.substringBefore(':').equals("Transfer-Encoding", ignoreCase = true)
            },
        ) { "encoding" }

        var remaining = BYTES
        val buffer = ByteArray(4096)
        while (remaining > 0) {
            // Asking for at most remaining bytes leaves anything after the body in the stream.
            val read = input.read(buffer, 0, minOf(buffer.size, remaining))
            check(read > 0) { "body-truncated" }
            remaining -= read
        }
    }
}
