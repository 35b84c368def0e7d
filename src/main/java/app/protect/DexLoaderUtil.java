package app.protect;

import dalvik.system.DelegateLastClassLoader;
import dalvik.system.DexFile;
import dalvik.system.PathClassLoader;

import java.io.IOException;
import java.util.Enumeration;

public abstract class DexLoaderUtil {
  /**
   * Accepts only a stock PathClassLoader with a boot parent, no library search paths and class
   * paths whose classes are all routed away from ordinal 0.
   */
  public static boolean isStockPathLoader(ClassLoader loader, String[] librarySearchPaths,
      String[] classPaths, DexRouteIndex routeIndex) {
    //noinspection ObjectEquality
    if (loader == null || loader.getClass() != PathClassLoader.class
        || librarySearchPaths != null && librarySearchPaths.length != 0) {
      return false;
    }
    ClassLoader parent = loader.getParent();
    // A null parent counts as boot. Any other parent is matched by class name.
    if (parent != null && !parent.getClass().getName().equals("java.lang.BootClassLoader")) {
      return false;
    }
    // With no class paths there is nothing to scan, so the loader is accepted.
    if (classPaths == null) return true;
    try {
      for (String path : classPaths) {
        // One null or empty entry rejects the whole loader.
        if (path == null || path.isEmpty() || !checkDexEntries(path, routeIndex)) return false;
      }
      return true;
    } catch (IOException | RuntimeException | LinkageError e) {
      return false;
    }
  }

  /** Creates a delegate-last loader whose parent is an owner loader that prepares DEX files by route. */
  public static PathClassLoader createOwner(String path, ClassLoader parent,
      DexRouteIndex routes, SecureDexLoader loaderFactory) {
    if (parent == null) throw new NullPointerException("stock DEX owner dependency");
    DexOwnerLoader owner = new DexOwnerLoader(path, parent, routes, loaderFactory);
    // The owner becomes the parent of the delegate-last loader, and its resolvedLoader points back
    // to it. Routed classes are therefore loaded against the returned loader.
    PathClassLoader loader = (PathClassLoader) loaderFactory.prepareDex(0,
        loaderPath -> new DelegateLastClassLoader(loaderPath, path, owner), ignored -> {});
    // Until this assignment, owner.findClass throws SecurityException.
    owner.resolvedLoader = loader;
    return loader;
  }

  /** Returns false if any class in the DEX file is routed to ordinal 0. */
  public static boolean checkDexEntries(String path, DexRouteIndex routeIndex) throws IOException {
    DexFile dex = new DexFile(path);
    try {
      Enumeration<String> entries = dex.entries();
      while (entries.hasMoreElements()) {
        for (int ordinal : routeIndex.findOrdinals(entries.nextElement())) {
          if (ordinal == 0) return false;
        }
      }
      return true;
    } finally {
      // Closed in finally, so an early false return or a throw still releases the file.
      dex.close();
    }
  }
}
