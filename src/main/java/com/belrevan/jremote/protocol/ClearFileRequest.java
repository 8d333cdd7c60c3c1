/*
 * Request to clear a file identified only by its name, which is the single value written and read.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class ClearFileRequest extends JRemoteRequest
{

  private String fileName;

  public String getFileName()
  {
    return fileName;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  /**
   * The no-argument form leaves the name null until setFileName or readObject fills it.
   */
  public ClearFileRequest()
  {
  }

  public ClearFileRequest(String fileName)
  {
    this.fileName = fileName;
  }

  @Override
  public void writeObject(JBaseObjectWriter writer, int version) throws IOException
  {
    writer.writeObject(this.fileName);
  }

  @Override
  public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException
  {
    this.fileName = (String) reader.readObject();
  }

  @Override
  public int getType()
  {
    // Type code from JRemoteObjectFactory for this request.
    return JRemoteObjectFactory.TYPE.ClearFileRequest;
  }
}
