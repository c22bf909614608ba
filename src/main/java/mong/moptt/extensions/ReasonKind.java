/*
 * Three reason kinds, declared as plain constants without fields or methods.
 */
package mong.moptt.extensions;

public enum ReasonKind {

    OfficialReason, AppReason, AvailableForVersion;
}
