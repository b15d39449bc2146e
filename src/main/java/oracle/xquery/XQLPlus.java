/*
 * Runs an interactive XQuery shell that reads statements from standard input or script files and
 * runs each one either in-process through XQueryContext and PreparedXQuery, or on a database
 * server by wrapping the query in a SQL statement. main applies command-line options and then
 * calls executeXQLPlus. That loop collects lines up to a "/;" terminator, and handles a command on
 * the first line of a statement at once. All state is static and shared: the flags, the
 * Configuration, the current reader and writer, and the variable tables. processFileExecute swaps
 * the reader, re-enters executeXQLPlus, and restores the caller's reader afterwards.
 */
package oracle.xquery;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.scalable.PageManager;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.exec.Utils;
import oracle.xquery.exec.XQueryUtils;
import oracle.xquery.parser.XPath;

public class XQLPlus {
  /**
   * Message catalog. It must be declared before the string constants below, because static
   * initializers run in textual order and those constants call it.
   */
  private static XQMesg msg = XQMesg.newInstance(null); 
  
  final static String XQLPLUS_VERSION = "Version 1.0";
  final static String XQLPROMPT = "XQL> ";
  /**
   * A line whose trimmed text equals this ends a statement; the terminator line itself is not
   * added to the query.
   */
  final static String XQLTERMINATOR = "/;"; 

  final static String _varStr = msg.getMessage0("XQE-0306") + ": ";
  final static String _valStr = " " + msg.getMessage0("XQE-0307") + ": ";
  final static String _oldStr = msg.getMessage0("XQE-0308") + ": ";
  final static String _newStr = msg.getMessage0("XQE-0309") + ": ";  

  final static String _nodeStr = " " + msg.getMessage0("XQE-0402");
  final static String _timeStr = msg.getMessage0("XQE-0407");

  /**
   * When on, each line read is echoed, and prompts and line numbers are shown even while a script
   * is running.
   */
  private static boolean echo = false;
  /**
   * When on, executeQueryInt sends the query through defconn wrapped in SQL instead of evaluating
   * it locally.
   */
  private static boolean serverExec = false;
  /**
   * Chooses the xmlquery wrapper, which returns the whole result as one row, over the xmltable
   * wrapper, which returns one row per result item.
   */
  private static boolean useXMLQryOnServer = false;

  private static boolean timing= false;
  private static boolean lazyDom = false;
  private static boolean cloneDOM = false;

  private static boolean debug = false;
  /**
   * Suppresses prompts and continuation line numbers unless echo is on; processFileExecute saves
   * and restores it around each script.
   */
  private static boolean executingFromFile = false;
  private static boolean printPlan = false;
  private static boolean printStaticTypeInfo = false;
  private static boolean noStaticTyping = false;
  private static boolean xqueryxOnly = false;
  private static boolean xdbDirectConn = false;	// client side execution only.
  private static boolean printUpdateResult = false;
  /**
   * Taken from a system property; used for the console streams, for script files and for the XML
   * declaration of server results.
   */
  private static String  fileEncoding;
  
  /**
   * Required by server mode and by the direct-connection mode; when it is null, both print a
   * message and skip the query.
   */
  private static Connection defconn = null;
 
  /**
   * Set by "set initialctx". In server mode it becomes a passing clause; in client mode the file
   * is parsed into initialDoc.
   */
  private static String 			initialctx_filename = null;
  private static XMLDocument 		initialDoc = null;
  /**
   * Names and values from "set var"; consulted by processVarSubst only after numHash.
   */
  private static Hashtable 			varHash = null;
  /**
   * Positional script arguments keyed "1", "2", and so on; null outside a script that was given
   * arguments.
   */
  private static Hashtable 			numHash = null;
  /**
   * Prefixed to doc() and collection() literals in server and direct-connection modes, and used as
   * the base URI for client execution instead of the script's directory.
   */
  private static String     		baseURI = null;
  private static String     		declareBaseURI = null;
  
  /**
   * Current input source; replaced while a script runs and put back afterwards.
   */
  private static BufferedReader 	rdr;
  private static PrintWriter    	printWriter;
  /**
   * One Configuration shared by every prepareXQuery call; its xqoption bitmask is changed in place
   * by the set commands and before each query.
   */
  private static Configuration    	config = new Configuration(); 

  // silent mode
  private static boolean silent = false;
  private static boolean errorCodeOnly = false;
  /**
   * When non-null, result items are joined by this text on one line instead of one item per line.
   */
  private static String  separator = null;
  /**
   * Page managers created for lazy DOM loading, keyed by a name that cleanup also treats as a file
   * path to delete.
   */
  private static Hashtable pgmHash = null;

  private static void printBanner() throws IOException
  {
    printWriter.println("");
    printWriter.println(msg.getMessage0("XQE-0403")); 
    printWriter.println(XQLPLUS_VERSION);
    printWriter.println(msg.getMessage0("XQE-0406"));
    printWriter.println("");    
  } 

