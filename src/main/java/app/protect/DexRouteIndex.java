package app.protect;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Class names and the DEX ordinals to try for each. The plaintext routes are big-endian: an int
 * entry count, then per entry an unsigned short name length, the UTF-8 class name, an unsigned
 * short ordinal count and that many unsigned short ordinals.
 */
public final class DexRouteIndex {
  private static final int[] UNROUTED = new int[0];

  private final int count;
  private final HashMap<String, int[]> routes;

  private DexRouteIndex(int count, HashMap<String, int[]> routes) {
    this.count = count;
    this.routes = routes;
  }

  /**
   * @throws IllegalArgumentException when the input is malformed, names an ordinal outside
   *     dexCount, repeats a class or an ordinal of one class, or has trailing bytes
   */
  public static DexRouteIndex parse(ByteBuffer input, int dexCount) {
    try {
      int entries = input.getInt();
      if (entries < 0) throw new IllegalArgumentException("negative route count");
      HashMap<String, int[]> routes = new HashMap<>();
      for (int entry = 0; entry < entries; entry++) {
        byte[] name = new byte[Short.toUnsignedInt(input.getShort())];
        input.get(name);
        CharBuffer className = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(name));
        int[] ordinals = new int[Short.toUnsignedInt(input.getShort())];
        for (int index = 0; index < ordinals.length; index++) {
          ordinals[index] = Short.toUnsignedInt(input.getShort());
          if (ordinals[index] >= dexCount) {
            throw new IllegalArgumentException("DEX ordinal out of range");
          }
        }
        if (name.length == 0 || ordinals.length == 0
            || Arrays.stream(ordinals).distinct().count() != ordinals.length
            || routes.put(className.toString(), ordinals) != null) {
          throw new IllegalArgumentException("empty or duplicate route");
        }
      }
      if (input.hasRemaining()) throw new IllegalArgumentException("trailing route bytes");
      return new DexRouteIndex(dexCount, routes);
    } catch (BufferUnderflowException | CharacterCodingException malformed) {
      throw new IllegalArgumentException("truncated or malformed routes", malformed);
    }
  }

  /** The number of DEX files, so every ordinal lies below it. */
  public int getCount() {
    return count;
  }

  /** @return the ordinals to try in order; empty for an unrouted class */
  public int[] findOrdinals(String className) {
    int[] ordinals = routes.get(className);
    return ordinals == null ? UNROUTED : ordinals.clone();
  }
}
