/*
 * Exercises SharedPreferences obtained from LocalDataBridge. Each value type must survive commit,
 * apply and a reload through MODE_MULTI_PROCESS, and the change listener must hear keys in a fixed
 * order. Stock XML preferences are migrated on first open, with directories left at their file
 * paths, and a plain file reappearing there is refused. Altered .ihp data, an empty name and a
 * world-readable mode are refused as well.
 */
package com.garrilio.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private SharedPreferences open(String name, int mode) {
    return LocalDataBridge.getSharedPreferences(context, name, mode);
  }

  @Test public void valuesOfEachTypeSurviveCommitApplyAndReload() {
    SharedPreferences prefs = open("settings", Context.MODE_PRIVATE);
    List<String> heard = new ArrayList<>();
    // Records every key the listener is told about, in order, to check the order of notifications.
    prefs.registerOnSharedPreferenceChangeListener((changed, key) -> heard.add(key));
    Set<String> tags = new HashSet<>(Arrays.asList("x", "y"));
    assertTrue(prefs.edit().putString("s", "text").putStringSet("set", tags).putInt("i", 7)
        .putLong("l", 1L << 40).putFloat("f", 1.5f).putBoolean("b", true).commit());
    // Put and remove are queued in one apply; the reload below expects to see both.
    prefs.edit().putString("s", "applied").remove("i").apply();

    // MODE_MULTI_PROCESS makes the reopened instance reload from storage instead of reusing cached
    // values.
    SharedPreferences reloaded = open("settings", Context.MODE_MULTI_PROCESS);
    assertEquals("applied", reloaded.getString("s", null));
    assertEquals(tags, reloaded.getStringSet("set", null));
    assertFalse(reloaded.contains("i"));
    assertEquals(1L << 40, reloaded.getLong("l", 0));
    assertEquals(1.5f, reloaded.getFloat("f", 0), 0);
    assertTrue(reloaded.getBoolean("b", false));
    // The first six keys are the commit's keys in sorted order, not in the order they were put,
    // and "i" and "s" come from the apply, the removal included.
    assertEquals(Arrays.asList("b", "f", "i", "l", "s", "set", "i", "s"), heard);
    reloaded.edit().clear().commit();
    assertTrue(open("settings", Context.MODE_MULTI_PROCESS).getAll().isEmpty());
  }

  @Test public void stockPreferencesAreMigratedAndTheirFileGuarded() throws Exception {
    // The stock implementation writes shared_prefs/legacy.xml, which the bridge is expected to
    // migrate.
    assertTrue(context.getSharedPreferences("legacy", Context.MODE_PRIVATE).edit()
        .putString("user", "ada").putInt("launches", 3).commit());
    File xml = new File(new File(context.getDataDir(), "shared_prefs"), "legacy.xml");
    assertTrue(xml.isFile());

    SharedPreferences prefs = open("legacy", Context.MODE_PRIVATE);
    assertEquals("ada", prefs.getString("user", null));
    assertEquals(3, prefs.getInt("launches", 0));
    // Directories now sit at the .xml and .bak paths, so no file can be created at either path
    // while they remain.
    assertTrue(xml.isDirectory());
    assertTrue(new File(xml.getPath() + ".bak").isDirectory());

    // Removes the guard and writes a stock XML file in its place; the next read through the
    // already-open prefs must be refused.
    for (File guard : xml.listFiles()) Files.delete(guard.toPath());
    Files.delete(xml.toPath());
    Files.write(xml.toPath(), "<map />".getBytes());
    assertThrows(SecurityException.class, () -> prefs.getString("user", null));
  }

  @Test public void tamperedProtectedDataIsRefusedOnReload() throws Exception {
    SharedPreferences prefs = open("tampered", Context.MODE_PRIVATE);
    prefs.edit().putString("k", "v").commit();
    File directory = context.getDir("garrilio-local-data", Context.MODE_PRIVATE);
    for (File file : directory.listFiles((dir, name) -> name.endsWith(".ihp"))) {
      try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
        // Flips the low bit of the last byte of every .ihp file, so reopening for a reload must
        // fail.
        data.seek(data.length() - 1);
        int last = data.read();
        data.seek(data.length() - 1);
        data.write(last ^ 1);
      }
    }
    assertThrows(SecurityException.class, () -> open("tampered", Context.MODE_MULTI_PROCESS));
  }

  @Test public void invalidNamesAndModesAreRefused() {
    // An empty name and a world-readable mode are both refused with SecurityException.
    assertThrows(SecurityException.class, () -> open("", Context.MODE_PRIVATE));
    assertThrows(SecurityException.class, () -> open("x", Context.MODE_WORLD_READABLE));
  }
}
