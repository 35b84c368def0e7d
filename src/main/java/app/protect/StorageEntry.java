package app.protect;

import java.io.File;

/** A data and anchor file pair; metadata is null when the pair is missing or fails to verify. */
public final class StorageEntry {
  public final File primaryFile;
  public final File backupFile;
  /** True when either file of the pair exists. */
  public final boolean encrypted;
  public final ProtectedMetadata metadata;

  public StorageEntry(File primaryFile, File backupFile, boolean encrypted,
      ProtectedMetadata metadata) {
    this.primaryFile = primaryFile;
    this.backupFile = backupFile;
    this.encrypted = encrypted;
    this.metadata = metadata;
  }
}
