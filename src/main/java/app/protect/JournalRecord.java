package app.protect;

/** Migration journal state and digest. */
public final class JournalRecord {
  public final int state;
  public final byte[] digest;

  /**
   * Parameters are digest first, then state: the reverse of the field order.
   */
  public JournalRecord(byte[] digest, int state) {
    this.state = state;
    this.digest = digest;
  }
}
