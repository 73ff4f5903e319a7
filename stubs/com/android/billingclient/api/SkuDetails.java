// Stand-in for the billing library 4 SkuDetails (see BillingClient): a product the stand-in lists.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    String getSku() {
        return sku;
    }

    String getType() {
        return type;
    }

    /**
     * Holds only productId and type; the billing library's JSON also carries price and title
     * fields.
     */
    public String getOriginalJson() {
        try {
            return new JSONObject().put("productId", sku).put("type", type).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
