package mong.moptt;

import i5.EnumEntries;
import i5.EnumEntriesKt;

public enum ContactType {
    contact,
    contactOnLogin,
    signup,
    verfication;

    /**
     * Holds every constant in declaration order.
     */
    private static final EnumEntries<ContactType> valueMap = EnumEntriesKt.enumEntries(
            ContactType.values()
    );
}
