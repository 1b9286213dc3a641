/*
 * Reports app events as HTTPS GET requests to a fixed tracking host, with the event key as the
 * path and a query made of a user hash plus the caller's parameters. genEventUrl builds that URL
 * and appends an MD5 of the query bytes followed by the decoded app key bytes. logEvent hands the
 * URL to a background AsyncTask only when a network is active. logInstallEvent wraps logEvent with
 * a flag in private SharedPreferences, so it stops trying once one dispatch has started.
 */
package com.manage.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class ManageSDK {
	final static private String TAG = "ManageSDK";
	
	Context _context   = null;
	
	/**
	 * Decoded once in the constructor. These bytes are appended after the query before hashing and
	 * are never placed in the URL itself.
	 */
	byte[] _appKeyBytes  = null;
	
	/**
	 * Decodes two hex characters per byte, high nibble first; for example "0aff" gives {0x0A,
	 * (byte)0xFF}. An odd-length string makes charAt(i + 1) throw on the last pair, and an empty
	 * string yields an empty array.
	 */
	private byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	    	data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
            	+ Character.digit(s.charAt(i + 1), 16));
	    }
	    return data;
	}
	
	public ManageSDK (Context context, String appKey) {
		_context   = context;
		
		// An odd-length key throws here, inside the constructor, rather than on the first event.
		_appKeyBytes = hexStringToByteArray(appKey);
	}
	
	public void logInstallEvent(String eventKey) {
		logInstallEvent(eventKey, null, null);
	}
	
	public void logInstallEvent(String eventKey, String userHash, HashMap<String,String> params) {
		// The flag is set as soon as logEvent returns true, which means only that a network was
		// present and the request was queued. A request that later fails in the background still
		// counts as registered.
		SharedPreferences prefs = _context.getSharedPreferences("MNG_Prefs", Context.MODE_PRIVATE);
		boolean hasRegisteredInstall = prefs.getBoolean("hasRegisteredInstall", false);
		
		if (!hasRegisteredInstall) {			
			if (logEvent(eventKey, userHash, params)) {		
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("hasRegisteredInstall", true);
				editor.commit();
			}
		}
	}
	
	public boolean logEvent(String eventKey, HashMap<String,String> params) {
		return logEvent(eventKey, null, params);
	}
	
	/**
	 * Returns false only when no network is active. The URL is built before that check, so the
	 * ANDROID_ID lookup and hashing happen either way. The request's outcome is only logged by
	 * LogEventTask and never reaches the caller.
	 */
	public boolean logEvent(String eventKey, String userHash, HashMap<String,String> params) {
		boolean success = true;
		
		String eventUrl	= genEventUrl(eventKey, userHash, params);
		
		ConnectivityManager cm
			= (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo netInfo = cm.getActiveNetworkInfo();	
		
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {  
			new LogEventTask().execute(eventUrl);
		}
		else {
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Opens each URL and closes the response stream unread, because the GET itself is the report.
	 * Any exception, including a failed cast to HttpsURLConnection, is logged and the loop moves
	 * on to the next URL.
	 */
	private class LogEventTask extends AsyncTask<String, Void, Void> {
		protected Void doInBackground(String... urls) {
			for (String url : urls) {
				try {
		        	URL u = new URL(url);
					HttpsURLConnection conn = (HttpsURLConnection)u.openConnection();
		        	conn.connect();
		        	InputStream is = conn.getInputStream();
		        	is.close();      		
				}
				catch (Exception e) {
					Log.e(TAG, "Failed to connect to eventURL: " + url + ". " + e.getMessage());
				}
			}
			
			return null;
		}
	}
	
	/**
	 * A null event key becomes an empty path segment. Parameters are appended in the HashMap's
	 * iteration order, with only the value URL-encoded. The MD5 covers the built string exactly as
	 * it stands, in that order.
	 */
	private String genEventUrl(String eventKey, String userHash, HashMap<String,String> params) {
		String safeKey = eventKey == null ? "" : eventKey;
		
		StringBuilder eventUrl = new StringBuilder("https://t.manage.com/" + safeKey);		
		StringBuilder args     = new StringBuilder();
		
		// When the caller gives no hash, the hash is the SHA-1 of ANDROID_ID as 40 lowercase hex
		// characters. If hashing throws, an empty _uh value is sent.
		if (userHash == null) {
			String android_id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);     
			userHash = "";
			
			try {
				userHash = SimpleSHA1.SHA1(android_id);
			}
			catch (Exception e) {
				Log.e(TAG, "Failed to SHA1 android_id: " + android_id + ". " + e.getMessage());
			}
		}
		
		args.append("_uh=" + userHash);
		
		if (params != null) {
			for (Map.Entry<String, String> pair : params.entrySet()) {
				try {
					if (args.toString() != "") args.append("&");
					args.append(pair.getKey() + "=" + URLEncoder.encode(pair.getValue(), "UTF-8"));					
				}
				catch (UnsupportedEncodingException e) {
					Log.e(TAG, "Failed to urlencode parameter: " + pair.getValue() + ". " + e.getMessage());			
				}
			}
		}
		
		// The digest input is the UTF-8 query followed by the key bytes. The digest is rendered in
		// base 16 by BigInteger and appended as the last parameter. If anything here throws, the
		// URL is returned with no query at all.
		if (args.toString() != "") {    		
    		try {
    			byte[] argBytes = args.toString().getBytes("UTF-8");
    			
    	        byte[] toEnc = new byte[argBytes.length + _appKeyBytes.length]; 
    	        System.arraycopy(argBytes, 0, toEnc, 0, argBytes.length); 
    	        System.arraycopy(_appKeyBytes, 0, toEnc, argBytes.length, _appKeyBytes.length); 
    	        MessageDigest mdEnc = MessageDigest.getInstance("MD5");
    	        mdEnc.update(toEnc, 0, toEnc.length);
    	        
    	        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
    	        
    	        eventUrl.append("?" + args + "&-md5_hex=" + md5);   			
    		}
    		catch (Exception e) {
    			Log.e(TAG, "Failed to encrypt args: " + args.toString() + ". " + e.getMessage());
    		}
		}
        
        return eventUrl.toString();
	}	
	
	/**
	 * In convertToHex the do-while runs exactly twice per byte, first with the high nibble and
	 * then with the low one; for example byte 0x3C yields "3c".
	 */
	private static class SimpleSHA1 {
    	private static String convertToHex(byte[] data) { 
    		StringBuilder buf = new StringBuilder();
    		
    		for (int i = 0; i < data.length; i++) { 
    			int halfbyte = (data[i] >>> 4) & 0x0F;
        		int two_halfs = 0;
        		
        		do { 
        			if ((0 <= halfbyte) && (halfbyte <= 9)) {
        				buf.append((char) ('0' + halfbyte));
        			}
        			else {
        				buf.append((char) ('a' + (halfbyte - 10)));
        			}
        			
        			halfbyte = data[i] & 0x0F;
        		}
        		while(two_halfs++ < 1);
    		} 
    		
    		return buf.toString();
    	} 
    	
        public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
        	MessageDigest md;
        	md = MessageDigest.getInstance("SHA-1");
        	// ISO-8859-1 encodes each character in its range as one byte, so text.length() equals
        	// the array length for such text.
        	md.update(text.getBytes("iso-8859-1"), 0, text.length());
        	byte[] sha1hash = md.digest();
        	return convertToHex(sha1hash);
        }        	
	}

}
