/*
 * Request to close a file named at construction; writeObject sends just the file name as one
 * object.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class CloseFileRequest extends JRemoteRequest
{

  /**
   * Set only by the constructor; there is no setter.
   */
  private String fileName;

  public CloseFileRequest(String fileName)
  {
    this.fileName = fileName;
  }

  @Override
  public void writeObject(JBaseObjectWriter writer, int version)
      throws IOException
  {
    writer.writeObject(fileName);
  }

  @Override
  public void readObject(JBaseObjectReader reader, int version)
      throws IOException, ClassNotFoundException
  {
    // Nothing to read
  }

  @Override
  public int getType()
  {
    // Type code that identifies this request kind.
    return JRemoteObjectFactory.TYPE.CloseFileRequest;
  }
}
