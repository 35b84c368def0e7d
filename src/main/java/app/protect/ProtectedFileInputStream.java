/*
 * Streams the plaintext of a committed container by opening one sealed chunk at a time through
 * ProtectedFileState.readChunk, so only the current chunk is held in memory. The superclass is
 * opened on the same file, but the chunk bytes come from the state's own handle. Every read and
 * skip goes through fill(), which wipes the used-up chunk before it replaces it.
 */
package app.protect;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/** Reads the plaintext of a committed container chunk by chunk. */
public final class ProtectedFileInputStream extends FileInputStream {
  private final ProtectedFileState state;
  private byte[] chunk = new byte[0];
  private int position;
  private int nextChunk;

  public ProtectedFileInputStream(ProtectedFileState state) throws IOException {
    super(state.source);
    this.state = state;
  }

  /** @return whether plaintext is left, opening the next chunk when the current one is used up */
  private boolean fill() throws IOException {
    // This is a loop rather than an if, so a chunk with zero plaintext length is passed over
    // instead of ending the stream early.
    while (position == chunk.length) {
      // nextChunk equal to the chunk count means every chunk has been read, which is the end of
      // the stream.
      if (nextChunk == state.chunks.size()) return false;
      state.store.sealer.wipeFile(chunk);
      chunk = state.readChunk(nextChunk++);
      position = 0;
    }
    return true;
  }

  @Override public int read() throws IOException {
    return fill() ? chunk[position++] & 0xff : -1;
  }

  @Override public int read(byte[] buffer) throws IOException {
    return read(buffer, 0, buffer.length);
  }

  @Override public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    if (!fill()) return -1;
    // A call returns at most the rest of the current chunk and never crosses a chunk boundary;
    // callers loop to get more.
    int count = Math.min(length, chunk.length - position);
    System.arraycopy(chunk, position, buffer, offset, count);
    position += count;
    return count;
  }

  @Override public byte[] readAllBytes() throws IOException {
    // Integer.MAX_VALUE as the limit means reading continues until fill() runs out of chunks.
    return readNBytes(Integer.MAX_VALUE);
  }

  @Override public byte[] readNBytes(int length) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    while (out.size() < length && fill()) {
      int count = Math.min(length - out.size(), chunk.length - position);
      out.write(chunk, position, count);
      position += count;
    }
    return out.toByteArray();
  }

  @Override public long skip(long count) throws IOException {
    long skipped = 0;
    while (skipped < count && fill()) {
      int step = (int) Math.min(count - skipped, chunk.length - position);
      position += step;
      skipped += step;
    }
    return skipped;
  }

  @Override public int available() {
    // Counts only the bytes left in the chunk that is open now, so it is 0 before the first read,
    // not the remaining file length.
    return chunk.length - position;
  }

  @Override public void close() throws IOException {
    try {
      // The chunk wipe and the state close run first; finally still closes the superclass
      // descriptor if either of them throws.
      state.store.sealer.wipeFile(chunk);
      state.close();
    } finally {
      super.close();
    }
  }
}
