package oracle.xquery.exec;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xquery.XQMesg;

public class XQueryUtils {
  /** The JDBC connection that the URL names. */
  public static Connection getConnection(Properties info, String url) throws SQLException {
    // A null info is replaced by empty properties.
    return DriverManager.getConnection(url, info == null ? new Properties() : info);
  }

  /** The folder of a script, as the base URI of its queries. */
  public static String baseUriOf(String file) {
    // "q/a.xq" gives the file URI of the absolute folder q. File.toURI ends it with '/' only when
    // that folder exists.
    return new File(file).getAbsoluteFile().getParentFile().toURI().toString();
  }

  /** Prints a node as XML, an atomic value as its string value (which is how BaseX serializes it). */
  public static void printResult(OXMLItem item, PrintWriter out, XQMesg msg, boolean errorCodeOnly,
      boolean oneItemPerLine) throws Exception {
    out.print(item.item.serialize());
  }
}
