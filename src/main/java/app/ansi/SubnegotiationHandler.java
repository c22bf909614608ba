package app.ansi;

// Subnegotiation handler.
// Handlers are asked in order; the first one that marks the data as handled
// stops the others from seeing it.
public abstract class SubnegotiationHandler {

	protected SubnegotiationHandler() {
	}

	// Handles subnegotiation data; sets 'handled' to stop other handlers.
	protected abstract void processSubnegotiation(byte[] data);

	boolean handled = false;

	// Returns true to stop other handlers from processing the data.
	boolean handle(byte[] data) {
		// Reset before each call so a true left over from an earlier message does not stop the
		// chain.
		this.handled = false;
		this.processSubnegotiation(data);
		return this.handled;
	}

	/**
	 * Every registered handler is told of option changes, whether or not it handles
	 * subnegotiations.
	 */
	void notifyChange(boolean isRemote, byte option, boolean wasEnabled, boolean fail,
					  byte request) {
		this.onOptionChanged(isRemote, option, wasEnabled, fail, request);
	}


	protected void onRegistered() {
	}

	protected void onOptionChanged(boolean isRemote, byte option, boolean wasEnabled,
								   boolean fail, byte request) {
	}

	/**
	 * logMessage and logFormat need 'protocol' set here first.
	 */
	void attach(TelnetOptions protocol) {
		this.protocol = protocol;
	}

	TelnetOptions protocol;

	protected TelnetOptions getOptions() {
		return this.protocol;
	}

	protected void logMessage(String msg) {
		this.protocol.debug(msg);
	}

	protected void logFormat(String message, Object... params) {
		this.protocol.debugFormat(message, params);
	}
}
