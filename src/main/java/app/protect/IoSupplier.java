package app.protect;

import java.io.IOException;

/** Work that SecurePreferences.withFileLock runs while it holds the file lock. */
@FunctionalInterface
public interface IoSupplier {
  Object supply() throws IOException;
}
