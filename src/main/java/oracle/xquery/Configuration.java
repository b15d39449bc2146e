package oracle.xquery;

import java.io.PrintWriter;

/** Settings that a prepared query follows. Bits of xqoption: 1 pushdown, 16 no static typing, 128 direct document access. */
public class Configuration {
  public int xqoption;
  String baseURI;
  PrintWriter xqueryx;
  boolean lazyDom;
  boolean cloneDom;

  public void setBaseURI(String uri) {
    baseURI = uri;
  }

  /**
   * Options accumulate: calling with 1 and then 16 leaves 17. No call to this method clears a bit.
   */
  public void setXQueryOption(int option) {
    xqoption |= option;
  }

  public void setPrintXQueryx(PrintWriter writer) {
    xqueryx = writer;
  }

  public void setLazyDom(boolean on) {
    lazyDom = on;
  }

  public void setCloneDom(boolean on) {
    cloneDom = on;
  }
}
