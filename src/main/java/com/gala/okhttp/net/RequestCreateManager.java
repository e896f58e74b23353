package com.gala.okhttp.net;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Requests the SDK sends with okhttp.
 */
public class RequestCreateManager {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * A POST of the JSON text to the url.
     */
    public static Request createPostRequest(String url, String content) {
        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, content))
                .build();
    }
}
