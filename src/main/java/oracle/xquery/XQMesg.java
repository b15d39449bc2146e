/*
 * Looks up message texts by key in the oracle.xquery.XQMesg resource bundle for one locale, using
 * the JVM default locale when none is given. getMessage1 formats the text with a single argument
 * in place of {0}.
 */
package oracle.xquery;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/** The XQE-nnnn message texts, read from the XQMesg bundle beside this class. */
public class XQMesg {
  private ResourceBundle bundle;

  private XQMesg(Locale locale) {
    bundle = ResourceBundle.getBundle("oracle.xquery.XQMesg", locale == null ? Locale.getDefault() : locale);
  }

  public static XQMesg newInstance(Locale locale) {
    return new XQMesg(locale);
  }

  public String getMessage0(String key) {
    return bundle.getString(key);
  }

  public String getMessage1(String key, Object arg) {
    return MessageFormat.format(getMessage0(key), new Object[] { arg });
  }
}
