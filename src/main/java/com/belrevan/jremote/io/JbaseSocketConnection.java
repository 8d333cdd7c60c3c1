package com.belrevan.jremote.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 *
 * The socket communication layer. Sends and receives messages using TCP/IP sockets.
 */
public class JbaseSocketConnection {

	private static Logger logger = Logger.getLogger(JbaseSocketConnection.class.getName());
	private Socket _s = null;
	private BufferedOutputStream _bo;
	private BufferedInputStream _bin;
	
	public JbaseSocketConnection(String host, int port) throws IOException {
		
		try {
			connect(host, port);
		}
		catch (UnknownHostException e) {
				logger.log(Level.FINE, "Failed to connect to host [" + host + "], port [" + port + "]", e);
				// Callers only see an IOException carrying the message text; the
				// UnknownHostException type is not kept.
				throw new IOException(e.getMessage());
		}
		catch (IOException e) {
			logger.log(Level.FINE, "Failed to connect to host [" + host + "], port [" + port + "]", e);
			throw e;
		}
	}
	
	protected void connect(String host, int port) throws UnknownHostException, IOException {
		_s = new Socket(host,port); //opens a new socket
	
		OutputStream out = _s.getOutputStream(); //buffered streams on top of the socket
		_bo = new BufferedOutputStream(out); //(writing to the server)
	
		InputStream in = _s.getInputStream(); //(reading from the server)
		_bin = new BufferedInputStream(in);  

	}
	
	
	public void write(JbaseMsg msg) throws IOException {

		try {
			byte[] packet = msg.toBytes();
			
			// Every packet is a 4-byte length followed by its bytes. The header packet always goes
			// first, then the optional data packet.
			writePacket(packet);
			
			// We will send any data in two parts, first the length of the data packet, then the packet data
			byte[] data = msg.getData();
			// The data length and the presence of data must agree. This is only checked when
			// assertions are enabled.
			assert (msg.getDataLength() != 0 && data != null) || (msg.getDataLength() == 0 && data == null);
			if (data != null) {
				writePacket(data);
			}
			// Nothing reaches the socket until this flush, because both packets sit in the
			// buffered stream.
			_bo.flush();

			logger.log(Level.FINEST, "Message sent to host " + _s.getRemoteSocketAddress().toString() + ", packet length [" + packet.length + "], data length [" + (data != null ? data.length : 0) + "]");
			
		} catch(IOException e) {
			logger.log(Level.WARNING, "An error occurred whilst sending message to host " + _s.getRemoteSocketAddress().toString(), e);
			throw e;
		}

	}
	
	
	/*
	 * Writes a data packet (as a byte array) to the host. The packet is prefixed with a 4 byte integer
	 * giving the length of the data packet.
	 */
	private int writePacket(byte[] packet) throws IOException {

		byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];	
		
		// Packet length
		ByteTools.writeInt(intByteBuf,packet.length);
		
		// Write packet
		_bo.write(intByteBuf);
		_bo.write(packet);
		
		return packet.length;
	}
	

	public void close() throws IOException {
		
		try {
			// Closing the buffered stream flushes it first. The input stream is closed together
			// with the socket.
			if (_bo != null)
				_bo.close();
				
			if (_s != null)
				_s.close();
		}
		catch(IOException e) {
			logger.log(Level.WARNING, "An error occurred whilst closing the connection");
			throw e;
		}
		
	}
	
	
	/**
	 * Reads an arbitrary length packet. The JbaseMsg part is read and mapped into the field values,
	 * along with any following raw data
	 * 
	 * @param msg
	 * @throws IOException
	 */
	public void read(JbaseMsg msg) throws IOException {
		assert msg != null;
		try {
			// Read jbase message packet
			byte[] intByteBuf = new byte[ByteTools.SIZE_OF_AN_INT_IN_BYTES];
			readPacket(intByteBuf);
			
			int msgLength = ByteTools.readInt(intByteBuf);
			logger.log(Level.FINEST, "Reading message, packet length [" + msgLength + "]");
			
			// Read the message, allocating space as it arrives
			byte[] messageBuffer = readPacketOfLength(msgLength);
						
			// Populate object fields
			msg.construct(messageBuffer);
			logger.log(Level.FINEST, "Received message from host " + _s.getRemoteSocketAddress().toString() + ", length read [" + msgLength + "]");

			
			// Now is there any data following this message ?
			byte[] data = null;
			if (msg.getDataLength() > 0) {
				// Read message length
				readPacket(intByteBuf);
				int dataLength = ByteTools.readInt(intByteBuf);
				if (dataLength != msg.getDataLength())
					throw new IOException("Data length [" + dataLength + "] does not match expected length [" + msg.getDataLength() + "]");
				
				// Read data
				data = readPacketOfLength(dataLength);
				
			}
			
			// Set even when no data follows, so a reused message object loses any earlier data.
			msg.setData(data);
			
		}
		catch (IOException e) {
			logger.log(Level.WARNING, "Failed to receive message", e);
			throw e;
		}
	}

	
	/*
	 * Reads a packet of the given length, growing the buffer only as data is received.
	 */
	private byte[] readPacketOfLength(int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid packet length [" + length + "]");
		// The buffer starts at no more than 64 KiB and doubles as bytes arrive, so a large
		// advertised length is not allocated up front. Example: 200000 grows 65536, 131072,
		// 200000.
		byte[] packet = new byte[Math.min(length, 65536)];
		int actuallyRead = 0;
		while (actuallyRead < length) {
			if (actuallyRead == packet.length)
				packet = Arrays.copyOf(packet, (int) Math.min(length, 2L * packet.length));
			int count = _bin.read(packet, actuallyRead, packet.length - actuallyRead);
			if (count < 0)
				throw new EOFException("Partial read [" + actuallyRead + "] of [" + length + "]");
			actuallyRead += count;
		}
		return packet;
	}

	private void readPacket(byte[] packet) throws IOException {

		int expected = packet.length;
		int actuallyRead = 0;
		int count;
		
		// Read the number of bytes to fill passed in buffer
		while ((count = _bin.read(packet, actuallyRead, expected - actuallyRead)) >= 0
				&& (actuallyRead += count) != expected) {
			logger.log(Level.FINEST, "Partial read [" + actuallyRead + "] of [" + expected + "]");
		}

		// The stream ended before the buffer was filled
		if (actuallyRead != expected)
			throw new EOFException("Partial read [" + actuallyRead + "] of [" + expected + "]");
	}
	

	public SocketAddress getRemoteSocketAddress(){
		return _s.getRemoteSocketAddress();
	}
	
}
