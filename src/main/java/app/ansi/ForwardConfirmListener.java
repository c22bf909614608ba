package app.ansi;

/**
 * Callback of dialogs, search panels, the app bar and tutorials. onConfirm gets the source (the
 * dialog or view). onForward, called when a tutorial is passed on, forwards to onConfirm unless
 * overridden.
 */
public interface ForwardConfirmListener {
    void onConfirm(Object arg);

    default void onForward(Object arg) {
        onConfirm(arg);
    }
}
