/*
 * Listens for the database server's connections, using one of two modes chosen at construction. In
 * worker mode a blocking server socket accepts connections, and each client is served by a
 * RequestListenerThread. In selector mode, one thread reads a 4-byte length and then that many
 * bytes from each client channel. It passes each complete frame to that client's RequestHandler.
 * It writes replies that send queued from any thread, after each select round. start must bind
 * before the thread runs. setRunning(false) stops the loop, and every client closure runs
 * handleClose once and lowers the active-connection count once.
 */
package com.belrevan.jremote.io.inflow;

import com.belrevan.jremote.io.ByteTools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.spi.XATerminator;
import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkManager;

/**
 * The adapter's listener for the database server's requests. It binds host:port (an empty host
 * binds all addresses) when started and accepts on its own thread until setRunning(false). Each
 * client gets a request handler from the factory; with a worker per client each is served by a
 * RequestListenerThread (scheduled with the WorkManager, or a thread of its own without one),
 * otherwise one selector thread reads every client's frames, hands them to the handler and writes
 * the replies queued by send. It also keeps the execution context of each session's imported
 * transaction.
 */
public class RequestListenerService extends Thread implements RequestListenerServiceMBean {

	private static final Logger logger = Logger.getLogger(RequestListenerService.class.getName());

	private final RequestProcessingAbstractFactory _factory;
	private final XATerminator _xaTerminator;
	private final WorkManager _workManager;
	private final String _host;
	private final int _port;
	private final boolean _createWorkerPerClient;
	private volatile boolean _running = true;
	private ServerSocket _serverSocket;
	private Selector _selector;
	/**
	 * send fills this map from any thread, and the selector thread drains it in writePending, so
	 * both the map and each queue are concurrent types.
	 */
	private final Map<SocketChannel, Queue<ByteBuffer>> _pending = new ConcurrentHashMap<SocketChannel, Queue<ByteBuffer>>();
	/**
	 * This is a plain HashMap, guarded by synchronizing on the map itself in the three
	 * execution-context methods.
	 */
	private final Map<String, ExecutionContext> _executionContexts = new HashMap<String, ExecutionContext>();
	private final AtomicLong _activations = new AtomicLong();
	/**
	 * Raised when a client is accepted, and lowered when it is closed or its worker cannot be
	 * scheduled.
	 */
	private final AtomicInteger _activeConnections = new AtomicInteger();

	public RequestListenerService(RequestProcessingAbstractFactory factory, XATerminator xaTerminator,
			WorkManager workManager, String host, int port, boolean createWorkerPerClient) {
		super("JRemote request listener " + port);
		// As a daemon, the listener thread does not keep the JVM running by itself.
		setDaemon(true);
		_factory = factory;
		_xaTerminator = xaTerminator;
		_workManager = workManager;
		_host = host;
		_port = port;
		_createWorkerPerClient = createWorkerPerClient;
	}

