package app.protect;

/** Position of one sealed chunk in a container. */
public final class ChunkRecord {
  /** The chunk index, used as the seal counter. */
  public final long nonce;
  /** Plaintext length of the chunk. */
  public final int sealedLength;
  public final long fileOffset;
  /** Length of the sealed bytes in the file. */
  public final int rawLength;

  public ChunkRecord(long nonce, int sealedLength, long fileOffset, int rawLength) {
    this.nonce = nonce;
    this.sealedLength = sealedLength;
    this.fileOffset = fileOffset;
    this.rawLength = rawLength;
  }
}
