package de.zalbeza.maprender.licenselib;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class keeps methods to encrypt and decrypt the data part of the maprender license.
 * 
 *
 */
public class LicenseEncryption {

	/**
	 * Every string-to-byte conversion on both the encrypting and decrypting side uses this
	 * charset. Both sides must agree.
	 */
	public static final String UTF8 = "UTF-8";

	
	
	
	/**
	 * Encrypt the given license open information.
	 * 
	 * <p>The license data is encrypted with a generated symmetric AES key. The AES key itself is
	 * encrypted with the RSA private key, so it can be decrypted with the matching public key.</p>
	 * 
	 * @param sourceLicense Contains the non-encrypted license part in a plain readable state.
	 * @param privateKey
	 * @param privateKeyFileName
	 * @return
	 * @throws Exception
	 */
	public LicenseContainer encryptLicense(LicenseContainer sourceLicense, PrivateKey privateKey, String privateKeyFileName) throws Exception {
		
		// get the license data as string
		String licenseDataToEncrypt = sourceLicense.getLicenseInformationAsString();
		
		// generate a symmetric AES-128 key
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// The RSA-wrapped key must come out as 16 bytes. decryptLicense turns exactly those bytes
		// back into an AES key.
		generator.init(128);
		SecretKey aesKey = generator.generateKey();
		
		// converts the generated AES key into a byte array
		byte[] symmetricKeyBytes = aesKey.getEncoded();

		// Create an RSA Cipher object and initialise it with the provided private key and 
		// ENCRYPT_MODE
		Cipher rsaCipher = Cipher.getInstance("RSA");
		// an uncorrupted license file can be decrypted with the public key of our provider
		rsaCipher.init(Cipher.ENCRYPT_MODE, privateKey);
		
		// perform the encryption operation wrapping the byte array originally obtained from SecretKey
		byte[] encryptedKeyBytes = rsaCipher.doFinal(symmetricKeyBytes);
		// encode the RSA encrypted key as Base64
		byte[] encryptedKeyBytesBase64 = Base64.getEncoder().encode(encryptedKeyBytes);
		// RSA output is binary, so it is Base64-encoded to fit into the XML. decryptLicense
		// decodes it before the RSA step.
		String encryptedKey = new String(encryptedKeyBytesBase64, UTF8);
		// write the encrypted base64 key into place
		sourceLicense.getLicense().getGenerated().setKey(encryptedKey);
		
		// Create an AES Cipher object and initialize it with the symmetric key and ENCRYPT_MODE
		Cipher aesCipher = Cipher.getInstance("AES");
		// "AES" without mode or padding uses the provider default. decryptLicense asks for the
		// same name, so both must change together.
		aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);
		
		// get as bytes the data we want to encrypt
		byte[] licenseBytes = licenseDataToEncrypt.getBytes(UTF8);
		
		// perform the actual encryption operation on the bytes of the data we wanted to encrypt encoded in UTF8
		byte[] encryptedLicenseBytes = aesCipher.doFinal(licenseBytes);
		
		// Encode the encrypted bytes as Base64.
		byte[] encryptedLicenseBytesBase64 = Base64.getEncoder().encode(encryptedLicenseBytes);
		// Now transform this into an UTF-8 string which can travel easily.
		String licenseData = new String(encryptedLicenseBytesBase64, UTF8);
		// write the encrypted data into place
		sourceLicense.getLicense().getGenerated().setData(licenseData);
		
		// --- compute the hash from the encrypted license data ---
		
		String encryptedLicenseHash = getShaHash(encryptedLicenseBytesBase64);
		
		// write the hash into place
		sourceLicense.getLicense().getGenerated().setHash(encryptedLicenseHash);
		
		// --- write other data to license configuration ---
		
		// issue date and time
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		String dateString = format.format(new Date());
		// The timestamp has the form year.month.day.hour.minute.second in local time. It is not
		// part of the encrypted text, so it is not covered by the check.
		sourceLicense.getLicense().getGenerated().setIssued(dateString);
		
		// private key file name
		sourceLicense.getLicense().getGenerated().setPkUsed(privateKeyFileName);
		
