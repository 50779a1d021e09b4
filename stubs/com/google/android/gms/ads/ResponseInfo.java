// Stand-in for Google Mobile Ads' ResponseInfo (see README): which adapter served the ad.
package com.google.android.gms.ads;

import org.json.JSONObject;

public class ResponseInfo {
    private final String adapterClassName;
    private final AdapterResponseInfo loaded;

    public ResponseInfo(JSONObject creative) {
        adapterClassName = creative.optString("adapterClassName", null);
        String source = creative.optString("adSourceName", null);
        loaded = source == null ? null : new AdapterResponseInfo(source);
    }

    public String getMediationAdapterClassName() {
        return adapterClassName;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loaded;
    }

    @Override
    public String toString() {
        // The real ResponseInfo string also lists the response id and the adapter responses.
        return "{ \"Mediation Adapter Class Name\": \"" + adapterClassName + "\" }";
    }
}
