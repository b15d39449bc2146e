/*
 * Turns XQuery text into an XQueryX string in one left-to-right pass, using pos as the only
 * cursor. Each grammar method reads from pos, advances past what it recognized and returns its
 * markup, and callers nest those strings with el and name. Lookahead saves pos, tries a read and
 * restores pos on failure, as takeThen, kindTest, primary, computed and step do. ws skips white
 * space and nested comments before each token. Direct element constructors instead read raw
 * characters and use skipSpace. Any mismatch throws an XPST0003 XQException built by error.
 */
package oracle.xquery.parser;

import java.io.PrintWriter;
import java.util.Arrays;

import oracle.xquery.XQException;

/**
 * Parses an XQuery 1.0 main module by recursive descent and writes it in XQueryX as it goes.
 * Each parse method returns the XQueryX of what it read.
 */
public class XPath {
  public static boolean newXQueryXGrammar = false;
  /**
   * When set, printXQueryX writes an XML declaration line before the module.
   */
  public static boolean printLeadingPIs = false;

  // Binary operators by precedence, loosest first: token, then element name.
  private static final String[][] LEVELS = {
    { "or", "orOp" }, { "and", "andOp" },
    { "=", "equalOp", "!=", "notEqualOp", "<=", "lessThanOrEqualOp", ">=", "greaterThanOrEqualOp",
      "<<", "nodeBeforeOp", ">>", "nodeAfterOp", "<", "lessThanOp", ">", "greaterThanOp", "eq", "eqOp",
      "ne", "neOp", "lt", "ltOp", "le", "leOp", "gt", "gtOp", "ge", "geOp", "is", "isOp" },
    { "to", "rangeSequenceExpr" }, { "+", "addOp", "-", "subtractOp" },
    { "*", "multiplyOp", "div", "divOp", "idiv", "idivOp", "mod", "modOp" },
    { "union", "unionOp", "|", "unionOp" }, { "intersect", "intersectOp", "except", "exceptOp" } };
  // Type operators by precedence: keyword, second keyword, element name.
  private static final String[][] TYPEOPS = { { "instance", "of", "instanceOfExpr" },
    { "treat", "as", "treatExpr" }, { "castable", "as", "castableExpr" }, { "cast", "as", "castExpr" } };
  /**
   * Padded with spaces so that searching for " " + kind + " " matches whole names only. An empty
   * kind searches for two spaces, which never occur, so it is rejected.
   */
  private static final String KINDS = " node text comment processing-instruction element attribute document-node ";
  /**
   * Axis names count only when "::" follows; otherwise the name is read again as a primary or a
   * name test.
   */
  private static final String[] AXES = { "child", "descendant", "attribute", "self", "descendant-or-self",
    "following-sibling", "following", "parent", "ancestor", "preceding-sibling", "preceding", "ancestor-or-self" };
  private static final String ANYKIND = "<xqx:anyKindTest/>";
  /**
   * The descendant-or-self::node() step that "//" stands for, placed between the steps around it.
   */
  private static final String DESCENDANTS = "<xqx:stepExpr><xqx:xpathAxis>descendant-or-self</xqx:xpathAxis>"
    + ANYKIND + "</xqx:stepExpr>";

  private String q;
  /**
   * Index of the next unread character; every reader advances it and every failed lookahead
   * restores it.
   */
  private int pos;
  private String plain;  // the primary expression of the last step, when it stands alone
  /**
   * Escaped text of the last text run that content() flushed. element() reads it as the whole
   * value of an attribute with no enclosed expressions.
   */
  private String literal;

  private XPath(String query) {
    q = query;
  }

  /** Writes the query as an XQueryX module; a query outside the grammar is an XPST0003 error. */
  public static void printXQueryX(String query, PrintWriter out) throws XQException {
    // The whole module is built before anything is written, so a syntax error leaves the writer
    // untouched.
    String module = new XPath(query).module();
    if (printLeadingPIs)
      out.println("<?xml version=\"1.0\"?>");
    out.println(module);
    out.flush();
  }

