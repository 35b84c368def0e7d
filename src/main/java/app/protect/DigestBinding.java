package app.protect;

/** Version and digest bytes returned by store recovery. */
public final class DigestBinding {
  /**
   * LocalDataBridge accepts only version 1 while a migration journal exists.
   */
  public final long version;
  public final byte[] digest;

  public DigestBinding(long version, byte[] digest) {
    this.version = version;
    this.digest = digest;
  }
}
