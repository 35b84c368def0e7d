/*
 * The third super argument, true, selects access order, so each get moves its entry to the end;
 * initial capacity is 128.
 */
package app.protect;

import java.util.LinkedHashMap;
import java.util.Map;

/** Access-ordered map that never evicts entries. */
public final class AccessOrderMap extends LinkedHashMap {
  public AccessOrderMap() {
    super(128, 0.75f, true);
  }

  @Override public final boolean removeEldestEntry(Map.Entry eldest) {
    return false;
  }
}
