/*
 * Parses a telnet byte stream in place. processInput reads from the peer, strips commands,
 * negotiations and subnegotiation blocks out of the buffer, and returns the number of plain data
 * bytes left at the front. The parser state lives in fields, so a sequence split across two reads
 * resumes where it stopped. Negotiations and subnegotiations are handed to abstract methods;
 * sendCommand queues their replies in outputBuffer, and processInput writes them once the input is
 * parsed.
 */
package app.ansi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import support.Assertions;

public abstract class TelnetProtocol {
	protected abstract void handleNegotiation(byte command, byte option);

	protected abstract void handleSubnegotiation(byte[] message);

	protected void debug(String s) {
	}

	protected void debugFormat(String message, Object... params) {
	}

	protected void debugData(String msg, byte[] data, int offset, int count) {
	}

	abstract static class TState {
		static final byte Data = 0;
		static final byte Command = 1;
		static final byte Negotiation = 2;
		static final byte Subnegotiation = 3;
		static final byte SubnegotiationInIAC = 4; // '255 IAC' inside Subnegotiation.
	}

	final SocketConnection peer;
	byte state;
	byte command;

	List subnegotiation;

	/**
	 * Scans count bytes from offset and returns the absolute index of the first match, or -1 if
	 * there is none.
	 */
	static int indexOf(byte[] data, int b, int offset, int count) {
		for (int index = 0; index < count; index++) {
			if (data[offset + index] == b) {
				return offset + index;
			}
		}

		return -1;
	}

	public TelnetProtocol(SocketConnection peer) {
		if (peer == null) {
			throw new IllegalArgumentException("peer");
		}

		this.peer = peer;
	}

	boolean ready = true;

	boolean failed;

	byte[] outputBuffer;
	int outputLength;

	/**
	 * The buffer is 1024 bytes and an append must stay below that size, so one processInput call
	 * can queue at most 341 three-byte replies. After 341 replies the length is 1023, and the next
	 * one would need 1026.
	 */
	private void ensureCapacity(int need) {
		if (outputBuffer == null) {
			outputBuffer = new byte[1024];
		}

		if (need + outputLength >= outputBuffer.length) {
			throw new UnsupportedOperationException("Too Big Options send.");
		}
	}

	private void receiveCommand(byte c) {
		debugFormat("Received Command: 0x%1$02X = %1$02X", c);
		this.discardCommand(c);
	}

	private void receiveSubnegotiation(byte[] bytes) {
		debugData("Received SubNegotiation: ", bytes, 0, bytes.length);
		this.handleSubnegotiation(bytes);
	}

	/**
	 * Doubles each IAC for sending, so {1, 0xFF, 2} becomes {1, 0xFF, 0xFF, 2}. With no IAC
	 * present it returns the input array itself when the range covers the whole array, and a copy
	 * otherwise.
	 */
	private static byte[] unescape(byte[] input, int offset, int count) {
		int p0 = indexOf(input, CommandConsts.IAC, offset, count);
		if (-1 == p0) {
			// No Escaping IAC needed.
			if (offset == 0 && count == input.length) {
				return input;
			}

			byte[] buf = new byte[count];
			System.arraycopy(input, offset, buf, 0, count);
			return buf;
		}

		List listByte = new ArrayList(count + 100);

		int newCount = count;
		for (int i = 0; i < count; i++) {
			byte c = input[offset + i];
			if (c == CommandConsts.IAC) {
				// Double the IAC.
				listByte.add((byte) 0xff);
				newCount++;
			}

			listByte.add(c);
		}

		byte[] tmp = CommonUtils.toByteArray(listByte);

		Assertions.checkHard(tmp.length == newCount, "tmp.length != newCount");

		return tmp;
	}

	protected static boolean isNegotiationCommand(byte command) {
		return command == CommandConsts.DO ||
				command == CommandConsts.DONT ||
				command == CommandConsts.WILL ||
				command == CommandConsts.WONT;
	}

	/**
	 * Joins the items with ", " and trims the trailing separator; an empty list gives an empty
	 * string.
	 */
	static String join(List list) {
		StringBuilder sb = new StringBuilder();
		for (Object _o : list) {
			sb.append(_o);
			sb.append(", ");
		}

		if (sb.length() > 2) {
			sb.setLength(sb.length() - 2);
		}

		return sb.toString();
	}

	// Send responses.
	protected void sendCommand(byte command, byte option) {
		// Replies are only queued here. They reach the peer when processInput flushes
		// outputBuffer, and outputLength is reset at the start of each processInput call.
		this.ensureCapacity(3);
		this.outputBuffer[this.outputLength + 0] = CommandConsts.IAC;
		this.outputBuffer[this.outputLength + 1] = command;
		this.outputBuffer[this.outputLength + 2] = option;
		debugFormat("Responding '%1$02X' '%2$02X' (0x%3$02X)",
				command, option, option);
		this.outputLength += 3;
	}

