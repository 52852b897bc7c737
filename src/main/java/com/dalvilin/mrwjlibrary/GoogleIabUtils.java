/*
 * Bridges in-app billing to a Unity scene. Init builds the helper and starts asynchronous setup. A
 * successful setup queries owned items, and every owned or newly bought purchase is then consumed
 * so the same SKU can be bought again. Results go back to Unity as pipe-separated strings such as
 * "Purchase|Finish|<sku>" or "startSetup|Faild|<message>". mHelper and mActivity are shared by all
 * listeners, Init must run before Purchase, and onActivityResult must hand the purchase screen's
 * result to the helper before the purchase listener can fire.
 */
package com.dalvilin.mrwjlibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dalvilin.mrwjlibrary.util.IabHelper;
import com.dalvilin.mrwjlibrary.util.IabResult;
import com.dalvilin.mrwjlibrary.util.Inventory;
import com.dalvilin.mrwjlibrary.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Iterator;
import java.util.List;

public class GoogleIabUtils extends UnityPlayerActivity {
	// Debug tag, for logging
    static final String TAG = "GoogleIabUtils";
    
    // The helper object
    public IabHelper mHelper;
    
    /**
     * Set by onCreate to the activity the system created; GetInstance only constructs a new object
     * when onCreate has not run.
     */
    private static GoogleIabUtils m_Instance = null;
    /**
     * Request code the purchase flow is launched with, so the helper can recognise its own result
     * in onActivityResult.
     */
    static final int RC_REQUEST = 10001; // 构造请求代号
    public Activity mActivity;
    
