/*
 * Runs in-app purchases against the market's IMarketBillingService over a bound connection. The
 * constructor binds; onServiceConnected then stores the stub, checks billing support and reports
 * the result through the ResponseHandler. requestInAppPurchase launches the market's purchase
 * intent and records the request id. Later broadcasts relayed by BillingReceiver return through
 * checkResponseCode, notifyInAppPurchaseResult and purchaseStateChanged. Nonces from generateNonce
 * must match the nonce inside the purchase data before that data is accepted, and the handled
 * notification ids are then confirmed. Requests sent before the connection exists fail inside
 * their try blocks and are dropped.
 */
package com.telrobex.iap.play;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingService implements ServiceConnection {
	/**
	 * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int), used to
	 * find that method by reflection.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
		IntentSender.class, Intent.class, int.class, int.class, int.class
	};
	
	/**
	 * Set by every constructor, so the last instance built receives all broadcasts.
	 * BillingReceiver reads it, and nothing here clears it.
	 */
	public static BillingService instance;

	private ResponseHandler responseHandler;
	
	private Method startIntentSender;
	
	private IMarketBillingService service;
	private Activity activity;
	/**
	 * Sent with every request bundle as API_VERSION.
	 */
	private int apiVersion;
	private String TAG;
	
	// Request ids of purchase requests sent to the market, mapped to their product ids.
	// Note: this map is not preserved between restarts of the application.
	private Map<Long, String> pendingPurchases = new HashMap<Long, String>();
	
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String BILLING_REQUEST = "BILLING_REQUEST";
	public static final String 	API_VERSION = "API_VERSION";
	public static final String 	ITEM_ID = "ITEM_ID";
	public static final String  ITEM_TYPE = "ITEM_TYPE";
	public static final String 	NOTIFY_IDS = "NOTIFY_IDS";
	public static final String 	NONCE = "NONCE";
	public static final String 	REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String 	RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
	public static final String 	CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String 	REQUEST_ID = "REQUEST_ID";
	public static final String     RESPONSE_CODE = "RESPONSE_CODE";
	
	public static final String     PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";
    public static final String INAPP_NOTIFICATION_ID = "notification_id";
    
    public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBSCRIPTION = "subs";
    
    public static final int API_DEFAULT = 1;
	public static final int API_SUBSCRIPTIONS = 2;
	
	/**
	 * Nonces are drawn from SecureRandom so that purchase data can be tied to a request made by
	 * this instance.
	 */
	private final SecureRandom random = new SecureRandom();
	// Nonces sent to the market whose purchase data has not been verified yet
	private HashSet<Long> knownNonces = new HashSet<Long>();
	
	/**
	 * The constants are compared by ordinal() against the integer codes in bundles and intents, so
	 * reordering them changes how every code is read.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR
	}
	
	/**
	 * A purchase read from the signed purchase data.
	 */
	public class VerifiedPurchase {
		public boolean success;
		public String productId;
		public String orderId;
		public String notifyId;
	}
	
	/*
	 * Binds to the market billing service and registers this instance for the BillingReceiver.
	 *
	 * @param tag tag used for logging
	 * @param context context of the parent activity
	 */
	public BillingService(String tag, Context context, Activity activity, int apiVersion, ResponseHandler responseHandler) {
		TAG    = tag;
		this.activity = activity;
		this.apiVersion = apiVersion;
		this.responseHandler = responseHandler;
		bindToMarketBillingService();
		// Binding completes asynchronously, so service stays null until onServiceConnected runs,
		// even though instance is already set.
		instance = this;
		initCompatibilityLayer();
	}
	
	public void onServiceConnected(ComponentName name, IBinder service) {
    	this.service = IMarketBillingService.Stub.asInterface(service);
    	// Support is checked on every connection, so the handler can receive
    	// onInAppPurchasesSupported more than once.
    	checkInAppPurchasesSupported();
    }

    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
        
	private void initCompatibilityLayer() {
        // Forward or backward compatibility with startIntentSender method of Activity
        // from Android releases 1.6 and 2.0, respectively.
        try {
        	// getMethod finds public methods, including inherited ones. When the lookup fails,
        	// buyPageIntentResponse falls back to PendingIntent.send.
        	startIntentSender = activity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
        } catch (Throwable e) {
        	startIntentSender = null;
        }            
	}

	private void bindToMarketBillingService() {
        try {
            Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
            intent.setPackage("com.android.vending");
            // A SecurityException is swallowed and service stays null. onServiceConnected never
            // runs, so the handler never receives onInAppPurchasesSupported.
            activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
     	} catch (SecurityException e) {
        }
    }
	
	/**
     * Creates a request bundle for the given billing method.
     */
    protected Bundle makeRequestBundle(String method) {
        // Every request carries the method name, the configured API version and this app's package
        // name. Callers then add the keys their method needs.
        Bundle request = new Bundle();
        request.putString(BILLING_REQUEST, method);
        request.putInt(API_VERSION, apiVersion);
        request.putString(PACKAGE_NAME, activity.getPackageName());
        return request;
    }
    
    public long generateNonce() {
    	long nonce = random.nextLong();
        // The nonce is remembered until verifyPurchase accepts data that carries it. Nonces for
        // requests that never return purchase data stay in the set.
        knownNonces.add(nonce);
        return nonce;
    }
    
    public void removeNonce(long nonce) {
        knownNonces.remove(nonce);
    }
    
    public boolean isNonceKnown(long nonce) {
        return knownNonces.contains(nonce);
    }
    
    public void checkInAppPurchasesSupported() {
    	boolean iapSupported = false;
    	try {
            Bundle request = makeRequestBundle(CHECK_BILLING_SUPPORTED);
            // Any exception here, including a null service or a null response, leaves iapSupported
            // false. The handler is therefore called exactly once per invocation.
            Bundle response = service.sendBillingRequest(request);
            int responseCode = response.getInt(RESPONSE_CODE);
            if (responseCode == ResponseCode.RESULT_OK.ordinal()) {
            	iapSupported = true;
            } else {
            	iapSupported = false;
            }
        } catch (Throwable e) {
        	
        }
        
        // Report whether in-app billing is supported
        responseHandler.onInAppPurchasesSupported(iapSupported);
    }
    
    private void buyPageIntentResponse(final PendingIntent pendingIntent, final Intent intent) {
    	if (startIntentSender != null) {
            // This is on Android 2.0 and beyond.
    		try {
       			// This implements the method call:
                // activity.startIntentSender(pendingIntent.getIntentSender(),
                // intent, 0, 0, 0);
    			Object[] startIntentSenderArgs  = new Object[] { pendingIntent.getIntentSender(), intent, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0) };
    			// Reflective equivalent of the call in the comment above; request code and both
    			// flag arguments are 0.
    			startIntentSender.invoke(activity, startIntentSenderArgs);
    			Log.e(TAG, "startIntentSender.invoke completed (Android 2.0 and beyond style)");
    		} catch (Throwable e) {
    			Log.e(TAG, "error starting activity", e);
    		}
    	} else {
    		// This is on Android version 1.6.
    		try {
    			// The empty Intent only fills the fill-in argument; the request code is 0.
    			pendingIntent.send(activity, 0 /* code */, intent);
    			Log.e(TAG, "pendingIntent.send completed (Android 1.6 style)");
    		} catch (Throwable e) {
    			Log.e(TAG, "error starting activity", e);
    		}
    	}
    }

    public void requestInAppPurchase(String productId) {
    	Bundle request = makeRequestBundle(REQUEST_PURCHASE);
        request.putString(ITEM_ID, productId);
        request.putString(ITEM_TYPE, ITEM_TYPE_INAPP);
        

        try {
            Bundle response = service.sendBillingRequest(request);

            // If no PendingIntent comes back, nothing is recorded and the handler hears nothing
            // about this purchase.
            PendingIntent pendingIntent = response.getParcelable(PURCHASE_INTENT);
            if (pendingIntent != null) {
                Intent intent = new Intent();
                buyPageIntentResponse(pendingIntent, intent);
                // Remember the purchase so checkResponseCode() can report a cancel or failure.
            	long requestId = -1;
            	// A response without REQUEST_ID is stored under -1. That is the same default
            	// checkResponseCode uses when its broadcast has no id.
            	requestId = response.getLong(REQUEST_ID, requestId);
                pendingPurchases.put(requestId, productId);
          } 
        } catch (Throwable e) {
        }
    }
    
    public void restoreManagedPurchases() {
        // The nonce is registered before sending, so that purchase data returned for this request
        // passes the check in verifyPurchase.
        long nonce = generateNonce();

        try {
            Bundle request = makeRequestBundle(RESTORE_TRANSACTIONS);
            request.putLong(NONCE, nonce);
            service.sendBillingRequest(request);
        } catch (Throwable e) {
        }
    }
    
    /**
     * This is called when we receive a response code from Android market for a RequestPurchase request that we made.
     * This is used for reporting various errors as well as the result of a user canceling a purchase dialog.
     */
    public void checkResponseCode(Context context, Intent intent) {
        // Only requests recorded by requestInAppPurchase produce callbacks. RESULT_OK is silent
        // here because success is reported from purchaseStateChanged. A missing code defaults to
        // RESULT_ERROR and is reported as a failure. The entry is removed either way, so a
        // repeated broadcast and the responses to confirmNotifications are ignored.
        long requestId = intent.getLongExtra(INAPP_REQUEST_ID, -1);
        int responseCodeIndex = intent.getIntExtra(INAPP_RESPONSE_CODE,
                ResponseCode.RESULT_ERROR.ordinal());
        String record = pendingPurchases.remove(requestId);
        if (record != null) {
        	if (responseCodeIndex != ResponseCode.RESULT_OK.ordinal()) { 
        		if (responseCodeIndex == ResponseCode.RESULT_USER_CANCELED.ordinal()) {
        			responseHandler.onPurchaseCancelled(record);
        		} else {
        			responseHandler.onPurchaseFailure(record);
        		}
        	}
        }
    }
    
    /**
     * Requests the purchase information for the notification id sent by the market.
     *
     * @param context The context
     * @param intent The intent with the notification ID extra
     */
	public void notifyInAppPurchaseResult(Context context, Intent intent) {

		String notifyId = intent.getStringExtra(INAPP_NOTIFICATION_ID);
		Log.i(TAG, "notifyInAppPurchaseResult result: " + notifyId);
        // A fresh nonce is made for each notification, before the request is sent; it stays
        // registered even if sending fails.
        long nonce = generateNonce();
        String[] notifyIds = new String[] { notifyId };
        Bundle request = makeRequestBundle(GET_PURCHASE_INFORMATION);
        request.putLong(NONCE, nonce);
        request.putStringArray(NOTIFY_IDS, notifyIds);

        try {
            Bundle response = service.sendBillingRequest(request);
            // The request id is read but not kept; the result comes back as a
            // PURCHASE_STATE_CHANGED broadcast.
            response.getLong(REQUEST_ID, -1);
            // Purchase information comes asynchronously in purchaseStateChanged().
        } catch (Throwable e) {
        }
    }
    
    /**
     * <p>Reads the orders from the signed purchase data if its nonce is known.
     * The signature is not checked.
     *
     * @param requestData signed purchase data
     * @return the purchases, or null if the data cannot be parsed or the nonce is unknown
     */
	private ArrayList<VerifiedPurchase> verifyPurchase(String requestData, String signature) {
        // verified is never cleared here, so an order's success depends only on purchaseState. For
        // example, state 0 gives success true, and state 1 gives false and is reported as a
        // failure.
        boolean verified = true;
        long nonce;
        JSONArray jTransactionsArray;
        int numTransactions = 0;
        ArrayList<VerifiedPurchase> purchases = null;
        
        try {
        	JSONObject jObject = new JSONObject(requestData);
        	// optLong returns 0 when "nonce" is absent, so such data passes only if 0 is in
        	// knownNonces.
        	nonce = jObject.optLong("nonce");
        	jTransactionsArray = jObject.optJSONArray("orders");
        	if (jTransactionsArray != null) {
        		numTransactions = jTransactionsArray.length(); 
        	}
        } catch (JSONException jsonError) {
        	return purchases;
        }
        
		// With an unknown nonce, purchases stays null, nothing is reported or confirmed, and the
		// nonce set is unchanged.
		if (isNonceKnown(nonce)) {
			purchases = new ArrayList<VerifiedPurchase>();
			
			for (int i = 0; i < numTransactions; i++) {
				JSONObject jElement;
				try {
					jElement = jTransactionsArray.getJSONObject(i);
					
					VerifiedPurchase purchase = new VerifiedPurchase();					
					purchase.productId = jElement.getString("productId");
					purchase.success   = false;
					
		        	int purchaseState  = jElement.getInt("purchaseState");
		        	if (purchaseState == 0 && verified) {
		        		purchase.success = true;
		        	}
		        	
					// A missing orderId becomes an empty string, while a missing notificationId
					// leaves notifyId null.
					purchase.orderId = jElement.optString("orderId", "");
					
					if (jElement.has("notificationId")) {
						purchase.notifyId = jElement.getString("notificationId");
					}	
					
					purchases.add(purchase);
				}
				catch (JSONException jsonError) {
					// One malformed order discards the whole batch and keeps the nonce, so none of
					// its notifications are confirmed.
					return null;
				}
			}
			
			// Since the nonce has been validated, there is no need to keep it around any more.
			removeNonce(nonce);			
		}
		
		return purchases;
	}
    
	/**
	 * Confirms to the market that the given notifications have been handled.
	 * @param notifyIds 
	 */
	private void confirmNotifications(String[] notifyIds) {
        try {
            Bundle request = makeRequestBundle(CONFIRM_NOTIFICATIONS);
            request.putStringArray(NOTIFY_IDS, notifyIds);
            Bundle response = service.sendBillingRequest(request);
            // The request id is read but not kept; the market's answer reaches checkResponseCode,
            // where an unrecorded id is ignored.
            response.getLong(REQUEST_ID, -1);
            // Response code comes asynchronously in checkResponseCode().
        } catch (Throwable e) {
        }
	}
	
	/**
	 * Called by the BillingReceiver when the purchase state has changed.
	 * @param context
	 * @param intent
	 */
	public void purchaseStateChanged(Context context, Intent intent) {
		// Each accepted order produces exactly one handler call. Notification ids are collected
		// from every order, failed ones included, and confirmed together in one request.
		String data = intent.getStringExtra(INAPP_SIGNED_DATA);
		String signature = intent.getStringExtra(INAPP_SIGNATURE);
		ArrayList<VerifiedPurchase> purchases = verifyPurchase(data, signature);
		if (purchases != null) {
			ArrayList<String> notifyList = new ArrayList<String>();
			for (VerifiedPurchase vp : purchases) {
				if (vp.notifyId != null) {
					notifyList.add(vp.notifyId);
				}
			    if (vp.success) {
			    	responseHandler.onPurchaseSuccess(vp.productId);
	            } else {
	           		responseHandler.onPurchaseFailure(vp.productId);
	            }
			}
			if (!notifyList.isEmpty()) {
				String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
				confirmNotifications(notifyIds);
			}
        }		
	}

}
