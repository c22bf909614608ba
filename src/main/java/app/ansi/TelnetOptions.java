/*
 * Keeps four 256-entry flag tables for telnet options and answers the peer's WILL, WONT, DO and
 * DONT requests from them. Requests arrive from the TelnetProtocol parser through
 * handleNegotiation, replies are queued with sendCommand, and each change of state is passed to
 * every registered SubnegotiationHandler. Subnegotiation blocks go to those handlers in
 * registration order until one of them claims the block.
 */
package app.ansi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import support.Assertions;

	/// <summary>
	/// Telnet protocol implementation.
	/// </summary>
public class TelnetOptions extends TelnetProtocol {
	protected final int optionCount;
	protected boolean[] localEnabled;
	protected boolean[] remoteEnabled;
	protected boolean[] localAllowed;
	protected boolean[] remoteAllowed;

	/**
	 * Holds SubnegotiationHandler instances in registration order; it is a raw List, so each
	 * element is cast on use.
	 */
	List handlers;

	public TelnetOptions(SocketConnection peer) {
		super(peer);
		// expects 0x00 to 0xFF
		final int count  = 256;
		this.optionCount = count;
		this.localEnabled = new boolean[count];
		this.remoteEnabled = new boolean[count];
		this.localAllowed = new boolean[count];
		this.remoteAllowed = new boolean[count];
		this.handlers = new ArrayList();

		this.setDefaults();
	}

	public boolean isLocalEnabled(byte option) {
		// Masking with 0xFF maps a signed option byte onto 0..255, so (byte) 0xFF reads entry 255.
		return this.localEnabled[option & 0xFF];
	}

	protected void setDefaults() {
		this.setRemoteEnabled((byte) 1, true); // Echo.
		this.setRemoteEnabled((byte) 3, true); // Suppress go-ahead.

		// Binary transmission.
		this.setRemoteAllowed((byte) 0, true);
		this.setRemoteEnabled((byte) 0, true);
	}

	public void setRemoteAllowed(byte option, boolean allow) {
		this.remoteAllowed[option & 0xFF] = allow;
	}

	protected void setLocalAllowed(byte option, boolean allow) {
		this.localAllowed[option & 0xFF] = allow;
	}

	public void setRemoteEnabled(byte option, boolean allow) {
		this.remoteEnabled[option & 0xFF] = allow;
	}

	protected void setLocalEnabled(byte option, boolean allow) {
		this.localEnabled[option & 0xFF] = allow;
	}

	public void sendRaw(byte[] bytes, int offset, int count) throws IOException {
		// Writes the bytes straight to the peer without IAC doubling, unlike sendData.
		this.flushAnswers(bytes, offset, count);
	}

	/// <summary>
	/// Handles onward negotiation.
	/// </summary>
	@Override
	protected void handleNegotiation(byte command, byte option) {

		Assertions.checkHard(isNegotiationCommand(command),
				"Our base passed an invalid Negotiation Command: " + command);

		boolean enabled = false;
		boolean requested, allowed, isOrInitiatedRemote;

		byte itsAckCommand, referenceResponse;
		// WILL and WONT consult the remoteEnabled and localEnabled tables, and DO and DONT consult
		// the remoteAllowed and localAllowed tables. In each case allowed holds the current state
		// and requested holds whether the option is accepted.
		switch (command) {
			case CommandConsts.WILL:
			case CommandConsts.WONT:
				requested = this.isRemoteEnabled(option);
				allowed = this.isLocalEnabled(option);
				isOrInitiatedRemote = false;

				itsAckCommand = CommandConsts.DO;
				referenceResponse = CommandConsts.DONT;
				break;

			default:
				// DO / DONT
				requested = this.isRemoteAllowed(option);
				allowed = this.isLocalAllowed(option);
				isOrInitiatedRemote = true;

				itsAckCommand = CommandConsts.WILL;
				referenceResponse = CommandConsts.WONT;
				break;
		}

		// An option may be on only if it is also accepted.
		Assertions.checkHard((!allowed || requested), "State=Enabled but Abilty=False!!");

		if (command == CommandConsts.DO || command == CommandConsts.WILL) {
			enabled = requested;
			this.onNegotiation(isOrInitiatedRemote, option, enabled, allowed, command);
			// Nothing is sent when the option is already on, so a repeated request gets no reply.
			if (enabled && !allowed) {
				// Acknowledge a newly accepted option.
				if (enabled) {
					this.sendCommand(itsAckCommand, option);
				}
			} else if (!enabled) {
				// Refuse an option we do not accept.
				Assertions.checkHard(!enabled, "OFF!");
				this.sendCommand(referenceResponse, option);
			}
		} else {
			// Answer a DONT / WONT only when the option is currently on.
			if (allowed) {
				this.sendCommand(referenceResponse, option);
			}
		}

		// Record a state change and tell the handlers.
		if (enabled != allowed) {
			// Example: WILL 1 arrives with remoteEnabled[1] true and localEnabled[1] false, so DO
			// 1 is queued, the handlers hear of it, and localEnabled[1] becomes true. A second
			// WILL 1 then changes nothing.
			this.notifyOptionChanged(
					isOrInitiatedRemote, option, enabled, allowed, command);
			if (isOrInitiatedRemote) {
				this.setLocalAllowed(option, enabled);
			} else {
				this.setLocalEnabled(option, enabled);
			}
		}
	}

	@Override
	protected void handleSubnegotiation(byte[] bytes) {
		boolean anyHandle = false;

		// Handlers may process the subNegotiation and then consume the
		// Sequence.
		for (Object _handler : this.handlers) {
			SubnegotiationHandler handler = (SubnegotiationHandler) _handler;

			anyHandle = handler.handle(bytes);

			if (anyHandle) {
				break;
			}
		}

		// Unclaimed blocks are only passed to debugData, which does nothing in TelnetProtocol.
		if (!anyHandle) {
			this.debugData("Discarding SubNegotiation" +
					(bytes.length >= 1 ? " (" + bytes[0] + ")" : null) +
					": ", bytes, 0, bytes.length);
		}
	}

	public void addHandler(SubnegotiationHandler h) {
		// attach runs first so that onRegistered can already reach the options through getOptions.
		h.attach(this);
		h.onRegistered();
		this.handlers.add(h);
	}

	protected void notifyOptionChanged(boolean isRemote, byte option, boolean wasEnabled, boolean fail, byte request) {
		for (Object _handler : this.handlers) {
			SubnegotiationHandler handler = (SubnegotiationHandler) _handler;
			handler.notifyChange(isRemote, option, wasEnabled, fail, request);
		}
	}

	/**
	 * Hook for subclasses, called before the reply to a DO or WILL is queued.
	 */
	protected void onNegotiation(boolean isRemote, byte option, boolean requested, boolean allowed, byte command) {
	}

	public boolean isRemoteAllowed(byte option) {
		return this.remoteAllowed[option & 0xFF];
	}

	public boolean isLocalAllowed(byte option) {
		return this.localAllowed[option & 0xFF];
	}

	public TelnetOutputStream getOutputStream() {
		// Each call makes a new stream over this protocol.
		return new TelnetOutputStream(this);
	}

	public boolean isRemoteEnabled(byte option) {
		return this.remoteEnabled[option & 0xFF];
	}
}
