/*
 * Request that declares no fields of its own and is distinguished only by the rollback type code
 * it reports from JRemoteObjectFactory.
 */
package com.belrevan.jremote.protocol;

import com.belrevan.jremote.io.JRemoteObjectFactory;

public class RollbackTransactionRequest extends JRemoteRequest {

  /*
   * (non-Javadoc)
   * 
   * @see com.belrevan.jremote.io.JBaseSerializable#getType()
   */
  @Override
  public int getType() {
    return JRemoteObjectFactory.TYPE.RollbackTransactionRequest;
  }

}