	protected void receiveNegotiation(byte command, byte option) {
		debugFormat("Received command: IAC '%1$02X' '%3$02X' (FF-%2$02X-%4$02X})",
				command, command, option, option);

		this.handleNegotiation(command, option);
	}

	protected void discardCommand(byte c) {
		debugFormat("Discarding Command: 0x%1$02X = %1$02X", c);
	}

	/**
	 * Returns the exception for the caller to throw; the flag makes every later processInput call
	 * fail at once.
	 */
	protected Exception markFailed(String message) {
		this.failed = true;
		return new UnsupportedOperationException(message);
	}

	public int processInput(byte[] buf, int offset, int count) throws Exception {
		if (this.failed) {
			throw new Exception("A previous read failed due to NotImplementedException.");
		}

		this.outputLength = 0;
		// Reads into buf itself, so the bytes read overwrite the caller's buffer from offset
		// onward.
		int realCount = peer.readBytes(buf, offset, count);

		// Number of protocol bytes consumed so far; data bytes are moved back over them.
		int tail = 0;
		// Example: 'A', IAC, WILL, 1, 'B' gives tail 3 after the negotiation, so 'B' moves from
		// offset+4 to offset+1 and the call returns 2.
		for (int p = offset; p < offset + realCount; p++) {
			byte b = buf[p];

			switch (this.state) {
				case TState.Data: {
					// No one sent a command yet.
					if (b == CommandConsts.IAC) {
						tail++;
						this.state = TState.Command;
						break;
					}

					if (tail != 0) {
						buf[p - tail] = b; // Move.
					}

					break;
				}

				case TState.Command: {
					// After IAC, got one of CommandConst.WILL / WONT / DO / DONT
					if (isNegotiationCommand(b)) {
						tail++;
						this.state = TState.Negotiation;
						this.command = b;
						// For each Negotiation, I need 2 bytes +IAC.
						break;
					}

					switch (b) {
						case CommandConsts.IAC:
							// Escaped IAC: the byte is kept as data.
							this.state = TState.Data;
							// tail is not raised here, so the slot of the first IAC is reused and
							// one 0xFF survives as data.
							if (tail != 0) {
								buf[p - tail] = b;
							}
							break;

						case CommandConsts.SB:
							// Subnegotiation begins...
							tail++;
							this.state = TState.Subnegotiation;
							this.subnegotiation = new ArrayList();
							break;

						default:
							// Single byte command.
							// I don't process it.
							tail++;
							this.state = TState.Data;
							this.receiveCommand(b);
							break;
					}

					break;
				}

				case TState.Negotiation: {
					this.state = TState.Data;
					tail++;

					this.receiveNegotiation(this.command, b);
					break;
				}

				case TState.Subnegotiation: {
					if (b == CommandConsts.IAC) {
						tail++;
						this.state = TState.SubnegotiationInIAC;
					} else {
						tail++;
						this.subnegotiation.add(b);
					}
					break;
				}

				default:
				// The default label shares this case, so an unknown state fails the assertion.
				case TState.SubnegotiationInIAC: {
					Assertions.checkHard(state == TState.SubnegotiationInIAC, "Illegal state! (" + state + ")");

					// The IAC has already been counted above and is handled here.
					if (b == CommandConsts.SE) {
						this.state = TState.Data;

						byte[] bytes = CommonUtils.toByteArray(this.subnegotiation);
						// The block is passed on without its IAC SB and IAC SE framing.
						this.receiveSubnegotiation(bytes);
						this.subnegotiation = null;
						tail++;
						break;
					}

					if (b == CommandConsts.IAC) {
						// Escaped 255 in data.
						this.state = TState.Subnegotiation;
						// Add single 255 only.
						this.subnegotiation.add(b);
						tail++;
						break;
					}

					throw this.markFailed("IAC in SubNegotiation content but not for SE nor 255 (is 0x" +
							String.format("%02X", b) + ".");
				}
			}
		}

		// Answers go out in one write, after the whole buffer is parsed.
		if (this.outputLength != 0) {
			this.flushAnswers(this.outputBuffer, 0, this.outputLength);
		}

		// Re-Organize 'buf'
		int newCount = realCount - tail;
		if (newCount == 0) {
			// Reading again means a read made only of protocol bytes does not return 0; only an
			// empty read does.
			if (realCount != 0) {
				// No processed data, do it again to avoid immediate return.
				return this.processInput(buf, offset, count);
			}
		}

		return newCount;
	}

	public void sendData(byte[] buf, int offset, int count) throws IOException {
		// Without any IAC the bytes go out unchanged; otherwise a copy with each IAC doubled is
		// written.
		if (-1 == indexOf(buf, CommandConsts.IAC, offset, count)) {
			this.peer.writeBytes(buf, offset, count);
			return;
		}

		// Escaping.
		buf = unescape(buf, offset, count);
		this.peer.writeBytes(buf, 0, buf.length);
	}

	protected void flushAnswers(byte[] buf, int offset, int count) throws IOException {
		debugData("Sending answers: ", buf, offset, count);
		this.peer.writeBytes(buf, offset, count);
	}
}
