/*
 * Parses the billing service's purchase JSON into fields once, keeping the original text and
 * signature alongside. It adds two app fields, uid and alreadyRegisterd, that callers set later.
 */
package com.fensavio.plan.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One purchase as the billing service reports it (its JSON and signature). It is saved to local
 * storage as a receipt, with the user it was saved for and whether the server has it.
 */
public class Purchase implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored receipts readable as long as the serialized fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    String mItemType;
    String mOrderId;
    String mSku;
    int mPurchaseState;
    String mToken;
    String mOriginalJson;
    String mSignature;
    /**
     * Not part of the JSON: these start as 0 and false until their setters run.
     */
    private int uid;
    private boolean alreadyRegisterd;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // optString and optInt give an empty string or 0 for a missing key, so absent fields never
        // throw; only text that is not a JSON object does.
        JSONObject o = new JSONObject(mOriginalJson);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        // The token comes from token, else from purchaseToken, else it is the empty string, which
        // consume refuses.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }

    public int getUid() { return uid; }
    public void setUid(int uid) { this.uid = uid; }
    public boolean isAlreadyRegisterd() { return alreadyRegisterd; }
    public void setAlreadyRegisterd(boolean alreadyRegisterd) { this.alreadyRegisterd = alreadyRegisterd; }
}
