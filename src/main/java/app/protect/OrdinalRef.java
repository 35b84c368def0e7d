package app.protect;

/** Birth phase of a sealed file store. */
public final class OrdinalRef {
  public final int value;

  public OrdinalRef(int value) {
    this.value = value;
  }
}
