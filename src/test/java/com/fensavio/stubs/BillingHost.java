package com.fensavio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of the billing stand-in: binds BillingService for the billing action, and plays the
 * store's purchase screen (the flow an activity started for a result ends as the stand-in says).
 */
public class BillingHost {

    public static BillingService install(Application app) {
        BillingService billing = new BillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingService.BIND_ACTION).setPackage(BillingService.BILLING_PACKAGE),
                new ComponentName(BillingService.BILLING_PACKAGE, "BillingService"), billing);
        return billing;
    }

    /** Ends the purchase flow that activity started, if one waits; returns whether one did. */
    public static boolean finishPurchaseFlow(BillingService billing, Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || !billing.hasPendingPurchaseFlow()) {
            return false;
        }
        Intent data = new Intent();
        int resultCode = billing.finishPurchaseFlow(data);
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data);
        return true;
    }
}
