/*
 * Writes and reads app files through LocalDataBridge, which keeps them in the app's
 * garrilio-local-data directory, and checks its behavior. Files round-trip, MODE_APPEND extends a
 * file while MODE_PRIVATE replaces it, and a plaintext file left in filesDir is migrated on its
 * first read. A late migration copy must not overwrite content written after it, and bad modes,
 * names and altered containers are refused. The race test takes the store's own per-file lock from
 * SealedFileStore.LOCK_REGISTRY, using the key the store is expected to derive from a name token,
 * to force one interleaving.
 */
package com.garrilio.shield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import app.protect.SealedFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private void write(String name, int mode, byte[] bytes) throws IOException {
    // Try-with-resources closes the stream even when the write throws, so each test step works on
    // a closed file.
    try (FileOutputStream out = LocalDataBridge.openFileOutput(context, name, mode)) {
      out.write(bytes);
    }
  }

  private byte[] read(String name) throws IOException {
    try (FileInputStream in = LocalDataBridge.openFileInput(context, name)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1000];
      // Reads in 1,000-byte chunks until -1, so the 70,000-byte file takes at least 70 reads.
      for (int count; (count = in.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
      return bytes.toByteArray();
    }
  }

  private static byte[] bytes(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  @Test public void writtenFilesReadBackAndAppend() throws IOException {
    // The size exceeds 65,535, so no 16-bit length could describe this content.
    byte[] large = new byte[70_000];
    Arrays.fill(large, (byte) 'a');
    write("one.txt", Context.MODE_PRIVATE, large);
    write("two.txt", Context.MODE_PRIVATE, bytes("second"));
    assertArrayEquals(large, read("one.txt"));
    assertArrayEquals(bytes("second"), read("two.txt"));

    write("one.txt", Context.MODE_APPEND, bytes("tail"));
    byte[] appended = read("one.txt");
    // The appended file is the 70,000 original bytes followed by the 4 bytes of "tail", 70,004 in
    // all.
    assertArrayEquals(large, Arrays.copyOf(appended, large.length));
    assertArrayEquals(bytes("tail"), Arrays.copyOfRange(appended, large.length, appended.length));
    // MODE_PRIVATE discards "second" instead of appending to it.
    write("two.txt", Context.MODE_PRIVATE, bytes("replaced"));
    assertArrayEquals(bytes("replaced"), read("two.txt"));
  }

  @Test public void legacyPlaintextIsMigratedOnFirstRead() throws IOException {
    File legacy = new File(context.getFilesDir(), "legacy.dat");
    // Written straight to filesDir, bypassing the bridge, as an unsealed legacy file.
    Files.write(legacy.toPath(), bytes("old plaintext"));
    assertArrayEquals(bytes("old plaintext"), read("legacy.dat"));
    // After migration the legacy path holds a directory, so a plaintext file can no longer be
    // written there; the second read must come from the migrated copy.
    assertTrue(legacy.isDirectory());
    assertArrayEquals(bytes("old plaintext"), read("legacy.dat"));
  }

  @Test public void lateMigrationCopyKeepsNewerContent() throws Exception {
    Files.write(new File(context.getFilesDir(), "race.txt").toPath(), bytes("stale"));
    // Scope 3 with the package name, a NUL separator and the file name reproduces the token behind
    // the store's lock file, and the lock key is that .ifl file's canonical path.
    String token = SentinelRuntime.nativeLocalDataNameToken(
        3, "app-private-file-name", context.getPackageName() + '\0' + "race.txt");
    ReentrantLock lock = SealedFileStore.LOCK_REGISTRY.computeIfAbsent(
        new File(context.getDir("garrilio-local-data", Context.MODE_PRIVATE), token + ".ifl")
            .getCanonicalPath(), ignored -> new ReentrantLock(true));
    // Held before the reader starts, so the reader's first lock attempt has to queue.
    lock.lock();
    Thread late = new Thread(() -> {
      try {
        read("race.txt");
      } catch (IOException | RuntimeException refused) {
        // The late reader may be refused; it must not overwrite what came after it.
      }
    });
    late.start();
    while (!lock.hasQueuedThread(late)) Thread.sleep(1);
    // The fair lock lets the late reader's first phase run, then serves this thread before its
    // copy.
    lock.unlock();
    // This thread queues while the reader runs its first phase, so fairness serves it before the
    // reader's second lock request.
    lock.lock();
    try {
      // Migration has not copied anything yet, so the stale plaintext is still what reads return.
      assertArrayEquals(bytes("stale"), read("race.txt"));
      write("race.txt", Context.MODE_PRIVATE, bytes("newer"));
    } finally {
      lock.unlock();
    }
    // Waits for the late reader to finish its copy or be refused before checking that "newer"
    // survived.
    late.join();
    assertArrayEquals(bytes("newer"), read("race.txt"));
  }

  @Test public void missingFileAndBadArgumentsAreRefused() {
    // A file that was never written is reported as missing, not as refused.
    assertThrows(FileNotFoundException.class, () -> read("absent.txt"));
    // A world-readable mode is refused, as are names with a separator and "..".
    assertThrows(SecurityException.class,
        () -> LocalDataBridge.openFileOutput(context, "x", Context.MODE_WORLD_READABLE));
    assertThrows(SecurityException.class,
        () -> LocalDataBridge.openFileOutput(context, "dir/x", Context.MODE_PRIVATE));
    assertThrows(SecurityException.class,
        () -> LocalDataBridge.openFileOutput(context, "..", Context.MODE_PRIVATE));
  }

  @Test public void tamperedContainerIsRefusedOnRead() throws IOException {
    write("secret.txt", Context.MODE_PRIVATE, bytes("sealed content"));
    File directory = context.getDir("garrilio-local-data", Context.MODE_PRIVATE);
    for (File container : directory.listFiles((dir, name) -> name.endsWith(".ihf"))) {
      try (RandomAccessFile file = new RandomAccessFile(container, "rw")) {
        // Flips the low bit of the byte at offset 40 in every .ihf container; at end of file read
        // returns -1 and 0xFE would be written instead.
        file.seek(40);
        int value = file.read();
        file.seek(40);
        file.write(value ^ 1);
      }
    }
    assertThrows(SecurityException.class, () -> read("secret.txt"));
  }
}
