package app.protect;

/** Preferences migration journal: phase, bound generation and digest of the migrated values. */
public final class SealedRecord {
  public final byte kind;
  public final long length;
  public final byte[] payload;

  public SealedRecord(byte kind, long length, byte[] payload) {
    this.kind = kind;
    this.length = length;
    this.payload = payload;
  }
}