    /**
     * Returns the registered activity, or lazily creates and keeps a plain instance that shares
     * the same listeners and fields.
     */
    public static GoogleIabUtils GetInstance()   
    {   
    	        if (m_Instance == null)   
    	        {   
    	        	        m_Instance = new GoogleIabUtils();
    	        }
    	        return m_Instance;
    } 

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // The mHelper check ignores callbacks that arrive after onDestroy nulled the helper. A
        // failed consume is only logged, so Unity never hears about that purchase.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	if(mHelper != null)
        	{
				if (result.isSuccess()) {
					// 成功获得商品 进行游戏币的增加操作
					SendToUnityMessage("Purchase|Finish|" + purchase.getSku());
				}
				else {
					Log.d(TAG, "Error consumeAsync failed.");
				}
        	}
        }
    };
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On success, every owned purchase is consumed, which delivers purchases still owned from
        // earlier sessions. Each one ends in mConsumeFinishedListener, which sends
        // "Purchase|Finish|<sku>".
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
			if (mHelper != null) {
				if (result.isFailure()) {
					Log.d(TAG, "Failed to query inventory: " + result);
				}
				else
				{
					Log.d(TAG, "Query inventory was successful.");
			                                  
			                                  // AlreadyPurchase
			    			List<Purchase> AllPurchases = inventory.getAllPurchases();
			    			Iterator<Purchase> i = AllPurchases.iterator();
			    			while (i.hasNext()) 
			    			{
				    			    Purchase p = i.next();
				    			    if (verifyDeveloperPayload(p)) { 
				    				    // If another async operation is running, this purchase is
				    				    // only logged and skipped; it stays owned until a later
				    				    // inventory query.
				    				    try
				    				    {
				                        	// 消耗掉商品 以便重新进行内购
											mHelper.consumeAsync(p, mConsumeFinishedListener);
				    				    }
				    				    catch(IabHelper.IabAsyncInProgressException iabAsyncErr)
				    				    {
				    				         Log.d(TAG, "Error consumeAsync failed." );
				    				    }
				    			     }
			    			}
				}
			}
 
        }
    };

                          
    // Callback for when a purchase is finished, or faild
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // Checks run in order: missing helper, failed result, payload check. Only a purchase
        // passing all three is consumed, and its "Purchase|Finish" message comes later from the
        // consume listener, not from here.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                             
    		if (null == mHelper) 
    		{
                  SendToUnityMessage("Purchase|Faild|null == mHelper");
    		}
            else if (result.isFailure()) //网络问题，付款问题都会引起IsFailure ，不影响操作
		    {
                  Log.d(TAG, "Error purchasing: " + result);
                  SendToUnityMessage("Purchase|Faild|" + result);
            } 
		    else if (!verifyDeveloperPayload(purchase)) //一般不会发生
	        {
                  Log.d(TAG, "Error purchasing. Authenticity verification failed.");
                  SendToUnityMessage("Purchase|Faild|" + "Error purchasing. Authenticity verification failed.");
		    }
		    else
		    {
				// If consume cannot start, Unity gets no message for this purchase, and it is
				// picked up by the next inventory query at setup.
				try
				{
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
				catch(IabHelper.IabAsyncInProgressException iabAsyncErr)
				{
					Log.d(TAG, "Error consumeAsync failed.");
				}
                // Logged even when consumeAsync threw above.
                Log.d(TAG, "Purchase successful.");
		    }
        }
    };
    
    // 创建活动
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registers the system-created activity so GetInstance returns it instead of constructing
        // a separate object.
        m_Instance = this;
        
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called!");
    }

    // 检查IAP =============================================================================================================================================================

    public void Init(Activity act, String base64Key)
    {
	    Log.d(TAG, "Creating IAB helper." + act.getLocalClassName());
	    // Kept for the later launchPurchaseFlow calls in Purchase.
	    mActivity = act;
	    try
	    {
		    // Only reads the meta-data value for logging; it does not affect setup.
		    ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(
				    mActivity.getPackageName(), PackageManager.GET_META_DATA);
		                          String version = ai.metaData.getString("com.google.android.gms.version");
		    Log.d(TAG, " com.google.android.gms.version == " + version);
	    } 
	    catch (PackageManager.NameNotFoundException err)
	    {
		    Log.d(TAG, " com.google.android.gms.version not found!");
		    return;
	    }
	    finally
	    {
		    // A finally block runs even after the catch returns, so the helper is created and
		    // setup starts even when the package lookup fails.
		    mHelper = new IabHelper(mActivity, base64Key);
		    // enable debug logging (for a production app, set this to false)
		    mHelper.enableDebugLogging(true);
	                          
		    // Start setup This is asynchronous and the specified listener will be called once setup completes.
		    Log.d(TAG, "Starting setup.");
		    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			    public void onIabSetupFinished(IabResult result) {
				    Log.d(TAG, "Setup finished.");
				                                         
				    // Exactly one startSetup message is sent: either Faild with a reason, or
				    // Finish.
				    if (!result.isSuccess())
				    {
					                              // Oh noes, there was a problem.
					                              SendToUnityMessage("startSetup|Faild|" + result.getMessage());
				    }
				                                         
				    else if (mHelper == null)
				    {
					    SendToUnityMessage("startSetup|Faild|null == mHelper");
				    }
				                                         
				    else
				    {
					    Log.d(TAG, "Setup successful. Querying inventory.");
					    
					    // check former ready to consume item
					    try
					    {
						    // A query that cannot start is only logged, and "startSetup|Finish" is
						    // still sent.
						    mHelper.queryInventoryAsync(mGotInventoryListener);
					    }
					    catch(IabHelper.IabAsyncInProgressException iabAsyncErr)
					    {
						    Log.d(TAG, "Error queryInventoryAsync.");
					    }
				                                             
					    // Sent as soon as the query starts, so Unity can receive it before any
					    // "Purchase|Finish" from restored purchases.
					    SendToUnityMessage("startSetup|Finish");
				    }
			    }
		    });
	    }
                         
    }

    // 付款操作 =============================================================================================================================================================
    
    public void Purchase(String PurchaseId)
    {
	    try
	    {
		    // The empty string is the developer payload. If Init never ran, mHelper is null and
		    // the resulting exception is caught and logged by the generic catch below.
		    mHelper.launchPurchaseFlow(mActivity, PurchaseId, RC_REQUEST, mPurchaseFinishedListener, "");
	    }
	    catch(IabHelper.IabAsyncInProgressException iabAsyncErr)
	    {
		                          Log.d(TAG, iabAsyncErr.getMessage() );
	    }
	    catch(Exception err)
	    {
	    	Log.d(TAG, err.getMessage() );
	    }
    }

	// Passes activity results to the IAB helper first
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// With no helper, the result is dropped and not passed to the superclass either.
		if (mHelper != null) {
			// A false return means the result was not the helper's, so normal activity handling
			// gets it.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}
	
    /**
     * Reads the payload but returns true for every purchase, so both payload checks in the
     * listeners always pass.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }
    
    //// Unity的通讯接口
    void SendToUnityMessage(String Sendmessage)
    {
    	                          // Unity delivers the string to the method "RecvJavaMessage" on
    	                          // the scene object named "IabController"; both names must match
    	                          // the scene.
    	                          UnityPlayer.UnitySendMessage("IabController", "RecvJavaMessage", Sendmessage);
    }
                          
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        // Dispose errors are ignored, and mHelper is nulled either way so late callbacks hit their
        // null checks.
        try
        {
            if (mHelper != null)
            {
            	mHelper.dispose();
            }
        }
        catch(IabHelper.IabAsyncInProgressException iabAsyncErr)
        {

        }
	     	    mHelper = null;
    }
}
