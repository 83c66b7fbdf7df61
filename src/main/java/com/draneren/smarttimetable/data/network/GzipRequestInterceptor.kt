/*
 * Gzip-compresses outgoing request bodies that are large enough, and passes through bodies that
 * are absent, already encoded, one-shot or duplex. Any other body is serialized once into a
 * buffer. It is then sent either as those raw bytes or, re-encoded through a GzipSink, with a
 * Content-Encoding: gzip header.
 */
package com.draneren.smarttimetable.data.network

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody

import okio.Buffer
import okio.GzipSink
import okio.buffer

/**
 * Gzip-compresses request bodies of at least [minimumBytes].
 */
class GzipRequestInterceptor(
    private val minimumBytes: Long = MIN_COMPRESSIBLE_BYTES
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        // One-shot bodies allow only a single write, so serializing them here would use it up
        // before the real send; duplex bodies are left alone too.
        if (body == null ||
            request.header(CONTENT_ENCODING) != null ||
            body.isOneShot() ||
            body.isDuplex()
        ) {
            return chain.proceed(request)
        }

        val rawBody = Buffer()
        body.writeTo(rawBody)
        // With the default of 1024, a 1023-byte body is sent raw and a 1024-byte body is
        // compressed. The raw path rebuilds the request from the bytes already read instead of
        // writing the body a second time.
        if (rawBody.size < minimumBytes) {
            return chain.proceed(
                request.newBuilder()
                    .method(
                        request.method,
                        rawBody.readByteArray().toRequestBody(body.contentType())
                    )
                    .build()
            )
        }

        val compressedBody = Buffer()
        // use closes the sink, which finishes the deflate stream and writes the gzip trailer, so
        // compressedBody is complete only after this block.
        GzipSink(compressedBody).buffer().use { sink ->
            sink.write(rawBody, rawBody.size)
        }

        return chain.proceed(
            request.newBuilder()
                .header(CONTENT_ENCODING, GZIP)
                .method(
                    request.method,
                    compressedBody.readByteArray().toRequestBody(body.contentType())
                )
                .build()
        )
    }

    companion object {
        const val MIN_COMPRESSIBLE_BYTES = 1024L
        private const val CONTENT_ENCODING = "Content-Encoding"
        private const val GZIP = "gzip"
    }
}
