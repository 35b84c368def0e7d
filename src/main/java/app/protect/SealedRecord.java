package app.protect;

/** Preferences migration journal: phase, bound generation and digest of the migrated values. */
public final class SealedRecord {
  public final byte phase;
  public final long generation;
  public final byte[] digest;

  public SealedRecord(byte phase, long generation, byte[] digest) {
    this.phase = phase;
    this.generation = generation;
    this.digest = digest;
  }
}
