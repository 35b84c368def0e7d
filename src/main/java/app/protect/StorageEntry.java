package app.protect;

import java.io.File;

/** A data and anchor file pair; metadata is null when the pair is missing or fails to verify. */
public final class StorageEntry {
  public final File dataFile;
  public final File anchorFile;
  /** True when either file of the pair exists. */
  public final boolean present;
  public final ProtectedMetadata metadata;

  public StorageEntry(File dataFile, File anchorFile, boolean present,
      ProtectedMetadata metadata) {
    this.dataFile = dataFile;
    this.anchorFile = anchorFile;
    this.present = present;
    this.metadata = metadata;
  }
}
