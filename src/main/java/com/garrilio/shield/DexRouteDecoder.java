/*
 * Bound-checks the sealed route bytes, opens them through FileSealer.open with a fixed label, then
 * parses the plaintext into a DexRouteIndex.
 */
package com.garrilio.shield;

import app.protect.DexRouteIndex;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Authenticates and parses the protected route input. */
abstract class DexRouteDecoder {
  /** Decrypts the route input natively, then parses the plaintext and clears it. */
  public static DexRouteIndex decodeRoutes(byte[] encryptedRouteInput, int dexCount) {
    // dexCount must be 1..65535; for example, 0 or 70000 is rejected before any decryption.
    if (encryptedRouteInput == null || dexCount < 1 || dexCount > 65535) {
      throw new SecurityException("invalid DEX route input");
    }
    byte[] plaintext = nativeDecryptRoutes(encryptedRouteInput, dexCount);
    if (plaintext == null) {
      throw new SecurityException("DEX route authentication failed");
    }
    try {
      return DexRouteIndex.parse(ByteBuffer.wrap(plaintext), dexCount);
    } catch (IllegalArgumentException invalidRoutes) {
      // A parse error is rewrapped, so callers see a SecurityException with the
      // IllegalArgumentException kept as its cause.
      throw new SecurityException("invalid authenticated DEX routes", invalidRoutes);
    } finally {
      Arrays.fill(plaintext, (byte) 0);
    }
  }

  public static byte[] nativeDecryptRoutes(byte[] encryptedRouteInput, int dexCount) {
    return app.protect.FileSealer.open(4, encryptedRouteInput, dexCount, "dex-routes-v1");
  }
}
