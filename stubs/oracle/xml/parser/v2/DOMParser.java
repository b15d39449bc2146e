/* Stand-in for the maker's XML library, which cannot be had: a DOM parser over the JDK's own. */
package oracle.xml.parser.v2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xml.scalable.PageManager;
import org.w3c.dom.Document;

/** Parses with the JDK; with a partial DOM and a page manager set, also writes the document into the page manager's file. */
public class DOMParser {
  private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
  private Hashtable attributes = new Hashtable();
  private XMLDocument doc;

  public DOMParser() {
    factory.setNamespaceAware(true);
  }

  public void setSecureProcessing() throws Exception {
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  public void parse(InputStream in) throws Exception {
    Document d = factory.newDocumentBuilder().parse(in);
    PageManager pgm = (PageManager) attributes.get("oracle.xml.parser.DOMParser.PageManager");
    if (Boolean.TRUE.equals(attributes.get("oracle.xml.parser.DOMParser.PartialDOM")) && pgm != null) {
      ByteArrayOutputStream pages = new ByteArrayOutputStream();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(pages));
      pgm.write(pages.toByteArray());
    }
    doc = new XMLDocument(d);
  }

  public XMLDocument getDocument() {
    return doc;
  }
}
