/*
 * Creates prepared queries and holds what they read. prepareXQuery passes this context to each
 * PreparedXQuery, which uses defconn for pushdown and document access. It uses conns, keyed by
 * name, for document paths of the form "NAME:path".
 */
package oracle.xquery;

import java.sql.Connection;
import java.util.Hashtable;

import org.basex.core.Context;

/** Prepares queries, and holds the connections and the page manager pool they use. */
public class XQueryContext {
  /**
   * One BaseX context shared by every query of every XQueryContext in the program.
   */
  static final Context basex = new Context();
  public XQMesg msg;
  Connection defconn;
  Hashtable conns = new Hashtable();
  private XQPageManagerPool pool;

  public XQueryContext(XQMesg msg) {
    this.msg = msg;
  }

  public PreparedXQuery prepareXQuery(String query, Configuration config) throws XQException {
    return new PreparedXQuery(this, query, config);
  }

  public void setDefaultConnection(Connection conn) {
    defconn = conn;
  }

  public void setConnectionDesc(String name, Connection conn) {
    conns.put(name, conn);
  }

  public void setPageManagerPool(XQPageManagerPool pool) {
    this.pool = pool;
  }

  public XQPageManagerPool getPageManagerPool() {
    return pool;
  }
}
