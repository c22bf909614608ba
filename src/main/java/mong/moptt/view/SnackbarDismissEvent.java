package mong.moptt.view;

/**
 * Event bus event: a touch begins on an ad view: a snackbar over it is dismissed.
 */
public class SnackbarDismissEvent {
}
