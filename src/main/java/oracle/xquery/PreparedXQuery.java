package oracle.xquery;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import org.basex.query.QueryException;
import org.basex.query.QueryProcessor;
import org.basex.query.expr.Expr;
import org.basex.query.util.Flag;
import org.basex.query.value.item.Item;
import org.basex.query.value.node.ANode;

/** A query that BaseX has parsed; it is compiled with its context item and run on demand. */
public class PreparedXQuery {
  private XQueryContext ctx;
  private Configuration config;
  private String text;
  private QueryProcessor qp;
  private OXMLItem contextItem;
  private Item contextValue;
  private int debugFlag;
  private boolean compiled;

  PreparedXQuery(XQueryContext ctx, String text, Configuration config) throws XQException {
    this.ctx = ctx;
    this.text = text;
    this.config = config;
    qp = new QueryProcessor(text, config.baseURI, XQueryContext.basex, null);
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
      if (!compiled) {
        if (contextItem != null) {
          contextValue = contextItem.item;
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

  public Object executeQuery() throws Exception {
    Expr expr = compile();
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
