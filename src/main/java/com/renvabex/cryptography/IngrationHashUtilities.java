/*
 * Computes HMAC-SHA256 values and AWS Signature Version 4 keys and signatures as expression
 * functions. The secret comes either as a direct argument or from an external system entry in the
 * secure credentials store. Each public function first resolves the secret, inline in
 * getSignatureKey and through extractKey elsewhere. It then feeds the secret to hmacSHA256 or to a
 * Mac directly and encodes the resulting bytes as lowercase hex or Base64. No state is shared
 * between calls.
 */
package com.renvabex.cryptography;

import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.expression.annotations.Category;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

@Category(value="cryptographyFunctionsCategory")
public class IngrationHashUtilities {
	/**
	 * Returns the derived SigV4 signing key itself as 64 hex characters. The store is read only
	 * when both externalSystemKey and externalSystemFieldId differ from "", and a key argument
	 * other than "" replaces the stored value.
	 */
	@Function
	public static String getSignatureKey(SecureCredentialsStore scs, @Parameter String key, @Parameter String externalSystemKey,
			@Parameter String externalSystemFieldId, @Parameter String dateStamp, @Parameter String regionName, @Parameter String serviceName) throws Exception {
		String k = null;
		
		if (!"".equals(externalSystemKey) && !"".equals(externalSystemFieldId)) {
			Map<String, String> credentials = scs.getSystemSecuredValues(externalSystemKey);
			k = credentials.get(externalSystemFieldId); 
		}

		if (!"".equals(key))
			k = key;

		// A field missing from the store's map also leaves k null, so this error is thrown unless
		// a key argument was given.
		if(k == null) 
			throw new AppianException("Please provide either the key or the secure credentials store information.");
		
		//Get the signature key
		byte[] kSigning = getAwsSignatureKey(k, dateStamp, regionName, serviceName);
		return bytesToHexString(kSigning);
	}
	
	/**
	 * Signs the caller's string-to-sign with the derived key in one call and returns 64 hex
	 * characters.
	 */
	@Function
	public static String getAwsV4Signature(SecureCredentialsStore scs, @Parameter String key, @Parameter String[] scsValue, @Parameter String dateStamp, 
			@Parameter String regionName, @Parameter String serviceName, @Parameter String string) throws Exception{
		
		String k = extractKey (scs, key, scsValue);

		//Get the signature key
		byte[] kSigning = getAwsSignatureKey(k, dateStamp, regionName, serviceName);
		byte[] signature = hmacSHA256(string, kSigning);

		return bytesToHexString(signature);
	}

	/**
	 * The secret's UTF-8 bytes key the MAC as they are, with no SigV4 derivation. returnBase64
	 * chooses 44 Base64 characters instead of 64 hex characters for the same 32 bytes.
	 */
	@Function
	public static String hmacSHA256ByteHash(SecureCredentialsStore scs, @Parameter String key, @Parameter String[] scsValue, @Parameter String string, @Parameter boolean returnBase64) throws Exception {
		String k = extractKey (scs, key, scsValue);
		
		byte[] bk = k.getBytes("UTF-8");
		byte[] signedString = hmacSHA256(string, bk);

		if (returnBase64)
			return Base64.getEncoder().encodeToString(signedString);
		else
			return bytesToHexString(signedString);
	}

	@Function
	public static String hmacSha256Base64(SecureCredentialsStore scs, @Parameter String key, @Parameter String[] scsValue, @Parameter String string) throws Exception {
		byte[] hmacSha256 = null;
		byte[] decodedKey = null;
		// The secret must be Base64 text. Because extractKey returns key whenever it is not "",
		// both branches below decode the same value, and malformed Base64 makes the decoder throw
		// IllegalArgumentException.
		String k = extractKey (scs, key, scsValue);
		
		//Decode the key from Base64
		if(key.equals(""))
			decodedKey = Base64.getDecoder().decode(k);
		else
			decodedKey = Base64.getDecoder().decode(key);
		//Convert String to byte array
		byte[] stringBytes = string.getBytes("UTF-8");

		Mac mac = Mac.getInstance("HmacSHA256");
		SecretKeySpec secretKeySpec = new SecretKeySpec(decodedKey, "HmacSHA256");

		mac.init(secretKeySpec);
		hmacSha256 = mac.doFinal(stringBytes);
		return Base64.getEncoder().encodeToString(hmacSha256);
	}

	@Function
	public static String hmacSHA256HexKeyBase64(SecureCredentialsStore scs, @Parameter String key, @Parameter String[] scsValue, @Parameter String string) throws Exception {
		String k = extractKey (scs, key, scsValue);
		
		// Treats the secret as hex, so "0a1b" keys the MAC with the two bytes 0x0a and 0x1b. An
		// odd length or a non-hex character makes decodeHex throw.
		byte[] bk = Hex.decodeHex(k.toCharArray());
		String algorithm = "HmacSHA256";
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(bk, algorithm));

		return Base64.getEncoder().encodeToString(mac.doFinal(string.getBytes("UTF-8")));
	}

	private static String extractKey (SecureCredentialsStore scs, String key, String[] scsValue) throws Exception{		
		String k = null;
		// The store is consulted only when the array has exactly two entries, the system key and
		// then the field id. Any other length ignores scsValue and relies on key alone.
		if (scsValue.length == 2) {
			String externalSystemKey = scsValue[0];
			String externalSystemFieldId = scsValue[1];
			if (!"".equals(externalSystemKey) && !"".equals(externalSystemFieldId)) {
				Map<String, String> credentials = scs.getSystemSecuredValues(externalSystemKey);
				k = credentials.get(externalSystemFieldId); 
			}
		}
		if (!"".equals(key))
			k = key;

		if(k == null) 
			throw new AppianException("Please provide either the key or the secure credentials store information.");
		
		return k;
	}
	
	/**
	 * Both the SigV4 chain and the byte-key functions use this helper. It creates a new Mac on
	 * each call, so no Mac instance is shared between callers.
	 */
	private static byte[] hmacSHA256(String data, byte[] key) throws Exception {
		String algorithm = "HmacSHA256";
		Mac mac = Mac.getInstance(algorithm);
		mac.init(new SecretKeySpec(key, algorithm));
		return mac.doFinal(data.getBytes("UTF-8"));
	}

	private static String bytesToHexString(byte[] bytes){
		StringBuilder sb = new StringBuilder();
		for(byte b : bytes){
			// %02x prints each byte as unsigned two-digit hex, so (byte) 0xff gives "ff" and 10
			// gives "0a", and every byte takes exactly two characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Follows the SigV4 key chain, where each HMAC result keys the next step. The steps run in
	 * order: date, then region, then service, then the fixed "aws4_request" string. Changing any
	 * input or the order changes the final key.
	 */
	private static byte[] getAwsSignatureKey(String k, String dateStamp, String regionName, String serviceName) throws Exception {
		byte[] kSecret = ("AWS4" + k).getBytes("UTF-8");
		byte[] kDate = hmacSHA256(dateStamp, kSecret);
		byte[] kRegion = hmacSHA256(regionName, kDate);
		byte[] kService = hmacSHA256(serviceName, kRegion);
		return hmacSHA256("aws4_request", kService);
	}
}