  private String module() throws XQException {
    StringBuffer b = new StringBuffer("<xqx:module xmlns:xqx=\"http://www.w3.org/2005/XQueryX\">");
    // A version declaration is read only when "xquery" is followed by "version", so a path
    // starting with an element named xquery is not mistaken for one.
    if (takeThen("xquery", 'v')) {
      expect("version");
      b.append(el("versionDecl", el("version", string())));
      expect(";");
    }
    StringBuffer prolog = new StringBuffer();
    // Each declaration must end in ';'. The prolog element is written only when at least one
    // declaration was read.
    while (take("declare")) {
      prolog.append(declaration());
      expect(";");
    }
    b.append("<xqx:mainModule>").append(prolog.length() > 0 ? el("prolog", prolog.toString()) : "");
    b.append(el("queryBody", expr())).append("</xqx:mainModule></xqx:module>");
    // Trailing space and comments are skipped first, so only real leftover text fails the
    // end-of-query check.
    ws();
    if (pos < q.length())
      throw error("end of query");
    return b.toString();
  }

  private String declaration() throws XQException {
    if (take("namespace")) {
      String prefix = ncname();
      expect("=");
      return el("namespaceDecl", el("prefix", prefix) + el("uri", string()));
    }
    if (take("default")) {
      // "default" must be followed by element or function; anything else fails before "namespace"
      // is expected.
      String category = take("element") ? "element" : take("function") ? "function" : null;
      if (category == null)
        throw error("element or function");
      expect("namespace");
      return el("defaultNamespaceDecl", el("defaultNamespaceCategory", category) + el("uri", string()));
    }
    if (take("base-uri"))
      return el("baseUriDecl", string());
    if (take("variable")) {
      String v = name("varName", variable()) + typeDeclaration();
      // A variable either gets an initial value after := or must be declared external.
      if (take(":="))
        return el("varDecl", v + el("varValue", single()));
      expect("external");
      return el("varDecl", v + "<xqx:external/>");
    }
    if (take("function")) {
      String f = name("functionName", qname());
      StringBuffer params = new StringBuffer();
      expect("(");
      if (!take(")")) {
        do
          params.append(el("param", name("varName", variable()) + typeDeclaration()));
        while (take(","));
        expect(")");
      }
      f += el("paramList", params.toString()) + typeDeclaration();
      // An external function has no body; otherwise the body expression sits between braces.
      if (take("external"))
        return el("functionDecl", f + "<xqx:externalDefinition/>");
      expect("{");
      f += el("functionBody", expr());
      expect("}");
      return el("functionDecl", f);
    }
    throw error("declaration");
  }

  private String expr() throws XQException {
    String first = single();
    // A single expression is returned unwrapped; only two or more comma-separated expressions get
    // a sequenceExpr.
    if (!take(","))
      return first;
    StringBuffer b = new StringBuffer(first);
    do
      b.append(single());
    while (take(","));
    return el("sequenceExpr", b.toString());
  }

  private String single() throws XQException {
    int start = pos;
    // for and let start a FLWOR only when '$' follows, so for/x is a path. pos is reset so flwor
    // reads the keyword again as its first clause.
    if (takeThen("for", '$') || takeThen("let", '$')) {
      pos = start;
      return flwor();
    }
    // some and every are quantifiers only before a variable. Several bindings are separated by
    // commas, and each binding has its own source expression.
    String quantifier = takeThen("some", '$') ? "some" : takeThen("every", '$') ? "every" : null;
    if (quantifier != null) {
      StringBuffer b = new StringBuffer(el("quantifier", quantifier));
      do {
        String v = binding();
        expect("in");
        b.append(el("quantifiedExprInClause", v + el("sourceExpr", single())));
      } while (take(","));
      expect("satisfies");
      return el("quantifiedExpr", b + el("predicateExpr", single()));
    }
    // "if" needs '(' after it, so an element named if can still be a path step.
    if (takeThen("if", '(')) {
      expect("(");
      String c = el("ifClause", expr());
      expect(")");
      expect("then");
      c += el("thenClause", single());
      expect("else");
      return el("ifThenElseExpr", c + el("elseClause", single()));
    }
    // Everything else goes down the operator precedence chain, starting at "or".
    return binary(0);
  }

