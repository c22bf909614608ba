package mong.moptt.view;

/**
 * Ends a GoBackGestureDisableEvent: the go-back gesture works again.
 */
public class GoBackGestureEnableEvent {
}
