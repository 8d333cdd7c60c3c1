/*
 * Empty reply whose type code 304 is all it carries; ActivationRequest.notifyWorkScheduled sends
 * it, and reading or writing it moves no fields.
 */
package com.belrevan.jremote.jca.inflow.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;

import java.io.IOException;

public class WorkScheduledResponse implements JBaseSerializable
{
    public WorkScheduledResponse()
    {
        super();
    }

    public int getType()
    {
            return 304;
    }

    public void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException
    {
    }

    public void writeObject(JBaseObjectWriter writer, int version) throws IOException
    {
    }

    public int getVersion()
    {
            return 0;
    }

}
