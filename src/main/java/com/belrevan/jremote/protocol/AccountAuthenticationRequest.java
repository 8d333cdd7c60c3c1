/*
 * Authentication request that carries a user name, account and password in a nested serializable
 * credentials object. writeObject writes the credentials as one object, and readObject casts
 * whatever object the reader returns back to AccountUserCredentials. The request reports version
 * 2, while the credentials report version 0.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JBaseObjectReader;
import com.belrevan.jremote.io.JBaseObjectWriter;
import com.belrevan.jremote.io.JBaseSerializable;

import java.io.IOException;

public class AccountAuthenticationRequest extends JRemoteRequest
{

  public static class AccountUserCredentials implements JBaseSerializable
  {

    public String _userName = null;
    public String _account = null;
    public String _password = null;

    public AccountUserCredentials(String userName, String account, String password)
    {
      _userName = userName;
      _account = account;
      _password = password;
    }

    public int getType()
    {
      // Type code under which the credentials object is written inside the request.
      return TYPE.AccountUserCredentials;
    }

    /**
     * Reads the three strings in the order writeObject writes them: user name, account, password.
     */
    public void readObject(JBaseObjectReader reader, int version)
            throws IOException, ClassNotFoundException
    {
      _userName = reader.readString();
      _account = reader.readString();
      _password = reader.readString();
    }

    public void writeObject(JBaseObjectWriter writer, int version)
            throws IOException
    {
      writer.writeObject(_userName);
      writer.writeObject(_account);
      writer.writeObject(_password);
    }

    public int getVersion()
    {
      return (0);
    }
  }

  public AccountAuthenticationRequest(String user, String account, String password)
  {
    // The nested credentials are the only state the request serializes.
    this._userCredentials = new AccountUserCredentials(user, account, password);
  }

  public void writeObject(JBaseObjectWriter writer, int version) throws java.io.IOException
  {
    writer.writeObject(this._userCredentials);
  }

  public void readObject(JBaseObjectReader reader, int version) throws java.io.IOException, ClassNotFoundException
  {
    this._userCredentials = (AccountUserCredentials) reader.readObject();
  }

  public int getType()
  {
    return TYPE.AuthenticationRequest;
  }

  public int getVersion()
  {
    return (2);
  }
  private AccountUserCredentials _userCredentials;
}