	/**
	 * Binds the listen address, then starts accepting.
	 */
	@Override
	public synchronized void start() {
		// A null or empty host binds the wildcard address, that is, every local interface on
		// _port.
		InetSocketAddress address = (_host == null || _host.isEmpty()) ? new InetSocketAddress(_port)
				: new InetSocketAddress(_host, _port);
		try {
			// Binding happens on the caller's thread, so a port already in use reaches the caller
			// as IllegalStateException and the listener thread never starts.
			if (_createWorkerPerClient) {
				_serverSocket = new ServerSocket();
				_serverSocket.setReuseAddress(true);
				_serverSocket.bind(address);
			} else {
				_selector = Selector.open();
				ServerSocketChannel server = ServerSocketChannel.open();
				server.socket().setReuseAddress(true);
				server.bind(address);
				// The channel must be non-blocking before register; otherwise register throws
				// IllegalBlockingModeException.
				server.configureBlocking(false);
				server.register(_selector, SelectionKey.OP_ACCEPT);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Unable to listen on " + address, e);
		}
		super.start();
	}

	@Override
	public void run() {
		try {
			if (_createWorkerPerClient) {
				acceptWorkers();
			} else {
				select();
			}
		} catch (IOException e) {
			// setRunning(false) closes the listen socket or selector, which makes accept or select
			// throw; checking _running keeps that expected stop out of the SEVERE log.
			if (_running) {
				logger.log(Level.SEVERE, "Request listener stopped", e);
			}
		}
	}

	private void acceptWorkers() throws IOException {
		while (_running) {
			Socket socket = _serverSocket.accept();
			RequestListenerThread worker = new RequestListenerThread(this, _factory.createRequestHandler(this), socket);
			_activeConnections.incrementAndGet();
			if (_workManager == null) {
				worker.start();
			} else {
				try {
					_workManager.scheduleWork(worker);
				} catch (WorkException e) {
					logger.log(Level.SEVERE, "Client worker not scheduled", e);
					// If the WorkManager refuses the worker, the socket is closed and the count
					// raised just above is undone.
					socket.close();
					decrementActiveConnections();
				}
			}
		}
	}

	/** The frame being read from one client: its length, then its bytes. */
	private static class Client {
		final ClientHandle handle;
		final RequestHandler handler;
		final ByteBuffer length = ByteBuffer.allocate(ByteTools.SIZE_OF_AN_INT_IN_BYTES);
		/**
		 * Null while the length prefix is being read; after that it holds a buffer of exactly the
		 * announced size.
		 */
		ByteBuffer frame;

		Client(ClientHandle handle, RequestHandler handler) {
			this.handle = handle;
			this.handler = handler;
		}
	}

	private void select() throws IOException {
		try {
			while (_running) {
				// Blocks until a channel is ready, or until send or setRunning calls wakeup.
				_selector.select();
				Iterator<SelectionKey> keys = _selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					// Each selected key must be removed by hand; otherwise the next select reports
					// it again.
					keys.remove();
					if (!key.isValid()) {
						continue;
					}
					if (key.isAcceptable()) {
						// accept on a non-blocking channel returns null when no connection is
						// pending.
						SocketChannel channel = ((ServerSocketChannel) key.channel()).accept();
						if (channel != null) {
							channel.configureBlocking(false);
							channel.register(_selector, SelectionKey.OP_READ,
									new Client(new ClientHandle(channel), _factory.createRequestHandler(this)));
							_activeConnections.incrementAndGet();
						}
					} else if (key.isReadable()) {
						read(key);
					}
				}
				// Runs after every round, so replies queued while frames were handled, or by other
				// threads, are written before the next select.
				writePending();
			}
		} finally {
			// Client keys go through close, which runs handleClose and lowers the count. The
			// server key has no attachment, so only its channel is closed.
			for (SelectionKey key : _selector.keys()) {
				if (key.attachment() != null) {
					close(key);
				}
				key.channel().close();
			}
			_selector.close();
		}
	}

	/**
	 * Reads as much as the channel has and keeps partial state in the Client between calls. For
	 * example, the prefix 00 00 00 05 allocates a 5-byte frame, and once 5 more bytes arrive they
	 * go to the handler. A zero length allocates an empty frame, which counts as complete at once,
	 * so an empty request is handled.
	 */
	private void read(SelectionKey key) {
		Client client = (Client) key.attachment();
		SocketChannel channel = (SocketChannel) key.channel();
		try {
			while (true) {
				ByteBuffer target = client.frame == null ? client.length : client.frame;
				int n = channel.read(target);
				if (n < 0) {
					close(key);
					return;
				}
				// This is a partial read; the buffer's position records progress until the next
				// readable event.
				if (target.hasRemaining()) {
					return;
				}
				if (client.frame == null) {
					client.length.flip();
					// ByteBuffer reads big-endian by default, so the first byte received is the
					// most significant.
					int length = client.length.getInt();
					client.length.clear();
					// A negative length is rejected here, because ByteBuffer.allocate would
					// otherwise throw IllegalArgumentException.
					if (length < 0) {
						throw new IOException("Invalid request length " + length);
					}
					client.frame = ByteBuffer.allocate(length);
				} else {
					byte[] request = client.frame.array();
					// Cleared before the handler runs, so the next bytes are read as a new length
					// prefix.
					client.frame = null;
					byte[] response = client.handler.handleRequest(client.handle, request);
					// An empty array means the handler replies itself through handleResponse, and
					// null means the request failed; neither is queued.
					if (response != null && response.length > 0) {
						send(channel, response);
					}
				}
			}
		} catch (IOException e) {
			logger.log(Level.FINEST, "Connection closed, client read stopped", e);
			close(key);
		} catch (RequestHandlerException e) {
			logger.log(Level.SEVERE, "Fatal error occurred, client read stopped", e);
			close(key);
		}
	}

