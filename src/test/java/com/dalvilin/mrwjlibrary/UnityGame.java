/*
 * Holds helpers shared by the billing tests, plus one runnable test that calls every plugin method
 * and prints the results. installPlayStore must run before Init, so that IabHelper's service query
 * finds the registered service; settle then runs the posted billing work. unity reads back what
 * UnityPlayer.UnitySendMessage logged under the tag Unity.
 */
package com.dalvilin.mrwjlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.solbelor.zf3d.util.MailUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

// The README's start: plays Unity's part on Robolectric, making a game's calls with -D values.
@RunWith(RobolectricTestRunner.class)
public class UnityGame {
	// Registers a billing service as the Play Store does.
	public static void installPlayStore(IBinder service) {
		// Same action and package as IabHelper's bind intent; any other intent would not be
		// matched.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		// Lets queryIntentServices return this entry, so IabHelper goes on to bind.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, info);
		// bindService for this intent then hands back the given binder, which IabHelper turns into
		// its service through Stub.asInterface.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	// Runs what waits on the main thread.
	public static void settle() {
		// Runs every task already posted to the main looper, including runAsync work and results
		// posted by setup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void play() {
		installPlayStore(new UnpaidBillingService());
		Robolectric.buildActivity(JavaUtils.class).setup();
		Robolectric.buildActivity(GoogleIabUtils.class).setup();
		JavaUtils.NoReturnTest();
		JavaUtils u = JavaUtils.GetInstance();
		// System.getProperty returns the -D value when one is set and the second argument
		// otherwise.
		String text = System.getProperty("text", "你好 Unity");
		System.out.println("ReturnTest: " + JavaUtils.ReturnTest() + "\nGetNetworkMobileClass: " + u.GetNetworkMobileClass()
				+ "\nGetISP: " + u.GetISP() + "\nGetNationISO: " + u.GetNationISO() + "\nGetUUID: " + JavaUtils.GetUUID()
				+ "\nGet1stInstallTime: " + u.Get1stInstallTime() + "\nIsRooted: " + u.IsRooted()
				+ "\nTurn_GBK_URLCode(" + text + "): " + u.Turn_GBK_URLCode(text));

		MailUtil.sendMailToGM(u, System.getProperty("mail", "gm@example.com"), System.getProperty("subject", "Feedback"));
		Intent chooser = shadowOf(u).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("sendMailToGM: " + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + ", " + mail.getType() + ", "
				+ mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + ", " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + mail.getStringExtra(Intent.EXTRA_TEXT));

		GoogleIabUtils iab = GoogleIabUtils.GetInstance();
		iab.Init(iab, System.getProperty("key", ""));
		settle();
		// With UnpaidBillingService installed, this purchase is refused with response 6.
		iab.Purchase(System.getProperty("sku", "coins_100"));
		settle();
		// get(0) relies on NoReturnTest having logged first under [PlugIn].
		System.out.println("[PlugIn] log: " + ShadowLog.getLogsForTag("[PlugIn]").get(0).msg + "\nUnity receives: " + unity());
	}

	// The messages sent to Unity's IabController.
	public static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Strips the "IabController.RecvJavaMessage: " prefix, leaving messages such as
			// "startSetup|Finish".
			messages.add(item.msg.replace("IabController.RecvJavaMessage: ", ""));
		}
		return messages;
	}
}