  /**
   * Prints the header lines, the general help and the set-command help.
   */
  private static void printHelp(String s) throws IOException
  {
    printWriter.println("");
    printWriter.println(msg.getMessage0("XQE-0403")); 
    printWriter.println(msg.getMessage0("XQE-0406"));
    printWriter.println(msg.getMessage0("XQE-0408"));
    printWriter.println(msg.getMessage0("XQE-0409"));
    printSetHelp();
    printWriter.println("");    
  } 
  
  /**
   * Printed before every result, even an empty one, except in silent mode.
   */
  private static void printResultBanner(String s) throws IOException
  {
	if(silent)
	  return;
	printWriter.println("");
    printWriter.println(msg.getMessage0("XQE-0404"));
    printWriter.println("----------------------------------------------------");
  }

  public static void main(String[] argv) throws IOException
  {
    int i;
    String additionalBaseUri = null;

    // I/O streams for XQL*Plus.
    fileEncoding = System.getProperty("oracle.local.char.encoding");

    // Console input uses the local encoding when one is configured, otherwise the platform
    // default.
    rdr = fileEncoding == null ?
    	new BufferedReader(new InputStreamReader(System.in)) :
    	new BufferedReader(new InputStreamReader(System.in, fileEncoding)) ;

    // Autoflush is on, so every println reaches the console immediately.
    printWriter = fileEncoding == null ? new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out)), true) :
    	new PrintWriter(new BufferedWriter(new OutputStreamWriter(System.out, fileEncoding)), true);

    // create XQuery Context Object
    XQueryContext ctx = new XQueryContext(msg);

    try {
    	if (argv.length == 0) {
    	  printBanner(); executeXQLPlus(ctx, additionalBaseUri);
	    } else if (argv.length >= 1 ) {
    	  // Options end at the first argument not starting with "-"; that argument and everything
    	  // after it form a script name and its arguments.
    	  for(i = 0; i <= argv.length-1; i++) {
            if(!argv[i].startsWith("-"))
              break;
            if (argv[i].equals("-server"))
	          serverExec = true;
            else if (argv[i].equals("-xqueryxOnly")) {
	          // These global parser flags make executeQueryInt return right after preparing, so
	          // only the XQueryX translation is produced.
	          XPath.newXQueryXGrammar = true;
	          XPath.printLeadingPIs = true;
	          config.setPrintXQueryx(new PrintWriter(System.out));
	          silent = true;
            } else if (argv[i].equals("-useXMLQuery")) {
	          useXMLQryOnServer = true;
            } else if (argv[i].equals("-useXMLTable")) {
	          useXMLQryOnServer = false;
            } else if (argv[i].equals("-debug")) 
	          debug = true;
            else if (argv[i].equals("-printStaticType"))
	          printStaticTypeInfo = true;
            else if (argv[i].equals("-noStaticTyping")) {
	          noStaticTyping = true;
            } else if (argv[i].equals("-xdbDirectConn"))
	          xdbDirectConn = true;
            else if (argv[i].equals("-xqueryPushdown"))
	          setPushdownXquery();
            else if (argv[i].equals("-s")) {
	          silent = true;
              echo = false;
            } else if (argv[i].equals("-errorCodeOnly")) {
	          errorCodeOnly = true;
            } else if (argv[i].equals("-separator")) {
              // The value is taken only when it is wrapped in dashes, so "-separator -;-" gives
              // ";"; otherwise the separator is a single space.
              if (i < argv.length-1 && argv[i+1].startsWith("-") && argv[i+1].endsWith("-")) {
              	++i;
              	separator = argv[i].substring(1,argv[i].length()-1);
              } else
              	separator = " ";
            } else if (argv[i].equals("-lazydom")) {
              // The connection is attached here only if -conn came earlier; the -conn branch
              // handles the reverse order.
              lazyDom=true;
              config.setLazyDom(lazyDom);
              XQPageManagerPool mgr = XQPageManagerPool.getInstance();
              if (defconn != null)
                mgr.setConnection(defconn);
              ctx.setPageManagerPool(mgr);
            } else if (argv[i].equals("-baseuri")) {
              // The next argument is taken as the value without checking that it exists. As the
              // last argument, the resulting exception ends in the handler at the bottom of main.
              ++i;
              baseURI = argv[i];	// baseURI for document loading
            } else if (argv[i].equals("-declareBaseuri")) {
              ++i;	
              declareBaseURI = argv[i]; // baseURI can be declared within the query.
            } else if (argv[i].equals("-conn")) {
              ++i;
              defconn = XQueryUtils.getConnection(null, argv[i]);
              ctx.setDefaultConnection(defconn);
              if (lazyDom)
                ctx.getPageManagerPool().setConnection(defconn);
            } else
              printWriter.println(msg.getMessage0("XQE-0409"));	// show help when unknown option.
          }

		  if (!silent)
            printBanner();
	      // After the option loop, either every argument was an option or an option's value,
	      // which starts interactive mode, or a script file and its arguments remain, which run
	      // as if "@file args" had been typed.
	      if (i >= argv.length)
	        executeXQLPlus(ctx, additionalBaseUri);
	      else {
	        // Rebuilds an "@" command from the remaining arguments, so argv {"q.xq","a","b"}
	        // becomes "@q.xq a b ", with "a" and "b" as &1 and &2.
	        StringBuffer fileCmd = new StringBuffer("@");
	        for (; i < argv.length; i++)
	          fileCmd.append(argv[i]).append(' ');
	        processFileExecute(fileCmd.toString(), ctx);
	      }
        } else {
          //output usage
          printBanner();
          printWriter.println(msg.getMessage0("XQE-0409"));
        }
      } catch (Exception e) {
    	// Any exception escaping option handling or the session is reported here, and the program
    	// ends.
    	printWriter.println(msg.getMessage0("XQE-0423"));
        e.printStackTrace(printWriter);
      }
  }