  private String flwor() throws XQException {
    StringBuffer b = new StringBuffer();
    while (true) {
      // Clauses repeat until neither for nor let follows, and each clause may bind several
      // comma-separated variables. For example, "for $a in 1, $b in 2" gives one forClause with
      // two forClauseItems.
      boolean isFor = takeThen("for", '$');
      if (!isFor && !takeThen("let", '$'))
        break;
      StringBuffer items = new StringBuffer();
      do {
        String v = binding();
        if (isFor) {
          // "at $i" adds the positional variable inside the same forClauseItem.
          if (take("at"))
            v += name("positionalVariableBinding", variable());
          expect("in");
          items.append(el("forClauseItem", v + el("forExpr", single())));
        } else {
          expect(":=");
          items.append(el("letClauseItem", v + el("letExpr", single())));
        }
      } while (take(","));
      b.append(el(isFor ? "forClause" : "letClause", items.toString()));
    }
    if (take("where"))
      b.append(el("whereClause", single()));
    // "stable" must be followed by "order", and its marker comes first inside the orderByClause.
    boolean stable = take("stable");
    if (stable || take("order")) {
      if (stable)
        expect("order");
      expect("by");
      StringBuffer specs = new StringBuffer(stable ? "<xqx:stable/>" : "");
      do {
        String spec = el("orderByExpr", single());
        // An orderModifier is added only when ascending or descending is written.
        String kind = take("ascending") ? "ascending" : take("descending") ? "descending" : null;
        if (kind != null)
          spec += el("orderModifier", el("orderingKind", kind));
        specs.append(el("orderBySpec", spec));
      } while (take(","));
      b.append(el("orderByClause", specs.toString()));
    }
    expect("return");
    b.append(el("returnClause", single()));
    return el("flworExpr", b.toString());
  }

  private String binding() throws XQException {
    return el("typedVariableBinding", name("varName", variable()) + typeDeclaration());
  }

  private String binary(int level) throws XQException {
    // Past the last operator level, parsing moves on to the type operators, then unary and path
    // expressions.
    if (level == LEVELS.length)
      return typeOp(0);
    String left = binary(level + 1);
    String[] ops = LEVELS[level];
    while (true) {
      int i = 0;
      // Tries this level's tokens in table order, stepping by two to skip the element names. For
      // "<=", the "=" and "!=" checks fail and "<=" matches before "<" is tried.
      while (i < ops.length && !take(ops[i]))
        i += 2;
      if (i == ops.length)
        return left;
      boolean range = ops[0].equals("to");
      String right = binary(level + 1);
      // The loop makes operators left-associative: 1 - 2 - 3 becomes subtractOp(subtractOp(1, 2),
      // 3). The range operator uses startExpr and endExpr instead of operand elements.
      left = el(ops[i + 1], el(range ? "startExpr" : "firstOperand", left) + el(range ? "endExpr" : "secondOperand", right));
    }
  }

  private String typeOp(int level) throws XQException {
    if (level == TYPEOPS.length)
      return unary();
    String e = typeOp(level + 1);
    // Each type operator applies at most once, and tighter levels are parsed first. So "$x cast as
    // xs:int instance of xs:integer" nests the castExpr inside the instanceOfExpr.
    if (take(TYPEOPS[level][0])) {
      expect(TYPEOPS[level][1]);
      // "instance of" and "treat as" take a full sequence type. "castable as" and "cast as" take
      // an atomic type with an optional '?'.
      String type = level < 2 ? el("sequenceType", sequenceType()) : el("singleType", name("atomicType", qname())
          + (take("?") ? "<xqx:optional/>" : ""));
      e = el(TYPEOPS[level][2], el("argExpr", e) + type);
    }
    return e;
  }

