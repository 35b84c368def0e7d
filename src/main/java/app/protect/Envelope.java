package app.protect;

/** Recovered preferences state with the migration journal that prepareState read or wrote. */
public final class Envelope {
  public final ProtectedMetadata metadata;
  /** The migration journal, or null once migration has finished. */
  public final SealedRecord journal;

  public Envelope(ProtectedMetadata metadata, SealedRecord journal) {
    this.metadata = metadata;
    this.journal = journal;
  }
}
