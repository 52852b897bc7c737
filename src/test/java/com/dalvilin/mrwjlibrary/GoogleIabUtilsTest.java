/*
 * Tests GoogleIabUtils' billing path through the messages it sends to Unity. Each test registers a
 * billing service, builds the activity, calls Init with the public half of PaidBillingService's
 * key pair, and runs queued main-thread work with UnityGame.settle. PaidBillingService signs
 * purchase data with the private half, so the helper's signature check passes for genuine data and
 * fails for forged data. buy carries a purchase through to Play's answer by feeding the recorded
 * request code back into onActivityResult.
 */
package com.dalvilin.mrwjlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleIabUtilsTest {
	// Tests only: the billing stand-in set to paid, signing each purchase.
	static class PaidBillingService extends UnpaidBillingService {
		/**
		 * A fresh RSA key pair for each test instance; Init gets its public half, so only data
		 * signed here verifies.
		 */
		final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		/**
		 * Tokens passed to consumePurchase, in call order.
		 */
		final ArrayList<String> consumed = new ArrayList<String>();

		PaidBillingService() throws Exception {
		}

		// Play's answer to a purchase: its data and signature.
		Intent paid(String sku, boolean genuine) throws Exception {
			// For example, sku gem gives {"productId":"gem","purchaseToken":"token-gem"}.
			String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			// A non-genuine purchase signs fixed text instead, so the signature is well formed but
			// does not match the data, and verification fails with -1003.
			signature.update((genuine ? data : "forged").getBytes());
			return new Intent().putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
		}

		void own(String sku, boolean genuine) throws Exception {
			Intent purchase = paid(sku, genuine);
			// Adds to the lists that getPurchases returns, so the item is already owned when setup
			// queries the inventory.
			owned.add(purchase.getStringExtra("INAPP_PURCHASE_DATA"));
			signatures.add(purchase.getStringExtra("INAPP_DATA_SIGNATURE"));
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle buy = new Bundle();
			// The bundle has no RESPONSE_CODE, which IabHelper reads as 0, so it goes on to start
			// this pending intent.
			buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return buy;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumed.add(purchaseToken);
			// Always 0, so every consume succeeds.
			return 0;
		}
	}

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own keys and
	 * consumed list.
	 */
	final PaidBillingService play = new PaidBillingService();
	GoogleIabUtils game;

	public GoogleIabUtilsTest() throws Exception {
	}

	ActivityController<GoogleIabUtils> start(IBinder playStore) {
		if (playStore != null) {
			// Without a registered service, IabHelper's service query finds nothing and setup
			// fails with response 3.
			UnityGame.installPlayStore(playStore);
		}
		ActivityController<GoogleIabUtils> controller = Robolectric.buildActivity(GoogleIabUtils.class).setup();
		game = GoogleIabUtils.GetInstance();
		// Base64 of the X.509-encoded public key, the format that verifyPurchase decodes.
		game.Init(game, Base64.encodeToString(play.keys.getPublic().getEncoded(), Base64.NO_WRAP));
		// Runs the posted setup and inventory work, so its messages are logged before the
		// assertions.
		UnityGame.settle();
		return controller;
	}

	// Play answers the flow it started for result.
	void buy(String sku, int resultCode, Intent data) {
		game.Purchase(sku);
		// Purchase only posts the work; settling runs it, and that starts the intent sender whose
		// request code is read next.
		UnityGame.settle();
		// Feeding back the recorded request code lets handleActivityResult match the pending
		// purchase.
		shadowOf(game).callOnActivityResult(shadowOf(game).getLastIntentSenderRequest().requestCode, resultCode, data);
		UnityGame.settle();
	}

	@Test
	public void setupFailsWithoutPlayStore() throws Exception {
		start(null);
		assertEquals(Arrays.asList("startSetup|Faild|Billing service unavailable on device. (response: 3)"), UnityGame.unity());
	}

	@Test
	public void unpaidStoreFinishesSetupAndRefusesPurchaseOneAtATime() throws Exception {
		start(new UnpaidBillingService());
		game.Purchase("gem");
		// This call comes while gem's work is still queued, so it is refused, and only gem's
		// refusal (response 6) is expected to reach Unity.
		game.Purchase("coin");
		UnityGame.settle();
		assertEquals(Arrays.asList("startSetup|Finish", "Purchase|Faild|IabResult: Unable to buy item gem. (response: 6)"), UnityGame.unity());
	}

	@Test
	public void paidPurchaseIsConsumedAndFinishes() throws Exception {
		start(play);
		buy("gem", Activity.RESULT_OK, play.paid("gem", true));
		assertEquals(Arrays.asList("startSetup|Finish", "Purchase|Finish|gem"), UnityGame.unity());
		// The tests expect a successful purchase to be consumed at once, by the token built in
		// paid.
		assertEquals(Arrays.asList("token-gem"), play.consumed);
	}

	@Test
	public void forgedOrCanceledPurchaseFails() throws Exception {
		start(play);
		buy("gem", Activity.RESULT_OK, play.paid("gem", false));
		// Null data with RESULT_CANCELED gives -1005, not -1002, because the cancel check comes
		// first.
		buy("gem", Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("startSetup|Finish", "Purchase|Faild|IabResult: Signature verification failed. (response: -1003)",
				"Purchase|Faild|IabResult: User canceled. (response: -1005)"), UnityGame.unity());
	}

	@Test
	public void ownedItemWithPlaySignatureIsConsumedAtSetup() throws Exception {
		// Owned before start: the forged entry is dropped by the signature check, so only sword is
		// expected to be finished and consumed.
		play.own("forged", false);
		play.own("sword", true);
		start(play);
		assertEquals(Arrays.asList("startSetup|Finish", "Purchase|Finish|sword"), UnityGame.unity());
		assertEquals(Arrays.asList("token-sword"), play.consumed);
	}

	@Test
	public void destroyUnbindsPlayService() throws Exception {
		start(play).destroy();
		// The test expects destroying the activity to unbind the single billing connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
