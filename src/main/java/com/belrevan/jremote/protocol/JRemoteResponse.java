/*
 * Shared parent for protocol responses; every subclass reports serialization version 0 unless it
 * overrides getVersion.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.Response;

public abstract class JRemoteResponse extends Response {

  /*
   * (non-Javadoc)
   * 
   * @see com.belrevan.jremote.io.JBaseSerializable#getVersion()
   */
  @Override
  public int getVersion() {
    return 0;
  }
}
