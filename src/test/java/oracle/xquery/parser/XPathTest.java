/*
 * Checks the parser by printing each query as XQueryX through XPath.printXQueryX and comparing the
 * query body, with its xqx: prefixes removed, to expected markup; a construct outside the grammar
 * must raise XQException instead.
 */
package oracle.xquery.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.PrintWriter;
import java.io.StringWriter;

import oracle.xquery.XQException;
import org.junit.jupiter.api.Test;

/** The grammar's branches: what XQueryX each construct gives. */
class XPathTest {
  static String body(String query) throws Exception {
    StringWriter out = new StringWriter();
    XPath.printXQueryX(query, new PrintWriter(out));
    String s = out.toString().trim();
    // 15 is the length of "<xqx:queryBody>", so the substring starts just after the opening tag;
    // dropping xqx: keeps the expected strings short.
    return s.substring(s.indexOf("<xqx:queryBody>") + 15, s.indexOf("</xqx:queryBody>")).replace("xqx:", "");
  }

  static String i(int n) {
    return "<integerConstantExpr><value>" + n + "</value></integerConstantExpr>";
  }

  @Test
  void precedence() throws Exception {
    // The multiplication nests inside the addition's second operand, so * binds tighter than +.
    assertEquals("<addOp><firstOperand>" + i(1) + "</firstOperand><secondOperand><multiplyOp><firstOperand>" + i(2)
        + "</firstOperand><secondOperand>" + i(3) + "</secondOperand></multiplyOp></secondOperand></addOp>", body("1 + 2 * 3"));
    assertTrue(body("1 or 2 and 3").startsWith("<orOp><firstOperand>" + i(1) + "</firstOperand><secondOperand><andOp>"));
    // eq is outermost, the range sits inside it, and unary minus binds tightest.
    assertTrue(body("-1 to 2 eq 3").startsWith("<eqOp><firstOperand><rangeSequenceExpr><startExpr><unaryMinusOp>"));
    assertTrue(body("1 instance of xs:integer+").contains("<atomicType prefix=\"xs\">integer</atomicType><occurrenceIndicator>+"));
  }

  @Test
  void paths() throws Exception {
    // The // between steps becomes a descendant-or-self step with anyKindTest, and the p prefix
    // stays as an attribute of nameTest.
    assertEquals("<pathExpr><rootExpr/><stepExpr><xpathAxis>child</xpathAxis><nameTest>a</nameTest></stepExpr>"
        + "<stepExpr><xpathAxis>descendant-or-self</xpathAxis><anyKindTest/></stepExpr><stepExpr><xpathAxis>attribute"
        + "</xpathAxis><nameTest prefix=\"p\">b</nameTest><predicates>" + i(1) + "</predicates></stepExpr></pathExpr>",
        body("/a//@p:b[1]"));
    // .. becomes a parent step with anyKindTest, and text() becomes a child step with textTest.
    assertEquals("<pathExpr><stepExpr><xpathAxis>parent</xpathAxis><anyKindTest/></stepExpr><stepExpr><xpathAxis>"
        + "ancestor</xpathAxis><Wildcard/></stepExpr><stepExpr><xpathAxis>child</xpathAxis><textTest/></stepExpr></pathExpr>",
        body("../ancestor::*/text()"));
    assertEquals("<varRef><name>v</name></varRef>", body("$v"));
  }

  @Test
  void constructors() throws Exception {
    // The attribute value "n{1}" splits into a string constant and the enclosed expression. The
    // text keeps &lt; escaped, and the whitespace-only text between <b/> and </a> is absent.
    assertEquals("<elementConstructor><tagName>a</tagName><attributeList><attributeConstructor><attributeName>x"
        + "</attributeName><attributeValueExpr><stringConstantExpr><value>n</value></stringConstantExpr>" + i(1)
        + "</attributeValueExpr></attributeConstructor></attributeList><elementContent><stringConstantExpr><value>"
        + "t &lt; u </value></stringConstantExpr><elementConstructor><tagName>b</tagName></elementConstructor>"
        + "</elementContent></elementConstructor>", body("<a x=\"n{1}\">t &lt; u <b/> </a>"));
    assertTrue(body("element e {1}").startsWith("<computedElementConstructor><tagName>e</tagName><contentExpr>"));
  }

  @Test
  void outsideTheGrammar() throws Exception {
    try {
      body("1 ! 2");
      fail();
    } catch (XQException e) {
      // The simple map operator ! is outside the grammar, so parsing fails with XPST0003 and the
      // message names the token found.
      assertTrue(e.getMessage().startsWith("XPST0003: ") && e.getMessage().contains("'!' found"), e.getMessage());
    }
  }
}
