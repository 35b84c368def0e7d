package app.protect;

/** Preferences birth marker phase. */
public final class ByteTag {
  public final byte tag;

  public ByteTag(byte tag) {
    this.tag = tag;
  }
}
