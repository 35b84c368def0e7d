package app.protect;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;

/** Holds the app's DEX files by ordinal and opens or prepares one on request. */
public final class SecureDexLoader {
  private final String[] dexPaths;

  public SecureDexLoader(String[] dexPaths) {
    this.dexPaths = dexPaths.clone();
  }

  private String path(int ordinal) {
    if (ordinal < 0 || ordinal >= dexPaths.length) {
      throw new SecurityException("DEX ordinal is out of range");
    }
    return dexPaths[ordinal];
  }

  public DexFile openDex(int ordinal) {
    try {
      return new DexFile(path(ordinal));
    } catch (IOException cause) {
      throw new SecurityException("routed DEX cannot be opened", cause);
    }
  }

  /** @return the loader that create makes from the ordinal's DEX path, handed to after first */
  public ClassLoader prepareDex(int ordinal, Function<String, ClassLoader> create,
      Consumer<ClassLoader> after) {
    ClassLoader loader = create.apply(path(ordinal));
    after.accept(loader);
    return loader;
  }
}