  private String unary() throws XQException {
    // Signs nest by recursion, so "- -1" gives two unaryMinusOp elements.
    if (take("-"))
      return el("unaryMinusOp", el("operand", unary()));
    if (take("+"))
      return el("unaryPlusOp", el("operand", unary()));
    return path();
  }

  private String path() throws XQException {
    StringBuffer b = new StringBuffer();
    if (take("//"))
      b.append("<xqx:rootExpr/>").append(DESCENDANTS);
    else if (take("/")) {
      b.append("<xqx:rootExpr/>");
      char c = peekChar();
      // A lone "/" is the root when the next character cannot begin a step, as in "/ = $x".
      if (!nameChar(c) && "@.*$(\"'".indexOf(c) < 0)
        return el("pathExpr", b.toString());
    }
    while (true) {
      String s = step();
      // A single primary step with no leading slash, no predicates and no following slash is
      // returned bare. So 1 + 2 gives integer constants, not path expressions.
      if (b.length() == 0 && plain != null && !peek("/"))
        return plain;
      b.append(el("stepExpr", s));
      // Each "//" between steps inserts the descendant-or-self step. The path ends at the first
      // step not followed by a slash.
      if (take("//"))
        b.append(DESCENDANTS);
      else if (!take("/"))
        return el("pathExpr", b.toString());
    }
  }

  private String step() throws XQException {
    // plain is cleared for each step and set only when the step is a primary; predicates clear it
    // again.
    plain = null;
    String s;
    if (take(".."))
      s = el("xpathAxis", "parent") + ANYKIND;
    else if (take("@"))
      s = el("xpathAxis", "attribute") + nodeTest();
    else {
      int start = pos;
      String axis = Character.isLetter(peekChar()) ? ncname() : "";
      // An axis name counts only when "::" follows. Otherwise pos goes back and the text is read
      // as a primary, and failing that as a child-axis name test: "$x" gives a filterExpr, "a" a
      // nameTest.
      if (Arrays.asList(AXES).contains(axis) && take("::"))
        s = el("xpathAxis", axis) + nodeTest();
      else {
        pos = start;
        String p = primary();
        s = p != null ? el("filterExpr", p) : el("xpathAxis", "child") + nodeTest();
        plain = p;
      }
    }
    StringBuffer preds = new StringBuffer();
    // Each [expr] adds its expression directly to the one predicates element.
    while (take("[")) {
      preds.append(expr());
      expect("]");
    }
    if (preds.length() == 0)
      return s;
    plain = null;
    return s + el("predicates", preds.toString());
  }

  private String nodeTest() throws XQException {
    String kind = kindTest();
    if (kind != null)
      return kind;
    if (take("*"))
      return take(":") ? el("Wildcard", "<xqx:star/>" + el("NCName", ncname())) : "<xqx:Wildcard/>";
    String prefix = ncname();
    if (q.startsWith(":*", pos)) {
      pos += 2;
      return el("Wildcard", el("NCName", prefix) + "<xqx:star/>");
    }
    if (q.startsWith(":", pos)) {
      pos++;
      prefix += ":" + ncname();
    }
    return name("nameTest", prefix);
  }

