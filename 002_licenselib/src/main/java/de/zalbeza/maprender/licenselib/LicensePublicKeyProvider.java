package de.zalbeza.maprender.licenselib;

/**
 * This class delivers the public key to decrypt the maprender license file.
 * 
 * <p>The public key depends on the private key used to encrypt the license.</p>
 * 
 *
 */
public class LicensePublicKeyProvider {
	
	/**
	 * The public key used to decrypt the license file.
	 * 
	 * @return The Base64 encoded X.509 public key.
	 */
	public String getPublicKey() {
		// this is the 2048 bit keysize key
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArdDeQ1IKp4nLLlvA4tVHTdx3PGged3Fzp3SaudjijqqrKcM6uvkjKAwhkVbciAjvvd5jPD3FmkKhpXO32XLuUHJt0D8K/xZzGf5xyEn9heWLttii5GJIl5I3Bb1rOG1pzA9mK+EXmtkaQXphV7my85STmB80HKrYINw2yV6eRjpHIPQ5GE+3I99Aamu4rtDPtlsQcYqEhf3hTK+bGPNtJHV9N9IhPlVL0oNh0nnUznE+BIEKMQOyuMNcj/ID4pvLRSpXtrr1RWsJzD5Y7n+oDq8d9+sRXuLHMYzmZS0z3K4gcNnJ+EsbW9VQg15I3v/7SybMXwSuWBGNU5sZsZl5iwIDAQAB";
	}

	
	/**
	 * The name of the used private key.
	 * 
	 * @return The file name of the used private key.
	 */
	public String getPrivateKeyName() {
		// This is only a name and loads no key. It must match the key pair whose public half
		// getPublicKey returns.
		return "private-202007021422.key";
	}
}
