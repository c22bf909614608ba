/*
 * Matches regular expressions against the text of the session's latest screen snapshot. Each
 * snapshot replaces the buffer, then every pending expectation is retried. A match cuts the buffer
 * through its end, records its position and removes the expectation, then opens the gate a
 * blocking waitFor waits on or, for an async one, runs its callback. pending is keyed by pattern,
 * so a newer expectation with the same pattern displaces the older one.
 */
package app.ansi;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mong.moptt.AppLogger;
import mong.moptt.StopWatch;
import mong.moptt.ptt.EmailVerifyPage;
import mong.moptt.ptt.PttClient;

public class TelnetExpector {
	private EmailVerifyPage session;

	private final StringBuilder buffer = new StringBuilder();
	private int bufferOffset;

	private CountDownGate waitEvent = new CountDownGate(false);
	private String waitingPattern = null;

	// PATTERN -> EXPECTATION
	private ConcurrentHashMap<String, Expectation> pending = new ConcurrentHashMap<>();
	private Object pendingLock = new Object();

	boolean aborted;
	boolean inCallback = false;
	Expectation current = null;

	public boolean debug = false;

	public TelnetExpector(EmailVerifyPage session) {
		this.setSession(session);
	}

	private synchronized boolean tryMatch(Expectation currentExpection) {
		if (currentExpection.pattern == null) {
			return false;
		}

		// ConcurrentHashMap.contains tests values, not keys, so this asks whether this very object
		// is still registered; one displaced by a newer expectation with the same pattern, or
		// already removed, is skipped.
		if (!pending.contains(currentExpection)) {
			return false; // 已匹配成功的會自動排除
		}

		// Compiled lazily on first use.
		if (currentExpection.compiledPattern == null) {
			currentExpection.compiledPattern =
					Pattern.compile(currentExpection.pattern, Pattern.MULTILINE);
		}

		boolean stopMatched = false;
		synchronized (this.buffer) {
			String content = buffer.toString();

			ValueHolder<Matcher> m0 = new ValueHolder<>();
			int index = this.search(currentExpection.compiledPattern, content, m0);
			Matcher m = m0.value;

			currentExpection.position = -1;

			if (index != -1) {
				AppLogger.getInstance().debug("TelnetExpector", "Match pattern: " + currentExpection.pattern);

				// bufferOffset counts characters already cut from this snapshot, making position
				// absolute: a match at 10 ending at 15 cuts 15 characters, so a later match at
				// index 3 of what remains reports 18.
				currentExpection.position = bufferOffset + index;

				if (m.end() < buffer.length()) {
					buffer.delete(0, m.end());
				} else {
					buffer.setLength(0);
				}

				if (debug) {
					logDebug("Current buffer: " + buffer.toString());
				}

				currentExpection.setMatched(true);
				currentExpection.matcher = m;
				pending.remove(currentExpection.pattern);

				// Only blocking waits sit on the gate; async ones are reported through their
				// callback below.
				if (!currentExpection.async) {
					logDebug("Release wait event: " + currentExpection.pattern);
					waitEvent.open();
				}

				bufferOffset += (index + m.group().length());

				stopMatched = true;
			} else {
				logDebug("Match pattern failed: " + currentExpection.pattern);

				currentExpection.setMatched(false);

				// 逾時也得停止！
				if (currentExpection.timer != null) {
					// Only expectations with a timer expire here, and only when an attempt fails,
					// so an async expectation times out at the first attempt after timeoutMs.
					if (currentExpection.timer.elapsedMillis() >= currentExpection.timeoutMs) {
						currentExpection.timer.pause();
						pending.remove(currentExpection.pattern, currentExpection);

						stopMatched = true;
					}
				}
			}
		}

		// Runs after the buffer monitor is released, for both a match and a timeout, so the
		// callback must read isMatched to tell them apart.
		if (stopMatched && currentExpection.callback != null) {
			currentExpection.callback.handle(currentExpection);
		}

		return currentExpection.isMatched();
	}

	private void logDebug(String message) {
		if (debug) {
			Log.d(this.toString(), message);
		}
	}

	private int search(Pattern p, String content, ValueHolder<Matcher> m0) {
		Matcher m = p.matcher(content);
		if (m.find()) {
			m0.value = m;
			return m.start();
		}

		m0.value = null;
		return -1;
	}

