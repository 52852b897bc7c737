/*
 * Opens a chooser to send a feedback email to one address, with the subject given and a body
 * prefilled with device, OS, locale and app version details. Blank lines at the top of the body
 * leave room for the user's text.
 */
package com.solbelor.zf3d.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

public class MailUtil {
	/**
	 * CC is added only when this array is non-empty; as declared it is empty, so no CC is set.
	 */
	private static final String[] ccAddr = { };

	private static String type = "message/rfc822";

	/**
	 * If the version lookup throws, the lines already added stay and the marker line is still
	 * appended.
	 */
	private static String Body(Activity act) {
		String body = "\n\n\n\n\n";
		try {
			body += "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
			body += "OS Version: " + Build.VERSION.RELEASE + "\n";
			body += "Language: " + Locale.getDefault().getLanguage() + "\n";
			body += "Country: " + Locale.getDefault().getCountry() + "\n";
			body += "Version: "
					+ act.getPackageManager()
							.getPackageInfo(act.getPackageName(), 0).versionName
					+ "\n";
		} catch (Exception e) {
			e.printStackTrace();
		}
		body += "----DO NOT DELETE----\n";
		return body;
	}

	public static void sendMailToGM(Activity act, String mailAddr, String subject) {
		String[] toAddr = { mailAddr };
		try {
			Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, toAddr);
			if (ccAddr.length > 0) {
				emailIntent.putExtra(android.content.Intent.EXTRA_CC,  ccAddr);
			}
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			emailIntent.putExtra(Intent.EXTRA_TEXT, Body(act));
			emailIntent.setType(type);
			 // The chooser lists apps that handle the message/rfc822 type; any failure is printed,
			 // not thrown.
			 act.startActivity(Intent.createChooser(emailIntent,
			 "ZF3D Feedback"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
