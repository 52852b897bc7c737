/*
 * Offers device and network queries to Unity as methods on an activity subclass: mobile network
 * generation, operator code, country ISO, a cached Android ID, first install time, a root
 * heuristic and GBK URL encoding. The instance methods call this activity's own system services,
 * so they rely on the activity registered in onCreate. GetUUID is static and reaches the activity
 * through GetInstance. Failures return defaults such as 0, "" or NetworkMobile_Unknown rather than
 * throwing.
 */
package com.dalvilin.mrwjlibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JavaUtils extends UnityPlayerActivity {
	// Debug tag, for logging
	private final static String TAG = "[PlugIn]";
	// Singleton instance
	public static JavaUtils Instance = null;

	public static String author = "Alex Sample";

	/**
	 * Return codes of GetNetworkMobileClass; callers compare against these numbers.
	 */
	private final static int NetworkMobile_Unknown = 0;
	private final static int NetworkMobile_2G = 1;
	private final static int NetworkMobile_3G = 2;
	private final static int NetworkMobile_4G = 3;

	protected void onCreate(Bundle savedInstanceState) {
		Instance = this;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Returns the activity registered in onCreate, or otherwise constructs and keeps a plain
	 * instance.
	 */
	public static JavaUtils GetInstance() {
		if (Instance == null) {
			Instance = new JavaUtils();
		}
		return Instance;
	}

	public static void NoReturnTest() {
		Log.d(TAG, "NoReturnTest: run success!");
	}

	public static String ReturnTest() {
		return "run success!";
	}

	/**
	 * Maps the radio type to a generation code; for example, NETWORK_TYPE_HSPAP falls through the
	 * 3G group and returns 2.
	 */
	public int GetNetworkMobileClass() {
                          int NetType = NetworkMobile_Unknown;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		
		if (tm != null) {
			switch (tm.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_GPRS :
				case TelephonyManager.NETWORK_TYPE_CDMA :		
                                case TelephonyManager.NETWORK_TYPE_EDGE : 
                                case TelephonyManager.NETWORK_TYPE_1xRTT :
                                case TelephonyManager.NETWORK_TYPE_IDEN : 
					  NetType = NetworkMobile_2G;
					  break;
				case TelephonyManager.NETWORK_TYPE_UMTS :
				case TelephonyManager.NETWORK_TYPE_EVDO_0 :
				case TelephonyManager.NETWORK_TYPE_EVDO_A :
				case TelephonyManager.NETWORK_TYPE_HSDPA :
				case TelephonyManager.NETWORK_TYPE_HSUPA :
				case TelephonyManager.NETWORK_TYPE_HSPA :			    
				case TelephonyManager.NETWORK_TYPE_EVDO_B :
             		    			case TelephonyManager.NETWORK_TYPE_EHRPD :
				case TelephonyManager.NETWORK_TYPE_HSPAP :
					  NetType = NetworkMobile_3G;
					  break;	    
				case TelephonyManager.NETWORK_TYPE_LTE :
					  NetType = NetworkMobile_4G;
					break;
                        }
		}

		// Any type not listed, including an unknown one, leaves the initial 0.
		return NetType;
	}

	/**
	 * getNetworkOperator gives the numeric MCC+MNC string; "" is returned when the telephony
	 * service is unavailable.
	 */
	public String GetISP() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		if (tm == null)
			return "";
		else
			return tm.getNetworkOperator();
	}

	public String GetNationISO() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		if (tm == null)
			return "";
		else
			return tm.getNetworkCountryIso();
	}

	// -------------------------------------------------------------------------------

	private final static int NetworkType_Invalid = (0);
	private final static int NetworkType_Unknown = (1);
	private final static int NetworkType_Mobile = (2);
	private final static int NetworkType_Wifi = (3);


	/**
	 * Cache filled by GetUUID; a null or empty value is re-read on the next call.
	 */
	private static String m_AndroidID;

	public static String GetUUID() {
		if (m_AndroidID != null && !m_AndroidID.isEmpty())
			return m_AndroidID;
		else {
			// Needs a running activity via GetInstance for its content resolver.
			m_AndroidID = Settings.Secure.getString(GetInstance()
					.getContentResolver(), Settings.Secure.ANDROID_ID);
			return m_AndroidID;
		}
	}

	/**
	 * Milliseconds since the epoch from the package info, or 0 if the lookup throws.
	 */
	public long Get1stInstallTime() {
		PackageManager packageManager = getPackageManager();
		long installTime = 0;
		try {
			PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
			installTime = info.firstInstallTime;
		} catch (Exception e) {}
		return installTime;
	}
    /**
     * True when the build tags contain "test-keys" or a file of that name exists in any listed
     * directory.
     */
    public boolean IsRooted() {
    	return _CheckBuildTag("test-keys") || _FindBinary("Test.apk");
    }

    static boolean _FindBinary(String binaryName) {
        String[] places = { "/system/app/", "/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/" };
        // Stops at the first directory that contains the file.
        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                return true;
            }
        }
        return false;
    }

    static boolean _CheckBuildTag(String tag) {
        String buildTag = Build.TAGS;
        return buildTag != null && buildTag.contains(tag);
    }
    
	/**
	 * For example, "a b" becomes "a+b". Returns "" if GBK is unsupported.
	 */
	public String Turn_GBK_URLCode(String strInput) {
		String strResult = "";
		try {
			strResult = URLEncoder.encode(strInput, "GBK");
		} catch (UnsupportedEncodingException e) {
		}
		return strResult;
	}
}
