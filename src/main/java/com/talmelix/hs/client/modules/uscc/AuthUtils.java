/*
 * Builds the tokens sent to the ERAS server and unpacks the ones it returns, and keeps the
 * resulting auth token, verified MDN and trial flag in the private "pp.prefs" preferences.
 * generateRequestToken hashes and encrypts "<mdn>:<ctx>" with the key and salt from UsccModule.
 * IdHelper takes a response in that same packed layout apart, decrypts it, checks the salted SHA-1
 * and splits the plain text on ':'. storeAuthToken joins the two sides by saving the third field
 * of a response as the auth token that getAuthToken later returns. toHex and hexToBytes convert
 * between hex text and the key bytes or logged bytes.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.talmelix.hs.client.core.Constants;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.EnumSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper utilities to hide all the security specific parts of ERAS from the rest of the code.
 */
public abstract class AuthUtils {
	/**
	 * Compile-time switch from Constants; every Log.d trace below is skipped unless it is true,
	 * while Log.e calls outside an if (tracing) always run.
	 */
	static final boolean tracing = Constants.TRACING;
	/**
	 * All preference keys below live in the same "pp.prefs" file; ErasUpdateCheck removes this one
	 * by its literal text, so renaming it must change both places.
	 */
	private static final String VERIFIED_MDN_KEY = "verified-mdn";
	private static final String TRIAL_AVAILABLE_KEY = "trial-available";
	private static final String AUTH_TOKEN_KEY = "auth-token";
	/**
	 * Indexed by a 4-bit value 0..15, giving lower-case digits.
	 */
	protected static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	/**
	 * Each byte becomes two characters, high nibble first; masking with 0xFF turns a negative byte
	 * such as -93 into 163, which yields 'a' (163 >>> 4 = 10) and '3' (163 & 0x0F). A null array
	 * gives the text "null" rather than throwing, so trace lines can pass results that may be
	 * null.
	 */
	public static String toHex(byte[] data) {
		if (data == null) return "null";
		char[] hex = new char[data.length * 2];
		for (int i=0; i < data.length; i++) {
			int cur = data[i] & 0xFF;
			hex[i*2] = HEX_DIGITS[cur >>> 4];
			hex[i*2+1] = HEX_DIGITS[cur & 0x0F];
		}
		return new String(hex);
	}
	/**
	 * Removing the key, rather than storing a value, makes getTrialAvailable fall back to "na";
	 * commit writes synchronously before returning.
	 */
	public static void clearTrialAvailable(Context ctx)
	{
		ctx.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).edit().remove(TRIAL_AVAILABLE_KEY).commit();
	}
  /**
   * Parses the bracketed form EnumSet.toString produces, e.g. "[A, B]": the first and last
   * characters are dropped without being checked, the rest is split on commas and each trimmed
   * name goes through Enum.valueOf, which throws for an unknown name. "[]" yields one empty
   * element that is skipped, so the result is an empty set; a string shorter than two characters
   * makes substring throw.
   */
  static public EnumSet parseEnumSet(Class clazz, String arg){
     arg = arg.substring(1, arg.length() - 1);
        String[] elements =  arg.split(",");
        EnumSet es = EnumSet.noneOf(clazz);
        
        for(String elem: elements){
            if (! elem.trim().isEmpty())
            	es.add(Enum.valueOf(clazz, elem.trim()));
        }
        return es;
  }
	
	/**
	 * Generates the request token: the SHA-1 hash of the salt and "<mdn>:<ctx>", a ':' separator,
	 * the IV and the AES encrypted "<mdn>:<ctx>", Base64 and URL encoded.
	 * @return the token, or null on failure
	 */
	public static String generateRequestToken(String mdn, String ctx) {
		// The key is hex text and must hold at least 32 digits, since only the first 16 decoded
		// bytes form the AES key.
		String key = UsccModule.getAuthKey();
		String salt = UsccModule.getAuthSalt();
		
		// These two conversions run outside the try, so a failure here reaches the caller instead
		// of returning null.
		byte[] keyBytes = hexToBytes(key);
		byte[] saltBytes = salt.getBytes().clone();
		
		try {
			String token_value = String.format("%s:%s", mdn, ctx);
			// The hash covers the salt bytes followed by the plain token, the same order
			// IdHelper.hashMatches recomputes on a response; SHA-1 gives 20 bytes, the fixed hash
			// length IdHelper expects.
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(saltBytes);
			digest.update(token_value.getBytes());
			byte[] hash = digest.digest();
			
			if (tracing) Log.d("hs/eras/utils", String.format("generateAndroidQRequestVerificationToken():::  token_value: %s", token_value));
			if (tracing) Log.d("hs/eras/utils", String.format("generateAndroidQRequestVerificationToken():::  token_value in bytes: %s",
					AuthUtils.toHex(token_value.getBytes("UTF-8"))));
			if (tracing) Log.d("hs/eras/utils", "");
			if (tracing) Log.d("hs/eras/utils", "");
			if (tracing) Log.d("hs/eras/utils", "");
			if (tracing) Log.d("hs/eras/utils", String.format("generateAndroidQRequestVerificationToken():::  hash in bytes: %s", toHex(hash)));			
			if (tracing) Log.d("hs/eras/utils", "generateAndroidQRequestVerificationToken()::: hash length=" + hash.length);
			
			// Initialising without an IV lets the cipher choose a random one, which getIV then
			// returns; it must travel inside the token because decryption needs the same IV.
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, 0, 16, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(token_value.getBytes("UTF-8"));
			
			byte[] iv = cipher.getIV(); // keep this safe.... with encrypted data
			
			if (tracing) Log.d("hs/eras/utils", String.format("generateAndroidQRequestVerificationToken():::  encrypted value without iv: %s", toHex(encrypted)));
			if (tracing) Log.d("hs/eras/utils", "generateAndroidQRequestVerificationToken():::  iv in bytes =" + toHex(iv));
			if (tracing) Log.d("hs/eras/utils", "generateAndroidQRequestVerificationToken():::  iv length=" + iv.length);
			
			// Layout is 20-byte hash, ':' byte, 16-byte IV, then ciphertext; e.g. a 20-byte
			// "<mdn>:<ctx>" pads to 32 ciphertext bytes, giving 20 + 1 + 16 + 32 = 69 bytes.
			byte[] ret_iv = new byte[hash.length+1+encrypted.length+iv.length];
			System.arraycopy(hash, 0, ret_iv, 0, hash.length);
			ret_iv[hash.length] = (byte) ':';
			System.arraycopy(iv, 0, ret_iv, hash.length+1, iv.length);
			System.arraycopy(encrypted, 0, ret_iv, hash.length+1+iv.length, encrypted.length);
			
			if (tracing) Log.d("hs/eras/utils", String.format("generateAndroidQRequestVerificationToken():::  concatenated token: %s", toHex(ret_iv)));
			
			// Base64.DEFAULT inserts line breaks, which URL encoding turns into escapes; any
			// exception inside the try, including a key shorter than 16 bytes, yields null.
			return URLEncoder.encode(Base64.encodeToString(ret_iv, Base64.DEFAULT), "UTF-8");
		} catch (Exception ee) {
			if (tracing) Log.e("hs/eras/utils", "exception in generateAndroidQRequestVerificationToken()::: " + ee.toString());
			return null;
			}
	}
	
	// Compose and return the verify token
	public static String generateVerifyToken2(String context, String implementationID) {
		// The text is only Base64-encoded, not encrypted or hashed, and getBytes uses the platform
		// default charset.
		String token_value =String.format("%s:%s", context, implementationID);
		if (tracing) Log.d("hs/eras/utils", "generateVerifyToken()::: token_value="+ token_value);
		// NO_WRAP: a header value may not end in a line break.
		byte[] verifyToken = Base64.encode(token_value.getBytes(), Base64.NO_WRAP);
		return new String(verifyToken); 
	}
	
	
	
	/**
	 * Decrypts and checks server responses packed in the layout generateRequestToken produces. All
	 * calls on one instance reuse one Cipher and one MessageDigest, so they must run one at a
	 * time.
	 */
	public static class IdHelper {
		private Cipher cipher;
		private MessageDigest digest;
		private SecretKeySpec key;
		private byte[] salt;
		/**
		 * If either getInstance call fails the field stays null and the error is only logged:
		 * decryption then fails inside extractValues and hashMatches returns false, so every
		 * response yields an empty array.
		 */
		public IdHelper(String key,  String salt)
		{
			try {
				this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				this.digest = MessageDigest.getInstance("SHA1");
			} catch(Exception ex) {
				ex.printStackTrace();
				Log.e("hs/eras/utils/id-helper", "Exception initialization: " + ex);
			}
			init(key, salt);
		}
		/**
		 * Returns the third ':'-separated value of the decrypted server response.
		 */
		public String extractId(String serverResponse) {
			// null here means the response was null or empty, and an empty array means decoding,
			// decryption or the hash check failed; both, like a plain text with fewer than three
			// fields, give null. E.g. "a:b:c" gives "c".
			String[] values = extractValues(serverResponse);
			if (values == null || values.length < 3) {
				return null;
			}
			String clientId = values[2];
			return clientId;
		}
		
		
		protected String[] extractValues(String authToken)
		{
			if (tracing) Log.d("hs/eras/utils/id-helper", String.format("entering extractValues from: %s", authToken));
			if (tracing) Log.d("hs/eras/utils/id-helper", "Key is: " + key);
			if (tracing) Log.d("hs/eras/utils/id-helper", "Salt is: " + salt);
			if (authToken == null || authToken.length() == 0) {
				return null;
			}
            try {
                authToken = URLDecoder.decode(authToken, "UTF-8");
				byte[] decoded = Base64.decode(authToken, Base64.DEFAULT);
				if (tracing) Log.d("hs/eras/utils/id-helper", String.format("extractValues, decoded in bytes: %s; %d bytes",
						AuthUtils.toHex(decoded), decoded.length));
				// format <hash><separator><iv><content>
				int salt_md5_len=20;
				// Only the hash is cut off here; the remaining bytes hold IV and ciphertext. E.g.
				// 69 decoded bytes give content_len = 69 - 21 = 48, split below into a 16-byte IV
				// and 32 data bytes. The separator byte at index 20 is skipped unchecked, and
				// fewer than 21 bytes make the array size negative, which the outer catch turns
				// into an empty array.
				int content_len = decoded.length-(1+salt_md5_len);
				byte[] hash = new byte[salt_md5_len];
				byte[] aes_encrypted_data = new byte[content_len];
				System.arraycopy(decoded, 0, hash, 0, salt_md5_len);
				System.arraycopy(decoded, salt_md5_len+1, aes_encrypted_data, 0, content_len);
				if (tracing) Log.d("hs/eras/utils/id-helper", String.format("extractValues, extracted hash: %s",AuthUtils. toHex(hash)));
				if (tracing) Log.d("hs/eras/utils/id-helper", String.format("extractValues, encrypted value: %s", AuthUtils.toHex(aes_encrypted_data)));
				try {
	            byte[] iv = new byte[16];
				byte[] data = new byte[decoded.length - (iv.length + 1+salt_md5_len)];
				System.arraycopy(aes_encrypted_data, 0, iv, 0, 16);
				System.arraycopy(aes_encrypted_data, 16, data, 0, data.length);
				if (tracing) Log.d("hs/eras/utils/id-helper", String.format("decrypting, IV: %s",AuthUtils. toHex(iv)));
				if (tracing) Log.d("hs/eras/utils/id-helper", String.format("decrypting, data: %s", AuthUtils.toHex(data)));
				
				byte[] decrypted = null;
				try {
					// A failed init or doFinal, such as from a wrong key or bad padding, is logged
					// and leaves decrypted null, which falls through to the empty result.
					cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
					decrypted = cipher.doFinal(data);
				} catch (Exception e) {
					Log.e("hs/eras/utils/id-helper", "Failure configuring decryptor, please exit and reconfigure: ", e);
				}
				if (tracing) Log.d("hs/eras/utils/id-helper", String.format("Decrypt result: %s", AuthUtils.toHex(decrypted)));
				if (decrypted != null) {
					// The plain text is split only when its salted SHA-1 equals the 20 bytes sent
					// in front of it.
					if (!hashMatches(hash, decrypted)) {
						Log.e("hs/eras/utils/id-helper", "extractValues, hash does not match decrypted content");
						return new String[0];
					}
					// split drops trailing empty fields, so "a:b:" gives two values, not three.
					return new String(decrypted, StandardCharsets.UTF_8).split(":"); 
					
				}
				} catch (Exception e) {
					Log.e("hs/eras/utils/id-helper", e.getMessage());
				}
				return new String[0];
            } catch (Exception e) {
                return new String[0];
            }
		}
		/**
		 * reset clears any partial state a failed earlier call left in the shared digest; with no
		 * salt set, the hash covers the content alone.
		 */
		private boolean hashMatches(byte[] expected, byte[] content) {
			if (digest == null) {
				return false;
			}
			digest.reset();
			if (salt != null) {
				digest.update(salt);
			}
			digest.update(content);
			return MessageDigest.isEqual(expected, digest.digest());
		}
		/**
		 * A null argument keeps the current key or salt, so one can be replaced on its own; a key
		 * under 32 hex digits makes SecretKeySpec throw out of this method and the constructor.
		 */
		public void init(String key, String salt)
		{
			if (tracing) Log.d("hs/eras/utils/id-helper", "initializing with key and salt");
			if (key != null) {
				byte[] keyBytes = AuthUtils.hexToBytes(key);
				this.key = new SecretKeySpec(keyBytes, 0, 16, "AES");
			}
			if (salt != null) {
				this.salt = salt.getBytes().clone();
			}
		}
	}
	/**
	 * Empty string when no token is stored.
	 */
	public static String getAuthToken(Context ctx)
	{
		SharedPreferences sp = ctx.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
		return sp.getString(AUTH_TOKEN_KEY, "");
	}
	/**
	 * Returns the stored trial availability, or "na" when none is stored.
	 */
	public static String getTrialAvailable(Context ctx)
	{
		SharedPreferences sp = ctx.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
		return sp.getString(TRIAL_AVAILABLE_KEY, "na");
	}
	/**
	 * Returns the stored verified MDN, or an empty string when none is stored.
	 */
	public static String getVerifiedMdn(Context ctx)
	{
		SharedPreferences sp = ctx.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
		return sp.getString(VERIFIED_MDN_KEY, "");
	}
	/**
	 * Expects an even number of hex digits; each pair becomes one byte, e.g. "a3" gives (10 << 4)
	 * + 3 = 163, stored as -93. An odd length makes charAt throw on the last pair.
	 */
	public static byte[] hexToBytes(String data) {
		int len = data.length();
		byte[] ret = new byte[len/2];
		for (int i=0; i<len; i+=2) {
			ret[i/2] = (byte)((Character.digit(data.charAt(i), 16)  << 4) + Character.digit(data.charAt(i+1), 16));
		}
		return ret;
	}
	public static String concat(String a, String b) {
		return a+b;
	}
	
	/**
	 * Stores the id extracted from the server response as the auth token.
	 */
	public static void storeAuthToken(Context ctx, IdHelper idHelper, String srvId, String resp)
	{
		SharedPreferences.Editor editor = ctx.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).edit();
		// A response that yields no id gives null here, and putString with null clears the key,
		// after which getAuthToken returns an empty string.
		String authId = idHelper.extractId(resp);
		editor.putString(AUTH_TOKEN_KEY, authId);
		// apply returns before the write reaches disk, unlike the commit calls elsewhere; the
		// in-memory value is visible to getAuthToken at once.
		editor.apply();
	}
	/**
	 * The account was retrieved with the handset's credentials: the MDN the user entered is
	 * verified.
	 */
	public static void onResourceRetrieved(Context ctx)
	{
		SharedPreferences sp = ctx.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
		String entered = sp.getString("entered-mdn", "");
		// An empty entered MDN leaves any earlier verified MDN in place.
		if (!entered.isEmpty()) {
			sp.edit().putString(VERIFIED_MDN_KEY, entered).commit();
		}
	}
	public static void setTrialAvailable(Context ctx, String avail)
	{
		// The string is stored as given; getTrialAvailable returns it until clearTrialAvailable
		// removes it.
		ctx.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).edit().putString(TRIAL_AVAILABLE_KEY, avail).commit();
	}
	
}
