package app.protect;

import java.util.Set;

/** The in-memory generation that an apply() was scheduled under. */
public final class VersionStamp {
  public final long generation;

  /** changed, the keys of that apply(), is not kept: only the generation is compared later. */
  public VersionStamp(long generation, Set changed) {
    this.generation = generation;
  }
}
