package org.zaltenia.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtil
{
  private IOUtil()
  {
  }

  /**
   * The whole stream as UTF-8. The stream is closed afterwards.
   */
  public static String readString(InputStream in)
    throws IOException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];

      for (int n; (n = in.read(buffer)) != -1; )
        out.write(buffer, 0, n);

      return out.toString("UTF-8");
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Throws e when it is an IOException, and any other exception as an IOException with its message
   * and itself as the cause. Never returns; the return type lets callers write "return
   * IOUtil.checkException(e);".
   */
  public static <T> T checkException(Exception e)
    throws IOException
  {
    if (e instanceof IOException)
      throw (IOException) e;

    throw new IOException(e.getMessage(), e);
  }
}
