/*
 * Holds one metadata response and answers each entity-name lookup by passing it straight to that
 * response.
 */
package com.belrevan.jremote;

import com.belrevan.jremote.protocol.EISMetaDataResponse;

public class EISMetaDataRepository
{
	private EISMetaDataResponse mdRespository = null;

	public EISMetaDataRepository()
    {
    	mdRespository = null;
    }

	public EISMetaDataRepository(EISMetaDataResponse mdRespository)
    {
    	this.mdRespository = mdRespository;
    }

	/**
	 * Needs a non-null response, which only the one-argument constructor supplies; the no-argument
	 * constructor leaves it null.
	 */
	public JDynArray getRepositoryEntry(String mdEntityName)
	{
		return mdRespository.getRepositoryEntry(mdEntityName);
	}
}
