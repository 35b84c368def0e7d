/*
 * Maps PreferenceMarker onto SentinelRuntime and FileSealer. Name tokens use scope 1, and values
 * are sealed under scope 2 with prefsName, token and purpose bound in that order.
 */
package app.protect;

import com.garrilio.shield.SentinelRuntime;

/**
 * Name tokens and AES-GCM seals for SecurePreferences. Everything but the plaintext is bound to
 * each seal.
 */
public final class PreferencesSealer implements PreferenceMarker {
  private static final int PREFS_NAME_SCOPE = 1;
  private static final int PREFS_VALUE_SCOPE = 2;

  @Override public String nameToken(String name, String purpose) {
    return SentinelRuntime.nativeLocalDataNameToken(PREFS_NAME_SCOPE, purpose, name);
  }

  @Override public byte[] sealPreferences(String prefsName, String token, String purpose,
      long counter, byte[] plain) {
    // The order prefsName, token, purpose is part of the associated data, so openPreferences must
    // pass them in the same order.
    return FileSealer.seal(PREFS_VALUE_SCOPE, plain, counter, prefsName, token, purpose);
  }

  @Override public byte[] openPreferences(String prefsName, String token, String purpose,
      long counter, byte[] sealed) {
    return FileSealer.open(PREFS_VALUE_SCOPE, sealed, counter, prefsName, token, purpose);
  }
}
