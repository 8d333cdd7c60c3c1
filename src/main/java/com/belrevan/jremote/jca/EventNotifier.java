/*
 * Maps each ConnectionEventListener callback to a shared stateless constant, so the kind of event
 * to deliver is picked by passing one of these objects and calling notify on each listener rather
 * than by branching.
 */
package com.belrevan.jremote.jca;

import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;

/**
 * Class to encapsulate the notification mechanism which is used to notify 
 * listeners of <code>ConnectionEvent</code> events.
 * 
 */
public interface EventNotifier {

	/**
	 * Each constant forwards to exactly one listener callback and catches nothing, so an exception
	 * from the listener reaches the caller of notify.
	 */
	public final static EventNotifier CONNECTION_ERROR_NOTIFIER = new EventNotifier() {
		public void notify(ConnectionEventListener l, ConnectionEvent e) {
			l.connectionErrorOccurred(e);
		}
	};

	public final static EventNotifier CONNECTION_CLOSE_NOTIFIER = new EventNotifier() {
		public void notify(ConnectionEventListener l, ConnectionEvent e) {
			l.connectionClosed(e);
		}
	};

	public final static EventNotifier LOCALTRANS_STARTED_NOTIFIER = new EventNotifier() {
		public void notify(ConnectionEventListener l, ConnectionEvent e) {
			l.localTransactionStarted(e);
		}
	};

	public final static EventNotifier LOCALTRANS_COMMITTED_NOTIFIER = new EventNotifier() {
		public void notify(ConnectionEventListener l, ConnectionEvent e) {
			l.localTransactionCommitted(e);
		}
	};

	public final static EventNotifier LOCALTRANS_ROLLEDBACK_NOTIFIER = new EventNotifier() {
		public void notify(ConnectionEventListener l, ConnectionEvent e) {
			l.localTransactionRolledback(e);
		}
	};
	
	/**
	 * The listener must be non-null, since every constant above calls a method on l without
	 * checking it.
	 */
	public void notify(ConnectionEventListener l, ConnectionEvent e);

}
