/*
 * Wraps one BaseX QueryProcessor built from the query text. The constructor may write the query as
 * XQueryX, installs a document resolver when option bit 128 is set, and then parses. compile()
 * binds the context item and compiles on its first call, and printPlan, printStaticTypeInfo and
 * executeQuery all go through it. When bit 1 is set and a default connection exists, executeQuery
 * instead sends the text to the database and returns each row as a string item. Document reads use
 * the context's connections through readDocument and rows.
 */
package oracle.xquery;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.parser.XPath;
import org.basex.io.IO;
import org.basex.io.IOContent;
import org.basex.io.IOStream;
import org.basex.query.QueryException;
import org.basex.query.QueryProcessor;
import org.basex.query.expr.Expr;
import org.basex.query.util.Flag;
import org.basex.query.util.UriResolver;
import org.basex.query.value.ValueBuilder;
import org.basex.query.value.item.Item;
import org.basex.query.value.item.Str;
import org.basex.query.value.item.Uri;
import org.basex.query.value.node.ANode;

/** A query that BaseX has parsed; it is compiled with its context item and run on demand. */
public class PreparedXQuery {
  private XQueryContext ctx;
  private Configuration config;
  private String text;
  private QueryProcessor qp;
  private OXMLItem contextItem;
  /**
   * The value actually bound, which may be a copy of the caller's node; debug mode prints it after
   * an update.
   */
  private Item contextValue;
  private int debugFlag;
  private boolean compiled;

  PreparedXQuery(XQueryContext ctx, String text, Configuration config) throws XQException {
    this.ctx = ctx;
    this.text = text;
    this.config = config;
    // The XQueryX is written before BaseX parses, so a query that XPath rejects fails here with
    // XPST0003.
    if (config.xqueryx != null)
      XPath.printXQueryX(text, config.xqueryx);
    // Uses one BaseX context shared by every prepared query.
    qp = new QueryProcessor(text, config.baseURI, XQueryContext.basex, null);
    if ((config.xqoption & 128) != 0)
      qp.uriResolver(new UriResolver() {
        public IO resolve(String path, String uri, Uri base) {
          try {
            return readDocument(path);
          } catch (final Exception e) {  // the engine reports it when it reads the document
            // A failed read is deferred: the engine gets a stream whose first read throws an
            // IOException carrying the original message.
            return new IOStream(new InputStream() {
              public int read() throws IOException {
                throw new IOException(e.getMessage());
              }
            }, path);
          }
        }
      });
    try {
      qp.parse();
    } catch (QueryException e) {
      throw new XQException(e);
    }
  }

  public OXMLItem createItem() {
    return new OXMLItem(null);
  }

  public void setContextItem(OXMLItem item) {
    contextItem = item;
  }

  public void setDebugFlag(int flag) {
    debugFlag = flag;
  }

  // Binds the context item (a copy of it with clonedom) and compiles, once.
  private Expr compile() throws XQException {
    try {
      // Binding and compiling happen only once, so setContextItem has no effect after the first
      // compile, plan or execute.
      if (!compiled) {
        if (contextItem != null) {
          contextValue = contextItem.item;
          // With cloneDom, a node context is copied into the query's own context, so the query
          // works on the copy and not on the caller's node.
          if (config.cloneDom && contextValue instanceof ANode)
            contextValue = ((ANode) contextValue).copy(qp.qc);
          qp.context(contextValue);
        }
        qp.compile();
        compiled = true;
      }
      return qp.qc.main.expr;
    } catch (QueryException e) {
      throw new XQException(e);
    }
  }

  public void printPlan() throws Exception {
    compile();
    System.out.println(qp.toXml().serialize());
  }

  public void printStaticTypeInfo() throws XQException {
    System.out.println(compile().seqType());
  }

  // Direct document access: the document comes through the default connection, or through the
  // connection that NAME names in "NAME:path".
  private IO readDocument(String path) throws SQLException {
    Connection conn = ctx.defconn;
    int colon = path.indexOf(':');
    // A prefix counts only when a connection is registered under it, and colon > 0 excludes a
    // leading colon. For "db2:/a.xml" with "db2" registered, the read uses that connection and the
    // path "/a.xml". Any other path, colon included, goes to the default connection.
    if (colon > 0 && ctx.conns.containsKey(path.substring(0, colon))) {
      conn = (Connection) ctx.conns.get(path.substring(0, colon));
      path = path.substring(colon + 1);
    }
    // With no rows, get(0) throws, and the resolver turns that into a failing stream.
    return new IOContent((String) rows(conn, "select xdburitype(?).getclob() from dual", path).get(0), path);
  }

  // The first column of the rows that a statement with one parameter gives.
  private static Vector rows(Connection conn, String sql, String value) throws SQLException {
    PreparedStatement ps = conn.prepareStatement(sql);
    try {
      ps.setString(1, value);
      ResultSet rs = ps.executeQuery();
      Vector rows = new Vector();
      while (rs.next())
        rows.add(rs.getString(1));
      rs.close();
      return rows;
    } finally {
      ps.close();
    }
  }

  public OXMLSequence executeQuery() throws Exception {
    // Pushdown skips compiling and static typing. The whole query text is the xmltable argument,
    // and each row becomes a string item, not a node.
    if ((config.xqoption & 1) != 0 && ctx.defconn != null) {  // pushdown: the database runs the query
      Vector rows = rows(ctx.defconn, "select e.column_value.getclobval() from xmltable(? ) e", text);
      ValueBuilder items = new ValueBuilder(qp.qc);
      for (int i = 0; i < rows.size(); i++)
        items.add(Str.get((String) rows.get(i)));
      return new OXMLSequence(items.value());
    }
    Expr expr = compile();
    // Updating queries skip the empty-type check below.
    boolean updating = expr.has(Flag.UPD);
    // Static typing: a query typed empty-sequence() is an error unless it is written ().
    if ((config.xqoption & 16) == 0 && !updating && expr.seqType().zero() && !text.trim().equals("()"))
      throw new XQException("XPST0005", "The static type of the query is empty-sequence().", null);
    try {
      OXMLSequence seq = new OXMLSequence(qp.value());
      if (updating && debugFlag == 1 && contextValue != null)
        System.out.println(contextValue.serialize());
      return seq;
    } catch (QueryException e) {
      throw new XQException(e);
    }
  }

  public void cleanup() {
    qp.close();
  }
}