	private void writePending() {
		// ConcurrentHashMap allows removing entries while they are iterated.
		for (Map.Entry<SocketChannel, Queue<ByteBuffer>> entry : _pending.entrySet()) {
			SocketChannel channel = entry.getKey();
			SelectionKey key = channel.keyFor(_selector);
			// A channel that is closed or has no key in this selector can no longer be written, so
			// its queue is dropped.
			if (key == null || !key.isValid()) {
				_pending.remove(channel);
				continue;
			}
			Queue<ByteBuffer> queue = entry.getValue();
			try {
				ByteBuffer next;
				while ((next = queue.peek()) != null) {
					channel.write(next);
					// After a partial write the buffer stays at the head of the queue, and its
					// position marks how much is left to write.
					if (next.hasRemaining()) {
						break;
					}
					queue.poll();
				}
				// With OP_WRITE set, the next select returns once the socket can take more, and
				// writePending then continues the write.
				key.interestOps(queue.isEmpty() ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			} catch (IOException e) {
				close(key);
			}
		}
	}

	private void close(SelectionKey key) {
		Client client = (Client) key.attachment();
		// Detaching first makes a second close of the same key find no Client, so handleClose and
		// the decrement run only once per client.
		key.attach(null);
		key.cancel();
		_pending.remove(key.channel());
		try {
			key.channel().close();
		} catch (IOException e) {
			// already closed
		}
		if (client != null) {
			client.handler.handleClose(client.handle);
			decrementActiveConnections();
		}
	}

	/**
	 * Queues a framed reply for a client served by the selector.
	 */
	public void send(SocketChannel channel, byte[] bytes) {
		// computeIfAbsent on the concurrent map gives concurrent senders the same queue. wakeup
		// makes a blocked select return so that writePending runs.
		_pending.computeIfAbsent(channel, c -> new ConcurrentLinkedQueue<ByteBuffer>()).add(ByteBuffer.wrap(bytes));
		_selector.wakeup();
	}

	/**
	 * false stops accepting and, with the selector, serving.
	 */
	public void setRunning(boolean running) {
		_running = running;
		// Closing the server socket unblocks accept in worker mode; the wakeup lets the select
		// loop see _running is false and reach its closing finally block.
		if (!running) {
			try {
				if (_serverSocket != null) {
					_serverSocket.close();
				}
			} catch (IOException e) {
				logger.log(Level.FINE, "Closing the listen socket", e);
			}
			if (_selector != null) {
				_selector.wakeup();
			}
		}
	}

	public boolean isRunning() {
		return _running;
	}

	public WorkManager getWorkManager() {
		return _workManager;
	}

	public XATerminator getXATerminator() {
		return _xaTerminator;
	}

	public ExecutionContext getExecutionContext(String sessionId) {
		synchronized (_executionContexts) {
			return _executionContexts.get(sessionId);
		}
	}

	public void setExecutionContext(String sessionId, ExecutionContext ec) {
		synchronized (_executionContexts) {
			_executionContexts.put(sessionId, ec);
		}
	}

	public ExecutionContext removeExecutionContext(String sessionId) {
		synchronized (_executionContexts) {
			return _executionContexts.remove(sessionId);
		}
	}

	/**
	 * Counts the event both in the given counter and in the listener's total reported by
	 * getActivationCount.
	 */
	public void incrementActivationCount(StatisticsCounter counter) {
		counter.incrementCount();
		_activations.incrementAndGet();
	}

	public void decrementActiveConnections() {
		_activeConnections.decrementAndGet();
	}

	@Override
	public long getActivationCount() {
		return _activations.get();
	}

	@Override
	public int getActiveConnections() {
		return _activeConnections.get();
	}
}
