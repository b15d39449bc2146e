/* Stand-in for the maker's XML library, which cannot be had: the page manager of a lazy DOM. */
package oracle.xml.scalable;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A page store in the file its key names. */
public class PageManager {
  private RandomAccessFile file;

  public PageManager(String key) throws IOException {
    file = new RandomAccessFile(key, "rw");
  }

  public void write(byte[] pages) throws IOException {
    file.write(pages);
  }

  public void close() throws IOException {
    file.close();
  }
}
