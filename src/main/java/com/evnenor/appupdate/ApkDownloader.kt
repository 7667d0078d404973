/*
 * Downloads a release APK into a per-version partial file, checks its SHA-256 and package
 * metadata, and only then renames it to the final per-version name. download drives the whole
 * flow. It reuses a final file whose hash still matches; otherwise it calls fetch, which opens the
 * request through openDownload, decides whether the server continued the partial or started over,
 * and streams the body through copy. The volatile cancelled flag and activeConnection are shared
 * between the downloading thread and cancel(). After a cancel, reset() must run before the next
 * download, because download refuses to start while the flag is set.
 */
package com.evnenor.appupdate

import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Loads the published release file to the device and verifies it before the
 * installer ever sees it.
 *
 * The connection is a plain HttpsURLConnection with a 15s connect / 30s read
 * timeout; redirects are answered rather than followed, so a 3xx is treated
 * as an error message instead of a second, unexamined URL.
 *
 * A partial file from a connection that died is kept and continued via a
 * Range request, guarded by the ETag (a changed release therefore starts
 * from byte 0), and every finished download has its SHA-256 checked before
 * it gets the chance to move to its final name. A mismatch over a continued
 * download triggers one clean retry; after that the update attempt fails as
 * a whole step instead of looping.
 *
 * gzip is turned off (`identity`), so the received byte count matches the
 * size of the file that is checked.
 */
class ApkDownloader(private val context: Context) {

    /**
     * Stays true from cancel() until reset(). It is checked before connecting, right after a
     * connection is opened, and before every buffer in copy, and it relabels I/O failures as
     * "cancelled".
     */
    @Volatile private var cancelled = false
    /**
     * Set in openDownload and cleared in fetch's finally block, so cancel() can only disconnect
     * the request that is currently running.
     */
    @Volatile private var activeConnection: HttpsURLConnection? = null

    fun reset() {
        cancelled = false
    }

