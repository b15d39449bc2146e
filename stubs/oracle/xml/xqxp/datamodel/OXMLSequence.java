/* Stand-in for the maker's XML library, which cannot be had: the result of a query. */
package oracle.xml.xqxp.datamodel;

import org.basex.query.value.Value;

/** Walks over the items of a BaseX value. */
public class OXMLSequence {
  private Value value;
  private long pos = -1;

  public OXMLSequence(Value value) {
    this.value = value;
  }

  public boolean next() {
    return ++pos < value.size();
  }

  public OXMLItem getItem() {
    return new OXMLItem(value.itemAt(pos));
  }
}
