/*
 * Seals and opens byte arrays with AES-256-GCM, both for sealed files and, through the static seal
 * and open, for PreferencesSealer. sealFile and openFile fix scope 3 and pass context and purpose
 * through as the bound strings. Each call builds a fresh Cipher with cipher(). It derives the
 * 32-byte key from the scope's hex name token and authenticates the counter and every bound string
 * as associated data. A value therefore opens only with the same scope, counter and strings in the
 * same order.
 */
package app.protect;

import com.garrilio.shield.SentinelRuntime;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM for sealed files, under a key derived from the runtime secret, with context, purpose
 * and counter bound to each seal. A sealed value is a random 12-byte nonce, then the ciphertext
 * and its 16-byte tag.
 */
public final class FileSealer implements FileCrypto {
  /**
   * The scope is part of the HMAC message in the token call, so file keys come out different from
   * the scope 1 and 2 keys used for preferences.
   */
  private static final int FILE_CHUNK_SCOPE = 3;
  /**
   * The 96-bit GCM IV length; seal writes the nonce in front of the ciphertext and open reads it
   * back from there.
   */
  private static final int NONCE_BYTES = 12;
  private static final SecureRandom RANDOM = new SecureRandom();

  @Override public byte[] sealFile(String context, String purpose, long counter, byte[] plain) {
    return seal(FILE_CHUNK_SCOPE, plain, counter, context, purpose);
  }

  @Override public byte[] openFile(String context, String purpose, long counter, byte[] sealed) {
    return open(FILE_CHUNK_SCOPE, sealed, counter, context, purpose);
  }

  @Override public void wipeFile(byte[] bytes) {
    // A null array is a no-op; a non-null array whose wipe reports failure raises
    // SecurityException.
    if (bytes != null && !SentinelRuntime.nativeWipeLocalData(bytes)) {
      throw new SecurityException("protected file wipe failed");
    }
  }

  /** Seals plain under the key of scope, with counter and the bound strings as associated data. */
  public static byte[] seal(int scope, byte[] plain, long counter, String... bound) {
    byte[] nonce = new byte[NONCE_BYTES];
    RANDOM.nextBytes(nonce);
    // The buffer holds the nonce, then the ciphertext, then the 16-byte tag, with the nonce
    // already copied in; e.g. 100 plain bytes give 12 + 100 + 16 = 128 bytes.
    byte[] sealed = Arrays.copyOf(nonce, NONCE_BYTES + plain.length + 16);
    try {
      // doFinal writes the ciphertext and tag starting at offset 12, right after the nonce.
      cipher(Cipher.ENCRYPT_MODE, scope, nonce, counter, bound)
          .doFinal(plain, 0, plain.length, sealed, NONCE_BYTES);
      return sealed;
    } catch (GeneralSecurityException cause) {
      throw new SecurityException("seal failed", cause);
    }
  }

  /** @return the plaintext, or null when sealed does not authenticate under these bindings */
  public static byte[] open(int scope, byte[] sealed, long counter, String... bound) {
    // Anything shorter than nonce plus tag (28 bytes) cannot be a seal, so it is reported like a
    // failed authentication rather than as an error.
    if (sealed == null || sealed.length < NONCE_BYTES + 16) return null;
    try {
      return cipher(Cipher.DECRYPT_MODE, scope, Arrays.copyOf(sealed, NONCE_BYTES), counter, bound)
          .doFinal(sealed, NONCE_BYTES, sealed.length - NONCE_BYTES);
    } catch (AEADBadTagException forged) {
      // A wrong key, counter or binding, or any altered byte, shows up as a bad tag and maps to
      // null; other crypto failures stay errors.
      return null;
    } catch (GeneralSecurityException cause) {
      throw new SecurityException("open failed", cause);
    }
  }

  private static Cipher cipher(int mode, int scope, byte[] nonce, long counter, String... bound)
      throws GeneralSecurityException {
    // The token is 64 lowercase hex characters, which the loop below turns into 32 key bytes, two
    // characters per byte.
    String token = SentinelRuntime.nativeLocalDataNameToken(scope, "aes-256-gcm-key-v1", "");
    byte[] key = new byte[32];
    for (int index = 0; index < key.length; index++) {
      // E.g. characters 0 and 1 form byte 0, and characters 62 and 63 form byte 31; a parsed value
      // of up to 255 is cast to a signed byte.
      key[index] = (byte) Integer.parseInt(token.substring(2 * index, 2 * index + 2), 16);
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    // The local key array is zeroed once init has been given the key spec.
    Arrays.fill(key, (byte) 0);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream associated = new DataOutputStream(bytes);
      // The associated data is the counter as 8 big-endian bytes, then, for each bound string, a
      // 4-byte length and its UTF-8 bytes. The length prefixes keep ("ab","c") from encoding the
      // same as ("a","bc").
      associated.writeLong(counter);
      for (String part : bound) {
        byte[] encoded = part.getBytes(StandardCharsets.UTF_8);
        associated.writeInt(encoded.length);
        associated.write(encoded);
      }
      cipher.updateAAD(bytes.toByteArray());
    } catch (IOException impossible) {
      // ByteArrayOutputStream does not throw on write, so this branch is not expected to run.
      throw new AssertionError(impossible);
    }
    return cipher;
  }
}
