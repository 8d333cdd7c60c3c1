/*
 * Holds the string result of a conversion reply. readObject fills it and getResult returns it,
 * while writeObject sends nothing, so only the reading side populates the field.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

public class ConvResponse extends JRemoteResponse {
  public void writeObject(JBaseObjectWriter writer, int version) throws java.io.IOException  {
  }
  /**
   * The whole payload is one string result.
   */
  public void readObject(JBaseObjectReader reader, int version) throws java.io.IOException, ClassNotFoundException
  {
    // This uses readString, not the readObject call that ConvRequest's strings go through when
    // they are written.
    _result = reader.readString();
  }
  public int getType() {
    return JRemoteObjectFactory.TYPE.ConvResponse;
  }
  public String getResult() {
    return _result;
  }
  /**
   * null until readObject runs.
   */
  private String _result;
}