  // A kind test such as element(a), or null, reading nothing, when none comes next.
  private String kindTest() throws XQException {
    int start = pos;
    String kind = Character.isLetter(peekChar()) ? ncname() : "";
    // The name is accepted only if it is in KINDS and followed by '('; otherwise pos returns to
    // where it started.
    if (KINDS.indexOf(" " + kind + " ") < 0 || !take("(")) {
      pos = start;
      return null;
    }
    // node maps to anyKindTest, processing-instruction to piTest and document-node to
    // documentTest. element, attribute, text and comment map to their own name plus "Test".
    String test = kind.equals("node") ? "anyKindTest" : kind.equals("processing-instruction") ? "piTest"
        : kind.equals("document-node") ? "documentTest" : kind + "Test";
    String arg = "";
    if (!take(")")) {
      // processing-instruction takes a quoted or bare target, document-node a nested kind test,
      // and element and attribute '*' or a QName. text and comment take no argument, so anything
      // but ')' fails at expect.
      if (kind.equals("processing-instruction"))
        arg = el("piTarget", peek("\"") || peek("'") ? string() : ncname());
      else if (kind.equals("document-node"))
        arg = kindTest();
      else if (kind.equals("element") || kind.equals("attribute"))
        arg = el(kind + "Name", take("*") ? "<xqx:star/>" : name("QName", qname()));
      // A document-node argument that is not a kind test comes back null and is an error.
      if (arg == null)
        throw error("element test");
      expect(")");
    }
    return el(test, arg);
  }

  private String typeDeclaration() throws XQException {
    return take("as") ? el("typeDeclaration", sequenceType()) : "";
  }

  private String sequenceType() throws XQException {
    // empty-sequence() stands alone and takes no occurrence indicator.
    if (takeThen("empty-sequence", '(')) {
      expect("(");
      expect(")");
      return "<xqx:emptySequenceType/>";
    }
    String type = kindTest();
    if (type == null && takeThen("item", '(')) {
      expect("(");
      expect(")");
      type = "<xqx:anyItemType/>";
    } else if (type == null)
      type = name("atomicType", qname());
    char c = peekChar();
    // A following ?, * or + is the occurrence indicator: xs:string* gives atomicType then
    // occurrenceIndicator "*".
    if (c == '?' || c == '*' || c == '+') {
      pos++;
      type += el("occurrenceIndicator", String.valueOf(c));
    }
    return type;
  }

  // A primary expression, or null, reading nothing, when a name or kind test comes next.
  private String primary() throws XQException {
    char c = peekChar();
    // The checks are ordered to keep prefixes apart. Numbers come before '.', so .5 is a decimal,
    // not the context item. "<!--" comes before '<', so a comment is not read as an element.
    if (take("$"))
      return el("varRef", name("name", qname()));
    if (take("(")) {
      // () is the empty sequence; a parenthesized expression is returned unwrapped.
      if (take(")"))
        return "<xqx:sequenceExpr/>";
      String e = expr();
      expect(")");
      return e;
    }
    if (c == '"' || c == '\'')
      return el("stringConstantExpr", el("value", string()));
    if (Character.isDigit(c) || c == '.' && pos + 1 < q.length() && Character.isDigit(q.charAt(pos + 1)))
      return number();
    if (take("."))
      return "<xqx:contextItemExpr/>";
    if (take("<!--"))
      return comment();
    if (c == '<') {
      pos++;
      return element();
    }
    // Anything that cannot start a name returns null with pos unmoved.
    if (!nameChar(c) || Character.isDigit(c) || c == '-' || c == '.')
      return null;
    int start = pos;
    String n = qname();
    String computed = computed(n);
    if (computed != null)
      return computed;
    // A name followed by '(' is a function call unless it is a kind name, so element(a) is left
    // for the kind test. The arguments element is left out when there are none.
    if (KINDS.indexOf(" " + n + " ") < 0 && take("(")) {
      StringBuffer args = new StringBuffer();
      if (!take(")")) {
        do
          args.append(single());
        while (take(","));
        expect(")");
      }
      return el("functionCallExpr", name("functionName", n) + (args.length() > 0 ? el("arguments", args.toString()) : ""));
    }
    // Neither a constructor nor a call: pos goes back before the name so that step reads it as a
    // name test.
    pos = start;
    return null;
  }

