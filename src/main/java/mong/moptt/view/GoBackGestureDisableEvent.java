package mong.moptt.view;

/**
 * Posted by a view that needs horizontal swipes for itself: MoPttActivity suspends the go-back
 * gesture until the matching GoBackGestureEnableEvent.
 */
public class GoBackGestureDisableEvent {
}
