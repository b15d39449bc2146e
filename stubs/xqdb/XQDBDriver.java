/* Stand-in for the database server that XQLPlus was written for, which cannot be had: an
 * in-process JDBC driver for URLs jdbc:xqdb:FOLDER, the folder being the database's document
 * repository. It evaluates the XQuery that the statements below carry with BaseX, doc() and
 * collection() paths resolving inside the repository, and refuses every other statement:
 *   select xmlquery('Q' [passing xmlquery('P' returning content)] returning content).getclobval() from dual
 *   select e.column_value.getclobval() from xmltable('Q' [passing xmlquery('P' returning content)] ) e
 *   select xdburitype(?).getclob() from dual
 * Q and P may also be bound parameters (?). */
package xqdb;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.basex.core.Context;
import org.basex.io.IO;
import org.basex.io.IOFile;
import org.basex.query.QueryException;
import org.basex.query.QueryProcessor;
import org.basex.query.util.UriResolver;
import org.basex.query.value.Value;
import org.basex.query.value.item.Item;
import org.basex.query.value.item.Uri;
import org.basex.util.Token;

public class XQDBDriver implements Driver {
  private static final Context basex = new Context();
  private static final Pattern XQUERY = Pattern.compile("select (xmlquery|e\\.column_value\\.getclobval\\(\\) from xmltable)"
      + "\\(\\?( passing xmlquery\\(\\? returning content\\))? ?(returning content\\)\\.getclobval\\(\\) from dual|\\) e)");

  static {
    try {
      DriverManager.registerDriver(new XQDBDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url) {
    return url.startsWith("jdbc:xqdb:");
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    final File repo = new File(url.substring(10));
    if (!repo.isDirectory())
      throw new SQLException("No repository folder: " + repo);
    return (Connection) proxy(Connection.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] a) {
        // Every other Connection method returns null, unlike JDBC; one with a primitive result,
        // such as isClosed, throws NullPointerException from the proxy.
        return m.getName().equals("prepareStatement") ? statement(repo, (String) a[0]) : null;
      }
    });
  }

  private static Object proxy(Class type, InvocationHandler handler) {
    return Proxy.newProxyInstance(XQDBDriver.class.getClassLoader(), new Class[] { type }, handler);
  }

  private static Object statement(final File repo, final String sql) {
    final Hashtable params = new Hashtable();
    return proxy(PreparedStatement.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] a) throws SQLException {
        // Only setString binds a parameter; other setters are ignored, where JDBC would bind them.
        if (m.getName().equals("setString"))
          params.put(a[0], a[1]);
        else if (m.getName().equals("executeQuery"))
          return rows(execute(repo, sql, params));
        return null;
      }
    });
  }

  private static Object rows(final Vector rows) {
    final int[] pos = { -1 };
    return proxy(ResultSet.class, new InvocationHandler() {
      public Object invoke(Object p, Method m, Object[] a) {
        if (m.getName().equals("next"))
          return Boolean.valueOf(++pos[0] < rows.size());
        // getString ignores its column argument and gives the row's single value.
        return m.getName().equals("getString") ? rows.get(pos[0]) : null;
      }
    });
  }

  // The statement's string literals and parameters, in order; the statement's shape keeps a ? for each.
  private static Vector execute(File repo, String sql, Hashtable params) throws SQLException {
    Vector args = new Vector();
    StringBuffer shape = new StringBuffer();
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      if (c == '\'') {
        StringBuffer lit = new StringBuffer();
        while (++i < sql.length() && (sql.charAt(i) != '\'' || ++i < sql.length() && sql.charAt(i) == '\''))
          lit.append(sql.charAt(i));
        i--;
        args.add(lit.toString());
      } else if (c == '?')
        args.add(params.get(Integer.valueOf(args.size() + 1)));
      shape.append(c == '\'' ? '?' : c);
    }
    String s = shape.toString().replaceAll("\\s+", " ").trim();
    Vector rows = new Vector();
    try {
      if (s.equals("select xdburitype(?).getclob() from dual")) {
        rows.add(new String(Files.readAllBytes(inRepo(repo, (String) args.get(0), null).toPath()), "UTF-8"));
        return rows;
      }
      Matcher m = XQUERY.matcher(s);
      if (!m.matches())
        throw new SQLException("Statement not supported: " + sql);
      Item context = m.group(2) == null ? null : query(repo, (String) args.get(1), null).itemAt(0);
      Value v = query(repo, (String) args.get(0), context);
      if (m.group(1).equals("xmlquery"))
        rows.add(v.isEmpty() ? null : v.serialize().toString());
      else
        for (long i = 0; i < v.size(); i++)
          rows.add(v.itemAt(i).serialize().toString());
      return rows;
    } catch (QueryException e) {
      throw new SQLException(Token.string(e.qname().local()) + ": " + e.getLocalizedMessage(), e);
    } catch (java.io.IOException e) {
      throw new SQLException(e.toString(), e);
    }
  }

  private static Value query(final File repo, String q, Item context) throws QueryException {
    QueryProcessor qp = new QueryProcessor(q, "/", basex, null);
    try {
      qp.uriResolver(new UriResolver() {
        public IO resolve(String path, String uri, Uri base) {
          return new IOFile(inRepo(repo, path, base));
        }
      });
      if (context != null)
        qp.context(context);
      return qp.value();
    } finally {
      qp.close();
    }
  }

  // "/a.xml" and "a.xml" both name the repository's a.xml; a relative path follows the base URI,
  // which may itself be a path that this method gave (a declared base URI).
  private static File inRepo(File repo, String path, Uri base) {
    String p = URI.create(base == null ? "/" : Token.string(base.string())).resolve(path).getPath();
    return p.startsWith(repo.getAbsolutePath() + "/") ? new File(p) : new File(repo, p);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
