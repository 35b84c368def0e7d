package app.protect;

/** The sealer type that SecurePreferences is handed; PreferencesSealer is its implementation. */
public interface PreferenceMarker {
}
