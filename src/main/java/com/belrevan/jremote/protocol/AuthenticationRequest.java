/*
 * Defines the login request that sends a user name and password as one nested UserCredentials
 * object. writeObject on the request writes that object, and readObject reads one back and casts
 * it, so any other object type in the stream fails with ClassCastException.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;

import java.io.IOException;

/**
 * Login request without an account; credentials travel as one nested object.
 */
public class AuthenticationRequest extends JRemoteRequest
{

  public static class UserCredentials implements JBaseSerializable
  {

    public String userName;
    public String password;
    public String seed;
    /**
     * This class never assigns it, so it stays 0 unless readObject fills it from the stream.
     */
    public int failedLoginAttempts;

    /**
     * seed starts null and failedLoginAttempts at 0; both are still written.
     */
    public UserCredentials(String userName, String password)
    {
      this.userName = userName;
      this.password = password;
      this.seed = null;
    }

    public int getType()
    {
      return TYPE.UserCredentials;
    }

    /**
     * Wire order is user name, password, seed, then the failed-attempt count as an int;
     * writeObject must match.
     */
    public void readObject(JBaseObjectReader reader, int version)
            throws IOException, ClassNotFoundException
    {
      this.userName = reader.readString();
      this.password = reader.readString();
      this.seed = reader.readString();
      this.failedLoginAttempts = reader.readInt();
    }

    public void writeObject(JBaseObjectWriter writer, int version)
            throws IOException
    {
      writer.writeObject(userName);
      writer.writeObject(password);
      writer.writeObject(seed);
      // Written with writeInt rather than writeObject, so the reader must use readInt at this
      // position.
      writer.writeInt(failedLoginAttempts);
    }

    public int getVersion()
    {
      return (0);
    }
  }

  public AuthenticationRequest(String user, String password)
  {
    this.userCredentials = new UserCredentials(user, password);
  }

  public void writeObject(JBaseObjectWriter writer, int version) throws java.io.IOException
  {
    writer.writeObject(this.userCredentials);
  }

  public void readObject(JBaseObjectReader reader, int version) throws java.io.IOException, ClassNotFoundException
  {
    this.userCredentials = (UserCredentials) reader.readObject();
  }

  /**
   * Shares type 15 with AccountAuthenticationRequest.
   */
  public int getType()
  {
    return TYPE.AuthenticationRequest;
  }

  public int getVersion()
  {
    // This is the outer request's version; the nested credentials report their own version 0.
    return (2);
  }
  /**
   * Set by the constructor and replaced wholesale when readObject runs.
   */
  UserCredentials userCredentials;
}
