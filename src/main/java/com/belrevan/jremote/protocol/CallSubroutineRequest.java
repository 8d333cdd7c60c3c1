/*
 * Request to call a named subroutine with its parameters. It serializes the name and then the
 * parameter object, and readObject restores both in that same order.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.JSubroutineParameters;
import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class CallSubroutineRequest extends JRemoteRequest
{

  private String subroutineName;
  /**
   * Sent and restored as one object through the generic object path of the writer and reader.
   */
  private JSubroutineParameters parameters;

  public JSubroutineParameters getParameters()
  {
    return parameters;
  }

  public void setParameters(JSubroutineParameters params)
  {
    this.parameters = params;
  }

  public String getSubroutineName()
  {
    return subroutineName;
  }

  public void setSubroutineName(String name)
  {
    this.subroutineName = name;
  }

  public CallSubroutineRequest(String subroutineName, JSubroutineParameters parameters)
  {
    this.subroutineName = subroutineName;
    this.parameters = parameters;
  }

  @Override
  public void writeObject(JBaseObjectWriter writer, int version) throws IOException
  {
    writer.writeObject(this.subroutineName);
    writer.writeObject(this.parameters);
  }

  @Override
  public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException
  {
    // Reads must mirror the order in writeObject, name first and parameters second, or the casts
    // fail.
    this.subroutineName = (String) reader.readObject();
    this.parameters = (JSubroutineParameters) reader.readObject();
  }

  @Override
  public int getType()
  {
    // Type code from JRemoteObjectFactory that identifies this request kind.
    return JRemoteObjectFactory.TYPE.RemoteSubroutineRequest;
  }
}
