/*
 * Serves as the parent of a delegate-last loader and opens each DEX file the route index assigns
 * to a class name only when that file is first needed. findClass walks the class's ordinals in
 * order, skips ordinal 0, caches each opened DexFile by ordinal and returns the first class found.
 * It refuses to run until resolvedLoader has been set.
 */
package app.protect;

import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

/**
 * PathClassLoader that opens the DEX files routed to a class on first use and loads the class
 * through the prepared owner loader.
 */
public final class DexOwnerLoader extends PathClassLoader {
  public final DexRouteIndex routes;
  public final SecureDexLoader loaderFactory;
  public final DexFile[] dexFiles;
  public final boolean[] loadingFlags;
  public volatile ClassLoader resolvedLoader;

  public DexOwnerLoader(String path, ClassLoader parent, DexRouteIndex routes,
      SecureDexLoader loaderFactory) {
    super("", path, parent);
    this.routes = routes;
    this.loaderFactory = loaderFactory;
    dexFiles = new DexFile[routes.getCount()];
    loadingFlags = new boolean[routes.getCount()];
  }

  @Override public final synchronized Class<?> findClass(String name) throws ClassNotFoundException {
    ClassLoader loader = resolvedLoader;
    if (loader == null) throw new SecurityException("DEX owner is not prepared");
    for (int ordinal : routes.findOrdinals(name)) {
      if (ordinal == 0) continue;
      DexFile dex = dexFiles[ordinal];
      if (dex == null) {
        // findClass is synchronized and reentrant, so a nested lookup on the same thread that
        // reaches an ordinal still being opened is refused here.
        if (loadingFlags[ordinal]) {
          throw new SecurityException("recursive DEX preparation");
        }
        loadingFlags[ordinal] = true;
        dex = loaderFactory.openDex(ordinal);
        dexFiles[ordinal] = dex;
        loadingFlags[ordinal] = false;
      }
      Class<?> loaded = dex.loadClass(name, loader);
      if (loaded != null) return loaded;
    }
    throw new ClassNotFoundException(name);
  }
}
