package com.brivovio.shieldking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A verified purchase: the purchase JSON as the billing service gave it, and its productId.
 */
public class Purchase
{
    private final String data;
    private final String sku;

    Purchase(String data) throws JSONException
    {
        this.data = data;
        sku = new JSONObject(data).getString("productId");
    }

    public String getData()
    {
        return data;
    }

    public String getSku()
    {
        return sku;
    }
}
