package app.protect;

/** Position of one sealed chunk in a container. */
public final class ChunkRecord {
  /** The chunk index, used as the seal counter. */
  public final long nonce;
  /** Plaintext length of the chunk. */
  public final int plainLength;
  public final long fileOffset;
  /** Length of the sealed bytes in the file. */
  public final int sealedLength;

  public ChunkRecord(long nonce, int plainLength, long fileOffset, int sealedLength) {
    this.nonce = nonce;
    this.plainLength = plainLength;
    this.fileOffset = fileOffset;
    this.sealedLength = sealedLength;
  }
}
