package app.protect;

/** Seals and opens the records of a SealedFileStore. */
public interface Sealer {
  /** @return the plaintext, or null when authentication fails */
  byte[] openFile(String context, String purpose, long counter, byte[] sealed);

  byte[] sealFile(String context, String purpose, long counter, byte[] plain);

  void wipeFile(byte[] bytes);
}
