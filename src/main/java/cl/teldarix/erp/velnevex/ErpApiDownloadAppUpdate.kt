/*
 * Streams an app update from a URL into a file while hashing it with SHA-256 and reporting
 * throttled progress. It returns the file's absolute path only if the size and checksum checks
 * pass, and null on any failure. A size or checksum mismatch, or any thrown error, deletes the
 * target file.
 */
package cl.teldarix.erp.velnevex

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

internal suspend fun downloadAppUpdateFile(
    url: String,
    targetPath: String,
    info: AppUpdateInfo,
    onProgress: (Float) -> Unit,
): String? {
    return try {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 120_000
            instanceFollowRedirects = true
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                return null
            }
            // This is -1 when the server sends no length, which disables intermediate progress and
            // the exact-size check below.
            val contentLength = connection.contentLength.toLong()
            val digest = MessageDigest.getInstance("SHA-256")
            val targetFile = File(targetPath)
            var downloaded = 0L
            var lastProgressEmitAt = 0L
            connection.inputStream.use { input ->
                targetFile.outputStream().buffered(256 * 1024).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        // Hashing each chunk as it is written avoids rereading the file to compute
                        // the checksum.
                        digest.update(buffer, 0, read)
                        downloaded += read
                        if (contentLength > 0) {
                            val now = System.currentTimeMillis()
                            // Progress fires at most every 200 ms; for example, 250,000 of
                            // 1,000,000 bytes reports 0.25.
                            if (now - lastProgressEmitAt >= 200) {
                                lastProgressEmitAt = now
                                onProgress((downloaded.toFloat() / contentLength.toFloat()).coerceIn(0f, 1f))
                            }
                        }
                    }
                    output.flush()
                }
            }
            // With a known length the byte count must match it exactly; with an unknown length
            // only an empty download is rejected.
            if (downloaded <= 0L || (contentLength > 0 && downloaded != contentLength)) {
                targetFile.delete()
                return null
            }
            var checksumOk = true
            // A blank expected hash skips verification; otherwise the lowercase hex digest is
            // compared case-insensitively.
            if (info.sha256.isNotBlank()) {
                val actual = digest.digest().joinToString(separator = "") { "%02x".format(it) }
                checksumOk = actual.equals(info.sha256, ignoreCase = true)
            }
            if (!checksumOk) {
                targetFile.delete()
                return null
            }
            onProgress(1f)
            targetFile.absolutePath
        } finally {
            // This also runs on the early non-2xx return, so the connection is released on every
            // path.
            connection.disconnect()
        }
    } catch (_: Throwable) {
        // Any failure discards the partially written file.
        runCatching { File(targetPath).delete() }
        null
    }
}
