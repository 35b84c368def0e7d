/*
 * Builds plaintext route tables (a class count, then each class's UTF-8 name and its dex
 * ordinals), seals them with FileSealer under the "dex-routes-v1" label bound to a dex count, and
 * checks how they are read back. DexRouteDecoder must decode authentic tables and throw
 * SecurityException when the table was altered, is read with another dex count, or holds an
 * out-of-range ordinal, while DexRouteIndex.parse throws IllegalArgumentException on malformed
 * plaintext. The last tests follow DexBootstrap.start, which puts a DexOwnerLoader between a stock
 * PathClassLoader and the loader it returns, and check that loading stays refused until the dex
 * files are prepared.
 */
package com.garrilio.shield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import app.protect.DexLoaderUtil;
import app.protect.DexOwnerLoader;
import app.protect.DexRouteIndex;
import app.protect.FileSealer;
import app.protect.SecureDexLoader;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DexRoutesTest {
  /** Routes in the plaintext format: count, then name and ordinals per class. */
  private static byte[] routes(Object... classesAndOrdinals) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(classesAndOrdinals.length / 2);
    for (int index = 0; index < classesAndOrdinals.length; index += 2) {
      byte[] name = ((String) classesAndOrdinals[index]).getBytes(StandardCharsets.UTF_8);
      int[] ordinals = (int[]) classesAndOrdinals[index + 1];
      // writeShort keeps only the low 16 bits, so a name or ordinal list longer than 65,535 would
      // be written with a wrapped length.
      out.writeShort(name.length);
      out.write(name);
      out.writeShort(ordinals.length);
      for (int ordinal : ordinals) out.writeShort(ordinal);
    }
    return bytes.toByteArray();
  }

  private static DexRouteIndex parse(byte[] plain, int dexCount) {
    return DexRouteIndex.parse(ByteBuffer.wrap(plain), dexCount);
  }

  private static byte[] sealRoutes(byte[] plain, int dexCount) {
    // The dex count is sealed with the payload, so decoding it against a different count is
    // refused rather than reinterpreted.
    return FileSealer.seal(4, plain, dexCount, "dex-routes-v1");
  }

  @Test public void authenticatedRoutesAreDecoded() throws IOException {
    // Three dex files allow ordinals 0 to 2, so both {2, 1} and {0} are in range.
    byte[] sealed = sealRoutes(routes("a.Main", new int[] {2, 1}, "a.Util", new int[] {0}), 3);
    DexRouteIndex index = DexRouteDecoder.decodeRoutes(sealed, 3);
    assertEquals(3, index.getCount());
    assertArrayEquals(new int[] {2, 1}, index.findOrdinals("a.Main"));
    // A class with no route yields an empty array, not null or an exception.
    assertArrayEquals(new int[0], index.findOrdinals("a.Unrouted"));
  }

  @Test public void tamperedOrRebasedRoutesAreRefused() throws IOException {
    byte[] sealed = sealRoutes(routes("a.Main", new int[] {1}), 2);
    // Authentic bytes sealed for two dex files still fail when the caller expects three.
    assertThrows(SecurityException.class, () -> DexRouteDecoder.decodeRoutes(sealed, 3));
    // Flipping the low bit of the final byte changes the sealed data, so even the matching count
    // of 2 must fail.
    sealed[sealed.length - 1] ^= 1;
    assertThrows(SecurityException.class, () -> DexRouteDecoder.decodeRoutes(sealed, 2));
    // These bytes are still the altered ones, so a count of 0 is refused on top of the damage.
    assertThrows(SecurityException.class, () -> DexRouteDecoder.decodeRoutes(sealed, 0));
    // The table is authentic, but ordinal 2 lies outside 0..1 for two dex files.
    byte[] outOfRange = sealRoutes(routes("a.Main", new int[] {2}), 2);
    assertThrows(SecurityException.class, () -> DexRouteDecoder.decodeRoutes(outOfRange, 2));
  }

  @Test public void malformedRoutesAreRejected() throws IOException {
    byte[] valid = routes("a.Main", new int[] {1});
    // One trailing zero byte, and a copy missing the low byte of the last ordinal.
    byte[] trailing = java.util.Arrays.copyOf(valid, valid.length + 1);
    byte[] truncated = java.util.Arrays.copyOf(valid, valid.length - 1);
    // The remaining cases are a class listed twice, an ordinal repeated within a class, a class
    // with no ordinals and an empty name; all are plaintext faults, so parse throws
    // IllegalArgumentException rather than SecurityException.
    for (byte[] bad : new byte[][] {trailing, truncated,
        routes("a.Main", new int[] {1}, "a.Main", new int[] {0}),
        routes("a.Main", new int[] {1, 1}), routes("a.Main", new int[0]),
        routes("", new int[] {0})}) {
      assertThrows(IllegalArgumentException.class, () -> parse(bad, 2));
    }
  }

  @Test public void theStartJoinsAStockLoaderToTheOwner() throws IOException {
    byte[] sealed = sealRoutes(routes("a.Main", new int[] {1}), 2);
    // An empty class path and a null parent give a loader that start accepts as stock.
    PathClassLoader stock = new PathClassLoader("", null);
    ClassLoader loader = DexBootstrap.start(
        stock, new String[0], null, sealed, new String[] {"base.dex", "routed.dex"});
    // The returned loader's parent is the owner, whose parent is the stock loader, so the chain is
    // returned loader to owner to stock.
    DexOwnerLoader owner = (DexOwnerLoader) loader.getParent();
    assertSame(loader, owner.resolvedLoader);
    assertSame(stock, owner.getParent());
    assertArrayEquals(new int[] {1}, owner.routes.findOrdinals("a.Main"));
    // A class absent from the routes is reported as not found rather than refused.
    assertThrows(ClassNotFoundException.class, () -> owner.findClass("a.Unrouted"));
  }

  @Test public void theStartRefusesALoaderThatIsNotStock() throws IOException {
    DexRouteIndex index = parse(routes("a.Main", new int[] {1}), 2);
    ClassLoader own = getClass().getClassLoader();
    // Neither null nor this test's own class loader counts as a stock path loader.
    assertFalse(DexLoaderUtil.isStockPathLoader(null, null, null, index));
    assertFalse(DexLoaderUtil.isStockPathLoader(own, null, null, index));
    byte[] sealed = sealRoutes(routes("a.Main", new int[] {1}), 2);
    assertThrows(SecurityException.class, () -> DexBootstrap.start(
        own, null, null, sealed, new String[] {"base.dex", "routed.dex"}));
  }

  @Test public void ownerRefusesClassesUntilPreparedAndOrdinalsOutOfRange() throws IOException {
    DexRouteIndex index = parse(routes("a.Main", new int[] {1}), 2);
    SecureDexLoader dexFiles = new SecureDexLoader(new String[] {"base.dex", "routed.dex"});
    // Built directly instead of through start, so the dex files are never prepared and a routed
    // class is refused with SecurityException instead of being loaded.
    DexOwnerLoader owner = new DexOwnerLoader("", getClass().getClassLoader(), index, dexFiles);
    assertThrows(SecurityException.class, () -> owner.findClass("a.Main"));
    // Index 2 is past the two dex names, and the loader has not been prepared either.
    assertThrows(SecurityException.class, () -> dexFiles.openDex(2));
  }
}
