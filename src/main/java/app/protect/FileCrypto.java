package app.protect;

/** The file sealer type that LocalDataBridge holds; FileSealer is its implementation. */
public interface FileCrypto extends Sealer {
}
