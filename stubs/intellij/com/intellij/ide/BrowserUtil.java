// Stand-in for the IntelliJ Platform: opens URLs in the desktop browser when one is available and records every URL, written from the plug-in's call sites.
package com.intellij.ide;


import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public final class BrowserUtil {
  private static final Logger LOG = Logger.getLogger(BrowserUtil.class.getName());
  private static final List<String> ourBrowsed = Collections.synchronizedList(new ArrayList<>());

  private BrowserUtil() {
  }

  /** Every URL or path handed to browse()/open(), in order (the last one is the most recent). */
  public static List<String> getBrowsedUrls() {
    synchronized (ourBrowsed) {
      return new ArrayList<>(ourBrowsed);
    }
  }

  public static boolean isAbsoluteURL(String url) {
    return url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
  }

  public static void browse(String url) {
    ourBrowsed.add(url);
    LOG.info("browse " + url);
    try {
      URI uri = isAbsoluteURL(url) ? URI.create(url) : new File(url).toURI();
      handOver(uri);
    }
    catch (IllegalArgumentException e) {
      LOG.warning("Not a valid URL: " + url);
    }
  }

  public static void browse(URI uri) {
    browse(uri.toString());
  }

  public static void browse(java.net.URL url) {
    browse(url.toExternalForm());
  }

  public static void browse(File file) {
    browse(file.toURI().toString());
  }

  public static void browse(Path path) {
    browse(path.toUri().toString());
  }

  public static void open(String path) {
    browse(path);
  }

  private static void handOver(URI uri) {
    if (GraphicsEnvironment.isHeadless() || Boolean.getBoolean("stub.browser.disabled")) return;
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(uri);
      }
    }
    catch (Exception e) {
      LOG.warning("Could not open " + uri + ": " + e);
    }
  }
}
