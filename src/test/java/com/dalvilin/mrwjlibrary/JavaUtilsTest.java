/*
 * Tests JavaUtils' device queries and MailUtil's feedback mail, each on a fresh JavaUtils activity
 * built in startGame. Values are planted through Robolectric shadows (telephony, secure settings,
 * package info, build tags) and read back through the methods that Unity calls.
 */
package com.dalvilin.mrwjlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solbelor.zf3d.util.MailUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JavaUtilsTest {
	JavaUtils utils;

	@Before
	public void startGame() {
		Robolectric.buildActivity(JavaUtils.class).setup();
		utils = JavaUtils.GetInstance();
	}

	@Test
	public void bridgeCheck() {
		assertEquals("run success!", JavaUtils.ReturnTest());
		JavaUtils.NoReturnTest();
		assertEquals("NoReturnTest: run success!", ShadowLog.getLogsForTag("[PlugIn]").get(0).msg);
	}

	@Test
	public void mobileNetworkClassOperatorAndCountry() {
		var phone = shadowOf(utils.getSystemService(TelephonyManager.class));
		int[] types = { TelephonyManager.NETWORK_TYPE_NR, TelephonyManager.NETWORK_TYPE_GPRS,
				TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_LTE };
		// The array order sets the expected class: NR is 0, GPRS 1, HSPAP 2 and LTE 3.
		for (int networkClass = 0; networkClass < types.length; networkClass++) {
			phone.setNetworkType(types[networkClass]);
			assertEquals(networkClass, utils.GetNetworkMobileClass());
		}
		phone.setNetworkOperator("46000");
		phone.setNetworkCountryIso("cn");
		assertEquals("46000", utils.GetISP());
		assertEquals("cn", utils.GetNationISO());
	}

	@Test
	public void uuidIsTheAndroidIdKeptAfterFirstCall() {
		Settings.Secure.putString(utils.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals("a1b2", JavaUtils.GetUUID());
		Settings.Secure.putString(utils.getContentResolver(), Settings.Secure.ANDROID_ID, "c3d4");
		// ANDROID_ID changed after the first call must not change the answer, so GetUUID must keep
		// its first value.
		assertEquals("a1b2", JavaUtils.GetUUID());
	}

	@Test
	public void firstInstallTime() {
		// Writes firstInstallTime straight into the shadow's package info for this package.
		shadowOf(utils.getPackageManager()).getInternalMutablePackageInfo(utils.getPackageName()).firstInstallTime = 1234L;
		assertEquals(1234L, utils.Get1stInstallTime());
	}

	@Test
	public void rootedByTestKeysBuildTag() {
		// Only the build tags change between the two asserts, so this checks the tags-based answer
		// alone.
		ShadowBuild.setTags("release-keys");
		assertFalse(utils.IsRooted());
		ShadowBuild.setTags("test-keys");
		assertTrue(utils.IsRooted());
	}

	@Test
	public void gbkUrlEncoding() {
		// Expects GBK bytes: each Chinese character becomes two %XX bytes, the space becomes + and
		// & becomes %26.
		assertEquals("%C4%E3%BA%C3+a%26b", utils.Turn_GBK_URLCode("你好 a&b"));
	}

	@Test
	public void feedbackMailChooser() {
		MailUtil.sendMailToGM(utils, "gm@example.com", "Crash");
		Intent chooser = shadowOf(utils).getNextStartedActivity();
		assertEquals("ZF3D Feedback", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "gm@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Crash", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// (?s) lets .* cross lines, so the labels must appear in this order and Version: 1.0 must
		// be followed by a newline.
		assertTrue(body, body.matches("(?s).*Device: .*OS Version: .*Language: .*Country: .*Version: 1.0\n.*"));
	}
}
