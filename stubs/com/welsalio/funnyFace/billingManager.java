package com.welsalio.funnyFace;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the app's link to the app-store billing service, which is not rebuilt here.
 * It answers unpaid and buys nothing; only a test's own call sets isPurchased.
 */
public class billingManager {

    final Activity activity;
    boolean isPurchased = false;

    public billingManager(Activity activity) {
        this.activity = activity;
    }

    public boolean getIsPurchased() {
        return isPurchased;
    }

    public void purchase() {
        Toast.makeText(activity, "Billing is not available here", Toast.LENGTH_LONG).show();
    }
}
