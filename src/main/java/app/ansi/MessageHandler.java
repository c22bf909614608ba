/*
 * Callback that receives the TelnetExpector expectation currently being processed.
 */
package app.ansi;

public interface MessageHandler {
    void handle(TelnetExpector.Expectation currentState);
}
