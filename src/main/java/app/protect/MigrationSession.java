package app.protect;

import java.io.File;

/**
 * Holds a store, its lock and the related file state together.
 */
public final class MigrationSession {
  public final SealedFileStore store;
  /**
   * Its close must run on the thread that acquired the handle's thread lock.
   */
  public final FileLockHandle lock;
  public final long timestamp;
  public final ProtectedFileState source;
  public final File file;
  public long offset;
  public int retries;

  public MigrationSession(SealedFileStore store, FileLockHandle lock, long timestamp,
      ProtectedFileState source, File file) {
    this.store = store;
    this.lock = lock;
    this.timestamp = timestamp;
    this.source = source;
    this.file = file;
  }
}
