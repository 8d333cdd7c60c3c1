package com.belrevan.jremote.io;

import com.belrevan.jremote.jca.DebugController;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The DebugInterceptorConnection class acts as a proxy to the
 * debugger command interface and handling. It notifies a debug
 * controller when the debugger prompts for input.
 */
public class DebugInterceptorConnection extends InterceptorConnection {

    // -----------------------------------------------------------------
    // Class data
    // -----------------------------------------------------------------

    /**
     * The debugger input request string
     */
    private static final String DEBUG_INPUT_REQUIRED = "jBASE debugger->";

    // -----------------------------------------------------------------
    // Instance data
    // -----------------------------------------------------------------

    /**
     * The debug controller is used as a callback when major events are
     * performed by this class.
     */
    private DebugController _debugController = null;

    /**
     * The port passed to the debug controller
     */
    private int _port = -1;

    // -----------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------

    /**
     * Construct the connection proxy class.
     *
     * @param debugController DebugController
     * @param port int
     * @param connection AbstractJRemoteConnection
     * @param inputStream InputStream
     * @param outputStream OutputStream
     */
    public DebugInterceptorConnection( DebugController debugController,
                                       int port,
                                       AbstractJRemoteConnection connection,
                                       InputStream inputStream,
                                       OutputStream outputStream ) {
        // The superclass wraps a non-null input stream in a buffered reader and a non-null output
        // stream in a UTF-8 writer; a null stream leaves that side unset.
        super(connection,inputStream,outputStream);
        _debugController = debugController;
        _port = port;
    }

    // -----------------------------------------------------------------
    // Instance methods
    // -----------------------------------------------------------------

    /**
     * Method to execute when output has been received from the underlying
     * jBASE engine.
     *
     * @param output String
     */
    protected void receivedOutput( String output ) {
        // Detect the debugger input prompt
        if ( output != null && output.startsWith(DEBUG_INPUT_REQUIRED) )
            return;
    }

    /**
     * Method to execute when a prompt for input has been received from the underlying
     * jBASE engine.
     */
    protected void receivedInputPrompt() {
        // Called by the superclass just before it blocks reading a line for an input request, so
        // the controller hears of each prompt first. The controller must be non-null here. The
        // port is passed exactly as given to the constructor.
        _debugController.atDebugPrompt(_port);
    }

    /**
     * Method to execute when a line of input has been sent to the underlying
     * jBASE engine.
     */
    protected void sendingInput(String input) {
    }
}
