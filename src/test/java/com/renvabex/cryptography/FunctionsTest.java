/*
 * Checks the plug-in's expression functions by calling each one by name through standin.Appian,
 * which reads appian-plugin.xml, finds the @Function method and fills in its service parameters.
 * Each call builds a fresh ContentService over the per-test temporary folder and a credentials
 * store with two fixed entries. Document tests write file "7" and compare open-descriptor counts
 * before and after, so a stream left open fails the test. Key tests check that a non-empty key is
 * used ahead of the store, and that an unresolvable key gets one fixed refusal message.
 */
package com.renvabex.cryptography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.appiancorp.suiteapi.common.exceptions.AppianException;
import com.appiancorp.suiteapi.expression.annotations.Category;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.DecoderException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.Appian;

// Calls the functions by name, as Appian does. Expected values are published vectors or openssl's.
public class FunctionsTest {
	private static final String AWS_KEY = "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY";
	/**
	 * Hex signing key for AWS_KEY, date 20120215, region us-east-1 and service iam, as the first
	 * assertion of signatureKeyFromTheKeyOrTheStore shows.
	 */
	private static final String SIGNING_KEY = "f4780e2d9f65fa895f9c67b32ce1baf0b0d8a43505a000a1a9e090d414db404d";
	private static final String FOX = "The quick brown fox jumps over the lazy dog";
	/**
	 * Base64 form of the HMAC-SHA256 of FOX under "key"; hmacSha256WithTextKeyInHexOrBase64
	 * asserts the hex form of the same MAC.
	 */
	private static final String FOX_BASE64 = "97yD9DBThCSxMpjmqm+xQ+9NWaFJRhdZl0edvC0aPNg=";
	/**
	 * Index i pairs DIGESTS[i] and HMACS[i] with ABC[i], JEFE[i] and CLE_ABC[i]; function names
	 * are the prefix plus "Hash" or "HashDocument".
	 */
	private static final String[] DIGESTS = {"md5", "sha1", "sha256", "sha512"};
	private static final String[] HMACS = {"hmacMd5", "hmacSha1", "hmacSha256", "hmacSha512"};
	private static final String[] ABC = {"900150983cd24fb0d6963f7d28e17f72", "a9993e364706816aba3e25717850c26c9cd0d89d",
			"ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
			"ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f"};
	// HMACs of "what do ya want for nothing?" under "Jefe" (RFC 2104, 2202, 4231)
	private static final String[] JEFE = {"750c783e6ab0b503eaa86e310a5db738", "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
			"5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
			"164b7a7bfcf819e2e395fbe73b56e0a387bd64222e831fd610270cd7ea2505549758bf75c05a994a6d034f65f8f0e6fdcaeab1a34d4a6b4b636e070a38bce737"};
	// HMACs of "abc" under "clé" as UTF-8, from openssl
	private static final String[] CLE_ABC = {"be279027a9515097eed492328e2f30d0", "c6439411e96dfc5002441696b18cdc31dcc23b45",
			"65a819dce492d28ac0c87bad4e1189b6b564d6dfcf9318314b1450c33f9e24c3",
			"687dbda5df1481074c7434844e94cbf4c4ac2f77d2023aebd2752dc4ea459e5a8ef2911ef1e1bda4d44dfe35c9263f4b22c31979cd9b9faa84ef801ef6f0f7c6"};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Credentials exposes "aws.secret" as field "secret" of system "aws", and "fox.base64" as
	 * field "base64" of system "fox".
	 */
	private String call(String function, String... args) throws Throwable {
		Properties store = new Properties();
		store.setProperty("aws.secret", AWS_KEY);
		store.setProperty("fox.base64", "a2V5");
		return Appian.call(new Appian.Documents(folder.getRoot().getPath()), new Appian.Credentials(store), function, args);
	}

	/**
	 * Counts this process's open descriptors; File.list returns null where /proc is absent, so
	 * this throws NullPointerException off Linux.
	 */
	private static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	private void assertRefused(String function, String... args) {
		AppianException e = assertThrows(AppianException.class, () -> call(function, args));
		assertEquals("Please provide either the key or the secure credentials store information.", e.getMessage());
	}