/**
    Reads statements terminated by "/;" and executes them.
    All input/output is performed through printWriter.
    Errors/exceptions are reported here and reading continues with the next statement.
  */
  private static void executeXQLPlus(XQueryContext xqueryContext, String additionalBaseUri) throws IOException
  {
    String line;
    String qryTxt;
    StringBuffer 	statement;
    boolean error, eof;
    int lineno;

    // Each pass reads one statement, or handles one command, and runs it; exceptions are reported
    // at the bottom and reading continues.
    while(true)
    {
      try {
        statement = new StringBuffer(200);
        error = eof = false;
        lineno = 1;
  
        // The prompt appears for interactive input, or for a script only when echo is on.
        if (!executingFromFile || echo) {
          printWriter.print(XQLPROMPT);
          printWriter.flush();
        }
        while(true) {
          line = rdr.readLine();
  	
          // End of input at the start of a statement ends this level: main finishes, or
          // processFileExecute regains control and restores its caller.
          if(lineno == 1 && line == null) { // EOF
            return;
          }
          
          	if(echo)
            	printWriter.println(line);
          
	          // Commands are recognised only on a statement's first line and by prefix, so a first
	          // line such as "settings" is treated as a set command; on later lines these words
	          // are ordinary query text.
	          if(lineno == 1) // first line
	          { 
      	      if( line.toLowerCase().startsWith("rem ") ||
      	    	  line.equalsIgnoreCase("rem"))	// rem comment
        	      error = true;
	          else if(line.startsWith("help"))
          		{ // help request
          	  	  printHelp(line);
              	  error = true;
	          }
    	      else if(line.startsWith("set"))   // set request
        	    {  
        	      // process-set
        	      processSet(line, xqueryContext);
        	      error = true;
        	    }
	          else if(line.startsWith("version"))
    	      {  
  				  printWriter.println(System.getProperty("xquery.version"));
  				  printWriter.println();
        	      error = true;
            }
	          else if((line != null && line.length() == 0))	// empty request
    	      {
        	    error = true;
            }
	          else if(line.startsWith("@")) // file-execute
    	      { 
        	    // Runs the script through a nested executeXQLPlus call and then continues reading
        	    // from the current source.
        	    processFileExecute(line, xqueryContext);
        	    error = true;
  	      	  }
	          else if(line.equals("exit"))
    	      {	// terminate
    	    	// Inside a script, exit returns only from the nested loop, so the script ends and
    	    	// the caller keeps reading.
    	    	if (lazyDom) {
		    	  xqueryContext.getPageManagerPool().close();
		    	  cleanup();
    	    	}
        	    return;
			  }
      	      if(error)	// command handled, start a new statement
      	        break;
          }
          // Incremented after the first-line checks, so the continuation prompt printed below
          // starts at 2 for the second line.
          lineno++;

          // End of input in the middle of a statement still runs the collected text, then returns.
          if(line == null)  // EOF
          {
            eof = true;
            break;
          }
          if(line.trim().equals(XQLTERMINATOR))
            break;
          else {
          	if (!executingFromFile || echo) {
		      printWriter.write("  " + lineno + "  "); // line number
		      printWriter.flush();
          	}
	      // Substitution is applied line by line, including the first line when it is not a
	      // command, before the line joins the statement.
	      if (numHash != null || varHash != null)	// variable substitution
		  line = processVarSubst(line);
          statement.append(line);
          statement.append("\n");  // statement terminator
          }
        }

        if(error)
          continue;
  
        // XQuery request
        qryTxt = statement.toString();
        // The buffer is empty when the first line is just "/;", which prints a message instead of
        // running an empty query.
        if(qryTxt == null || qryTxt.length() == 0) // empty XQuery
        {
          printWriter.println(msg.getMessage0("XQE-0400"));
          printWriter.println("");
          continue;
        }

        executeQuery(qryTxt, xqueryContext, additionalBaseUri);
        if(eof)
          return;
      }
      catch (Exception e) {
    	  // Exceptions from commands, such as a missing script file, land here so the session
    	  // keeps going.
    	  printWriter.println(msg.getMessage0("XQE-0422"));
          e.printStackTrace(printWriter);
      }
    }
  }

  /**
   * Replaces each &name, where name is a maximal run of letters and digits, with its value from
   * numHash, else from varHash. An unknown name is copied without its '&', and a lone '&' is kept.
   * With "set var a 5", "&a+1" becomes "5+1" and "&a&a" becomes "55".
   */
  private static String processVarSubst(String line) throws IOException
  {
    StringBuffer out = new StringBuffer(line.length());
    StringReader in = new StringReader(line);
    int c = -1;
    boolean hit = false;
    String var = null;

    // Lines without '&' are returned unchanged and nothing is printed.
    if(line.indexOf('&') == -1)
      return line;

    c = in.read();
    while(c != -1)
    {
      if(c != '&')
        out.append((char)c);
      else
      {
        // Only an initial capacity; names of any length are collected.
        final int SIZ = 10;
        StringBuffer vbuf = new StringBuffer(SIZ);  
        c = in.read();
        while(c != -1 && Character.isLetterOrDigit((char)c))
        {
          vbuf.append((char)c);
          c = in.read();
        }

        if(vbuf.length() == 0)
          out.append('&');
        else 
        {
          var = vbuf.toString();
          // Positional arguments take priority, so inside a script &1 resolves to the script
          // argument even if a variable named "1" exists.
          if(numHash != null && numHash.containsKey(var))
          {
            out.append(numHash.get(var));
            hit = true;
          }
          else if(varHash != null && varHash.containsKey(var))
          {
            out.append(varHash.get(var));
            hit = true;
          }
          else
            out.append(var);
        }

        // The character that ended the name is not a letter or digit. It is copied here so that it
        // is not lost, since the outer loop reads the next one. An '&' right after a name starts
        // the next reference instead.
        if(c == '&' && vbuf.length() > 0)
          continue;
        if(c != -1)
          out.append((char)c);
      }
      c = in.read();
    }

    var = out.toString();
    // The before and after forms are shown only when at least one name was actually replaced.
    if(hit == true)
    {
      printWriter.println("");
      printWriter.println(_oldStr + line);
      printWriter.println(_newStr + var);
      printWriter.println("");
    }

    return var;
  }

  private static void processFileExecute(String rdrStr, XQueryContext xqueryContext) throws Exception
  {
    String filename;
    BufferedReader callerRdr = rdr;
    boolean callerFromFile = executingFromFile;
    // Splits on whitespace after the "@"; a bare "@" makes nextToken throw, which the caller's
    // loop reports.
    StringTokenizer st = new StringTokenizer(rdrStr.substring(1));
    filename = st.nextToken();
    // The file is opened first, so that a missing file leaves the caller's state as it was.
    rdr = fileEncoding == null ? new BufferedReader(new InputStreamReader(new FileInputStream(filename))) :
    	new BufferedReader(new InputStreamReader(new FileInputStream(filename), fileEncoding));
    // Set only after the file opened, so a failed open leaves prompts as they were.
    executingFromFile = true;
    if(st.hasMoreTokens())
    {
      // Replaces any earlier positional arguments, for example {"1":"a","2":"b"} for "@q.xq a b".
      numHash = new Hashtable(st.countTokens());
      int i = 1;
      do
      {
        numHash.put(Integer.toString(i++), st.nextToken());
      } 
      while(st.hasMoreTokens());
    }

    // Relative document paths in the script resolve against the script's own location unless
    // -baseuri overrides this.
    String additionalBaseUri = XQueryUtils.baseUriOf(filename);
    
    try {
		executeXQLPlus(xqueryContext, additionalBaseUri);
	} catch (Exception e) {
		// Rethrows the same exception with its stack trace reset to this point. The finally block
		// still clears the positional arguments and puts back the caller's reader.
		throw (Exception) e.fillInStackTrace();
	} finally {
	    // Positional arguments are cleared rather than restored, so after a nested script returns,
	    // the calling script's &1 references no longer resolve from numHash.
	    numHash = null;
	    rdr.close();
	    rdr = callerRdr;
	    executingFromFile = callerFromFile;
	    // With lazy DOM, the page managers are closed and their files removed after every script.
	    if (lazyDom) {
		  xqueryContext.getPageManagerPool().close();
		  cleanup();
	    }
	}
  }

  // Execute an XQuery through an XQuery context.
  private static void executeQuery(String qryTxt, XQueryContext xqueryContext, String additionalBaseUri) throws IOException
  {
	  try {
	    	executeQueryInt(qryTxt, xqueryContext, additionalBaseUri);
	  } catch (Exception e) {
			// The query text is echoed with the error unless only error codes were requested.
			if (!errorCodeOnly) {
			    printWriter.println("XQE: " + msg.getMessage0("XQE-0401"));
			  	printWriter.println(msg.getMessage1("XQE-0418", qryTxt));
			}
    		String s = e.getMessage();
		    // A message whose ninth character is a colon, as in "XPST0003: syntax error", is
		    // treated as code plus text, and errorCodeOnly prints only the eight-character code.
		    if (s != null && s.length() > 9 && s.charAt(8) == ':') {
    		    if (errorCodeOnly)  
			      printWriter.println(s.substring(0,8));
    		    else  
			      printWriter.println(s);
    		}
	      	else
	      	{
	      	  if (errorCodeOnly)
	      	    printWriter.println(e.getMessage());
	      	  else
			    printWriter.println("XQE: "+ e.getMessage());
  		    } 
            if(debug) {
              // In debug mode the wrapped cause of an XQException is traced when there is one,
              // otherwise the exception itself.
              if (e instanceof XQException) {
              	Exception pe = ((XQException) e).getParentException();
              	if (pe != null)
              		pe.printStackTrace(printWriter);
              	else
              		e.printStackTrace(printWriter);
              } else
            	e.printStackTrace(printWriter);
 		    }
      	}
	}
  
  /**
   * Writes a server result string. When a local encoding is configured and the result starts with
   * "<?xml" plus whitespace, everything up to the first "?>" is replaced by a declaration naming
   * that encoding, because the text is written in that encoding. The whitespace test keeps other
   * "<?xml..." instructions intact.
   */
  private static void printServerResult (String s) {
	  if (fileEncoding != null && s.startsWith("<?xml")) {
		if (s.charAt(5) == '\r' || s.charAt(5) == ' ' || s.charAt(5) == '\t' || s.charAt(5) == '\n') {
			printWriter.print("<?xml version=\"1.0\" encoding=\"" + fileEncoding + "\"?>");
			s = s.substring(s.indexOf("?>") + 2);
		}

	  }
	  printWriter.print(s);
  }

  /**
   * Prepares, runs and prints one query. In server mode the query is embedded in SQL and sent
   * through defconn, and the method returns early. Otherwise the shared config is adjusted, the
   * query is prepared locally, and the initial document, if any, becomes its context item.
   */
  private static void executeQueryInt(String qryTxt, XQueryContext xqueryContext, String additionalBaseUri) throws Exception
  {
    OXMLItem item;
    long before = 0;
    String sqlWrapper = "";
    String passing_clause = "";	// Pass in context document.

    // Timing covers rewriting, execution and printing of results.
    if(timing)	// Start client side timing. 
      before = System.currentTimeMillis();  

    // Check to see whether this is a server side execution.
    if (serverExec) {
      if(defconn == null)
      {
        System.out.println(msg.getMessage0("XQE-0413"));
        return;
      }
      if (baseURI != null) {	// -baseuri commandline option
    	// Regex replacement adds the prefix to every literal doc(" path, so with baseURI "/data/"
    	// doc("a.xml") becomes doc("/data/a.xml"); a space between the parenthesis and the quote
    	// is not matched.
    	qryTxt = qryTxt.replaceAll("doc\\(\"", "doc(\"" + baseURI);	// prefix doc("...") paths with -baseuri
    	qryTxt = qryTxt.replaceAll("doc\\('", "doc('" + baseURI);	// prefix doc('...') paths with -baseuri

    	qryTxt = qryTxt.replaceAll("collection\\(\"", "collection(\"" + baseURI);
    	qryTxt = qryTxt.replaceAll("collection\\('", "collection('" + baseURI);
      }
      
      if (declareBaseURI != null) {	// -declareBaseuri commandline option
      	StringBuffer buf = new StringBuffer(qryTxt.length() + 108);
		// The declaration is inserted after the first semicolon; for "xquery version \"1.0\"; 1+1"
		// it lands between the version line and the body. Without any semicolon, idx is -1 and the
		// declaration goes first.
		if (qryTxt.startsWith("xquery")) {	// Add baseURI as a second declaration after the xquery version declaration
			int idx = qryTxt.indexOf(";");
	    	buf.append(qryTxt.substring(0, idx+1));
      	    buf.append("declare base-uri \"" + declareBaseURI + "\"; ");
	    	buf.append(qryTxt.substring(idx+1));
		} else {	// the xquery version declaration is optional.
      	    buf.append("declare base-uri \"" + declareBaseURI + "\"; ");
		    buf.append(qryTxt);
		}
        qryTxt = buf.toString();
      }
      
      // Doubling single quotes keeps the query, including the inserted declaration, valid inside
      // the SQL string literal built below.
      qryTxt = qryTxt.replaceAll("'", "''");// need to replace ' with '' for dynamic SQL statement

      // The context document is loaded on the server by a nested xmlquery doc() call, with its own
      // quotes doubled for the same reason.
      if (initialctx_filename != null) {
      	if (declareBaseURI != null)
          passing_clause = " passing xmlquery('declare base-uri \"" + declareBaseURI.replaceAll("'", "''") + "\"; doc(\"" + initialctx_filename.replaceAll("'", "''") + "\")' returning content)  ";
        else
          passing_clause = " passing xmlquery('doc(\"" + ((baseURI == null ? "" : baseURI) + initialctx_filename).replaceAll("'", "''") + "\")' returning content)  ";
      }
      if (useXMLQryOnServer)
        sqlWrapper = "select xmlquery('" + qryTxt + "'" + passing_clause + " returning content).getclobval() from dual";
      else 
        sqlWrapper = "select e.column_value.getclobval() from xmltable('" + qryTxt + "'" + passing_clause + " ) e";

      if(debug)
      {
        printWriter.println(" ---------- SQL statement executed --------");
        printWriter.println(sqlWrapper);
        printWriter.println("");
      }
      
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
          ps = defconn.prepareStatement(sqlWrapper);
          rs = ps.executeQuery();
          // Null column values are skipped. A separator or newline goes before every later
          // non-null row, and a final newline follows once any row after the banner exists or the
          // first value was printed.
          if(rs.next()) {
        	printResultBanner("");
        	boolean firstResultPrinted = false;
        	boolean moreResult = false;
        	String result = rs.getString(1); 
        	if (result != null) {
      		  firstResultPrinted = true;
	      	  printServerResult(result); 
        	}
    	    while (rs.next()) {
    	      moreResult = true;
        	  result = rs.getString(1);
        	  if (result != null) {
        		if (separator != null)
                  printWriter.print(separator);
        		else
        		  printWriter.println();
	      	    printServerResult(result);
        	  }
    	    }
    	    if (moreResult || firstResultPrinted)
	      	  printWriter.println();
          } else {
        	printResultBanner("");
          }
      } catch (Exception e) {
          // The statement and result set are closed before the error is rethrown to executeQuery
          // for reporting.
          if(rs != null) rs.close();
          if(ps != null) ps.close();
          throw e;
      }

      if(rs != null) rs.close();
      if(ps != null) ps.close();
      if(timing)
      {
        printWriter.println(_timeStr + (System.currentTimeMillis()-before)+"ms");
        printWriter.println("");
      }
      return;
    }

    // Execute at client side.
    String uri = baseURI != null ? baseURI : additionalBaseUri;
    config.setBaseURI(uri);

    // Bit 16 is set or cleared before every query, so a "set staticTyping" change takes effect
    // with the next statement.
    if (noStaticTyping) 	// Turn on the no-static-typing option.
	  config.setXQueryOption(16);
    else 	// Turn off the option.
	  clearXQueryOption(16);

    // Direct connection uses the same path and base-uri rewrites as server mode but skips quote
    // doubling, since the text is not embedded in SQL.
    if(xdbDirectConn)
    {
      if(defconn == null)
      {
        System.out.println(msg.getMessage0("XQE-0413"));
        return;
      }
      
      if (baseURI != null) {
    	qryTxt = qryTxt.replaceAll("doc\\(\"", "doc(\"" + baseURI);
    	qryTxt = qryTxt.replaceAll("doc\\('", "doc('" + baseURI);
    	qryTxt = qryTxt.replaceAll("collection\\(\"", "collection(\"" + baseURI);
    	qryTxt = qryTxt.replaceAll("collection\\('", "collection('" + baseURI);
      }
      if (declareBaseURI != null) {	// Insert a base-uri declaration as a second line if any.
      	StringBuffer buf = new StringBuffer(qryTxt.length() + 108);
		if (qryTxt.startsWith("xquery")) {	// Add baseURI as a second declaration after the xquery version declaration
			int idx = qryTxt.indexOf(";");
	    	buf.append(qryTxt.substring(0, idx+1));
      	    buf.append("declare base-uri \"" + declareBaseURI + "\"; ");
	    	buf.append(qryTxt.substring(idx+1));
		} else {	// the xquery version declaration is optional.
      	    buf.append("declare base-uri \"" + declareBaseURI + "\"; ");
		    buf.append(qryTxt);
		}
        qryTxt = buf.toString();
      }
      
      // Bit 128 is set here and cleared otherwise, so the shared config always reflects the
      // current xdb_direct_conn setting.
      config.setXQueryOption(128);	// xdb direct connection option
    } else
	  clearXQueryOption(128);
 
    // Uses the one shared config, so every option set above applies to this preparation.
    PreparedXQuery pxq = xqueryContext.prepareXQuery(qryTxt, config);

    // The document loaded by "set initialctx" becomes the context item of every later client-side
    // query until replaced.
    if(initialDoc != null) {
      item = pxq.createItem();
      item.setNode(initialDoc);
      pxq.setContextItem(item);
    }

    if(printPlan)
      pxq.printPlan();
    if (printStaticTypeInfo)
      pxq.printStaticTypeInfo();
    if (printUpdateResult)
      pxq.setDebugFlag(1);
    // Only translation to XQueryX is requested, skip execution
    if (XPath.newXQueryXGrammar)
    	return;
    
    // Execution happens only after the plan and static-type output requested above.
    OXMLSequence seq = pxq.executeQuery();	// Returns a sequence

    // execution result processing.
    if(seq.next()) {
      printResultBanner("");
      // The last argument asks for per-item line handling only when no separator joins the items.
      XQueryUtils.printResult(seq.getItem(), printWriter, xqueryContext.msg, errorCodeOnly, separator == null);
      while(seq.next()) {
    	if (separator != null)
          printWriter.print(separator);
    	else
    	  printWriter.println();
    	XQueryUtils.printResult(seq.getItem(), printWriter, xqueryContext.msg, errorCodeOnly, separator == null);
      }
      if (separator == null)
    	printWriter.println();
    } else {
      printResultBanner("");
    }
    // Runs only after all items have been printed.
    pxq.cleanup();
    if(timing)
    { 
      printWriter.println(_timeStr + (System.currentTimeMillis()-before)+"ms");
      printWriter.println("");
    }
  }

  /**
   * Handles "set name value" commands. Tokens are split on single spaces, so values cannot contain
   * spaces, and setting names are matched case-sensitively. Most on/off values ignore case, but
   * lazydom and clonedom treat anything other than exactly "on" as off. A missing value prints the
   * set help.
   */
  private static void processSet(String setStr, XQueryContext ctx) throws Exception
  {
    StringTokenizer st = new StringTokenizer(setStr, " ");
    String tok;

    // The first token is whatever began with "set"; it is skipped unchecked.
    st.nextToken();	// command is already 'set'
    if(!st.hasMoreTokens()) {
      printSetHelp(); return;
    }

    tok = st.nextToken();
    if (tok.equals("sqlconn"))
    {
      if(!st.hasMoreTokens())
      {
        printSetHelp();
      }
      else
      {
        tok = st.nextToken();
        // "set sqlconn default desc" replaces the default connection; "set sqlconn name desc"
        // registers an additional named connection on the context.
        if (tok.equals("default"))
        {
          if(!st.hasMoreTokens())
          {
            printSetHelp();
          }
          else
          {
            // Unlike -conn in main, this does not attach the new connection to a lazy DOM page
            // manager pool.
            defconn = XQueryUtils.getConnection(null, st.nextToken());
            ctx.setDefaultConnection(defconn);
          }
        }
        else
        {
          if(!st.hasMoreTokens())
            printSetHelp();
          else
            ctx.setConnectionDesc(tok, XQueryUtils.getConnection(null, st.nextToken()));
        }
      }
    }
    else if (tok.equals("echo"))
    {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if( tok.equalsIgnoreCase("on"))
        {
          echo=true;
          printWriter.print("  Echo On ");
          printWriter.println("");
        }
        else if(tok.equalsIgnoreCase("off"))
        {
          echo=false;
          printWriter.print("  Echo Off");
          printWriter.println("");
        }
        else 
          printSetHelp();
      }
    }
    else if (tok.equals("server"))
    {
      if(!st.hasMoreTokens())
        printSetHelp();
      else 
      {
        tok = st.nextToken();
        if(tok.equalsIgnoreCase("on"))
        {
          serverExec = true;
          printWriter.println("  Server Side Execution ");
        }	
        else if(tok.equalsIgnoreCase("off"))
        {
          serverExec = false;
          printWriter.println("  Client Side Execution ");
        }
        else 
          printSetHelp();
      }
    }
    else if (tok.equals("debug"))
    {
      if(!st.hasMoreTokens())
        printSetHelp();
      else 
      {
        tok = st.nextToken();
        if(tok.equalsIgnoreCase("on"))
        {
          debug = true;
          printWriter.print("  Debug On ");
          printWriter.println("");
        }	
        else if(tok.equalsIgnoreCase("off"))
        {
          debug = false;
          printWriter.println("  Debug Off ");
          printWriter.println("");
        }
        else 
          printSetHelp();
      }
    }
    else if (tok.equals("timing"))
    {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if(tok.equalsIgnoreCase("on"))
        {
          timing = true;
          printWriter.println("  Timing On ");
          printWriter.println("");
        }	
        else if(tok.equalsIgnoreCase("off"))
        {
          timing = false;
          printWriter.println("  Timing Off ");
          printWriter.println("");
        }
        else 
          printSetHelp();
      }
    }
    else if (tok.equals("var"))
    {
      String var = null;
      String val = null; 

      if(!st.hasMoreTokens())
      { 
        printSetHelp();
        return; 
      }
      else
        var = st.nextToken();

      if(!st.hasMoreTokens())
      {
        printSetHelp();
        return;
      }

      if(varHash == null)
        varHash = new Hashtable(10);
 
      // A later "set var" with the same name overwrites the earlier value, for example "set var a
      // 5" then "set var a 6".
      val = st.nextToken();
      varHash.put(var, val);
 
      printWriter.println("");
      printWriter.println(_varStr + var + _valStr + val);
      printWriter.println("");
    }
    else if (tok.equals("print_plan"))
    {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if(tok.equalsIgnoreCase("on"))
        {
          printPlan = true;
          printWriter.print("  print_plan On ");
          printWriter.println("");
        }	
        else if(tok.equalsIgnoreCase("off"))
        {
          printPlan = false;
          printWriter.println("  print_plan Off ");
          printWriter.println("");
        }
        else 
          printSetHelp();
      }
    }
    else if (tok.equals("print_xqueryx"))
    {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if(tok.equalsIgnoreCase("on"))
        {
          config.setPrintXQueryx(new PrintWriter(System.out));
          printWriter.print("  print_xqueryx On ");
          printWriter.println("");
        }	
        else if(tok.equalsIgnoreCase("off"))
        {
          config.setPrintXQueryx(null);
          printWriter.println("  print_xqueryx Off");
          printWriter.println("");
        }
        else 
          printSetHelp();
      }
    }
    else if (tok.equals("xquery_pushdown"))
    {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if(tok.equalsIgnoreCase("on"))
        {
          setPushdownXquery();
          printWriter.println("  xquery_pushdown On ");
          printWriter.println("");
        }	
        else if(tok.equalsIgnoreCase("off"))
        {
          // Any value other than on or off is ignored without printing help.
          clearXQueryOption(1);	// pushdown option
          printWriter.println("  xquery_pushdown Off");
          printWriter.println("");
        }
      }
    }
    else if (tok.equals("lazydom"))
    {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if (tok.equals("on")) {
          lazyDom=true;
          // A new pool is attached each time lazy DOM is switched on; no connection is set on it
          // here.
          ctx.setPageManagerPool(XQPageManagerPool.getInstance());
        }
        else
          lazyDom=false;
        config.setLazyDom(lazyDom);
      }
    }
    else if (tok.equals("xdb_direct_conn"))
    {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if(tok.equalsIgnoreCase("on"))
        {
          xdbDirectConn = true;
          printWriter.println("  xdb_direct_conn on");
        }
        else if(tok.equalsIgnoreCase("off"))
        {
          xdbDirectConn = false;
          printWriter.println("  xdb_direct_conn off");
        }
        else 
          printSetHelp();
      }
    }
    else if (tok.equals("print_staticType"))
    {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if(tok.equalsIgnoreCase("on"))
        {
          printStaticTypeInfo = true;
          printWriter.println("  print_staticType on");
        }	
        else if(tok.equalsIgnoreCase("off"))
        {
          printStaticTypeInfo = false;
          printWriter.println("  print_staticType off");
        }
        else 
          printSetHelp();
      }
    }
    else if (tok.equals("staticTyping")) {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if(tok.equalsIgnoreCase("on"))
        {
          noStaticTyping = false;
          printWriter.println("  staticTyping on");
        }	
        else if(tok.equalsIgnoreCase("off"))
        {
          noStaticTyping = true;
          printWriter.println("  staticTyping off");
        }
        else 
          printSetHelp();
      }
    }
    else if (tok.equals("clonedom")) {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if(tok.equals("on"))
          cloneDOM=true;
        else
          cloneDOM=false;
        config.setCloneDom(cloneDOM);
      }
    }
    else if (tok.equals("print_update_result")) {
      if(!st.hasMoreTokens())
        printSetHelp();
      else
      {
        tok = st.nextToken();
        if(tok.equalsIgnoreCase("on"))
        {
          printUpdateResult = true;
          printWriter.print("  print_update_result On ");
          printWriter.println("");
        }	
        else if(tok.equalsIgnoreCase("off"))
        {
          printUpdateResult = false;
          printWriter.println("  print_update_result Off");
          printWriter.println("");
        }
        else 
          printSetHelp();
      }
    }
    else if (tok.equals("initialctx"))
    {
      if(!st.hasMoreTokens()) 
      {
        printSetHelp();
        return;
      }
      initialctx_filename = st.nextToken();
      // In server mode only the name is kept, for the passing clause; any document parsed earlier
      // stays in initialDoc for client-side use.
      if (serverExec) {	// No need to parse file at client side for server execution.
    	return;
      }
      InputStream is = null;
      try {
    	is = Utils.getStream(initialctx_filename);
        DOMParser parser = new DOMParser();
   	    parser.setSecureProcessing();
        if (lazyDom) {
		  // The serial number makes each load's key distinct, so reloading one file gets a new
		  // page manager; cleanup later deletes a file with this key as its path.
		  String key = initialctx_filename + ThreadSerialNum.getNextNum();
		  /* create a pageManager for partial DOM */
		  PageManager pgm = ctx.getPageManagerPool().getPageManager(key);
		  // When the pool has no page manager, the document is parsed as a full in-memory DOM.
		  if (pgm != null) {
		    parser.setAttribute("oracle.xml.parser.DOMParser.PartialDOM", Boolean.TRUE);
		    parser.setAttribute("oracle.xml.parser.DOMParser.PageManager", pgm);
		    
		    if (pgmHash == null)
		      pgmHash = new Hashtable();
		    pgmHash.put(key, pgm);
		  }
        }
          
        parser.parse(is);
        initialDoc = parser.getDocument();
      } catch(Exception e) {
	    // A parse failure is printed and initialDoc keeps its previous value.
	    printWriter.println(e);
      } finally {
        if (is != null)
          is.close();
      }
    }
    else
      printSetHelp();
  }

