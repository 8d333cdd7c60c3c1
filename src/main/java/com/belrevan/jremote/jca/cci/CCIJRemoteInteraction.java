package com.belrevan.jremote.jca.cci;

import com.belrevan.jremote.JConnection;
import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.JSubroutineNotFoundException;
import com.belrevan.jremote.JSubroutineParameters;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * Implementation of the <code>javax.resource.cci.Interaction</code> interface to execute a
 * subroutine with input and output parameters to the Jremote subroutine in the JBase system.
 * 
 */
public class CCIJRemoteInteraction implements Interaction {

	// --------------------------------------------------------------------------------------------
	// Static Member Variables
	// --------------------------------------------------------------------------------------------
	private static Logger logger = Logger.getLogger(CCIJRemoteInteraction.class.getName());


	// --------------------------------------------------------------------------------------------
	// Member Variables
	// --------------------------------------------------------------------------------------------
	private CCIJConnection _connection = null;
	/**
	 * Holds at most one warning. Only a missing subroutine sets it, and only clearWarnings resets
	 * it.
	 */
	private ResourceWarning _warnings = null;


	// --------------------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------------------
	/**
	 * Construct an instance of a <code>Interaction</code> object with a pointer back to the
	 * <code>Connection</code> object that created the <code>Interaction</code> object.
	 * 
	 * @param connection
	 */
	public CCIJRemoteInteraction(CCIJConnection connection) {
		_connection = connection;
	}


	// --------------------------------------------------------------------------------------------
	// Public Methods
	// --------------------------------------------------------------------------------------------
	// --------------------------------------------------------------------------------------------
	// Methods of Interface : Interaction
	// --------------------------------------------------------------------------------------------
	/**
	 * This mehtod removes all warnings reported on this interaction object.
	 */
	public void clearWarnings() throws ResourceException {
		_warnings = null;
	}
	
	/**
	 * This interaction holds no resources of its own, so closing it does nothing.
	 */
	public void close() throws ResourceException {
	}

	
	/**
	 * This method allows an interaction to be executed on the subroutines associated with the
	 * current connection. Once the interactive subroutine call completes it will return the
	 * output record.
	 * This method will return a new output record for this method.
	 * @param interactionSpec
	 * @param record
	 * @return The <code>outputRecord</code> for use in receiving data from the host.
	 */
	public Record execute(InteractionSpec interactionSpec, Record record) throws ResourceException {
		// The fresh output record uses the same "SubroutineParameters" name as the record factory,
		// so callers get the same record type either way.
		CCIJRemoteSubroutineParametersRecord outputRecord = new CCIJRemoteSubroutineParametersRecord("SubroutineParameters");
		execute(interactionSpec,record,outputRecord);
		return outputRecord;
	}

	
	/**
	 * This method allows an interaction to be executed on the subroutines associated with the
	 * current connection. Once the interactive subroutine call completes it will return the
	 * output record. The output record must have been created and set up appropriately for the
	 * inbound and outbound mappings
	 * @param interactionSpec
	 * @param inputRecord
	 * @param outputRecord
	 */
	public boolean execute(InteractionSpec interactionSpec, Record inputRecord, Record outputRecord) throws ResourceException {
		//Get the managed connection from this connection to use in this interaction's communication
		try {
			// Read from the owning connection on every call rather than cached, so it follows that
			// connection's state; after close it is null.
			JConnection jconnection = this._connection.getJConnection();
			//Ensure the interaction specification is an instance of a sub interation
			if (interactionSpec instanceof SubroutineInteractionSpec) {
				SubroutineInteractionSpec specification = (SubroutineInteractionSpec)interactionSpec;
				// Both records must be CCIJRemoteSubroutineParametersRecord. Any other Record
				// fails with a ClassCastException, which is not turned into a ResourceException.
				CCIJRemoteSubroutineParametersRecord input = (CCIJRemoteSubroutineParametersRecord)inputRecord;
				JSubroutineParameters parms = jconnection.call(specification.getSubroutineName(),input.getJSubroutineParameters());
				CCIJRemoteSubroutineParametersRecord output = (CCIJRemoteSubroutineParametersRecord)outputRecord;
				// Cleared first so values left from an earlier call on a reused output record do
				// not mix with the new results.
				output.clear();
				output.addAll(parms);
			}
			else {
				// Any other spec type, including null, is refused.
				throw new ResourceException("Interaction not supported");
			}
		}
		catch(JSubroutineNotFoundException jsnfe) {
			// Recorded as a warning before rethrowing, so the cause stays visible through
			// getWarnings after the exception. Other JRemote failures leave the warnings
			// untouched.
			_warnings = new ResourceWarning("Subroutine not found");
            logger.log(Level.WARNING,"Subroutine not found.",jsnfe);
			throw new ResourceException(jsnfe.getMessage()); 
		}
		catch (JRemoteException re) {
	        logger.log(Level.SEVERE,"An error occurred while calling subroutine.",re);
			throw new ResourceException(re.getMessage());
		}
		// Always true on success; every failure is reported by an exception.
		return true;
	}

	/**
	 * This method returns the connection associated with this interaction.
	 * @return The connection that this interaction is executing on.
	 */
	public Connection getConnection() {
		return _connection;
	}


	/**
	 * This method returns any warnings reported against this object. If no warning has been
	 * reported since creation or the last clear, the method returns a <code>null</code> value.
	 * @return A <code>ResourceWarning</code> that is associated with this <code>Interaction</code> 
	 * or <code>null</code> if no warnings.
	 */
	public ResourceWarning getWarnings() throws ResourceException {
		return _warnings;
	}

}
