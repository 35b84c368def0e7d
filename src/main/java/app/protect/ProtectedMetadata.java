package app.protect;

import java.util.Map;

/** One verified preferences generation: its values and the digest of its data file. */
public final class ProtectedMetadata {
  public final long timestamp;
  public final Map headers;
  public final byte[] payload;

  public ProtectedMetadata(long timestamp, Map headers, byte[] payload) {
    this.timestamp = timestamp;
    this.headers = headers;
    this.payload = payload;
  }
}
