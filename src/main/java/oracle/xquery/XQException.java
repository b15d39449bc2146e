package oracle.xquery;

import org.basex.query.QueryException;
import org.basex.util.Token;

/** A query error; its message is "CODE: text", CODE being the 8-character XQuery error code. */
public class XQException extends Exception {
  private Exception parent;

  public XQException(String code, String text, Exception parent) {
    super(code + ": " + text);
    this.parent = parent;
  }

  XQException(QueryException e) {
    // The local name of the error QName is the code, such as XPST0003. The QueryException stays
    // reachable as the parent.
    this(Token.string(e.qname().local()), e.getLocalizedMessage(), e);
  }

  public Exception getParentException() {
    return parent;
  }
}
