/*
 * Buffers SharedPreferences edits under the editor's own lock and passes them to SecurePreferences
 * as one batch. Each put checks the key and stores the value in changes; a null value or remove()
 * records removedMarker, and clear() only sets a flag. submit() snapshots and resets both under
 * the lock, then calls preferences.commit or apply outside it. Any later edit on this editor
 * therefore starts a fresh batch.
 */
package app.protect;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Set;

/** Collects edits and hands them to SecurePreferences; remove() records removedMarker. */
public final class ProtectedPrefsEditor implements SharedPreferences.Editor {
  private final SecurePreferences preferences;
  private final HashMap changes = new HashMap();
  private boolean clearRequested;

  public ProtectedPrefsEditor(SecurePreferences preferences) {
    this.preferences = preferences;
  }

  private synchronized SharedPreferences.Editor put(String key, Object value) {
    SecurePreferences.checkKey(key);
    // Like the stock editor, a null value removes the key.
    changes.put(key, value == null ? SecurePreferences.removedMarker : value);
    return this;
  }

  @Override public SharedPreferences.Editor putString(String key, String value) {
    return put(key, value);
  }

  @Override public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
    // A null set removes the key; otherwise the set returned by copyStringSet is what gets
    // recorded.
    return put(key, values == null ? null : SecurePreferences.copyStringSet(values));
  }

  @Override public SharedPreferences.Editor putInt(String key, int value) {
    return put(key, value);
  }

  @Override public SharedPreferences.Editor putLong(String key, long value) {
    return put(key, value);
  }

  @Override public SharedPreferences.Editor putFloat(String key, float value) {
    return put(key, value);
  }

  @Override public SharedPreferences.Editor putBoolean(String key, boolean value) {
    return put(key, value);
  }

  @Override public SharedPreferences.Editor remove(String key) {
    return put(key, null);
  }

  @Override public synchronized SharedPreferences.Editor clear() {
    clearRequested = true;
    return this;
  }

  /** Waits for the write; a failure is thrown as SecurityException. */
  @Override public boolean commit() {
    submit(true);
    // This returns true every time commit returns; a failure shows up only as the thrown
    // exception, never as false.
    return true;
  }

  @Override public void apply() {
    submit(false);
  }

  private void submit(boolean wait) {
    HashMap edits;
    boolean clear;
    synchronized (this) {
      // Copying the map lets changes be cleared for the next batch without touching the edits
      // being submitted.
      edits = new HashMap(changes);
      clear = clearRequested;
      changes.clear();
      clearRequested = false;
    }
    // The preferences call runs outside the synchronized block, so a slow commit does not block
    // other puts on this editor.
    if (wait) {
      preferences.commit(clear, edits);
    } else {
      preferences.apply(clear, edits);
    }
  }
}
