/*
 * Enumerates the two access levels, Public and Private, that restrictions can name.
 */
package mong.moptt.service;

public enum AccessLevel {
    Public, Private;
}
