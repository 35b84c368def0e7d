package app.protect;

/** One sealed preferences entry: its token, value kind, sealed name and sealed value. */
public final class SealParams {
  public final String name;
  public final byte version;
  public final byte[] salt;
  public final byte[] nonce;

  public SealParams(String name, byte version, byte[] salt, byte[] nonce) {
    this.name = name;
    this.version = version;
    this.salt = salt;
    this.nonce = nonce;
  }
}