private static void printSetHelp() throws IOException
{
  printWriter.println(msg.getMessage0("XQE-0412"));
  printWriter.println(msg.getMessage0("XQE-0413"));
  printWriter.println(msg.getMessage0("XQE-0414"));
  printWriter.println(msg.getMessage0("XQE-0415"));
  printWriter.println(msg.getMessage0("XQE-0416"));
  printWriter.println(msg.getMessage0("XQE-0417"));
  printWriter.println(msg.getMessage0("XQE-0421"));
  printWriter.println("");
}
  
  private static void setPushdownXquery()
  {
    // Bit 1 of xqoption is the pushdown option, which "set xquery_pushdown off" clears.
    config.xqoption |= 1;	// pushdown option
  }

  /**
   * Clears only the given bits, for example xqoption 129 with option 128 leaves 1.
   */
  private static void clearXQueryOption(int option) {
    config.xqoption&= ~(option);    
  }
  
  /**
   * Deletes the files named by every key recorded for lazy DOM. The table is not emptied, so later
   * calls retry the same paths.
   */
  private static void cleanup() {
	if (!lazyDom || pgmHash == null)
	  return;
	Enumeration keys = pgmHash.keys();
	while (keys.hasMoreElements()) {
	  String key = (String) keys.nextElement();
	  (new File(key)).delete();
	}
  }
}
