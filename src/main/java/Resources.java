/*
 * Reads resources out of the jar by number. getData copies one resource into a byte array,
 * getString parses resource 2 once into a table of numbered strings, getFormatted fills numbered
 * placeholders in one of those strings, and loadImage wraps image loading.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's strings and resources, each named by number at the root of the jar. The strings
 * live in resource 2, one "id=text" line each.
 */
public final class Resources {
  private static Hashtable strings;

  public static final String getString(int id)
  {
    // The table is filled on first use; if reading fails, it stays empty and is never read again,
    // so every lookup returns null.
    if (strings == null)
    {
      strings = new Hashtable();
      try
      {
        String text = new String(getData(2), "UTF-8");
        int start = 0;
        while (start < text.length())
        {
          int end = text.indexOf('\n', start);
          if (end == -1) {
            end = text.length();
          }
          // Lines with no '=' before their end, or with '=' as the first character, are skipped;
          // the value is the text after the first '='.
          int equals = text.indexOf('=', start);
          if (equals > start && equals < end) {
            strings.put(Integer.valueOf(text.substring(start, equals)), text.substring(equals + 1, end));
          }
          start = end + 1;
        }
      }
      catch (IOException e) {}
    }
    return (String)strings.get(new Integer(id));
  }

  /** Fills {0}, {1}, ... with the arguments. */
  public static final String getFormatted(int id, String[] args)
  {
    StringBuffer sb = new StringBuffer(getString(id));
    for (int i = 0; i < args.length; i++)
    {
      String key = "{" + i + "}";
      int at;
      // Every occurrence of a placeholder is replaced, and each search starts again from the
      // beginning.
      while ((at = sb.toString().indexOf(key)) != -1)
      {
        sb.delete(at, at + key.length());
        sb.insert(at, args[i]);
      }
    }
    return sb.toString();
  }

  public static final byte[] getData(int id) throws IOException
  {
    InputStream in = Resources.class.getResourceAsStream("/" + id);
    if (in == null) {
      throw new IOException("/" + id);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int n;
    // read returns -1 at the end of the stream, which ends the copy.
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  public static final Image loadImage(int id)
  {
    try
    {
      return Image.createImage("/" + id);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.toString());
    }
  }
}