	public int maxBufferSize = 4096;

	/**
	 * Opens the gate so a blocked waitFor returns and then sees aborted; each pending callback
	 * runs with its current match state before the map is cleared, and exceptions are dropped.
	 */
	public void cancelAll() {
		aborted = true;

		waitEvent.open();

		try {
			for (Expectation current : pending.values()) {
				if (current.callback != null) {
					current.callback.handle(current);
				}
			}

			pending.clear();
		} catch (Exception e) {

		}
	}

	public void setSession(EmailVerifyPage session) {
		this.session = session;
		session.bufferListener =
				(source, snapshot) -> onBufferUpdate(source, (PttClient.BufferSnapshot) snapshot);
	}

	public class Expectation {
		// Input
		public String pattern;

		// Pattern compiled.
		public Pattern compiledPattern;

		public MessageHandler callback;

		private boolean matched;

		public void setMatched(boolean matched) {
			this.matched = matched;
			
			if (matched) {
				if (this.timer != null) {
					this.timer.pause();
				}
			}
		}

		public boolean isMatched() {
			return matched;
		}

		public int timeoutMs;

		public StopWatch timer;

		public boolean async = false;

		// Position where pattern matches.
		public int position = -1;

		// Matched
		public Matcher matcher;

		public boolean timedOut = false;
	}

	public void cancelPattern(String pattern) {
		synchronized (pendingLock) {
			pending.remove(pattern);
		}
	}

	public Expectation waitFor(String pattern, int timeout) {
		aborted = false;
		AppLogger.getInstance().debug("TelnetExpector", "Wait: " + pattern);
		Expectation sub = new Expectation();
		sub.pattern = pattern;

		synchronized(pendingLock) {
			// Closing, registering and the first attempt share pendingLock with the retry loop in
			// onBufferUpdate, so that loop cannot run between these steps.
			waitEvent.close();
			pending.put(sub.pattern, sub);

			if (tryMatch(sub)) {
				pending.remove(sub.pattern);
				sub.setMatched(true);
				return sub;
			}
		}

		//waitingPattern 在未命中狀況下指定
		if (!aborted) {
			waitingPattern = pattern;

			// A true return only means the gate opened; the checks below still make it a miss when
			// another wait replaced waitingPattern or cancelAll aborted.
			if (waitEvent.blockMillis(timeout)) {
				sub.setMatched(true);
			} else {
				sub.setMatched(false);
			}

			// Another wait may have replaced the pattern in the meantime.
			if (!waitingPattern.equals(pattern)) {
				sub.setMatched(false);
			}

			waitingPattern = null;
		}

		if (aborted) {
			sub.setMatched(false);
		}

		synchronized(pendingLock) {
			pending.remove(sub.pattern);
		}

		return sub;
	}

    public void expectAsync(String pattern, MessageHandler callback) {
		expectAsyncTimeout(pattern, callback, 15 * 1000);
	}

	public void expectAsyncTimeout(String pattern, MessageHandler callback, int timeoutMs) {
		aborted = false;
		Expectation sub = new Expectation();
		sub.pattern = pattern;
		sub.callback = callback;
		sub.async = true;
		sub.timeoutMs = timeoutMs;
		// The stopwatch starts at registration, so timeoutMs counts from here, not from the first
		// snapshot.
		sub.timer = StopWatch.start();

		pending.put(sub.pattern, sub);
		AppLogger.getInstance().debug("TelnetExpector", "Wait async: " + pattern);

		tryMatch(sub);
	}

	void onBufferUpdate(Object source, PttClient.BufferSnapshot snapshot) {
		synchronized (this.buffer) {
			// Each snapshot replaces the whole buffer and bufferOffset restarts at zero, so
			// positions are relative to the latest snapshot.
			buffer.setLength(0);
			buffer.append(snapshot.getText());

			if (debug) {
				logDebug("Buffer updated: " + buffer.toString());
			}
		}

		bufferOffset = 0;

		if (pending.size() > 0) {
			synchronized (pendingLock) {
				for (Expectation current : pending.values()) {
					if (current == null) {
						continue;
					}

					this.current = current;
					this.inCallback = true;
					tryMatch(current);
					this.inCallback = false;
				}
			}
		}
	}
}
