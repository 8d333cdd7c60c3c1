package com.belrevan.jremote.io;

import com.belrevan.jremote.JRemoteException;
import com.belrevan.jremote.protocol.InputOutputResponse;
import com.belrevan.jremote.protocol.JRemoteRequest;
import com.belrevan.jremote.protocol.RemoteInputRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection implementation that decorates another connection with a possibly
 * changing behaviour
 */
public class InterceptorConnection
    extends AbstractJRemoteConnection {

    // -----------------------------------------------------------------
    // Class data
    // -----------------------------------------------------------------
    private static Logger logger =
        Logger.getLogger(InterceptorConnection.class.getName());

    // -----------------------------------------------------------------
    // Instance data
    // -----------------------------------------------------------------

    /**
     * Reference to the "real" connection
     */
    private AbstractJRemoteConnection _connection = null;

    /**
     * Input reader, may be null if the connection is not supposed to
     * receive input
     */
    private BufferedReader _reader = null;

    /**
     * Output writer, may be null if the connection is not supposed to
     * send any output anywhere
     */
    private Writer _writer = null;

    // -----------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------
    public InterceptorConnection(AbstractJRemoteConnection connection,
                                 InputStream inputStream,
                                 OutputStream outputStream) {
        // The wrapped connection does the transport; send, close and the port lookup are forwarded
        // to it.
        this._connection = connection;

        // jBASE terminal input and output
        setInputStream(inputStream);
        // Both streams are optional. Passing null here or later leaves the reader or writer
        // untouched rather than clearing it.
        setOutputStream(outputStream);
    }

    // -----------------------------------------------------------------
    // Instance methods
    // -----------------------------------------------------------------
    public AbstractJRemoteConnection getConnection() {
        return this._connection;
    }

    /**
     * Output is encoded as UTF-8 whatever charset the connection uses.
     */
    public void setOutputStream(OutputStream outputStream) {
        try {
        // Do we have an output stream?
        if (outputStream != null) {
            // Construct a character stream writer.
            _writer = new OutputStreamWriter(outputStream, "UTF-8");
        }
        } catch (UnsupportedEncodingException e) {
            // Should never occur
            assert(false);
        }
    }

    /**
     * Replaces any writer built from an output stream; null turns terminal output off.
     */
    public void setTerminalOutputWriter(Writer writer) {
        this._writer = writer;
    }

    /**
     * The reader decodes with the platform default charset, since no charset is given to
     * InputStreamReader.
     */
    public void setInputStream(InputStream inputStream) {
        // Do we have an input stream?
        if (inputStream != null) {
            // Construct a buffered character stream reader.
            _reader = new BufferedReader(new InputStreamReader(inputStream));
        }
    }

    public Reader getReader() {
        return _reader;
    }

    public Writer getWriter() {
        return _writer;
    }

    // -----------------------------------------------------------------
    // Interface methods
    // -----------------------------------------------------------------

    /**
     * @see com.belrevan.jremote.io.AbstractJRemoteConnection#close()
     */
    public void close() throws JRemoteException {
        // Close the connection
        _connection.close();
    }

    /**
     * @see com.belrevan.jremote.io.AbstractJRemoteConnection#send(com.belrevan.jremote.protocol.JRemoteRequest)
     */
    public void send(JRemoteRequest request) throws JRemoteException {
        _connection.send(request);
    }

    /**
     * Receive a response from the underlying connection, If need be, forward
     * input and output.
     *
     * @see com.belrevan.jremote.io.AbstractJRemoteConnection#receive()
     */
    public Response receive() throws JRemoteException {

        // Loop until we get a response or unrecoverable error.
        Response response = null;
        // Input/output responses are consumed here and never returned; only the first response of
        // any other kind ends the loop and reaches the caller.
        boolean responded = false;
        while (!responded) {
            // Prime the loop
            responded = true;

            // Receive from the underlying connection
            response = _connection.receive();

            // Is the response a input/output response
            if (response instanceof InputOutputResponse) {
                // Not any longer
                responded = false;

                // Cast
                InputOutputResponse ioResponse = (InputOutputResponse) response;

                // Is this an output response?
                int ioRequestType = ioResponse.getCommand();
                // OUTPUTCMD is handled as terminal output and INPUTCMD as an input request. Any
                // other command value is dropped, and the loop reads the next response.
                if (ioRequestType == InputOutputResponse.OUTPUTCMD) {
                    // Put the response out on the terminal
                    if (_writer != null) {
                        try {
                            // Empty output is also skipped. The writer is flushed whether or not
                            // anything was written.
                            byte[] bytes = ioResponse.getOutput().getBytes();
                            // Don't display output starting with an escape sequence
                            if (bytes != null && bytes.length > 0 && bytes[0] != 0x1b) {
                                String output;
                                // The connection's charset decoder takes precedence; UTF-8 is used
                                // only when no decoder is configured.
                                if (getCharsetDecoder() != null) {
                                    CharSequence decoded = getCharsetDecoder().decode( ByteBuffer.wrap(bytes) );
                                    output = decoded.toString();
                                } else {
                                    output = new String(bytes, "UTF-8");
                                }

                                // Hand off for other operations
                                receivedOutput(output);

                                // Write it out
                                _writer.write(output);
                            }
                            _writer.flush();
                        } catch (IOException e) {
                            // The IOException's message and cause are not carried into the
                            // JRemoteException.
                            throw new JRemoteException();
                        }
                    }
                } else if (ioRequestType == InputOutputResponse.INPUTCMD) {
                    // Do we actually have a place to get input from?
                    if (_reader == null) {
                        // An input request with no reader fails the whole receive call instead of
                        // being skipped.
                        throw new MissingInputHandlerException(
                            "Connection not configured to handle input");
                    }
                    // Get some input from somewhere!
                    try {
                        // Send data out to the handler object
                        receivedInputPrompt();

                        // readLine returns null at end of stream, and that null is passed on as
                        // the input. An IOException while reading or sending ends the call, since
                        // no response would come.
                        String inputRequest = _reader.readLine();

                        // Send data out
                        sendingInput(inputRequest);

                        // Respond
                        send(new RemoteInputRequest(inputRequest));
                    } catch (IOException e) {
                        // Notify the error
                        logger.log(Level.SEVERE, "An error occurred while handling input", e);
                        throw new JRemoteException("An error occurred while handling input");
                    }
                }
            }
        } // While
        // Never an InputOutputResponse at this point.
        return response;
    }

    /**
     * Method to execute when output has been received from the underlying
     * jBASE engine.
     *
     * @param output String
     */
    protected void receivedOutput( String output ) {
    }

    /**
     * Method to execute when a prompt for input has been received from the underlying
     * jBASE engine.
     */
    protected void receivedInputPrompt() {
    }

    /**
     * Method to execute when a line of input has been sent to the underlying
     * jBASE engine.
     */
    protected void sendingInput(String input) {
    }

    @Override
    public int getPortNumber() {
        // Reports the port of the wrapped connection, so nesting interceptors still yields the
        // real socket port.
        return getConnection().getPortNumber();
    }
}