	@Test
	public void pluginJarRegistersBothClassesAndCarriesCommonsCodec() throws Exception {
		// Parses the built manifest under target/classes, so the resources must already be built
		// when this runs.
		Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("target/classes/appian-plugin.xml")).getDocumentElement();
		assertEquals("cryptographyFunctionsCategory", ((Element) manifest.getElementsByTagName("function-category").item(0)).getAttribute("key"));
		NodeList functions = manifest.getElementsByTagName("function");
		Set<Class<?>> classes = new HashSet<>();
		for (int i = 0; i < functions.getLength(); i++) {
			Class<?> c = Class.forName(((Element) functions.item(i)).getAttribute("class"));
			assertEquals("cryptographyFunctionsCategory", c.getAnnotation(Category.class).value());
			classes.add(c);
		}
		// Exactly these two classes may be registered, and each must carry the declared category.
		assertEquals(new HashSet<>(Arrays.asList(Hasher.class, IngrationHashUtilities.class)), classes);
		assertTrue(new File("target/classes/META-INF/lib").list()[0].startsWith("commons-codec-"));
		// The SDK classes come from the stubs and must not end up in the plug-in's classes.
		assertFalse(new File("target/classes/com/appiancorp").exists());
	}

	@Test
	public void stringDigests() throws Throwable {
		for (int i = 0; i < 4; i++)
			assertEquals(ABC[i], call(DIGESTS[i] + "Hash", "abc"));
	}

	@Test
	public void stringHmacs() throws Throwable {
		for (int i = 0; i < 4; i++)
			assertEquals(JEFE[i], call(HMACS[i] + "Hash", "Jefe", "what do ya want for nothing?"));
	}

	@Test
	public void documentDigestsReadTheCurrentVersion() throws Throwable {
		// The harness treats document id 7 as the file named 7, which is its own current version.
		Files.write(folder.newFile("7").toPath(), "abc".getBytes("UTF-8"));
		int open = openFiles();
		for (int i = 0; i < 4; i++)
			assertEquals(ABC[i], call(DIGESTS[i] + "HashDocument", "7"));
		assertEquals("open files", open, openFiles());
		// No file 8 exists, so getVersionId throws AppianException.
		assertThrows(AppianException.class, () -> call("sha256HashDocument", "8"));
	}

	@Test
	public void documentHmacsEncodeTheKeyAsUtf8() throws Throwable {
		Files.write(folder.newFile("7").toPath(), "abc".getBytes("UTF-8"));
		int open = openFiles();
		for (int i = 0; i < 4; i++)
			assertEquals(CLE_ABC[i], call(HMACS[i] + "HashDocument", "clé", "7"));
		assertEquals("open files", open, openFiles());
	}

	@Test
	public void signatureKeyFromTheKeyOrTheStore() throws Throwable {
		assertEquals(SIGNING_KEY, call("getSignatureKey", AWS_KEY, "", "", "20120215", "us-east-1", "iam"));
		// Empty key, so the secret comes from system "aws", field "secret".
		assertEquals(SIGNING_KEY, call("getSignatureKey", "", "aws", "secret", "20120215", "us-east-1", "iam"));
		// The store entry fox.base64 differs from AWS_KEY, yet the result matches, so the given
		// key was used.
		assertEquals(SIGNING_KEY, call("getSignatureKey", AWS_KEY, "fox", "base64", "20120215", "us-east-1", "iam"));
		assertRefused("getSignatureKey", "", "aws", "missing", "20120215", "us-east-1", "iam");
		assertRefused("getSignatureKey", "", "", "", "20120215", "us-east-1", "iam");
	}

	@Test
	public void awsV4SignatureSignsWithTheSigningKey() throws Throwable {
		assertEquals("bce4f9ae344703e7c93781b5206338e5fe916ba30964e71e70af62924e39ba09", call("getAwsV4Signature", AWS_KEY, "", "20120215", "us-east-1", "iam", "hello"));
	}

	@Test
	public void hmacSha256WithTextKeyInHexOrBase64() throws Throwable {
		// The last argument picks the output: "false" gives lowercase hex, "true" gives Base64.
		assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", call("hmacSHA256ByteHash", "key", "", FOX, "false"));
		assertEquals(FOX_BASE64, call("hmacSHA256ByteHash", "key", "", FOX, "true"));
	}

	@Test
	public void hmacSha256WithBase64KeyFromTheKeyOrTheStore() throws Throwable {
		assertEquals(FOX_BASE64, call("hmacSha256Base64", "a2V5", "", FOX));
		// The String[] parameter is split on commas, so "fox,base64" becomes system "fox", field
		// "base64".
		assertEquals(FOX_BASE64, call("hmacSha256Base64", "", "fox,base64", FOX));
	}

	@Test
	public void hmacSha256WithHexKeyNeedsEvenLengthHex() throws Throwable {
		assertEquals(FOX_BASE64, call("hmngPEL704RepGgnDfur21", "6b6579", "", FOX));
		// Five hex digits cannot form whole bytes; invoke rethrows the cause, so the codec's
		// DecoderException reaches the test unwrapped.
		assertThrows(DecoderException.class, () -> call("hmngPEL704RepGgnDfur21", "6b657", "", FOX));
	}

	@Test
	public void keyRules() throws Throwable {
		// A non-empty key wins over the store, whose value here is no hex key.
		assertEquals(FOX_BASE64, call("hmngPEL704RepGgnDfur21", "6b6579", "aws,secret", FOX));
		// With an empty key and no "missing" field, the call is refused whichever output form is
		// requested.
		assertRefused("hmacSHA256ByteHash", "", "aws,missing", FOX, "true");
		// Only [external system key, field id] reaches the store.
		assertRefused("hmacSha256Base64", "", "fox,base64,x", FOX);
	}
}
