package oracle.xquery.exec;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Utils {
  /** Opens a URL, or else a file path. */
  public static InputStream getStream(String name) throws IOException {
    return name.indexOf(":/") > 1 ? new URL(name).openStream() : new FileInputStream(name);
  }
}
