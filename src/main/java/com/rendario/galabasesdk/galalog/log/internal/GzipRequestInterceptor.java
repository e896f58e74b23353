/*
 * Works as an OkHttp interceptor that replaces a request's body with one that gzips the original
 * as it is written. The method and content type are kept, and the request is marked with the
 * Content-Encoding header.
 */
package com.rendario.galabasesdk.galalog.log.internal;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Sends request bodies gzip-compressed, with the header Content-Encoding: gzip.
 */
public class GzipRequestInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        final RequestBody body = original.body();
        // Requests with no body, or that already declare an encoding, pass through unchanged, so
        // this interceptor never compresses a body twice.
        if (body == null || original.header("Content-Encoding") != null) {
            return chain.proceed(original);
        }
        RequestBody gzipped = new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // 压缩后的长度未知，以 chunked 方式发送
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The body is compressed while OkHttp writes it, not buffered in full first.
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing writes the gzip trailer; without it the receiver would get a truncated
                // stream.
                gzipSink.close();
            }
        };
        return chain.proceed(original.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(original.method(), gzipped)
                .build());
    }
}
