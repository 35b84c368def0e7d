/*
 * Only offset and chunkCount can change after construction; both start at zero and are left for
 * users of the session to advance.
 */
package app.protect;

import java.io.File;

/**
 * Holds a store, its lock and the related file state together.
 */
public final class MigrationSession {
  public final SealedFileStore store;
  public final FileLockHandle lock;
  public final long generation;
  public final ProtectedFileState source;
  public final File file;
  public long offset;
  public int chunkCount;

  public MigrationSession(SealedFileStore store, FileLockHandle lock, long generation,
      ProtectedFileState source, File file) {
    this.store = store;
    this.lock = lock;
    this.generation = generation;
    this.source = source;
    this.file = file;
  }
}
