/*
 * Plain JUnit checks, without Robolectric, of two native SentinelRuntime entry points. The name
 * token must be 64 lowercase hex characters, the same on every call, and different when the scope,
 * the purpose, the input or the split between them changes. Installing a guard returns 1 after
 * replacing a plaintext file, whose bytes move to a .ifq quarantine beside the staging folder; it
 * returns 2 when nothing was there and 0 when the target is already a directory.
 */
package com.garrilio.shield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SentinelRuntimeTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  @Test public void tokenIsStableAndDiffersAcrossScopePurposeAndInput() {
    String token = SentinelRuntime.nativeLocalDataNameToken(1, "purpose", "input");
    // 64 hex characters encode 32 bytes.
    assertTrue(token.matches("[0-9a-f]{64}"));
    assertEquals(token, SentinelRuntime.nativeLocalDataNameToken(1, "purpose", "input"));
    assertNotEquals(token, SentinelRuntime.nativeLocalDataNameToken(2, "purpose", "input"));
    assertNotEquals(token, SentinelRuntime.nativeLocalDataNameToken(1, "other", "input"));
    assertNotEquals(token, SentinelRuntime.nativeLocalDataNameToken(1, "purpose", "other"));
    // The boundary between purpose and input is part of the token.
    assertNotEquals(SentinelRuntime.nativeLocalDataNameToken(1, "ab", "c"),
        SentinelRuntime.nativeLocalDataNameToken(1, "a", "bc"));
  }

  @Test public void guardReplacesPlaintextWhichGoesToItsQuarantine() throws Exception {
    File target = folder.newFile("notes.txt");
    Files.write(target.toPath(), "plain".getBytes());
    // The staging folder already holds the file "guard" that should end up at the target path.
    File staging = folder.newFolder("token.ifx");
    assertTrue(new File(staging, "guard").createNewFile());

    // After it runs, the staging folder stands at the target path and the staging path is gone.
    assertEquals(1, SentinelRuntime.nativeInstallLocalDataGuard(target.getPath(), staging.getPath()));
    assertTrue(new File(target, "guard").isFile());
    assertTrue(!staging.exists());
    // The quarantine shares the staging folder's stem, token, with the .ifq suffix, in the same
    // parent folder.
    assertArrayEquals("plain".getBytes(), Files.readAllBytes(folder.getRoot().toPath().resolve("token.ifq")));
  }

  @Test public void guardInstallOverNothingOrOverADirectory() throws Exception {
    File staging = folder.newFolder("token.ihx");
    File absent = new File(folder.getRoot(), "absent.xml");
    File directory = folder.newFolder("taken.xml");
    // A target that is already a directory is left alone and reported as 0.
    assertEquals(0, SentinelRuntime.nativeInstallLocalDataGuard(directory.getPath(), staging.getPath()));
    // An absent target gets the guard installed, reported as 2, and afterwards is a directory, so
    // a repeat call returns 0.
    assertEquals(2, SentinelRuntime.nativeInstallLocalDataGuard(absent.getPath(), staging.getPath()));
    assertTrue(absent.isDirectory());
    assertEquals(0, SentinelRuntime.nativeInstallLocalDataGuard(absent.getPath(), staging.getPath()));
  }
}
