/*
 * Created by IabHelper for every answer, and the stored message already ends with the code.
 */
package com.dalvilin.mrwjlibrary.util;

// A billing operation's outcome: a response code (0 is success) and a message.
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// For example, (3, "Billing service unavailable on device.") stores "Billing service
		// unavailable on device. (response: 3)", and toString adds "IabResult: " in front.
		mMessage = message + " (response: " + response + ")";
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + getMessage();
	}
}
