package com.brivelor.cloud.storage.engine;

/**
 * A successful server response: its status code, its body and its ETag header.
 */
public class ApiResponse {

    /**
     * Failed requests produce no ApiResponse.
     */
    public final int status;

    /** The response body, "" when the response has none. */
    public final String body;

    /** The ETag response header, null when absent. */
    public final String eTag;

    /**
     * Only the engine package builds responses.
     */
    ApiResponse(int status, String body, String eTag) {
        this.status = status;
        this.body = body;
        this.eTag = eTag;
    }
}
