/*
 * Wraps the Branch SDK for a Cocos2d-x game: it starts and restarts the Branch session, sets or
 * clears the user identity, hands referring parameters to native code and logs events described as
 * JSON. init must run first, since session setup and every callback use the static activity.
 * Session results arrive in branchReferralInitListener, which caches them as a string and forwards
 * them. getReferringParams lets native code pull the first, latest or cached parameters later.
 * Native callbacks and event building run on the GL thread.
 */
package org.brisarex.sdk;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.AdType;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.CurrencyType;

import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lua.LDPProtect;
import org.json.JSONException;
import org.json.JSONObject;

@LDPProtect
public class BranchAnalytics {

	private static final String TAG = "BranchAnalytics";
	/**
	 * Must be a Cocos2dxActivity, because onGetReferringParamsCallback casts it to post work to
	 * the GL thread.
	 */
	protected static Activity activity;
	/**
	 * Set right after the session builder's init() returns, not when the listener fires, so a
	 * second initBranch call is ignored even before results arrive.
	 */
	private static boolean isBranchInit = false;
	/**
	 * Null until the listener first runs; after that it is "" on error or missing params,
	 * otherwise the params as a JSON string.
	 */
	private static String referringParams;
	
	public static void init(Activity activity){
		BranchAnalytics.activity = activity;
	}
	
	public static void login(String userId) {
		Branch.getInstance().setIdentity(userId);
	}
	
	public static void logout() {
		Branch.getInstance().logout();
	}
	
	/**
	 * The intent's data URI is passed to the session when there is one; with no intent, data stays
	 * null.
	 */
	public static void initBranch() {
		if(!isBranchInit) {
			Log.i(TAG, "==========================initBranch");
			Uri data = null;
			if(activity.getIntent()!=null) {
				data = activity.getIntent().getData();
			}
			Branch.sessionBuilder(activity)
					.withCallback(branchReferralInitListener)
					.withData(data).init();
			isBranchInit = true;
		}
	}
	
	/**
	 * Does nothing before initBranch. Results go to the same listener, which overwrites the cached
	 * params string.
	 */
	public static void reInitBranch() {
		if(isBranchInit) {
			Log.i(TAG, "==========================reInitBranch");
			Branch.sessionBuilder(activity).withCallback(branchReferralInitListener).reInit();
		}
	}
	
    private static Branch.BranchReferralInitListener branchReferralInitListener = new Branch.BranchReferralInitListener() {
        @Override
        public void onInitFinished(JSONObject referringParams, BranchError error) {
        	// Cleared first so an error or null result does not leave an earlier session's params
        	// cached. An error object with code 0 is treated as success.
        	BranchAnalytics.referringParams = "";
            if (error != null && error.getErrorCode() != 0) {
            	Log.e(TAG, "==========================onInitFinished:" + error.getMessage());
            } else if(referringParams != null) {
            	BranchAnalytics.referringParams = referringParams.toString();
            	Log.i(TAG, "==========================onInitFinished:" + referringParams.toString());
            }  else {
            	Log.i(TAG, "==========================onInitFinished: null");
            }
            onGetReferringParamsCallback(BranchAnalytics.referringParams);
        }
    };
    
    /**
     * Type 1 sends the first (install) params, type 2 the latest session params; both always call
     * back, with "" when Branch returns null. Type 3 sends the cached listener string, but only
     * once the listener has run; any other type sends nothing.
     */
    public static void getReferringParams(int type) {
    	JSONObject params;
    	String resultStr = "";
    	switch (type) {
		case 1:
			 params = Branch.getInstance().getFirstReferringParams();
		 	 if(params!=null) {
		 		resultStr = params.toString();
		 	 }
	 		 Log.i(TAG, "==========================getReferringParams installParams:" + resultStr);
	 	 	 onGetReferringParamsCallback(resultStr);
	 	 	 break;
		case 2:
			 params = Branch.getInstance().getLatestReferringParams();
		 	 if(params!=null) {
		 		resultStr = params.toString();
		 	 }
	 		 Log.i(TAG, "==========================getReferringParams sessionParams:" + resultStr);
          	 onGetReferringParamsCallback(resultStr);
          	 break;
		case 3:
			if(BranchAnalytics.referringParams!=null) {
				resultStr = BranchAnalytics.referringParams;
		 		Log.i(TAG, "==========================getReferringParams referringParams:" + resultStr);
          		onGetReferringParamsCallback(resultStr);
			}
			break;	
		default:
			break;
		}
    }
    
