/*
 * Makes one RSA key pair per test class and builds licences from mandatory and optional parts. It
 * signs them with the private key through LicenseEncryption, saves them with LicenseSaver, loads
 * them back with LicenseLoader and decrypts them with TestKeyProvider. LicenseCheck must throw for
 * every file made here, so the date rules are called through reflection instead.
 */
package de.zalbeza.maprender.licenselib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zalbeza.maprender.licenselib.exceptions.LicenseException;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationEntry;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationMandatory;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationOptional;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationRoot;
import de.zalbeza.maprender.licenselib.xml.LicenseConfigurationSource;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The licence library with a key pair made here. No licence of the tests may pass LicenseCheck,
 * which only knows the product's public key; the date rules are reached directly.
 */
class LicenseLibraryTest {

	private static KeyPair keyPair;

	@TempDir
	Path dir;

	/** Hands out the public half of the test key pair; lives in the tests only. */
	static class TestKeyProvider extends LicensePublicKeyProvider {
		/**
		 * getEncoded gives the public key's X.509 encoding, handed out as Base64 text.
		 */
		@Override
		public String getPublicKey() {
			return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
		}
	}

	@BeforeAll
	static void makeKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA, made once in @BeforeAll because generating keys is slow.
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
	}

	/**
	 * Start and end are day.month.year strings; the customer data is fixed, and the only optional
	 * entry sets the tiles maximum to "100".
	 */
	private static LicenseContainer license(String start, String end) {
		LicenseConfigurationMandatory mandatory = new LicenseConfigurationMandatory();
		mandatory.setCustomerId("4711");
		mandatory.setCustomer("Test Customer");
		mandatory.setEmail("test@example.org");
		mandatory.setStartDate(start);
		mandatory.setEndDate(end);
		LicenseConfigurationEntry entry = new LicenseConfigurationEntry();
		entry.setName(LicenseContainer.LICENSE_CONSTRICTION_TILES_MAX);
		entry.setValue("100");
		LicenseConfigurationOptional optional = new LicenseConfigurationOptional();
		optional.setEntries(List.of(entry));
		LicenseConfigurationSource source = new LicenseConfigurationSource();
		source.setMandatory(mandatory);
		source.setOptional(optional);
		LicenseConfigurationRoot root = new LicenseConfigurationRoot();
		root.setSource(source);
		return new LicenseContainer(root);
	}

	/** Signs a licence with the test key and saves it; returns the written file. */
	private String signedFile() throws Exception {
		// Saved as license.xml, but the signed file the tests load is license-signed.xml in the
		// same folder.
		LicenseContainer signed = new LicenseEncryption().encryptLicense(license("01.01.2020", "31.12.2099"), keyPair.getPrivate(), "test.key");
		new LicenseSaver().saveLicense(dir.resolve("license.xml").toString(), signed);
		return dir.resolve("license-signed.xml").toString();
	}

	@Test
	void encryptionWorksBothWaysButNoKeyOfOursPassesTheCheck() throws Exception {
		String file = signedFile();
		LicenseContainer loaded = new LicenseLoader().loadLicense(file);
		// The decrypted text names the entry "tiles-max", and the lookup below finds it as
		// "TILES-MAX".
		assertEquals("LicenseContainer[mandatory[customerId=4711,customer=Test Customer,email=test@example.org,startDate=01.01.2020,endDate=31.12.2099],optional[tiles-max=100,]]",
				new LicenseEncryption().decryptLicense(loaded, new TestKeyProvider()));
		assertEquals("100", loaded.getOptionalLicenseEntry("TILES-MAX").get());
		// LicenseCheck uses the product's own key, so even this correctly signed file is refused.
		assertThrows(LicenseException.class, () -> new LicenseCheck().isLicenseValid(file, new Date()));
	}

	@Test
	void missingFileIsRefused() {
		LicenseException e = assertThrows(LicenseException.class,
				() -> new LicenseCheck().isLicenseValid(dir.resolve("none.xml").toString(), new Date()));
		// The message must start with "License file does not exist".
		assertTrue(e.getMessage().startsWith("License file does not exist"), e.getMessage());
	}

	@Test
	void tamperedReadablePartNoLongerMatchesTheEncryptedPart() throws Exception {
		Path file = Path.of(signedFile());
		// Only the readable text is changed; the encrypted part still holds "Test Customer", so
		// the two strings below differ.
		Files.writeString(file, Files.readString(file).replace("Test Customer", "Other Customer"));
		LicenseContainer tampered = new LicenseLoader().loadLicense(file.toString());
		assertNotEquals(tampered.getLicenseInformationAsString(), new LicenseEncryption().decryptLicense(tampered, new TestKeyProvider()));
		assertThrows(LicenseException.class, () -> new LicenseCheck().isLicenseValid(file.toString(), new Date()));
	}

	/** Calls one of LicenseCheck's private date rules. */
	private static boolean rule(String name, LicenseContainer license, Object... more) throws Exception {
		// The licence goes first, followed by any further arguments.
		Object[] args = new Object[1 + more.length];
		args[0] = license;
		System.arraycopy(more, 0, args, 1, more.length);
		// No extra arguments selects the (LicenseContainer) rule, otherwise the (LicenseContainer,
		// Date) one.
		Method method = more.length == 0 ? LicenseCheck.class.getDeclaredMethod(name, LicenseContainer.class)
				: LicenseCheck.class.getDeclaredMethod(name, LicenseContainer.class, Date.class);
		// The rules are private, so access has to be opened before invoke.
		method.setAccessible(true);
		return (Boolean) method.invoke(new LicenseCheck(), args);
	}

	private static String day(long offsetDays) {
		// Shifts now by whole days of 86,400,000 ms; day(-1) is yesterday and day(0) today, in
		// LicenseCheck's date form.
		return LicenseCheck.DDMMYYYY_Format.format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
	}

	@Test
	void datesOutOfRangeAreRefusedAndTheLastDayCounts() throws Exception {
		// Valid from yesterday to today passes, so the end day itself counts; starting tomorrow or
		// having ended two days ago fails.
		assertTrue(rule("isLicenseInValidDateRange", license(day(-1), day(0))));
		assertEquals(false, rule("isLicenseInValidDateRange", license(day(1), day(10))));
		assertEquals(false, rule("isLicenseInValidDateRange", license(day(-10), day(-2))));
	}

	@Test
	void buildDateAfterLicenceEndIsRefused() throws Exception {
		LicenseContainer license = license(day(-10), day(0));
		// A build date of now is within a licence ending today, but two days later is past its end
		// and refused.
		assertTrue(rule("isMaprenderBuildTimestampOk", license, new Date()));
		assertEquals(false, rule("isMaprenderBuildTimestampOk", license, new Date(System.currentTimeMillis() + 2 * 86400000L)));
	}
}
