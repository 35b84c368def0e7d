package app.protect;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

/** A verified container: its generation, chunk index and whole-file digest, and an open handle. */
public final class ProtectedFileState implements Closeable {
  public final SealedFileStore store;
  public final File source;
  /** Null once closed, or when the container was opened without keeping it open. */
  public RandomAccessFile handle;
  public final long sequence;
  public final long plainLength;
  public final ArrayList<ChunkRecord> chunks;
  /** Whole-file digest; zeroed by close(). */
  public final byte[] digest;

  public ProtectedFileState(SealedFileStore store, File source, RandomAccessFile handle,
      long sequence, long plainLength, ArrayList<ChunkRecord> chunks, byte[] digest) {
    this.store = store;
    this.source = source;
    this.handle = handle;
    this.sequence = sequence;
    this.plainLength = plainLength;
    this.chunks = chunks;
    this.digest = digest;
  }

  /** Opens chunk index as the store sealed it under this generation, checking its length. */
  public byte[] readChunk(int index) throws IOException {
    ChunkRecord chunk = chunks.get(index);
    byte[] sealed = new byte[chunk.sealedLength];
    handle.seek(chunk.fileOffset);
    handle.readFully(sealed);
    byte[] plain = store.sealer.openFile(
        store.storeName + ":" + sequence, "file-chunk-v1", chunk.nonce, sealed);
    if (plain == null || plain.length != chunk.plainLength) {
      if (plain != null) store.sealer.wipeFile(plain);
      throw new SecurityException("protected file chunk authentication failed");
    }
    return plain;
  }

  /** Releases the handle and wipes the digest; a second call does nothing more. */
  @Override public void close() throws IOException {
    Arrays.fill(digest, (byte) 0);
    RandomAccessFile open = handle;
    handle = null;
    if (open != null) open.close();
  }
}