		// The given container is changed in place. Key, data, hash, issued and pkUsed are
		// overwritten, and only the mandatory and optional values are encrypted.
		return sourceLicense;
	}
	
	
	/**
	 * Returns an array as string.
	 * 
	 * @param array
	 * @return
	 */
	public String getArray(byte[] array) {
		// Prints signed byte values with a trailing separator: {1, -2} gives "byte[1, -2, ]".
		StringBuffer buffy = new StringBuffer();
		buffy.append("byte[");
		for(int i=0; i<array.length; i++) {
			buffy.append(array[i]);
			buffy.append(", ");
		}
		buffy.append("]");
		return buffy.toString();
	}
	
	
	
	
	
	/**
	 * Decrypt the given license and return the non-encrypted part of the license.
	 * 
	 * @param entryptedLicense
	 * @param publicKeyProvider
	 * @return
	 * @throws Exception
	 */
	public String decryptLicense(LicenseContainer entryptedLicense, LicensePublicKeyProvider publicKeyProvider) throws Exception {
		
		// get the encrypted data
		String entryptedSymmetricKey = entryptedLicense.getLicense().getGenerated().getKey();
		// Key and data must both be present; a null value fails at getBytes below.
		String entryptedLicenseData = entryptedLicense.getLicense().getGenerated().getData();
		
		// get encoded public key
		byte[] publicKeyBytesBase64 = publicKeyProvider.getPublicKey().getBytes(UTF8);
		// get the plain public key bytes by decoding the Base64 encoded byte array
		byte[] publicKeyBytes = Base64.getDecoder().decode(publicKeyBytesBase64);
		
		// build the public key from the decoded bytes
	    X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
	    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    // The provider string must be Base64 of an X.509 RSA public key, or key creation throws.
	    PublicKey publicKey = keyFactory.generatePublic(spec);
		
	    // Create an RSA Cipher object and initialise it with the public key and DECRYPT_MODE
	    Cipher rsaCipher = Cipher.getInstance("RSA");
	    rsaCipher.init(Cipher.DECRYPT_MODE, publicKey);
	    
	    // do the actual decryption. This code is the reverse to the encryption above.
	    
	    // get encoded encrypted symmetric key and decrypt it
	    byte[] entryptedSymmetricKeyBytesBase64 = entryptedSymmetricKey.getBytes(UTF8);
	    byte[] entryptedSymmetricKeyBytes = Base64.getDecoder().decode(entryptedSymmetricKeyBytesBase64);
	    // A key pair mismatch or altered key text normally makes this throw. LicenseCheck turns
	    // that into a LicenseException.
	    byte[] decryptedSymmetricKeyBytes = rsaCipher.doFinal(entryptedSymmetricKeyBytes);
	    
	    // get the encrypted license data and decrypt it
	    byte[] entryptedLicenseDataBytesBase64 = entryptedLicenseData.getBytes(UTF8);
	    byte[] entryptedLicenseDataBytes = Base64.getDecoder().decode(entryptedLicenseDataBytesBase64);
	    Cipher aesCipher = Cipher.getInstance("AES");
        // The recovered bytes become the AES key directly, so their length must be a valid AES key
        // size.
        SecretKey aesKey = new SecretKeySpec(decryptedSymmetricKeyBytes, "AES");
	    aesCipher.init(Cipher.DECRYPT_MODE, aesKey);
	    // Altered data normally fails here on padding. Otherwise it decrypts to different text,
	    // which the comparison in LicenseCheck rejects.
	    byte[] decryptedLicenseDataBytes = aesCipher.doFinal(entryptedLicenseDataBytes);
	    
	    // return the decrypted license data
	    return new String(decryptedLicenseDataBytes, UTF8);
	}
	
	
	
	/**
	 * Computes the SHA256 hash from the given byte array.
	 * 
	 * @param input The value to hash.
	 * @return The Base64 encoded SHA256 hash as string.
	 * @throws Exception
	 */
	private String getShaHash(byte[] input) throws Exception {
		// encryptLicense passes the Base64 text bytes, so the hash covers the encoded data, not
		// the raw ciphertext.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] encodedhash = digest.digest(input);
		byte[] encodedhashBase64 = Base64.getEncoder().encode(encodedhash);
		String shaString = new String(encodedhashBase64, UTF8);
		return shaString;
	}
}
