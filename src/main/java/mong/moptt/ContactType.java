/*
 * Defines four contact kinds as enum constants and keeps their entries in a Kotlin EnumEntries
 * list.
 */
package mong.moptt;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ContactType {
    contact,
    contactOnLogin,
    signup,
    verfication;

    private static final EnumEntries<ContactType> valueMap = EnumEntriesKt.enumEntries(
            ContactType.values()
    );
}