    fun cancel() {
        cancelled = true
        // disconnect() unblocks a running read; only done from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                activeConnection?.disconnect()
            } catch (_: Exception) {
                // ignored
            }
        }
    }

    /**
     * Downloads [url], verifies the SHA-256 and the package, leaves the APK
     * checked at [AppUpdateFiles.apk]. [onProgress] receives (received, total)
     * in throttled steps; total is 0 while the size is unknown. Blocking —
     * always to be called off the main thread.
     */
    fun download(
        url: String,
        expectedSha256: String,
        expectedSizeBytes: Long,
        versionCode: Int,
        onProgress: (received: Long, total: Long) -> Unit,
    ): File {
        if (cancelled) throw AppUpdateException("cancelled", "The download was cancelled.")
        if (!ApkUrlPolicy.isAllowed(context, url)) {
            throw AppUpdateException(
                "invalid_url",
                "The link is not a release file of this app's storage bucket.",
            )
        }
        val dir = AppUpdateFiles.directory(context)
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw AppUpdateException("no_space", "The download folder could not be created.")
        }
        // drop files left over from other versions
        AppUpdateFiles.deleteOthers(context, versionCode)
        val target = AppUpdateFiles.apk(context, versionCode)
        // Within this method the final name is only reached after the hash and archive checks, so
        // a final file whose hash matches is returned with no network access at all.
        if (target.isFile) {
            if (AppUpdateFiles.sha256Of(target).equals(expectedSha256, ignoreCase = true)) {
                return target
            }
            target.delete() // a file for this build with the wrong checksum
        }
        val partial = AppUpdateFiles.partial(context, versionCode)
        // appended is true when bytes were continued from an earlier partial, or when a partial of
        // exactly the expected size was accepted without any request. Only in that case is a hash
        // mismatch blamed on the continuation and retried.
        val appended = fetch(url, versionCode, partial, expectedSizeBytes, onProgress)
        if (!AppUpdateFiles.sha256Of(partial).equals(expectedSha256, ignoreCase = true)) {
            discardPartial(versionCode)
            if (!appended) {
                throw AppUpdateException(
                    "checksum_mismatch",
                    "The downloaded file does not match the expected SHA-256.",
                )
            }
            // the continued download was broken; try once more from scratch
            fetch(url, versionCode, partial, expectedSizeBytes, onProgress)
            if (!AppUpdateFiles.sha256Of(partial).equals(expectedSha256, ignoreCase = true)) {
                discardPartial(versionCode)
                throw AppUpdateException(
                    "checksum_mismatch",
                    "The downloaded file does not match the expected SHA-256.",
                )
            }
        }
        // The checks run in a fixed order: hash first, then package name, announced version code
        // and newer-than-installed. Only after all of them pass is the tag removed and the file
        // renamed.
        checkArchive(partial, versionCode)
        // The tag exists only to continue a partial; once the partial becomes the final file it
        // has no further use.
        AppUpdateFiles.entityTag(context, versionCode).delete()
        if (!partial.renameTo(target)) {
            throw AppUpdateException("no_space", "The downloaded file could not be moved into place.")
        }
        return target
    }

    /**
     * One connection attempt, appending to [partial]. Returns true when the
     * continued Range was honoured, so the caller can retry a broken one.
     */
    private fun fetch(
        url: String,
        versionCode: Int,
        partial: File,
        expectedSizeBytes: Long,
        onProgress: (Long, Long) -> Unit,
    ): Boolean {
        val tagFile = AppUpdateFiles.entityTag(context, versionCode)
        // For example, a 3,000,000-byte partial gives received = 3000000, and openDownload then
        // asks for "bytes=3000000-".
        var received = if (partial.isFile) partial.length() else 0L
        // A blank tag file counts as no tag, so no If-Range header is sent.
        val tag = if (tagFile.isFile) tagFile.readText().trim().ifEmpty { null } else null
        // a leftover from an attempt that died between download and verification
        if (expectedSizeBytes > 0 && received == expectedSizeBytes) return true
        // Bytes already on disk count toward the space requirement; see requireFreeSpace.
        requireFreeSpace(expectedSizeBytes, existingBytes = received)

        var connection = openDownload(url, received, tag)
        try {
            var status = responseCodeOf(connection)
            // A 416 with bytes on disk means the offset lies past the end of the remote file. The
            // partial and tag are dropped and a plain request without Range is sent instead.
            if (status == 416 && received > 0) {
                // the partial is longer than the file behind the URL: broken
                connection.disconnect()
                discardPartial(versionCode)
                connection = openDownload(url, 0, null)
                status = responseCodeOf(connection)
                received = 0
            }
            val contentType = connection.contentType.orEmpty().lowercase()
            // 206 only makes sense when it continues exactly at `received`
            val resumed = status == HttpsURLConnection.HTTP_PARTIAL && received > 0 &&
                connection.getHeaderField("Content-Range")
                    .orEmpty().startsWith("bytes $received-") &&
                (tag == null || tag == connection.getHeaderField("ETag"))
            when {
                // The content type is checked before the status, so even a 200 that carries a text
                // error page is rejected.
                contentType.startsWith("text/") -> throw AppUpdateException(
                    "unexpected_response",
                    "The server answered with \"$contentType\" (HTTP $status).",
                )
                status in 300..399 -> throw AppUpdateException(
                    "unexpected_response",
                    "The server answered with a redirect (HTTP $status).",
                )
                status != HttpsURLConnection.HTTP_OK && status != HttpsURLConnection.HTTP_PARTIAL ->
                    throw AppUpdateException(
                        "http_error",
                        "The server answered HTTP $status.",
                    )
                // A 200 answer to a Range request carries the whole file: received drops to 0 and
                // copy truncates the partial. A 206 that is not a valid continuation cannot be
                // written anywhere, so the partial is discarded and the attempt fails.
                !resumed -> {
                    if (status == HttpsURLConnection.HTTP_PARTIAL) {
                        discardPartial(versionCode)
                        throw AppUpdateException(
                            "network",
                            "The server continued a download that could not be continued.",
                        )
                    }
                    received = 0
                }
            }
            // remember (or drop) the entity tag before the first byte counts
            try {
                // The tag is written before copying starts, so if the body breaks off, the next
                // attempt can send it as If-Range. On a resumed answer without an ETag header, the
                // old tag is kept.
                val entityTag = connection.getHeaderField("ETag")
                if (entityTag != null) {
                    tagFile.writeText(entityTag)
                } else if (!resumed) {
                    tagFile.delete()
                }
            } catch (_: IOException) {
                // without a stored tag the next attempt simply cannot be checked against it
            }
            val remaining = connection.contentLengthLong
            // Example: resuming at 3,000,000 with a Content-Length of 7,000,000 gives total =
            // 10,000,000. Without a Content-Length the announced size is used, and 0 means the
            // size is unknown.
            val total = if (remaining > 0) received + remaining else expectedSizeBytes
            if (total > MAX_APK_BYTES) {
                discardPartial(versionCode)
                throw AppUpdateException("unexpected_response", "The server announced $total bytes.")
            }
            copy(connection.inputStream, partial, append = resumed, received, total, onProgress)
            // The short partial stays on disk, so the next call can continue it. When total is 0
            // this check is skipped.
            if (total > 0 && partial.length() < total) {
                throw AppUpdateException("network", "The connection ended before the whole file arrived.")
            }
            return resumed
        } catch (failure: AppUpdateException) {
            // Failed partials are normally kept so they can be continued later. Only one that
            // exceeds the size limit is deleted.
            if (partial.length() > MAX_APK_BYTES) discardPartial(versionCode)
            throw if (cancelled) AppUpdateException("cancelled", "The download was cancelled.") else failure
        } catch (failure: IOException) {
            // A read timeout, or the disconnect caused by cancel(), ends up here. It is reported
            // as "network" with only the exception class name, or as "cancelled" when the flag is
            // set.
            throw if (cancelled) AppUpdateException("cancelled", "The download was cancelled.")
            else AppUpdateException("network", failure.javaClass.simpleName)
        } finally {
            // Cleared before disconnecting, so a late cancel() has nothing left to close.
            activeConnection = null
            connection.disconnect()
        }
    }

    private fun openDownload(url: String, from: Long, entityTag: String?): HttpsURLConnection {
        val connection = try {
            val parsed = URL(url)
            // The host is checked again here, on the java.net.URL parse, against
            // ApkUrlPolicy.HOSTS. The bucket and object path are checked only in download through
            // isAllowed.
            if (
                parsed.protocol != "https" || parsed.userInfo != null || parsed.port != -1 ||
                parsed.host?.lowercase() !in ApkUrlPolicy.HOSTS
            ) {
                throw AppUpdateException(
                    "invalid_url",
                    "The link does not lead to the app's storage.",
                )
            }
            parsed.openConnection() as HttpsURLConnection
        } catch (failure: AppUpdateException) {
            // Rethrown unchanged, so only other failures (a malformed URL or a failing
            // openConnection) receive the generic message.
            throw failure
        } catch (_: Exception) {
            throw AppUpdateException("invalid_url", "The link could not be opened.")
        }
        // The connection is registered before the flag is read. A cancel() after this line can
        // disconnect it, and a cancel() before it is caught by the check that follows.
        activeConnection = connection
        if (cancelled) {
            activeConnection = null
            connection.disconnect()
            throw AppUpdateException("cancelled", "The download was cancelled.")
        }
        connection.requestMethod = "GET"
        // A 3xx answer therefore reaches fetch as a plain status, which rejects it.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.setRequestProperty("Accept-Encoding", "identity")
        if (from > 0) {
            connection.setRequestProperty("Range", "bytes=$from-")
            // If-Range makes the server send 206 only while the resource still has this tag;
            // otherwise it sends a full 200, which fetch treats as a restart.
            entityTag?.let { connection.setRequestProperty("If-Range", it) }
        }
        return connection
    }

    /**
     * Answers with the status code of the open request.
     */
    private fun responseCodeOf(connection: HttpsURLConnection): Int {
        try {
            // Reading the response code sends the request and waits for headers, so connect
            // timeouts and cancel-disconnects surface here.
            return connection.responseCode
        } catch (failure: IOException) {
            throw AppUpdateException(if (cancelled) "cancelled" else "network", failure.javaClass.simpleName)
        }
    }

    private fun copy(
        input: InputStream,
        target: File,
        append: Boolean,
        alreadyReceived: Long,
        totalBytes: Long,
        onProgress: (Long, Long) -> Unit,
    ) {
        var received = alreadyReceived
        // The first report carries the count already on disk, so progress starts at the resumed
        // position. Inside the loop, reports are limited to one per 250 ms, and a final report
        // follows the loop.
        onProgress(received, totalBytes)
        var lastProgress = 0L
        input.use { reader ->
            val writer = try {
                // With append false, an existing partial is truncated, so a restart overwrites it
                // instead of extending it.
                FileOutputStream(target, append)
            } catch (failure: IOException) {
                throw AppUpdateException(
                    "no_space",
                    "The file could not be opened: ${failure.javaClass.simpleName}.",
                )
            }
            writer.use {
                val buffer = ByteArray(AppUpdateFiles.BUFFER_SIZE)
                while (true) {
                    if (cancelled) throw AppUpdateException("cancelled", "The download was cancelled.")
                    val read = reader.read(buffer)
                    if (read < 0) break
                    try {
                        it.write(buffer, 0, read)
                    } catch (failure: IOException) {
                        throw AppUpdateException(
                            "no_space",
                            "The file could not be written: ${failure.javaClass.simpleName}.",
                        )
                    }
                    received += read
                    // received includes the bytes that were already on disk, so a resumed stream
                    // is held to the same overall limit.
                    if (received > MAX_APK_BYTES) {
                        throw AppUpdateException(
                            "unexpected_response",
                            "More than $MAX_APK_BYTES bytes arrived.",
                        )
                    }
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        onProgress(received, totalBytes)
                        lastProgress = now
                    }
                }
                // a full volume must not show up here only at verification
                it.fd.sync()
            }
        }
        onProgress(received, totalBytes)
    }

    private fun requireFreeSpace(expectedSizeBytes: Long, existingBytes: Long) {
        if (expectedSizeBytes <= 0) return
        // Example: an expected size of 40,000,000 × 2.5 gives 100,000,000; with 10,000,000 already
        // present, 90,000,000 bytes must be usable. A size of 0 or less skips the check.
        val needed = (expectedSizeBytes * FREE_SPACE_FACTOR).toLong() - existingBytes
        if (AppUpdateFiles.directory(context).usableSpace < needed) {
            throw AppUpdateException("no_space", "Not enough free storage for the update.")
        }
    }

    private fun checkArchive(file: File, versionCode: Int) {
        val found = try {
            // An exception thrown while the archive is parsed is treated the same as an unreadable
            // file.
            context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        } catch (_: Exception) {
            null
        }
        val rejection = when {
            found == null -> AppUpdateException(
                "invalid_file",
                "The downloaded file is not an Android package.",
            )
            found.packageName != context.packageName -> AppUpdateException(
                "wrong_package",
                "The file is \"${found.packageName}\", not this app.",
            )
            AppUpdateFiles.versionCodeOf(found) != versionCode -> AppUpdateException(
                "invalid_file",
                "The file is build ${AppUpdateFiles.versionCodeOf(found)}, " +
                    "the node announces $versionCode.",
            )
            // An equal build is rejected too, so only a strictly higher version code passes.
            AppUpdateFiles.versionCodeOf(found) <= AppUpdateFiles.installedVersionCode(context) ->
                AppUpdateException(
                    "not_newer",
                    "The file is build ${AppUpdateFiles.versionCodeOf(found)}, " +
                        "which is not newer than the installed one.",
                )
            else -> null
        }
        if (rejection != null) {
            // Every rejection removes both the partial and the tag, so a bad file is never
            // continued or checked again.
            discardPartial(versionCode)
            throw rejection
        }
    }

    /**
     * With both files gone, the next fetch starts at byte 0 with neither Range nor If-Range.
     */
    private fun discardPartial(versionCode: Int) {
        AppUpdateFiles.partial(context, versionCode).delete()
        AppUpdateFiles.entityTag(context, versionCode).delete()
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
        const val PROGRESS_INTERVAL_MS = 250L

        // upper bound for a release file: no download, no final file beyond it
        const val MAX_APK_BYTES = 512L * 1024 * 1024

        // free space required, as a multiple of the expected size
        const val FREE_SPACE_FACTOR = 2.5
    }
}
