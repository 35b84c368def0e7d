package app.protect;

/** One sealed preferences entry: its token, value kind, sealed name and sealed value. */
public final class SealParams {
  public final String token;
  public final byte kind;
  public final byte[] sealedName;
  public final byte[] sealedValue;

  public SealParams(String token, byte kind, byte[] sealedName, byte[] sealedValue) {
    this.token = token;
    this.kind = kind;
    this.sealedName = sealedName;
    this.sealedValue = sealedValue;
  }
}