  // Computed constructors: element, attribute, text and document.
  private String computed(String keyword) throws XQException {
    int start = pos;
    // element and attribute may have a literal name right after the keyword. Without a following
    // '{', pos goes back to just after the keyword and null is returned; element(a) then reaches
    // primary's call check and the kind test.
    boolean named = keyword.equals("element") || keyword.equals("attribute");
    String tag = null;
    if (named && Character.isLetter(peekChar()))
      tag = name("tagName", qname());
    if (!(named || keyword.equals("text") || keyword.equals("document")) || !take("{")) {
      pos = start;
      return null;
    }
    // With no literal name, the first braces hold the name expression and the second the content,
    // as in element {$n} {1}.
    if (named && tag == null) {
      tag = el("tagNameExpr", expr());
      expect("}");
      expect("{");
    }
    // Empty braces give empty content: an element then has no contentExpr. attribute, text and
    // document still get an empty valueExpr or argExpr.
    String content = peek("}") ? "" : expr();
    expect("}");
    if (keyword.equals("element"))
      return el("computedElementConstructor", tag + (content.length() > 0 ? el("contentExpr", content) : ""));
    if (keyword.equals("attribute"))
      return el("computedAttributeConstructor", tag + el("valueExpr", content));
    return el(keyword.equals("text") ? "computedTextConstructor" : "computedDocumentConstructor", el("argExpr", content));
  }

  private String number() {
    int start = pos;
    // The kind follows the last part seen, and the value keeps the text as written. 12 is an
    // integer, 1.5 a decimal, and 1.5e3 and 2E-1 are doubles.
    while (pos < q.length() && Character.isDigit(q.charAt(pos)))
      pos++;
    String kind = "integerConstantExpr";
    if (pos < q.length() && q.charAt(pos) == '.') {
      kind = "decimalConstantExpr";
      for (pos++; pos < q.length() && Character.isDigit(q.charAt(pos)); pos++);
    }
    if (pos < q.length() && (q.charAt(pos) == 'e' || q.charAt(pos) == 'E')) {
      kind = "doubleConstantExpr";
      pos++;
      if (pos < q.length() && (q.charAt(pos) == '+' || q.charAt(pos) == '-'))
        pos++;
      while (pos < q.length() && Character.isDigit(q.charAt(pos)))
        pos++;
    }
    return el(kind, el("value", q.substring(start, pos)));
  }

  private String comment() throws XQException {
    // Called with pos just past "<!--". The text up to "-->" becomes a computed comment
    // constructor holding an escaped string constant.
    int end = q.indexOf("-->", pos);
    if (end < 0)
      throw error("-->");
    String text = q.substring(pos, end);
    pos = end + 3;
    return el("computedCommentConstructor", el("argExpr", el("stringConstantExpr", el("value", esc(text)))));
  }

  // A direct element constructor, after its '<'.
  private String element() throws XQException {
    String tag = qname();
    StringBuffer attrs = new StringBuffer();
    while (true) {
      // skipSpace, not ws, is used inside the tag, so "(:" is not skipped as a comment there.
      skipSpace();
      if (q.startsWith("/>", pos) || q.startsWith(">", pos))
        break;
      String a = name("attributeName", qname());
      skipSpace();
      expect("=");
      skipSpace();
      char quote = peekChar();
      if (quote != '"' && quote != '\'')
        throw error("attribute value");
      pos++;
      StringBuffer parts = new StringBuffer();
      // With no enclosed expression the attribute is one text run, so literal is its whole value.
      // a="x" gives attributeValue x. a="x{1}" gives attributeValueExpr with a string constant and
      // an integer constant.
      String value = content(parts, String.valueOf(quote)) == 0 ? el("attributeValue", literal)
          : el("attributeValueExpr", parts.toString());
      attrs.append(el("attributeConstructor", a + value));
    }
    String e = name("tagName", tag) + (attrs.length() > 0 ? el("attributeList", attrs.toString()) : "");
    // "/>" ends an empty element; otherwise pos++ steps over the '>' that the attribute loop
    // stopped at.
    if (take("/>"))
      return el("elementConstructor", e);
    pos++;
    StringBuffer content = new StringBuffer();
    content(content, "</");
    // The end tag must repeat the start tag's QName exactly as written.
    if (!qname().equals(tag))
      throw error("</" + tag + ">");
    skipSpace();
    expect(">");
    return el("elementConstructor", e + (content.length() > 0 ? el("elementContent", content.toString()) : ""));
  }

