/*
 * Stores the AQuery instance given at construction in a private field.
 */
package com.camera.android.server.query;

import com.androidquery.AQuery;

public class QueryHolder {
    private AQuery query;

    public QueryHolder(AQuery query) {
        this.query = query;
    }
}
