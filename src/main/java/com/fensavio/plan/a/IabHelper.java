/*
 * Wraps the billing service's binder calls in a callback style: startSetup binds the service and
 * stores it in mService, which every later call uses, so setup has to finish first. A purchase
 * spans two calls, launchPurchaseFlow starting the purchase screen and handleActivityResult
 * receiving its answer, tied together by mRequestCode, mPurchaseListener and mPurchasingItemType.
 * queryInventoryAsync and consumeAsync make their binder calls on new threads and post the outcome
 * to the main thread through mHandler. One mAsyncInProgress flag, set by flagStartAsync and
 * cleared on every exit path, lets only one operation run at a time, and verifyPurchase decides
 * which reported purchases are accepted.
 */
package com.fensavio.plan.a;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks to the billing service (IInAppBillingService, version 3): set-up, the user's purchases,
 * the purchase flow (its result comes back through handleActivityResult) and consuming a purchase.
 * A purchase counts only when its signature verifies with the app's public key.
 * One asynchronous operation runs at a time.
 */
public class IabHelper {
    /**
     * Response codes the billing service itself returns; 0 is the only value treated as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The helper's own codes are negative, so they stay apart from the service's codes above, and
     * IabResult.isSuccess counts every one of them as a failure.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Item type strings sent to the service and stored in each Purchase; consume accepts only
     * ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * The application context, so the helper keeps no Activity alive; the service is bound against
     * it.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Null until onServiceConnected runs, and set back to null when the service disconnects.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Bound to the main looper, so results computed on worker threads reach listeners on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Read and written only inside the synchronized flag methods; mAsyncOperation names the
     * running operation for the exception message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";
    /**
     * Set by launchPurchaseFlow just before the purchase screen starts, and read by
     * handleActivityResult to match the result and report it.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        public void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Binds the billing service and asks whether it supports in-app items; the listener hears the
     * answer (billing unavailable when the service cannot be bound or does not answer).
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection callbacks arrive on the main thread, so mService is set there and the
        // setup listener hears its answer on that thread.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks with version 3 whether in-app items are supported; any non-zero answer,
                    // e.g. 3 for billing unavailable, becomes the setup result.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }
        };
        // setPackage makes the bind intent explicit, which newer Android versions require for
        // bindService, and limits it to that one package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails, onServiceConnected never runs, so this is the only answer the
        // listener gets.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** launchPurchaseFlow for an in-app item. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Passing null oldSkus selects the plain getBuyIntent call below.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, null, requestCode, listener, extraData);
    }

    /**
     * Asks the service for the purchase screen of sku and starts it for a result with requestCode;
     * the listener hears the outcome from handleActivityResult, or at once when the service refuses
     * (e.g. the item is already owned).
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // The flag is set before anything else. Each early exit clears it, while a started
        // purchase screen keeps it set until handleActivityResult, so no inventory query or
        // consume can overlap the purchase.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle;
            // When there are old SKUs to replace, getBuyIntentToReplaceSkus is called instead,
            // with the old list alongside the new SKU.
            if (oldSkus == null || oldSkus.isEmpty()) {
                buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            } else {
                buyIntentBundle = mService.getBuyIntentToReplaceSkus(5, mContext.getPackageName(), oldSkus, sku, itemType, extraData);
            }
            // A refusal ends the flow here: e.g. code 7 for an item already owned reaches the
            // listener as a failed result with no purchase.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                if (listener != null)
                    listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only once the service has agreed, so a refused request leaves the previous
            // values untouched.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            // The result comes back to act's onActivityResult, which has to pass it to
            // handleActivityResult; the empty Intent and the zero flags add nothing to the
            // service's intent.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            if (listener != null)
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            if (listener != null)
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the purchase screen's result to the purchase listener: the purchase when it succeeded
     * and its signature verifies, otherwise the reason (cancelled, the service's error, bad data).
     * Returns false when requestCode is not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes return false and leave the flag and listener as they are, so the
        // caller can handle them itself.
        if (requestCode != mRequestCode)
            return false;
        // The flag is cleared before any listener call, so a listener can start the next
        // operation, such as consumeAsync, without getting IabAsyncInProgressException.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        IabResult result;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
            return true;
        }
        // A missing RESPONSE_CODE counts as 0, and then resultCode alone decides the branch.
        int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Branches: RESULT_OK with code 0 parses and verifies the purchase, RESULT_OK with code 1
        // reports 1, RESULT_CANCELED reports -1005, and any other resultCode reports -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                if (listener != null) listener.onIabPurchaseFinished(result, null);
                return true;
            }
            Purchase purchase;
            try {
                // The Purchase is built before verification, so a failing signature can name its
                // SKU and the listener still receives the parsed purchase.
                purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                if (listener != null) listener.onIabPurchaseFinished(result, null);
                return true;
            }
            // On a bad signature the purchase is handed over with a failed result, so callers must
            // check the result before granting anything.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                if (listener != null) listener.onIabPurchaseFinished(result, purchase);
                return true;
            }
            if (listener != null)
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(responseCode, "Problem purchashing item.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        }
        return true;
    }

    /**
     * Lists the user's in-app and subscription purchases whose signatures verify, off the main
     * thread; the listener hears the inventory on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The flag is set on the calling thread, so a second call throws at once, before any
        // worker starts.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = new Inventory();
                try {
                    // Subscriptions are queried only after the in-app query succeeds. Any failure
                    // replaces inv with null, so a failed result never comes with a partial
                    // inventory.
                    int response = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK)
                        response = queryPurchases(inv, ITEM_TYPE_SUBS);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(response, "Error refreshing inventory (querying owned items).");
                        inv = null;
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                    inv = null;
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    inv = null;
                }
                // Clearing the flag on the worker before posting lets the listener start another
                // operation from the main thread.
                flagEndAsync();
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through the owned items of one type. Each reply carries a data list and a signature
     * list matched by index, and a non-empty INAPP_CONTINUATION_TOKEN leads to another request for
     * the next page. Entries whose signature fails are dropped silently, and the first non-zero
     * response code ends the query and is returned.
     */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < purchaseDataList.size(); i++) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                }
            }
            // A null or empty token ends the loop, so a first page with a token and a second page
            // without one make two requests.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Consumes an in-app purchase so it can be bought again; throws with the service's answer otherwise. */
    public void consume(Purchase itemInfo) throws IabException {
        // Only in-app purchases are consumed; a subscription fails here, before the service is
        // called.
        if (!ITEM_TYPE_INAPP.equals(itemInfo.mItemType))
            throw new IabException(IABHELPER_UNKNOWN_ERROR, "Items of type '" + itemInfo.mItemType + "' can't be consumed.");
        String token = itemInfo.getToken();
        // A purchase without a token is refused locally, since the token is what the service
        // consumes.
        if (token == null || token.equals(""))
            throw new IabException(IABHELPER_UNKNOWN_ERROR, "PurchaseInfo is missing token for sku: " + itemInfo.getSku());
        try {
            // This is a blocking binder call. consume itself leaves the async flag alone;
            // consumeAsync sets the flag around it and runs it on a worker thread.
            int response = mService.consumePurchase(3, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
        } catch (RemoteException e) {
            // The RemoteException travels on as the cause of the IabException.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }

    /** consume off the main thread; the listener hears the outcome on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        // Any IabException from consume becomes the reported result, carrying the service's code,
        // and the listener receives the same purchase it was given.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    consume(purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                flagEndAsync();
                final IabResult result_f = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result_f);
                    }
                });
            }
        }).start();
    }

    /**
     * Both flag methods are synchronized because worker threads clear the flag while the main
     * thread may be setting it.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /** True when signature is the SHA1withRSA signature of data under the app's public key; false without a key. */
    private boolean verifyPurchase(String data, String signature) {
        // Without a key every purchase fails verification, so inventories come back empty and
        // purchases end with -1003.
        if (mSignatureBase64 == null || mSignatureBase64.isEmpty())
            return false;
        try {
            // On every call the key is decoded from Base64 as an X.509-encoded RSA public key.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The JSON is checked exactly as received, as UTF-8 bytes, so any change to the text,
            // even to whitespace, makes verification fail.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
