/* Stand-in for the maker's XML library, which cannot be had: one item of a query. */
package oracle.xml.xqxp.datamodel;

import java.io.IOException;

import oracle.xml.parser.v2.XMLDocument;
import org.basex.build.MemBuilder;
import org.basex.build.xml.DOMWrapper;
import org.basex.core.MainOptions;
import org.basex.query.value.item.Item;
import org.basex.query.value.node.DBNode;

/** A BaseX item. */
public class OXMLItem {
  public Item item;

  public OXMLItem(Item item) {
    this.item = item;
  }

  /** The document as BaseX nodes, made once, so that updates stay in the document. */
  public void setNode(XMLDocument doc) throws IOException {
    if (doc.node == null)
      doc.node = new DBNode(MemBuilder.build(new DOMWrapper(doc.document, "", new MainOptions())));
    item = doc.node;
  }
}
