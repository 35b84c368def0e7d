package app.protect;

import java.util.Map;

/** One verified preferences generation: its values and the digest of its data file. */
public final class ProtectedMetadata {
  public final long generation;
  public final Map values;
  public final byte[] digest;

  public ProtectedMetadata(long generation, Map values, byte[] digest) {
    this.generation = generation;
    this.values = values;
    this.digest = digest;
  }
}
