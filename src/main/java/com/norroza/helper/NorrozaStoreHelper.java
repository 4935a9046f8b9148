/*
 * Prepares two values used with in-app purchases: a key string rebuilt from an integer array
 * resource, and a developer payload hashed from a string resource, the user id and the e-mail. It
 * can then compare a purchase's payload with an expected one. The constructor only stores its
 * inputs, so init must run before getPK or getDP return the built values.
 */
package com.norroza.helper;

import android.content.Context;

import com.norroza.R;
import com.norroza.application.NorrozaApplication;
import com.norroza.inappbilling.Purchase;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NorrozaStoreHelper {

	private Context context;
	
	private String pk = "";
	private String dp = "";
	private String u = "";
	private String p = "";

	public NorrozaStoreHelper(Context context, String user_id, String user_email) {
		this.context = context;
		this.u = user_id;
		this.p = user_email;
	}
	
	/**
	 * Each int becomes one char through a narrowing cast, in array order.
	 */
	public String convertIntToChar(int[] array){
		String rValue = "";
		for (int i=0; i < array.length; i++)
			rValue += (char) array[i];
		return rValue;
	}
	
	public void init() {
		this.pk = convertIntToChar(context.getApplicationContext().getResources().getIntArray(R.array.norroza_pk));
		this.dp = encryptSecret(u, p);
	}
	
	public String getPK() {
		return this.pk;
	}
	
	public String getDP() {
		return this.dp;
	}
	
	/**
	 * MD5 hex digest of the configured prefix, the user id and the e-mail.
	 * 
	 * @param u user_id
	 * @param p email
	 * @return the hex digest, or the unhashed input if MD5 is unavailable
	 */
	private String encryptSecret(String u, String p) {
		// The user id and the e-mail are joined with "&" after the resource prefix, and this full
		// string is what gets hashed.
		String r = context.getApplicationContext().getString(R.string.lia)+u+"&"+p;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// Casting each char to byte keeps only its low 8 bits, so characters above 255 do not
			// hash as their UTF-8 bytes would.
			byte[] in = new byte[r.toCharArray().length];
			for (int i=0;i < r.toCharArray().length;i++) {
				in[i] = (byte) r.toCharArray()[i];
			}
			byte[] result = digest.digest(in);
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<result.length; i++) {
				// Masking with 0xFF makes the byte unsigned. Values below 16 get a leading zero so
				// that every byte gives two hex digits: 10 becomes "0a", and the 16-byte MD5
				// digest gives 32 characters.
				int v = result[i]&0xFF;
				if (v < 16) 
				sb.append("0");
				sb.append(Integer.toHexString(v));
			}
			r = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * Compares with the dp argument, not the field, so the caller chooses the expected payload,
	 * such as getDP(). Both values are logged before the comparison.
	 */
	public boolean checkDeveloperPayload(String TAG, Purchase p, String dp) {
		NorrozaApplication.log_i(TAG, p.getSku()+":"+dp+" "+p.getDeveloperPayload());
		boolean r = false;
		if (p.getDeveloperPayload().equals(dp)) {
			NorrozaApplication.log_i(TAG, "Developer Payload is correct.");
			r = true;
		} else {
			NorrozaApplication.log_i(TAG, "Developer Payload is not correct.");
		}
		return r;
	}

}
