/*
 * Encrypts and decrypts strings with DES and carries the ciphertext as Base64 text. The key bytes
 * come from the first eight characters of Tools.SHA1 of a masterkey. encrypt and decrypt repeat
 * the same key derivation and cipher name, so a string decrypts only with the masterkey it was
 * encrypted with.
 */
package it.vellatro.urbimobile.utils;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptUtils {

	public static String encrypt(String masterkey, String stringToEncrypt) {

		// Starting from the plaintext means any exception returns the input unchanged rather than
		// null.
		String encrypted = stringToEncrypt;
		try {
			
			String keySHA1 = Tools.SHA1(masterkey);
			// chiave DES di 8 byte presa dallo SHA1 della masterkey
			DESKeySpec keySpec = new DESKeySpec(keySHA1.substring(0, 8).getBytes("UTF-8"));
			Tools.trace(" >>> [CryptUtils.encrypt]");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);

			byte[] clearText = stringToEncrypt.getBytes("UTF-8");

			// "DES" given without mode or padding takes the provider's default for that algorithm,
			// and decrypt must request the same name.
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// Encode the encrypted bytes as base64
			encrypted = Base64.encodeToString(cipher.doFinal(clearText), Base64.DEFAULT);

		} catch (Exception e) {

			Log.e(Vars.TAG_LOG, "Errore in encrypt: ", e);

		}

		return encrypted;
	}

	public static String decrypt(String masterkey, String stringToDecrypt) {

		// On any failure, such as a wrong key or malformed Base64, the input comes back as it was
		// given.
		String decryptedValue = stringToDecrypt;

		try {

			String keySHA1 = Tools.SHA1(masterkey);
			Tools.trace(" >>> [CryptUtils.decrypt]");
			
			DESKeySpec keySpec = new DESKeySpec(keySHA1.substring(0, 8).getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey key = keyFactory.generateSecret(keySpec);
			// Decode base64 to get bytes
			byte[] encrypedPwdBytes = Base64.decode(stringToDecrypt, Base64.DEFAULT);

			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] decrypedValueBytes = cipher.doFinal(encrypedPwdBytes);
			// The bytes are read with the platform default charset, which on Android is UTF-8 and
			// so matches the UTF-8 bytes encrypt produced.
			decryptedValue = new String(decrypedValueBytes);

		} catch (Exception e) {

			Log.e(Vars.TAG_LOG, "Errore in decrypt: ", e);
		}
		return decryptedValue;
	}
}
