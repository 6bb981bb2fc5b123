/*
 * Performs blocking HTTP GET requests and reports every outcome as a Response value instead of
 * throwing. get_sync appends query parameters to the base URL, opens an HttpURLConnection with the
 * given request headers, and reads the status, headers and body. The body is unwrapped through
 * streamForEncoding, decoded with the charset from getCharset and, on success, parsed as JSON with
 * the caller's serializer. Any failure is caught and recorded in the error and cause fields, and
 * an error body is kept as raw text.
 */
package io.branch.engage.conduit.internal

import android.net.TrafficStats
import android.net.Uri
import androidx.annotation.WorkerThread
import io.branch.engage.conduit.debug
import io.branch.engage.conduit.error
import io.branch.engage.conduit.log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal object Net {

    const val TAG = "CND_-Net"

    /**
     * Unknown keys are skipped so extra server fields do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * When error is true, responseBody is null and cause holds any throwable. responseCode stays
     * -1 if no status was read.
     */
    data class Response<T>(
        val requestUrl: String,
        val responseCode: Int,
        val responseBody: T?,
        val responseHeaders: List<Pair<String, String>> = emptyList(),
        val transmittedBytes: Int,
        val error: Boolean,
        val responseError: String?,
        val cause: Throwable?
    ) {
        /**
         * responseError is left out of this string form.
         */
        override fun toString() = "Net.Response(" +
                "requestUrl='$requestUrl', " +
                "responseCode=$responseCode, " +
                "responseBody=$responseBody, " +
                "responseHeaders=[${responseHeaders.joinToString { "${it.first}=${it.second}" }}], " +
                "transmittedBytes=$transmittedBytes (${Strs.formatMegabytes(transmittedBytes.toLong())}), " +
                "error=$error, " +
                "cause=$cause" +
                ")"
    }

    @WorkerThread
    fun <T> get_sync(
        baseUrl: String,
        httpParams: List<Pair<String, String>>? = null,
        urlParams: List<Pair<String, String>>? = null,
        deserializer: KSerializer<T>
    ): Response<T> {
        // These defaults survive when an exception cuts the steps short, so the returned Response
        // shows only what was reached.
        var responseCode = -1
        var responseError: String? = null
        var responseBody: T? = null
        var transmittedBytes = 0
        var error = false
        var cause: Throwable? = null
        var responseHeaders = emptyList<Pair<String, String>>()

        // Build final desired URL from base + url params
        val urlUri = Uri.parse(baseUrl)
            .let { uri ->
                if (urlParams.isNullOrEmpty()) uri
                else uri.buildUpon()
                    .apply {
                        // Parameters are appended in list order and duplicates are kept, so
                        // [("a","1"),("a","2")] gives ?a=1&a=2.
                        urlParams.forEach {
                            appendQueryParameter(it.first, it.second)
                        }
                    }
                    .build()
            }
        val url = urlUri.toString()

        var conn: HttpURLConnection? = null
        try {
            log.debug(TAG) { "get_sync: Connecting to $url" }

            // Tags this thread's socket traffic with the hash of TAG for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(TAG.hashCode())

            conn = (URL(url).openConnection() as HttpURLConnection)
                .apply {
                    // Connecting may take up to 10 seconds and each read up to 5.
                    connectTimeout = 10000
                    readTimeout = 5000
                    requestMethod = "GET"
                    httpParams?.forEach {
                        setRequestProperty(it.first, it.second)
                    }
                }
            // Reading responseCode sends the request and blocks until the status line arrives.
            responseCode = conn.responseCode


            // Get charset from response headers
            val msgCharset = getCharset(conn.contentType)

            // The null key holds the status line and is dropped. Each value of a repeated header
            // becomes its own pair.
            responseHeaders = conn.headerFields.flatMap { entry ->
                if (entry.key == null) {
                    emptyList()
                } else {
                    entry.value.mapNotNull {
                        entry.key to it
                    }
                }
            }

            val contentEncoding = conn.contentEncoding
            // getInputStream throws IOException for error statuses, so the body is then read from
            // the error stream and the result is flagged as an error.
            val (ins, err, e) = try {
                Triple(streamForEncoding(contentEncoding, conn.inputStream), false, null)
            } catch (e: IOException) {
                Triple(
                    streamForEncoding(contentEncoding, conn.errorStream),
                    true,
                    e
                )
            }
            error = err
            cause = e
            // Bytes are counted after any gzip unwrapping, because readBytes reads the wrapped
            // stream.
            val inBytes = ins.readBytes()
            transmittedBytes = inBytes.size
            val responseData = String(inBytes, msgCharset)
            if (!err) {
                // A parse failure throws to the outer catch, which marks the response as an error
                // with a null body.
                responseBody = json.decodeFromString(deserializer, responseData)
                responseError = null
            } else {
                responseBody = null
                responseError = responseData
            }

            log.debug(TAG) {
                "get_sync: Got $responseCode response (encoding=$contentEncoding), $transmittedBytes bytes over the wire (error=$responseError, cause=${cause?.toSimpleString()})"
            }

            log.debug(TAG) {
                // This is a character count, which can differ from transmittedBytes under
                // multibyte charsets.
                val respSize = responseData.length.toLong()
                "get_sync: Response string len=$respSize (${Strs.formatMegabytes(respSize)}) ${conn.contentType})"
            }


        } catch (t: Throwable) {
            // Any throwable, including serialization errors, is logged and recorded rather than
            // rethrown.
            log.error(TAG, t)
            error = true
            cause = t
        } finally {
            try {
                // Disconnect errors are swallowed so that they cannot replace the result.
                conn?.disconnect()
            } catch (_: Throwable) {
            }
        }

        return Response(
            requestUrl = url,
            responseCode = responseCode,
            responseBody = responseBody,
            responseHeaders = responseHeaders,
            transmittedBytes = transmittedBytes,
            error = error,
            responseError = responseError,
            cause = cause,
        )
    }

    /**
     * Falls back to UTF-8 when no charset part resolves. For "text/html; charset=ISO-8859-1", the
     * second part yields ISO-8859-1.
     */
    fun getCharset(contentType: String?): Charset {
        if (contentType.isNullOrEmpty()) return StandardCharsets.UTF_8
        try {
            var msgCharset: Charset? = null
            // Sample: "text/html; charset=ISO-8859-1"; the last valid charset part wins
            contentType.split(";")
                .forEach { typeStub ->

                    val typeStubTrimmed = typeStub.trim()
                    // The prefix match ignores case, so "Charset=utf-8" also counts.
                    if (typeStubTrimmed.startsWith("charset=", true)) {
                        val charsetStr = typeStubTrimmed.substring("charset=".length).trim()
                        if (charsetStr.isNotEmpty())
                            try {
                                // A later valid part overwrites an earlier one. An unknown name is
                                // logged, and the earlier value is kept.
                                msgCharset = Charset.forName(charsetStr)
                            } catch (t: Throwable) {
                                log.error(TAG) { "${t::class.java.simpleName}: Unable to find Charset $charsetStr" }
                            }
                    }

                }
            msgCharset?.let { return it }
        } catch (t: Throwable) {
            log.error(TAG, t)
        }
        return StandardCharsets.UTF_8
    }

}
