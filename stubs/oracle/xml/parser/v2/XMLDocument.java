/* Stand-in for the maker's XML library, which cannot be had: a parsed document. */
package oracle.xml.parser.v2;

import org.basex.query.value.node.DBNode;
import org.w3c.dom.Document;

/** Holds the JDK's Document, and the BaseX copy of it that queries read and update. */
public class XMLDocument {
  public Document document;
  public DBNode node;

  public XMLDocument(Document document) {
    this.document = document;
  }
}