  // Element content or an attribute value up to its end; returns how many enclosed expressions it
  // held, and leaves its last text in literal.
  private int content(StringBuffer b, String end) throws XQException {
    StringBuffer text = new StringBuffer();
    int exprs = 0;
    // A one-character end is an attribute's closing quote; the two-character end "</" marks
    // element content.
    boolean attribute = end.length() == 1;
    while (true) {
      if (pos >= q.length())
        throw error(end);
      String part = null;
      // In an attribute, a doubled quote is one literal quote, not the end, so 'it''s' reads it's.
      if (q.startsWith(end, pos) && !(attribute && q.startsWith(end + end, pos))) {
        pos += end.length();
      } else if (q.startsWith("{{", pos) || q.startsWith("}}", pos) || attribute && q.startsWith(end + end, pos)) {
        text.append(q.charAt(pos));
        pos += 2;
        continue;
      } else if (q.startsWith("{", pos)) {
        pos++;
        part = expr();
        expect("}");
        exprs++;
      } else if (!attribute && q.startsWith("<!--", pos)) {
        pos += 4;
        part = comment();
      } else if (!attribute && q.startsWith("<", pos)) {
        pos++;
        part = element();
      } else {
        text.append(q.charAt(pos) == '&' ? entity() : q.charAt(pos++));
        continue;
      }
      // At each boundary the text read so far is flushed. Element content drops it when it is only
      // white space; an attribute keeps it whenever it is not empty.
      literal = esc(text.toString());
      if (literal.trim().length() > 0 || attribute && literal.length() > 0)
        b.append(el("stringConstantExpr", el("value", literal)));
      text.setLength(0);
      // part is null only when the end was reached.
      if (part == null)
        return exprs;
      b.append(part);
    }
  }

  private char entity() throws XQException {
    int end = q.indexOf(';', pos);
    if (end < 0)
      throw error("entity reference");
    String ref = q.substring(pos + 1, end);
    pos = end + 1;
    // The five predefined names map by position into the character string below, so amp at index 2
    // gives '&'.
    int i = Arrays.asList(new String[] { "lt", "gt", "amp", "quot", "apos" }).indexOf(ref);
    if (i >= 0)
      return "<>&\"'".charAt(i);
    // Character references are hex after "#x" and decimal after "#", so &#x41; and &#65; both give
    // 'A', cast to a single char.
    if (ref.startsWith("#x"))
      return (char) Integer.parseInt(ref.substring(2), 16);
    if (ref.startsWith("#"))
      return (char) Integer.parseInt(ref.substring(1));
    throw error("entity reference");
  }

  // A string literal, escaped for XML.
  private String string() throws XQException {
    char quote = peekChar();
    if (quote != '"' && quote != '\'')
      throw error("string literal");
    pos++;
    StringBuffer b = new StringBuffer();
    while (true) {
      if (pos >= q.length())
        throw error(String.valueOf(quote));
      char c = q.charAt(pos);
      // A doubled quote is one literal quote, so "say ""hi""" reads say "hi".
      if (c == quote && !q.startsWith("" + quote + quote, pos)) {
        pos++;
        // Entities are decoded while reading and the result is escaped again, so "a&lt;b" comes
        // out as a&lt;b.
        return esc(b.toString());
      }
      if (c == quote)
        pos++;
      b.append(c == '&' ? entity() : q.charAt(pos++));
    }
  }

  private String variable() throws XQException {
    expect("$");
    return qname();
  }

  private String qname() throws XQException {
    String n = ncname();
    // The colon makes a prefix only when a name character follows at once and it is not "::", so
    // child::a leaves "child" for the axis check.
    if (q.startsWith(":", pos) && pos + 1 < q.length() && nameChar(q.charAt(pos + 1)) && !q.startsWith("::", pos)) {
      pos++;
      n += ":" + ncname();
    }
    return n;
  }

