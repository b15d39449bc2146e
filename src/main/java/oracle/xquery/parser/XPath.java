package oracle.xquery.parser;

import java.io.PrintWriter;

/** The XQuery parser that writes queries in XQueryX. */
public class XPath {
  public static boolean newXQueryXGrammar = false;
  public static boolean printLeadingPIs = false;
}
