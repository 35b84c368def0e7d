/*
 * Couples a ReentrantLock with a file lock, which Java makes visible across processes, so one
 * close call undoes both thread-level and process-level locking.
 */
package app.protect;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/** Releases a file lock, its channel and file, then the thread lock, at most once. */
public final class FileLockHandle implements AutoCloseable {
  public final ReentrantLock threadLock;
  public final RandomAccessFile lockFile;
  public final FileChannel lockChannel;
  public final FileLock fileLock;
  public boolean open = true;

  public FileLockHandle(ReentrantLock threadLock, RandomAccessFile lockFile,
      FileChannel lockChannel, FileLock fileLock) {
    this.threadLock = threadLock;
    this.lockFile = lockFile;
    this.lockChannel = lockChannel;
    this.fileLock = fileLock;
  }

  @Override public final void close() {
    try {
      // The flag is cleared before any release, so a close that failed part way is not retried by
      // a later call.
      if (!open) return;
      open = false;
      // Each release sits in the finally of the one before it, so the thread lock is always
      // unlocked; an exception from a later step replaces an earlier one.
      try {
        fileLock.close();
      } finally {
        try {
          lockChannel.close();
        } finally {
          try {
            lockFile.close();
          } finally {
            threadLock.unlock();
          }
        }
      }
    } catch (IOException error) {
      // The IOException leaves unchecked, so close declares no checked exception yet still
      // delivers the original IOException.
      throw sneakyThrow(error);
    }
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
