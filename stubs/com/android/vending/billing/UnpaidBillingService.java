// Stand-in for Google Play's billing service, unpaid: billing supported, nothing owned, purchases refused.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {
	public final ArrayList<String> owned = new ArrayList<String>();
	public final ArrayList<String> signatures = new ArrayList<String>();

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle refused = new Bundle();
		refused.putInt("RESPONSE_CODE", 6);
		return refused;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// No RESPONSE_CODE is put in the bundle, unlike Play's, so IabHelper reads 0 from getInt's
		// default.
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8; // item not owned
	}
}
