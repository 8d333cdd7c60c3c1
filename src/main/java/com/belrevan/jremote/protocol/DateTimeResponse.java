/*
 * Carries a date and a time as two ints. writeObject and readObject use the same order, so values
 * written here read back into the same fields, and the getters only return what was last read.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JRemoteObjectFactory;

import java.io.IOException;

/**
 * Date and time arrive as two ints, date first.
 */
public class DateTimeResponse extends JRemoteResponse
{

  /**
   * Both stay 0 until readObject fills them.
   */
  private int date;
  private int time;

  public int getDate()
  {
    return date;
  }

  public int getTime()
  {
    return time;
  }

  @Override
  public void writeObject(JBaseObjectWriter writer, int version) throws IOException
  {
    writer.writeInt(this.date);
    writer.writeInt(this.time);
  }

  @Override
  public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException
  {
    // This must follow the write order; swapping the two reads would put the time into date.
    this.date = reader.readInt();
    this.time = reader.readInt();
  }

  @Override
  public int getType()
  {
    return JRemoteObjectFactory.TYPE.DateTimeResponse;
  }
}
