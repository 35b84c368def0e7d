package app.protect;

import java.util.Map;

/** Values persisted by a write. */
public final class EntryMap {
  public final Map entries;

  /** generation, the one that holds the values, is not kept: only the values are read. */
  public EntryMap(Map entries, long generation) {
    this.entries = entries;
  }
}
