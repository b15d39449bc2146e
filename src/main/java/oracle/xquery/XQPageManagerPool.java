/*
 * A single process-wide registry of page managers keyed by name. getPageManager creates a manager
 * for the key and records it. close closes every recorded manager and empties the registry, so
 * later calls start from nothing.
 */
package oracle.xquery;

import java.io.IOException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.xml.scalable.PageManager;

/** The program's one pool of page managers, each keeping its pages in the file its key names. */
public class XQPageManagerPool {
  /**
   * Created when the class loads; getInstance always returns this instance.
   */
  private static XQPageManagerPool instance = new XQPageManagerPool();
  private Hashtable managers = new Hashtable();
  Connection conn;

  public static XQPageManagerPool getInstance() {
    return instance;
  }

  public PageManager getPageManager(String key) throws IOException {
    PageManager pgm = new PageManager(key);
    managers.put(key, pgm);
    return pgm;
  }

  public void setConnection(Connection conn) {
    this.conn = conn;
  }

  public void close() throws IOException {
    Enumeration e = managers.elements();
    while (e.hasMoreElements())
      ((PageManager) e.nextElement()).close();
    managers.clear();
  }
}
