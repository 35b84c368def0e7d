package app.protect;

/** The sealer that SecurePreferences is handed; PreferencesSealer is its implementation. */
public interface PreferenceMarker {
  /** @return 64 lowercase hex characters naming purpose for the preferences name */
  String nameToken(String name, String purpose);

  byte[] sealPreferences(String prefsName, String token, String purpose, long counter,
      byte[] plain);

  /** @return the plaintext, or null when authentication fails */
  byte[] openPreferences(String prefsName, String token, String purpose, long counter,
      byte[] sealed);
}
