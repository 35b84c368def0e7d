/*
 * Writes a new container generation into the migration session's file and commits it on close. The
 * constructor writes a header record of magic, format version, generation and chunk size, followed
 * by the same fields sealed. When the session has a source state, the constructor then re-seals
 * that plaintext so later writes append to it. write() buffers into a DATA_CHUNK_BYTES array and
 * seals each full chunk as a type-1 record. close() seals the last partial chunk and a type-2
 * footer, syncs, and hands the session to store.commit. Every container byte before the footer
 * goes through raw() into the SHA-256 digest that the footer carries.
 */
package app.protect;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Writes the next generation's container to the session's staging file: header, sealed 64 KiB
 * chunks, then the footer with the totals and the digest of every byte before it. close() commits
 * it and releases the session's lock.
 */
public final class ProtectedFileOutputStream extends FileOutputStream {
  private final MigrationSession session;
  private final Sealer sealer;
  private final String storeName;
  private final MessageDigest digest;
  private final byte[] chunk = new byte[SealedFileStore.DATA_CHUNK_BYTES];
  private int buffered;
  private boolean closed;

  public ProtectedFileOutputStream(MigrationSession session) throws IOException {
    super(session.file);
    this.session = session;
    this.sealer = session.store.sealer;
    this.storeName = session.store.storeName;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException cause) {
      throw new AssertionError(cause);
    }
    try {
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      DataOutputStream fields = new DataOutputStream(header);
      writeIdentity(fields);
      fields.writeInt(SealedFileStore.DATA_CHUNK_BYTES);
      // This is a snapshot of the plain fields, and seal() wipes it. The stream keeps its own
      // bytes, to which the sealed length and the sealed copy are appended next.
      byte[] plainHeader = header.toByteArray();
      // The header seal binds the store name and uses the generation as its counter, so it opens
      // only under that same store name and generation.
      byte[] sealedHeader = seal(storeName, "file-header-v1", session.generation, plainHeader);
      fields.writeInt(sealedHeader.length);
      fields.write(sealedHeader);
      // The whole header (plain fields, sealed length and sealed copy) goes through raw() so the
      // footer digest covers it.
      raw(header.toByteArray());
      if (session.source != null) {
        // Append: the committed plaintext comes first.
        for (int index = 0; index < session.source.chunks.size(); index++) {
          // Each source chunk is opened and written back through write(), so it is re-chunked and
          // re-sealed under the new generation; the plaintext copy is wiped straight after.
          byte[] plain = session.source.readChunk(index);
          write(plain, 0, plain.length);
          sealer.wipeFile(plain);
        }
        session.source.close();
      }
    } catch (Throwable failure) {
      try {
        if (session.source != null) session.source.close();
        super.close();
      } finally {
        session.lock.close();
      }
      throw failure;
    }
  }

  private void writeIdentity(DataOutputStream out) throws IOException {
    out.write(SealedFileStore.CONTAINER_MAGIC);
    out.writeInt(SealedFileStore.FORMAT_VERSION);
    out.writeLong(session.generation);
  }

  private byte[] seal(String context, String purpose, long counter, byte[] plain) {
    byte[] sealed = sealer.sealFile(context, purpose, counter, plain);
    // The input is wiped once sealFile returns, whether it was the header copy, a chunk copy or
    // the footer bytes.
    sealer.wipeFile(plain);
    if (sealed == null) throw new SecurityException("protected file seal failed");
    return sealed;
  }

  /** Writes container bytes, adding them to the footer digest. */
  private void raw(byte[] bytes) throws IOException {
    digest.update(bytes);
    super.write(bytes, 0, bytes.length);
  }

  private void flushChunk() throws IOException {
    if (buffered == 0) return;
    // The context joins the store name and the generation, and the running chunk count is the
    // counter, which ties each chunk's seal to its generation and position. Only the buffered
    // bytes are copied out for sealing.
    byte[] sealed = seal(storeName + ":" + session.generation, "file-chunk-v1", session.chunkCount,
        Arrays.copyOf(chunk, buffered));
    // The record is 1 type byte, an 8-byte index, a 4-byte plain length and a 4-byte sealed
    // length, which is 17 bytes before the sealed bytes.
    ByteArrayOutputStream record = new ByteArrayOutputStream(sealed.length + 17);
    DataOutputStream out = new DataOutputStream(record);
    out.writeByte(1);
    out.writeLong(session.chunkCount);
    out.writeInt(buffered);
    out.writeInt(sealed.length);
    out.write(sealed);
    raw(record.toByteArray());
    // offset counts plaintext bytes, not file bytes; close() writes it into the footer as the
    // total.
    session.offset += buffered;
    session.chunkCount++;
    buffered = 0;
  }

  @Override public void write(int value) throws IOException {
    write(new byte[] {(byte) value}, 0, 1);
  }

  @Override public void write(byte[] bytes) throws IOException {
    write(bytes, 0, bytes.length);
  }

  @Override public void write(byte[] bytes, int offset, int length) throws IOException {
    if (closed) throw new IOException("protected file output is closed");
    // A bad range throws IndexOutOfBoundsException before anything is buffered.
    Objects.checkFromIndexSize(offset, length, bytes.length);
    while (length > 0) {
      // E.g. with a chunk size of 65,536, 65,000 bytes buffered and 1,000 to write, 536 fill and
      // flush the chunk, then the other 464 start the next one.
      int count = Math.min(length, SealedFileStore.DATA_CHUNK_BYTES - buffered);
      System.arraycopy(bytes, offset, chunk, buffered, count);
      buffered += count;
      offset += count;
      length -= count;
      if (buffered == SealedFileStore.DATA_CHUNK_BYTES) flushChunk();
    }
  }

  /** Removes the staging file without committing it and releases the lock. */
  public void abort() throws IOException {
    // The closed flag stops a commit after abort and an abort after close.
    if (closed) return;
    closed = true;
    // The buffered plaintext is zeroed instead of being sealed.
    Arrays.fill(chunk, (byte) 0);
    try {
      super.close();
      // The staging file is removed only after its descriptor has been closed.
      SealedFileStore.removeFile(session.file);
    } finally {
      session.lock.close();
    }
  }

  /** Finishes the container, commits it and releases the lock, all on this thread. */
  @Override public void close() throws IOException {
    if (closed) return;
    closed = true;
    try {
      // The last partial chunk is sealed first so that offset and chunkCount are final for the
      // footer. An empty buffer writes no record, so a stream with no data gets a footer with both
      // counts at 0.
      flushChunk();
      Arrays.fill(chunk, (byte) 0);
      ByteArrayOutputStream footer = new ByteArrayOutputStream();
      DataOutputStream fields = new DataOutputStream(footer);
      writeIdentity(fields);
      fields.writeLong(session.offset);
      fields.writeLong(session.chunkCount);
      // digest() finishes over every header and chunk record byte; the footer record is not part
      // of it.
      fields.write(digest.digest());
      byte[] sealedFooter = seal(storeName, "file-footer-v1", session.generation,
          footer.toByteArray());
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The type-2 record carries offset and chunkCount in the clear as well as inside the sealed
      // footer.
      out.writeByte(2);
      out.writeLong(session.offset);
      out.writeLong(session.chunkCount);
      out.writeInt(sealedFooter.length);
      out.write(sealedFooter);
      // This write bypasses raw(), since the digest is already final.
      super.write(bytes.toByteArray(), 0, bytes.size());
      // The data is synced and the descriptor closed before commit, so the store only takes over a
      // complete file that has reached the disk.
      getFD().sync();
      super.close();
      session.store.commit(session);
    } finally {
      // This second super.close() covers failures that happen before the first one, and the
      // session lock is released even when commit throws.
      try {
        super.close();
      } finally {
        session.lock.close();
      }
    }
  }
}