	/**
	 * A non-Cocos2dxActivity passed to init makes this cast throw.
	 */
	public static void onGetReferringParamsCallback(final String params) {
		((Cocos2dxActivity)activity).runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				onReferringParamsCallBack(params);
			}
		});
	}
	
	/**
	 * Parses the JSON on the GL thread. Only nested objects under "custom" and "standard" are
	 * read; e.g. {"standard":{"revenue":2,"transaction_id":"t1"}} sets revenue 2.0 and transaction
	 * ID t1.
	 */
	public static void logEvent(final String strEventName, final String strEventJson) {
		Log.i(TAG, strEventName+": "+strEventJson);
		Cocos2dxHelper.runOnGLThread(new Runnable() {

			@Override
			public void run() {
		        try {
					JSONObject jsonObject = new JSONObject(strEventJson);

					BranchEvent branchEvent = new BranchEvent(strEventName);
					for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
						String key = iter.next();
						Object value = jsonObject.get(key);
							// The key check is always true; the test that matters is that the
							// value is a nested object, so top-level strings or numbers are
							// ignored.
							if (key instanceof String && value instanceof JSONObject) {
								JSONObject jsonObj = (JSONObject)value;
								if(key.equals("custom")) {
									for (Iterator<String> keys = jsonObj.keys(); keys.hasNext();) {
										String _key = keys.next();
										Object _value = jsonObj.get(_key);
										// Custom properties keep only string values; numbers and
										// booleans are dropped.
										if(_value instanceof String) {
											branchEvent.addCustomDataProperty(_key,(String) _value);
										}
									}
								}else if(key.equals("standard")) {
									for (Iterator<String> keys = jsonObj.keys(); keys.hasNext();) {
										String _key = keys.next();
										Object _value = jsonObj.get(_key);
										// ad_type goes through AdType.valueOf, so an unknown name
										// drops the event just as for currency.
										if (_value instanceof String) {
	                                        switch (_key) {
	                                            case "customer_event_alias":
	                                                branchEvent.setCustomerEventAlias((String)_value);
	                                                break;
	                                            case "transaction_id":
	                                                branchEvent.setTransactionID((String)_value);
	                                                break;
	                                            case "currency":
	                                                // valueOf throws IllegalArgumentException for an
	                                                // unknown name; the catch below then drops the whole
	                                                // event.
	                                                branchEvent.setCurrency(CurrencyType.valueOf((String)_value));
	                                                break;
	                                            case "coupon":
	                                                branchEvent.setCoupon((String)_value);
	                                                break;
	                                            case "affiliation":
	                                                branchEvent.setAffiliation((String)_value);
	                                                break;
	                                            case "description":
	                                                branchEvent.setDescription((String)_value);
	                                                break;
	                                            case "search_query":
	                                                branchEvent.setSearchQuery((String)_value);
	                                                break;
	                                            case "ad_type":
	                                                branchEvent.setAdType(AdType.valueOf((String)_value));
	                                                break;
	                                            default:
	                                                break;
	                                        }
                                        }

	                                    // String values fall through to here and hit continue.
	                                    // Integers become doubles (3 becomes 3.0); a whole number
	                                    // beyond int range parses as Long and is skipped as well.
	                                    Double d = null;
	                                    if ((_value instanceof Double) || (_value instanceof Integer) || (_value instanceof Float)) {
	                                        if (_value instanceof Double) {
	                                            d = (Double) _value;
	                                        } else if (_value instanceof Integer) {
	                                            d = ((Integer)_value).doubleValue();
	                                        } else if (_value instanceof Float) {
	                                            d = ((Float)_value).doubleValue();
	                                        }
	                                    } else {
	                                        continue;
	                                    }
	                                    switch (_key) {
	                                        case "revenue":
	                                            branchEvent.setRevenue(d);
	                                            break;
	                                        case "shipping":
	                                            branchEvent.setShipping(d);
	                                            break;
	                                        case "tax":
	                                            branchEvent.setTax(d);
	                                            break;
	                                        default:
	                                            break;
	                                    }
									}
								}
							}
					}
					// Reached only when parsing and every valueOf succeed; otherwise the exception
					// is printed and no event is logged.
					Log.i(TAG, strEventName+": "+branchEvent);
			        branchEvent.logEvent(activity);
				} catch (JSONException | IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static native void onReferringParamsCallBack(String params);
	
}
