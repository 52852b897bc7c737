/*
 * Connects to Google Play's billing service and wraps its setup, inventory query, purchase and
 * consume calls for the caller's listeners. startSetup binds the service, and every later call
 * needs the mService that the binding sets. Each operation goes through runAsync, which sets the
 * single in-progress flag, posts the work to the main-thread handler, then clears the flag and
 * answers the listener. A purchase flow leaves both the flag and its listener set until
 * handleActivityResult takes Play's answer. Purchase data is accepted only when verifyPurchase
 * checks its RSA signature against the key given to the constructor.
 */
package com.dalvilin.mrwjlibrary.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.Callable;

// Client of Google Play's billing service, API 3. Async calls run one at a time on the main thread.
public class IabHelper {
	static final String TAG = "IabHelper";

	boolean mDebugLog = false;
	/**
	 * Set by flagStartAsync and cleared by flagEndAsync; while it is true, any further runAsync
	 * throws IabAsyncInProgressException.
	 */
	boolean mAsyncInProgress = false;
	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so posted work, including the service calls in runAsync, runs on
	 * the main thread whatever thread the caller is on.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * mRequestCode and mPurchaseListener are written by launchPurchaseFlow and read by
	 * handleActivityResult; a non-null listener marks a purchase flow that is waiting for Play's
	 * answer.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	interface Answer {
		void with(IabResult result);
	}

	public IabHelper(Activity act, String base64PublicKey) {
		// Only the application context is kept, and bindService and unbindService both go through
		// it.
		mContext = act.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When no service answers the bind intent, the listener gets response 3 and no binding is
		// made, so mServiceConn stays null and dispose has nothing to unbind.
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			mHandler.post(() -> listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device.")));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// Later work that uses mService then throws inside runAsync and is reported as
				// -1001.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (Exception e) {
					// Any failure of the check becomes -1001, so the listener is always answered
					// once the service connects.
					response = -1001;
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 support checked."));
			}
		};
		// Setup finishes only when onServiceConnected runs, and mService is null until then.
		mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() throws IabAsyncInProgressException {
		// Unbinds only if startSetup made a binding; mAsyncInProgress is neither checked nor
		// cleared here.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// Created outside the work, so the answer lambda receives the same object that the work
		// fills.
		final Inventory inv = new Inventory();
		runAsync("refresh inventory", () -> {
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// A missing data list counts as nothing owned; signatures are read at the same index,
			// so both lists must be the same length.
			for (int i = 0; data != null && i < data.size(); i++) {
				// Entries that fail the check are dropped without error: with one forged and one
				// genuine entry, the inventory holds only the genuine one.
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					inv.mPurchases.add(new Purchase(data.get(i)));
				}
			}
			// Bundle.getInt gives 0 when RESPONSE_CODE is absent, which counts as success.
			return new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory refresh.");
		}, result -> listener.onQueryInventoryFinished(result, inv));
	}

	public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) throws IabAsyncInProgressException {
		runAsync("launchPurchaseFlow", () -> {
			Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			// A non-zero code ends the operation at once with that code, for example 6 from
			// UnpaidBillingService, and the listener gets a null purchase.
			if (buy.getInt("RESPONSE_CODE") != 0) {
				return new IabResult(buy.getInt("RESPONSE_CODE"), "Unable to buy item " + sku + ".");
			}
			// Stored before the intent starts, so handleActivityResult can match the request code
			// and find the listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return null; // answered by handleActivityResult
		}, result -> listener.onIabPurchaseFinished(result, null));
	}

	// Play's answer to the purchase flow.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// False means the result is not this helper's pending purchase. A second result for the
		// same code also gives false, because the listener is cleared below.
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		// Clears the flag that runAsync left set when the flow's work returned null.
		flagEndAsync();
		// A missing result intent counts as -1002, and a missing RESPONSE_CODE extra counts as 0.
		int response = data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
		// Checked in order: any non-OK resultCode is a cancel (-1005) whatever the data, then a
		// non-zero response, then the signature (-1003). The result is 0 only when all three pass.
		IabResult result = resultCode != Activity.RESULT_OK ? new IabResult(-1005, "User canceled.")
				: response != 0 ? new IabResult(response, "Problem purchasing item.")
				: !verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))
						? new IabResult(-1003, "Signature verification failed.") : new IabResult(0, "Success.");
		Purchase purchase = null;
		try {
			// The data is parsed only on success, so failures give the listener a null purchase;
			// unparsable JSON turns a success into -1002.
			purchase = result.isSuccess() ? new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")) : null;
		} catch (JSONException e) {
			result = new IabResult(-1002, "Failed to parse purchase data.");
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		// Consumes by the purchase token, and Play's code becomes the result, for example 8 from
		// UnpaidBillingService.
		runAsync("consume", () -> new IabResult(mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken),
				"Consumed sku " + purchase.getSku() + "."), result -> listener.onConsumeFinished(purchase, result));
	}

	// Play signs purchase data with the key given to the constructor.
	boolean verifyPurchase(String signedData, String signature) {
		// Any failure, whether a null argument, bad Base64 in the key or signature, or a mismatch,
		// gives false instead of an exception.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers the JSON string exactly as received, so the data must not be
			// rebuilt before this check.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	// A work that returns null is answered later.
	void runAsync(String operation, final Callable<IabResult> work, final Answer answer) throws IabAsyncInProgressException {
		// If another operation is running this throws before anything is posted, and the caller's
		// listener is never called.
		flagStartAsync(operation);
		// The work runs later, not inside this call; the flag is already set, so a second call
		// made before it runs is refused.
		mHandler.post(() -> {
			IabResult result;
			try {
				result = work.call();
			} catch (Exception e) {
				// Exceptions from the work, including those from a null mService, become -1001 so
				// an answer is still sent.
				result = new IabResult(-1001, "Billing service call failed: " + e);
			}
			// A null result leaves the flag set and sends no answer; the work must end the
			// operation itself, as the purchase flow does through handleActivityResult.
			if (result != null) {
				flagEndAsync();
				answer.with(result);
			}
		});
	}

	/**
	 * Synchronized with flagEndAsync so the check and the set happen as one step.
	 */
	synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncInProgress) {
			throw new IabAsyncInProgressException("Can't start " + operation + " while another async operation is in progress.");
		}
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	synchronized void flagEndAsync() {
		mAsyncInProgress = false;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
