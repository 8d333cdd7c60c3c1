/*
 * Request asking whether a record exists, naming the file and the record key. Both strings are
 * written as objects and read back in the same order.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class ExistsRecordRequest extends JRemoteRequest
{

  private String fileName;
  private String recordKey;

  public ExistsRecordRequest(String fileName, String recordKey)
  {
    this.fileName = fileName;
    this.recordKey = recordKey;
  }

  @Override
  public void writeObject(JBaseObjectWriter writer, int version)
      throws IOException
  {
    writer.writeObject(this.fileName);
    writer.writeObject(this.recordKey);
  }

  @Override
  public void readObject(JBaseObjectReader reader, int version)
      throws IOException, ClassNotFoundException
  {
    // The file name comes first and the record key second, matching writeObject.
    this.fileName = (String) reader.readObject();
    this.recordKey = (String) reader.readObject();
  }

  @Override
  public int getType()
  {
    // Type code from JRemoteObjectFactory for this request.
    return JRemoteObjectFactory.TYPE.ExistsRecordRequest;
  }
}
