package com.garrilio.shield;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The local-data runtime: name tokens and key material from the library's secret, the atomic guard
 * install and wiping.
 */
public final class SentinelRuntime {
  /** Beside this class on the class path: 32 random bytes that ship with the library. */
  private static final String SECRET_RESOURCE = "runtime.secret";

  private SentinelRuntime() {
  }

  /** Read once, on first use. */
  private static final class Secret {
    static final byte[] BYTES = load();

    private static byte[] load() {
      try (InputStream input = SentinelRuntime.class.getResourceAsStream(SECRET_RESOURCE)) {
        byte[] bytes = input == null ? null : input.readAllBytes();
        if (bytes == null || bytes.length != 32) {
          throw new SecurityException("runtime secret is unavailable");
        }
        return bytes;
      } catch (IOException cause) {
        throw new SecurityException("runtime secret is unavailable", cause);
      }
    }
  }

  /**
   * HMAC-SHA256 under the runtime secret of scope, purpose and input, each length-prefixed so that
   * no two argument lists share an encoding.
   *
   * @return 64 lowercase hex characters
   */
  public static String nativeLocalDataNameToken(int scope, String purpose, String input) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream message = new DataOutputStream(bytes);
      message.writeInt(scope);
      for (String part : new String[] {purpose, input}) {
        byte[] encoded = part.getBytes(StandardCharsets.UTF_8);
        message.writeInt(encoded.length);
        message.write(encoded);
      }
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(Secret.BYTES, "HmacSHA256"));
      byte[] digest = mac.doFinal(bytes.toByteArray());
      StringBuilder token = new StringBuilder(64);
      for (byte value : digest) {
        token.append(Character.forDigit((value >> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
      }
      Arrays.fill(digest, (byte) 0);
      return token.toString();
    } catch (IOException | GeneralSecurityException cause) {
      throw new SecurityException("local data name token failed", cause);
    }
  }

  /**
   * Puts the guard directory staging in place of target. A plaintext file at target is first moved
   * to the quarantine named after staging: NAME.ihx to NAME.ihq.xml, NAME.ifx to NAME.ifq.
   *
   * @return 1 when plaintext was quarantined, 2 when target did not exist, 0 when refused
   */
  public static int nativeInstallLocalDataGuard(String target, String staging) {
    Path targetPath = Paths.get(target);
    Path stagingPath = Paths.get(staging);
    if (!Files.isDirectory(stagingPath, LinkOption.NOFOLLOW_LINKS)) return 0;
    int result = 2;
    if (Files.exists(targetPath, LinkOption.NOFOLLOW_LINKS)) {
      String name = stagingPath.getFileName().toString();
      String quarantine = name.endsWith(".ihx")
          ? name.substring(0, name.length() - 4) + ".ihq.xml"
          : name.endsWith(".ifx") ? name.substring(0, name.length() - 4) + ".ifq" : null;
      Path quarantinePath = quarantine == null ? null : stagingPath.resolveSibling(quarantine);
      if (quarantinePath == null || !Files.isRegularFile(targetPath, LinkOption.NOFOLLOW_LINKS)
          || Files.exists(quarantinePath, LinkOption.NOFOLLOW_LINKS)
          || !move(targetPath, quarantinePath)) {
        return 0;
      }
      result = 1;
    }
    // A crash before this move leaves the quarantine and the staging guard, which callers resume.
    return move(stagingPath, targetPath) ? result : 0;
  }

  private static boolean move(Path source, Path target) {
    try {
      Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
      return true;
    } catch (IOException | UnsupportedOperationException failed) {
      return false;
    }
  }

  /** Zeroes bytes. @return whether there was an array to zero */
  public static boolean nativeWipeLocalData(byte[] bytes) {
    if (bytes == null) return false;
    Arrays.fill(bytes, (byte) 0);
    return true;
  }
}
