/*
 * Checks the XQLPlus command-line tool end to end. Each test feeds lines on standard input to a
 * new JVM through run, sometimes with options or a script, and asserts on the exact or partial
 * text it prints. A query ends with a "/;" line, while commands such as set, help and exit take
 * one line. The shared temporary directory is the working directory of every child process.
 * books() rewrites books.xml there before each test, and repo() builds the document folders that
 * jdbc:xqdb: URLs name for the server, connection and pushdown tests.
 */
package oracle.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs XQLPlus in a process of its own, with piped input, and reads what it prints. */
class XQLPlusTest {
  /**
   * Being static, this is one directory for the whole class, so files written by one test stay
   * visible to later ones.
   */
  @TempDir
  static File dir;

  static String run(String input, String... args) throws Exception {
    // Uses the same java binary and classpath as the test, and fixes xquery.version so the version
    // command has a known answer of 9.9.
    ArrayList cmd = new ArrayList(Arrays.asList(new String[] { System.getProperty("java.home") + "/bin/java",
        "-Dxquery.version=9.9", "-cp", System.getProperty("java.class.path"), "oracle.xquery.XQLPlus" }));
    cmd.addAll(Arrays.asList(args));
    // The temp directory is the working directory, so relative names like books.xml resolve there;
    // stderr goes to the test console, so only stdout is returned and asserted.
    Process p = new ProcessBuilder(cmd).directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    OutputStream in = p.getOutputStream();
    in.write(input.getBytes());
    // Closing stdin gives the tool end of input, which ends the prompt in tests that send no exit
    // line.
    in.close();
    // All of stdout is read before waitFor, so the child cannot block on a full output pipe.
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  static void write(String name, String text) throws Exception {
    File f = new File(dir, name);
    // Creates parent folders so that names like sub/q.xq or repo/sub/books.xml work.
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
  }

  @BeforeEach
  void books() throws Exception {
    // Two books priced 20 and 40, so price > 10 counts 2 and price > 30 counts 1.
    write("books.xml", "<books><book><title>A</title><price>20</price></book>"
        + "<book><title>B</title><price>40</price></book></books>");
  }

  @Test
  void promptRunsQueriesUntilExit() throws Exception {
    // The first "/;" runs the two-line FLWOR, giving 2, 4 and 6; the second runs an empty buffer;
    // exit stops reading, so the later query 1 never prints.
    String out = run("for $i in 1 to 3\nreturn $i * 2\n/;\n/;\nexit\n1\n/;\n");
    assertTrue(out.startsWith("\nXQLPlus: interactive"), out);
    assertTrue(out.contains("XQL> ") && out.contains("Result:\n----"), out);
    assertTrue(out.contains("2\n4\n6\n"), out);
    assertTrue(out.contains("Empty query"), out);
    assertFalse(out.contains("\n1\n"), out);
  }

  @Test
  void oneLineCommands() throws Exception {
    // rem and the blank line must print nothing and run no query.
    String out = run("help\nversion\nrem 1 + 1\n\nexit\n");
    assertTrue(out.contains("Commands: help") && out.contains("set var <name>"), out);
    assertTrue(out.contains("XQL> 9.9\n"), out);
    assertFalse(out.contains("Result:"), out);
  }

  @Test
  void scriptsTakeArgumentsAndComeBack() throws Exception {
    // &1 and &2 are replaced by the script's arguments before parsing, and the "new:" line shows
    // the substituted text.
    write("q.xq", "\"&2\", count(//book[price > &1])\n/;\n");
    String out = run("", "-s", "q.xq", "10", "x");
    assertTrue(out.contains("new: \"x\", count(//book[price > 10])"), out);
    // The failed @nope.xq must leave the prompt usable. @q.xq 30 y prints y and then 1, for one
    // book over 30. "after" then runs at the prompt, its output following the "  2  " line prompt.
    out = run("set initialctx books.xml\n@nope.xq 1\n@q.xq 30 y\n\"after\"\n/;\n", "-s");
    assertTrue(out.contains("FileNotFoundException") && out.contains("y\n1\n") && out.contains("  2  after"), out);
  }

  @Test
  void setVarEchoTimingDebug() throws Exception {
    // With debug on, the division error prints a stack trace, which is matched by its
    // PreparedXQuery frame.
    String out = run("set var n 5\n&n + 1\n/;\nset echo on\nset timing on\n2\n/;\nset echo off\nset debug on\n1 idiv 0\n/;\n", "-s");
    assertTrue(out.contains("Variable: n Value: 5") && out.contains("new: 5 + 1") && out.contains("\n6\n"), out);
    assertTrue(out.contains("XQL> 2\n") && out.contains("Elapsed time: "), out);
    assertTrue(out.contains("at oracle.xquery.PreparedXQuery"), out);
  }

  @Test
  void initialContextFromFile() throws Exception {
    // The failing file must not stop the next set from loading books.xml, whose two books give 2.
    String out = run("set initialctx nope.xml\nset initialctx books.xml\ncount(//book)\n/;\n", "-s");
    assertTrue(out.contains("FileNotFoundException") && out.contains("  2  2\n"), out);
  }

  @Test
  void baseUriOfScriptAndOption() throws Exception {
    write("sub/books.xml", "<books><book><title>S</title></book></books>");
    write("sub/q.xq", "doc(\"books.xml\")//title/string()\n/;\n");
    // With no -baseuri, doc("books.xml") in sub/q.xq resolves beside the script, giving S rather
    // than A and B from the top folder.
    assertEquals("S\n", run("", "-s", "sub/q.xq"));
    assertTrue(run("doc(\"books.xml\")//title/string()\n/;\n", "-s", "-baseuri", dir + "/sub/").contains("S\n"));
  }

  @Test
  void errorsWithTheirCodes() throws Exception {
    String out = run("for $x\n/;\n1 idiv 0\n/;\n", "-s");
    assertTrue(out.contains("Query failed.\nfor $x\n") && out.contains("XPST0003: "), out);
    assertTrue(out.contains("FOAR0001: "), out);
    // -errorCodeOnly reduces the report to the code alone.
    assertEquals("XQL>   2  XPST0003\nXQL> ", run("for $x\n/;\n", "-s", "-errorCodeOnly"));
  }

  @Test
  void silentAndSeparator() throws Exception {
    // The separator argument -,- puts a comma between the items, so the expected text is "1,2"
    // with no newline before the next prompt.
    assertEquals("XQL>   2  1,2XQL> ", run("1, 2\n/;\n", "-s", "-separator", "-,-"));
  }

  @Test
  void printPlanAndStaticType() throws Exception {
    String out = run("set print_plan on\nset print_staticType on\n1 to 3\n/;\n", "-s");
    assertTrue(out.contains("<QueryPlan") && out.contains("xs:integer+\n1\n2\n3"), out);
    assertTrue(run("1 to 3\n/;\n", "-s", "-printStaticType").contains("xs:integer+"));
  }

  @Test
  void staticTypingRejectsEmptyTypedQueries() throws Exception {
    String out = run("<a/>/@b/text()\n/;\n()\n/;\nset staticTyping off\n<a/>/@b/text()\n/;\n", "-s", "-errorCodeOnly");
    // With static typing on, only the path query gives XPST0005, and () prints nothing. The set
    // line prints "  staticTyping off", and the path then runs with no output.
    assertEquals("XQL>   2  XPST0005\nXQL>   2  XQL>   staticTyping off\nXQL>   2  XQL> ", out);
    assertFalse(run("<a/>/@b/text()\n/;\n", "-s", "-noStaticTyping").contains("XPST0005"));
  }

  @Test
  void updatesStayInTheContextDocumentUnlessCloned() throws Exception {
    String out = run("set initialctx books.xml\nset print_update_result on\ninsert node <note/> into /books\n/;\n"
        + "count(/books/note)\n/;\nset clonedom on\ndelete node /books/note\n/;\ncount(/books/note)\n/;\n", "-s");
    assertTrue(out.contains("<note/></books>\n"), out);
    // The insert stays in the loaded document, so the count is 1. With clonedom on the delete
    // works on a copy, so the count is 1 again. Splitting on "  2  1\n" then yields 3 pieces, that
    // is, exactly two matches.
    assertEquals(3, out.split("  2  1\n", -1).length, out);
  }

  static String repo() throws Exception {
    write("repo/books.xml", "<books><book><title>R</title></book><book><title>S</title></book></books>");
    write("repo/sub/books.xml", "<books><book><title>Sub</title></book></books>");
    write("repo2/books.xml", "<books><book><title>Other</title></book></books>");
    // Other tests append "2" to this URL to name repo2.
    return "jdbc:xqdb:" + dir + "/repo";
  }

  @Test
  void serverExecution() throws Exception {
    String q = "for $b in doc(\"books.xml\")//book return $b/title\n/;\n";
    String url = repo();
    // In server mode the query runs against the repository, giving R and S with | between them.
    assertEquals("XQL>   2  <title>R</title>|<title>S</title>\nXQL> ", run(q, "-s", "-conn", url, "-server", "-separator", "-|-"));
    // After set server off, the same query reads the local books.xml, giving A and B.
    String out = run(q + "set server off\n" + q, "-s", "-conn", url, "-server", "-useXMLQuery");
    assertTrue(out.contains("2  <title>R</title>\n<title>S</title>\n") && out.contains("<title>A</title>\n<title>B</title>"), out);
    // -server without -conn must report that a connection is needed.
    assertTrue(run(q, "-s", "-server").contains("a database connection is needed"));
  }

  @Test
  void setSqlconn() throws Exception {
    // bad uses a URL no driver accepts, so DriverManager reports No suitable driver. The default
    // connection then serves doc("/sub/books.xml"), which counts 1 book.
    String out = run("set sqlconn bad jdbc:none:x\nset sqlconn other " + repo() + "2\nset sqlconn default " + repo()
        + "\nset server on\ncount(doc(\"/sub/books.xml\")//book)\n/;\n", "-s");
    assertTrue(out.contains("No suitable driver") && out.contains("  2  1\n"), out);
  }

  @Test
  void serverContextAndBaseUris() throws Exception {
    // Both the context document and doc() resolve in the repository, giving R and S twice.
    String q = "set initialctx books.xml\n//title[1]/string(), doc(\"books.xml\")//title[1]/string()\n/;\n";
    assertTrue(run(q, "-s", "-conn", repo(), "-server").contains("2  R\nS\nR\nS\n"));
    // A declared base URI of /sub/ sends both lookups to sub/books.xml.
    assertTrue(run(q, "-s", "-conn", repo(), "-server", "-declareBaseuri", "/sub/").contains("2  Sub\nSub\n"));
    String out = run(q, "-s", "-debug", "-conn", repo(), "-server", "-baseuri", "/sub/");
    // With -baseuri, the context document's path is resolved before the statement is sent, and
    // debug shows it passed as doc("/sub/books.xml").
    assertTrue(out.contains("passing xmlquery('doc(\"/sub/books.xml\")' returning content)") && out.contains("Sub\nSub\n"), out);
  }

  @Test
  void directDocumentAccess() throws Exception {
    // -xdbDirectConn reads documents from the -conn repository, and the "other:" prefix picks the
    // connection of that name. A missing document gives FODC0002.
    String out = run("set sqlconn other " + repo() + "2\ndoc(\"books.xml\")//title/string()\n/;\n"
        + "doc(\"other:books.xml\")//title/string()\n/;\ndoc(\"none.xml\")\n/;\n", "-s", "-errorCodeOnly", "-xdbDirectConn", "-conn", repo());
    assertEquals("XQL> XQL>   2  R\nS\nXQL>   2  Other\nXQL>   2  FODC0002\nXQL> ", out);
  }

  @Test
  void pushdown() throws Exception {
    String q = "doc(\"books.xml\")//title/string()\n/;\n";
    // With pushdown on, doc() reads from the repository (R, S); with it off, it reads the local
    // file (A, B).
    String out = run("set xquery_pushdown on\n" + q + "set xquery_pushdown off\n" + q, "-s", "-conn", repo());
    assertTrue(out.contains("R\nS\n") && out.contains("A\nB\n"), out);
  }

  @Test
  void lazyDomPagesTheContextDocument() throws Exception {
    // file:exists reports the page file books.xml1 while the query runs, and the assertFalse after
    // each run checks that it is gone after exit.
    String q = "set initialctx books.xml\ncount(//book), file:exists(\"books.xml1\")\n/;\n";
    assertTrue(run(q + "exit\n", "-s", "-lazydom").contains("2\ntrue\n"));
    assertFalse(new File(dir, "books.xml1").exists());
    write("lazy.xq", q);
    assertTrue(run("", "-s", "-lazydom", "-conn", repo(), "lazy.xq").contains("2\ntrue\n"));
    assertFalse(new File(dir, "books.xml1").exists());
    // replace('1','2') changes only the file name, so the second query looks for books.xml2, which
    // never appears with lazydom off.
    String out = run("set lazydom on\n" + q + "set lazydom off\n" + q.replace('1', '2') + "exit\n", "-s", "-conn", repo());
    assertTrue(out.contains("2\ntrue\n") && out.contains("2\nfalse\n"), out);
    // Removes any books.xml1 still present, since later tests share the directory.
    new File(dir, "books.xml1").delete();
  }

  @Test
  void xqueryxOnly() throws Exception {
    write("x.xq", "for $b in doc(\"books.xml\")/books/book where $b/price > 30 return $b/title\n/;\n1\n/;\n");
    // -xqueryxOnly prints XQueryX for each query in x.xq without running them, so no <title>
    // result appears.
    String out = run("", "-xqueryxOnly", "x.xq");
    // There is one module header per query, so two queries split the text into 3 pieces, giving 2.
    assertEquals(2, out.split("<\\?xml version=\"1.0\"\\?>\n<xqx:module xmlns:xqx=\"http://www.w3.org/2005/XQueryX\">").length - 1, out);
    assertTrue(out.contains("<xqx:whereClause><xqx:greaterThanOp><xqx:firstOperand><xqx:pathExpr>") && !out.contains("<title>"), out);
  }

  @Test
  void printXQueryxAtThePrompt() throws Exception {
    // 1 ! 2 fails to parse and prints no XQueryX, and after print_xqueryx off the query 3 prints
    // none either, which leaves exactly one module.
    String out = run("set print_xqueryx on\n1\n/;\n1 ! 2\n/;\nset print_xqueryx off\n3\n/;\n", "-s", "-errorCodeOnly");
    assertTrue(out.contains("<xqx:value>1</xqx:value></xqx:integerConstantExpr></xqx:queryBody></xqx:mainModule></xqx:module>\n1\n"), out);
    assertTrue(out.contains("XPST0003\n") && out.contains("  2  3\n") && out.split("<xqx:module").length == 2, out);
  }
}
