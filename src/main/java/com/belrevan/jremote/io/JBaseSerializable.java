package com.belrevan.jremote.io;

import java.io.IOException;

/**
 * Declares objects the stream reader and writer handle: each reports an int type code and a
 * version, and writes or reads its own contents through the writer or reader it is handed.
 */
public interface JBaseSerializable
{
    /**
     * Codes for getType; all values here are distinct, with INVALID_TYPE at zero, and as interface
     * fields they are implicitly final.
     */
    public interface TYPE
    {
        public static int INVALID_TYPE          = 0;
        public static int Null                  = 1;
        public static int AuthenticationRequest = 15;
        public static int ErrorResponse         = 102;
        public static int ParameterList         = 103;
        public static int UserCredentials       = 111;
        public static int AccountUserCredentials = 112;
        public static int RemoteInputRequest    = 210;
        public static int SetPropertiesRequest  = 229;
        public static int InputOutputResponse   = 305;
        public static int SetPropertiesResponse = 312;
        public static int SQLError              = 403;
        public static int LoggingRequest        = 502;
        public static int OKResponse            = 503;
        public static int EchoRequest           = 504;
        public static int EchoResponse          = 505;
        public static int TestType              = 1000;
    };

    /**
     * The version arrives as a parameter, separate from getVersion, and is shared by readObject
     * below.
     */
    void writeObject(JBaseObjectWriter writer, int version) throws IOException;

    void readObject(JBaseObjectReader reader, int version) throws IOException, ClassNotFoundException;

    int getType();

    int getVersion();

};
