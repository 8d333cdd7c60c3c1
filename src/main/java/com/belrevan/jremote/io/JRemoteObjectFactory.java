/*
 * Turns a numeric type code read from the protocol stream into a new, empty protocol object of the
 * matching class, for the object reader that JRemoteSocketConnection builds with this factory. The
 * TYPE constants name many of the codes, while createObject mixes them with bare literal codes.
 * The returned object then reads its own fields through readObject, as the anonymous class below
 * does, so each code must map to the class whose read logic matches what the server sends for that
 * code.
 */
package com.belrevan.jremote.io;

import com.belrevan.jremote.JExecuteResults;
import com.belrevan.jremote.JSubroutineParameters;
import com.belrevan.jremote.io.exception.UnknownTypeException;
import com.belrevan.jremote.protocol.AuthenticationResponse;
import com.belrevan.jremote.protocol.ConvResponse;
import com.belrevan.jremote.protocol.DateTimeResponse;
import com.belrevan.jremote.protocol.EISMetaDataResponse;
import com.belrevan.jremote.protocol.EchoRequest;
import com.belrevan.jremote.protocol.EchoResponse;
import com.belrevan.jremote.protocol.FileStatusRequest;
import com.belrevan.jremote.protocol.InputOutputResponse;
import com.belrevan.jremote.protocol.JRemoteResponse;
import com.belrevan.jremote.protocol.JSelectListProt;
import com.belrevan.jremote.protocol.JediResponse;
import com.belrevan.jremote.protocol.MonitoringRequest;
import com.belrevan.jremote.protocol.MonitoringResponse;
import com.belrevan.jremote.protocol.ReadCommonResponse;
import com.belrevan.jremote.protocol.SelectListFetchResponse;
import com.belrevan.jremote.protocol.SetPropertiesResponse;
import com.belrevan.jremote.protocol.StatementFetchResponse;
import com.belrevan.jremote.protocol.SubroutineCoreDumpResponse;
import com.belrevan.jremote.protocol.SubroutineInputExceptionResponse;
import com.belrevan.jremote.protocol.SubroutineResponse;
import com.belrevan.jremote.protocol.SwitchAccountResponse;
import com.belrevan.jremote.protocol.TransactionResponse;

import java.io.IOException;
import java.util.logging.Logger;

public class JRemoteObjectFactory extends ObjectFactory {

	private static final Logger log = Logger
			.getLogger(JRemoteObjectFactory.class.getName());

	/**
	 * Type codes grouped by range: requests in the 200s, responses in the 300s, auxiliary objects
	 * in the 400s, plus the deprecated JDBCResponse at 101. Only some of them are decoded by
	 * createObject; the other request codes, such as ReadRecordRequest 201, fall to its default
	 * branch and throw.
	 */
	public interface TYPE {

		// Request types
		// Data access commands
		public final int ReadRecordRequest = 201;
		public final int WriteRecordRequest = 202;
		public final int DeleteRecordRequest = 203;
		public final int ExistsRecordRequest = 204;
		public final int OpenFileRequest = 205;
		public final int CloseFileRequest = 206;
		public final int ClearFileRequest = 207;
		public final int SelectFileRequest = 208;
		public final int RemoteSubroutineRequest = 209;

		// Transaction Commands
		public final int BeginTransactionRequest = 211;
		public final int CommitTransactionRequest = 212;
		public final int RollbackTransactionRequest = 213;

		// XA Transaction Commands
		public final int XAStartTransactionRequest = 214;
		public final int XAEndTransactionRequest = 215;
		public final int XAPrepareTransactionRequest = 216;
		public final int XACommitTransactionRequest = 217;
		public final int XARollbackTransactionRequest = 218;

		// Other Commands
		public final int DateTimeRequest = 219;
		public final int RemoteExecuteRequest = 220;
		public final int ReadCommonRequest = 221;
		public final int EISMetaDataRequest = 222;
		public final int ConvRequest = 223;
		public final int SwitchAccountRequest = 224;
		public final int ReleaseRecordLockRequest = 225;

		// JDBC calls
		public final int StatementExecuteQueryRequest = 226;
		public final int StatementFetchRequest = 227;

		public final int MonitoringRequest = 228;

		public final int SelectListFetchRequest = 230;
		public final int SelectListCommitRequest = 231;
		public final int SelectListCloseRequest = 232;

		public final int FileStatusRequest = 233;

		// Response types
		public final int JediResponse = 301;
		public final int RemoteExecuteResponse = 302;
		public final int TransactionResponse = 303;
		public final int SubroutineResponse = 304;
		public final int DateTimeResponse = 306;
		public final int ReadCommonResponse = 307;
		public final int ConvResponse = 308;
		public final int SwitchAccountResponse = 309;

		public final int StatementFetchResponse = 310;

		public final int MonitoringResponse = 311;

		public final int EISMetaDataResponse = 313;
		public final int SelectListFetchResponse = 314;

		// Auxiliary types
		public final int XAXid = 402;
		public final int SelectList = 404;
		public final int JDBCResponse = 101;
	}

