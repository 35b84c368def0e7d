package com.garrilio.shield;

import app.protect.DexLoaderUtil;
import app.protect.DexRouteIndex;
import app.protect.SecureDexLoader;

import java.io.File;

/** The start: joins the app's stock class loader to the owner loader over its routed DEX files. */
public final class DexBootstrap {
  private DexBootstrap() {
  }

  /**
   * @param dexPaths the app's DEX files by ordinal; ordinal 0 becomes the delegate-last loader
   * @return the loader to load the app's classes through
   */
  public static ClassLoader start(ClassLoader stockLoader, String[] librarySearchPaths,
      String[] classPaths, byte[] encryptedRoutes, String[] dexPaths) {
    DexRouteIndex routes = DexRouteDecoder.decodeRoutes(encryptedRoutes, dexPaths.length);
    if (!DexLoaderUtil.isStockPathLoader(stockLoader, librarySearchPaths, classPaths, routes)) {
      throw new SecurityException("class loader is not the stock path loader");
    }
    String libraryPath = librarySearchPaths == null
        ? null : String.join(File.pathSeparator, librarySearchPaths);
    return DexLoaderUtil.createOwner(libraryPath, stockLoader, routes,
        new SecureDexLoader(dexPaths));
  }
}