  private String ncname() throws XQException {
    ws();
    int start = pos;
    while (pos < q.length() && nameChar(q.charAt(pos)))
      pos++;
    // A name must start with a letter or '_'. On failure pos returns to its start, so the error
    // quotes the offending text.
    if (start == pos || !Character.isLetter(q.charAt(start)) && q.charAt(start) != '_') {
      pos = start;
      throw error("name");
    }
    return q.substring(start, pos);
  }

  private static boolean nameChar(char c) {
    // '-' and '.' count as name characters, so a-b and a.b each read as one name.
    return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
  }

  // Skips white space and comments (: ... :), which may nest.
  private void ws() throws XQException {
    while (true) {
      skipSpace();
      if (!q.startsWith("(:", pos))
        return;
      // depth counts open comment markers: in (: a (: b :) c :) it goes 1, 2, 1, 0. The loop stops
      // at the outer ":)", which pos += 2 then skips.
      for (int depth = 0; ; pos++) {
        if (pos >= q.length())
          throw error(":)");
        if (q.startsWith("(:", pos))
          depth++;
        else if (q.startsWith(":)", pos) && --depth == 0)
          break;
      }
      pos += 2;
    }
  }

  private void skipSpace() {
    while (pos < q.length() && Character.isWhitespace(q.charAt(pos)))
      pos++;
  }

  private char peekChar() throws XQException {
    ws();
    return pos < q.length() ? q.charAt(pos) : 0;
  }

  private boolean peek(String s) throws XQException {
    ws();
    return q.startsWith(s, pos);
  }

  // Reads a symbol or a keyword, if it comes next; a keyword must end where a name would.
  private boolean take(String op) throws XQException {
    // A keyword must not be followed by a name character, so take("or") fails on "order". Symbols
    // match as plain prefixes.
    if (!peek(op) || Character.isLetter(op.charAt(0)) && pos + op.length() < q.length()
        && nameChar(q.charAt(pos + op.length())))
      return false;
    pos += op.length();
    return true;
  }

  // A keyword that must be followed by the given character, such as "for" by '$'.
  private boolean takeThen(String w, char next) throws XQException {
    int start = pos;
    // Rewinds when the word is not followed by the character, so "for" in for/x stays a name.
    if (take(w) && peekChar() == next)
      return true;
    pos = start;
    return false;
  }

  private void expect(String s) throws XQException {
    if (!take(s))
      throw error("'" + s + "'");
  }

  private XQException error(String expected) {
    int end = pos;
    while (end < q.length() && nameChar(q.charAt(end)))
      end++;
    // found is the name at pos, else one character, else "end of query". "declare variable x"
    // gives "'$' expected, 'x' found."
    String found = pos >= q.length() ? "end of query" : q.substring(pos, Math.max(end, pos + 1));
    return new XQException("XPST0003", expected + " expected, '" + found + "' found.", null);
  }

  private static String el(String name, String content) {
    // Empty content gives a self-closing element, so callers pass "" for marker elements.
    return content.length() == 0 ? "<xqx:" + name + "/>" : "<xqx:" + name + ">" + content + "</xqx:" + name + ">";
  }

  // An element holding a QName, its prefix in xqx:prefix.
  private static String name(String element, String qname) {
    int colon = qname.indexOf(':');
    if (colon < 0)
      return el(element, qname);
    // name("atomicType", "xs:int") gives <xqx:atomicType xqx:prefix="xs">int</xqx:atomicType>.
    return "<xqx:" + element + " xqx:prefix=\"" + qname.substring(0, colon) + "\">" + qname.substring(colon + 1)
        + "</xqx:" + element + ">";
  }

  private static String esc(String s) {
    // '&' is replaced first; replacing it later would turn the "&lt;" just produced into
    // "&amp;lt;".
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
