package com.brivelor.cloud.storage.query;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bucket query: a clause (null for all entries) and, for the following pages, the pagination
 * key of the previous result. toString() gives the request body.
 */
public class KiiQuery {

    private final JSONObject clause;
    /**
     * Not final, but only withPaginationKey sets it, on a new copy, so a built query keeps its
     * key.
     */
    private String paginationKey;

    public KiiQuery(JSONObject clause) {
        this.clause = clause;
    }

    /** A copy of this query that asks for the page the key names. */
    KiiQuery withPaginationKey(String paginationKey) {
        // The clause object is shared with the copy, not cloned. Changing it later changes both
        // queries.
        KiiQuery next = new KiiQuery(clause);
        next.paginationKey = paginationKey;
        return next;
    }

    /**
     * @return {"bucketQuery":{"clause":...},"paginationKey":...}, the key only when set
     */
    @Override
    public String toString() {
        try {
            JSONObject bucketQuery = new JSONObject();
            // A null clause becomes {"type":"all"}, which asks for every entry.
            bucketQuery.put("clause", clause != null ? clause : new JSONObject().put("type", "all"));
            JSONObject request = new JSONObject();
            request.put("bucketQuery", bucketQuery);
            if (paginationKey != null) {
                request.put("paginationKey", paginationKey);
            }
            return request.toString();
        } catch (JSONException e) {
            // put only fails for a null key or a non-finite number, neither of which occurs here.
            throw new RuntimeException(e);
        }
    }
}
