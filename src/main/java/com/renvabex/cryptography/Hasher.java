/*
 * Exposes MD5, SHA-1, SHA-256 and SHA-512 digests and their HMAC forms as expression functions,
 * each returning lowercase hex. The string functions hash the text of their argument directly. The
 * document functions turn a document id into the file of its current version through
 * getInputStream, stream its bytes into the same digest helpers, and close the stream with
 * try-with-resources. The class holds no state, so calls may come in any order.
 */
package com.renvabex.cryptography;

import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.expression.annotations.Category;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Both classes use the same category value, so their functions are listed together.
 */
@Category(value="cryptographyFunctionsCategory")
public class Hasher {

	/********************************************************
	 ********************String Hashing**********************
	 ********************************************************/

	@Function
	public String md5Hash(ServiceContext sc, @Parameter String data) {
		return DigestUtils.md5Hex(data);
	}

	@Function
	public String sha1Hash(ServiceContext sc, @Parameter String data) {
		return DigestUtils.sha1Hex(data);
	}

	@Function
	public String sha256Hash(ServiceContext sc, @Parameter String data) {
		return DigestUtils.sha256Hex(data);
	}

	@Function
	public String sha512Hash(ServiceContext sc, @Parameter String data) {
		return DigestUtils.sha512Hex(data);
	}

	/**
	 * The helper turns both the key and the data into bytes before keying the MAC. The same key
	 * and text therefore give the same hex as the matching document function run over a file that
	 * holds those UTF-8 bytes.
	 */
	@Function
	public String hmacMd5Hash(ServiceContext sc, @Parameter String key, @Parameter String data) {
		return HmacUtils.hmacMd5Hex(key, data);
	}

	@Function
	public String hmacSha1Hash(ServiceContext sc, @Parameter String key, @Parameter String data) {
		return HmacUtils.hmacSha1Hex(key, data);
	}

	@Function
	public String hmacSha256Hash(ServiceContext sc, @Parameter String key, @Parameter String data) {
		return HmacUtils.hmacSha256Hex(key, data);
	}

	@Function
	public String hmacSha512Hash(ServiceContext sc, @Parameter String key, @Parameter String data) {
		return HmacUtils.hmacSha512Hex(key, data);
	}

	/********************************************************
	 ********************Document Hashing**********************
	 ********************************************************/

	@Function
	public String md5HashDocument(ContentService cs, @DocumentDataType @Parameter long document) throws Exception {
		try (InputStream in = getInputStream(cs, document)) {
			return DigestUtils.md5Hex(in);
		}
	}

	@Function
	public String sha1HashDocument(ContentService cs, @DocumentDataType @Parameter long document) throws Exception {
		try (InputStream in = getInputStream(cs, document)) {
			return DigestUtils.sha1Hex(in);
		}
	}

	@Function
	public String sha256HashDocument(ContentService cs, @DocumentDataType @Parameter long document) throws Exception {
		try (InputStream in = getInputStream(cs, document)) {
			return DigestUtils.sha256Hex(in);
		}
	}

	@Function
	public String sha512HashDocument(ContentService cs, @DocumentDataType @Parameter long document) throws Exception {
		try (InputStream in = getInputStream(cs, document)) {
			return DigestUtils.sha512Hex(in);
		}
	}

	/**
	 * The key bytes are computed before the file is opened, so a failure while encoding the key
	 * never leaves a stream behind.
	 */
	@Function
	public String hmacMd5HashDocument(ContentService cs, @Parameter String key,	@DocumentDataType @Parameter long document) throws Exception {
		// The key is encoded as UTF-8, as in the string variants.
		byte[] keyBytes = key.getBytes("UTF-8");
		try (InputStream in = getInputStream(cs, document)) {
			return HmacUtils.hmacMd5Hex(keyBytes, in);
		}
	}

	@Function
	public String hmacSha1HashDocument(ContentService cs, @Parameter String key, @DocumentDataType @Parameter long document) throws Exception {
		byte[] keyBytes = key.getBytes("UTF-8");
		try (InputStream in = getInputStream(cs, document)) {
			return HmacUtils.hmacSha1Hex(keyBytes, in);
		}
	}

	@Function
	public String hmacSha256HashDocument(ContentService cs, @Parameter String key, @DocumentDataType @Parameter long document) throws Exception {
		byte[] keyBytes = key.getBytes("UTF-8");
		try (InputStream in = getInputStream(cs, document)) {
			return HmacUtils.hmacSha256Hex(keyBytes, in);
		}
	}

	@Function
	public String hmacSha512HashDocument(ContentService cs, @Parameter String key,	@DocumentDataType @Parameter long document) throws Exception {
		byte[] keyBytes = key.getBytes("UTF-8");
		try (InputStream in = getInputStream(cs, document)) {
			return HmacUtils.hmacSha512Hex(keyBytes, in);
		}
	}

	/**
	 * Maps the document id to the id of its current version using VERSION_CURRENT, asks the
	 * content service for that version's internal file name on disk, and opens that file. The
	 * caller owns the returned stream, and every document function closes it in its try block.
	 */
	private InputStream getInputStream(ContentService cs, long document) throws Exception {
		return new FileInputStream(cs.getInternalFilename(cs.getVersionId(document, ContentConstants.VERSION_CURRENT)));
	}
}