	/**
	 * Returns a fresh instance for objectType, returns null for code 1, and throws
	 * UnknownTypeException for any code without a case. Duplicate case values would not compile,
	 * so each code maps to exactly one class.
	 */
	protected JBaseSerializable createObject(int objectType)
			throws UnknownTypeException {

		JBaseSerializable o = null;
		switch (objectType) {

		// Code 1 yields neither an object nor an error; JRemoteSocketConnection.receive then lets
		// this null pass its instanceof and cast checks and returns null to its caller.
		case 1:
			log.finest("readObject: null");
			o = null;
			break;

		case 50:
			log.finest("readObject: AuthenticationResponse");
			o = new AuthenticationResponse();
			break;

		// The deprecated response is still read in full so the stream stays aligned for the next
		// object, but its content is discarded.
		case TYPE.JDBCResponse:
			log.warning("Received deprecated Authentication OK response, please upgrade your driver");
			// Reads and discards the fields of the deprecated response
			o = new JRemoteResponse() {
				public void readObject(JBaseObjectReader reader, int version)
						throws java.io.IOException, ClassNotFoundException {
					reader.readObject();
					reader.readObject();
					reader.readString(); 
					reader.readInt();
					reader.readInt();
					reader.readObject();					
				}

				// This object exists only to be read, so writing it fails with an IOException.
				public void writeObject(JBaseObjectWriter writer, int version)
						throws java.io.IOException {
					throw new java.io.IOException(
							"This method should not be called really.");
				}

				public int getType() {
					return JRemoteObjectFactory.TYPE.JDBCResponse;
				}

				public int getVersion() {
					return 0;
				}
				
			};
			break;
			
		// An ErrorResponse decoded here is not returned by JRemoteSocketConnection.receive; it is
		// turned into a JRemoteException there.
		case 102:
			log.finest("readObject: ErrorResponse");
			o = new ErrorResponse();
			break;

		case 103:
			log.finest("readObject: ParameterList");
			o = new JSubroutineParameters();
			break;

		// One of the few request types decoded on this side, alongside FileStatusRequest and
		// EchoRequest at 504.
		case TYPE.MonitoringRequest:
			log.finest("readObject: MonitoringRequest");
			o = new MonitoringRequest();
			break;

		case TYPE.FileStatusRequest:
			log.finest("readObject: FileStatusRequest");
			o = new FileStatusRequest();
			break;

		case TYPE.JediResponse:
			log.finest("readObject: JediResponse");
			o = new JediResponse();
			break;

		case TYPE.RemoteExecuteResponse:
			log.finest("readObject: RemoteExecuteResponse");
			o = new JExecuteResults();
			break;

		case TYPE.TransactionResponse:
			log.finest("readObject: RemoteExecuteResponse");
			o = new TransactionResponse();
			break;

		case TYPE.SubroutineResponse:
			log.finest("readObject: SubroutineResponse");
			o = new SubroutineResponse();
			break;

		// Codes 305, 312, 405, 406, 504 and 505 have no TYPE constant and appear only as literals;
		// adding a constant for one must keep the same value.
		case 305:
			log.finest("readObject: InputOutputResponse");
			o = new InputOutputResponse();
			break;

		case TYPE.DateTimeResponse:
			log.finest("readObject: RemoteExecuteResponse");
			o = new DateTimeResponse();
			break;

		case TYPE.ReadCommonResponse:
			log.finest("readObject: ReadCommonResponse");
			o = new ReadCommonResponse();
			break;

		case TYPE.ConvResponse:
			log.finest("readObject: ConvResponse");
			o = new ConvResponse();
			break;

		case TYPE.SwitchAccountResponse:
			log.finest("readObject: SwitchAccountResponse");
			o = new SwitchAccountResponse();
			break;

		case TYPE.StatementFetchResponse:
			log.finest("readObject: StatementFetchResponse");
			o = new StatementFetchResponse();
			break;

		case TYPE.MonitoringResponse:
			log.finest("readObject: MonitoringResponse");
			o = new MonitoringResponse();
			break;

		case 312:
			log.finest("readObject: SetPropertiesResponse");
			o = new SetPropertiesResponse();
			break;

		case TYPE.EISMetaDataResponse:
			log.finest("readObject: EISMetaDataResponse");
			o = new EISMetaDataResponse();
			break;

		case TYPE.SelectListFetchResponse:
			log.finest("readObject: SelectListFetchResponse");
			o = new SelectListFetchResponse();
			break;

		case TYPE.SelectList:
			log.finest("readObject: JSelectList");
			o = new JSelectListProt();
			break;

		case 405:
			log.finest("readObject: SubroutineCoreDumpResponse");
			o = new SubroutineCoreDumpResponse();
			break;

		case 406:
			log.finest("readObject: SubroutineInputExceptionResponse");
			o = new SubroutineInputExceptionResponse();
			break;

		case 504:
			log.finest("readObject: EchoRequest");
			o = new EchoRequest();
			break;

		case 505:
			log.finest("readObject: EchoResponse");
			o = new EchoResponse();
			break;

		// Any code not matched above, for example 201, is logged at WARNING and rejected with an
		// UnknownTypeException that carries the code.
		default:
			log.warning("readObject: Unknown type: " + objectType);
			log.info("Throwing UnexpectedCharacterException");
			throw new UnknownTypeException(objectType);
		}
		return o;
	}
}
