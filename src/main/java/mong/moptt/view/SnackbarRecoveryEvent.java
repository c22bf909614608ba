package mong.moptt.view;

/**
 * Event bus event: the touch on an ad view ends: a dismissed snackbar may come back.
 */
public class SnackbarRecoveryEvent {
}
