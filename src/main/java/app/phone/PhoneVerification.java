/*
 * Immutable value holding a phone number, its credential and an automatic-verification flag, with
 * equality and hashing over all three fields.
 */
package app.phone;

import com.google.firebase.auth.M_2;

/**
 * <p> Holds the details of a phone verification: the phone number, its credential
 * and whether it was verified automatically.</p>
 */
public final class PhoneVerification {

    private final String phoneNumber;
    private final M_2 credential;
    private final boolean autoVerified;

    public PhoneVerification(final String phoneNumber, final M_2 credential, final boolean autoVerified) {
        this.phoneNumber = phoneNumber;
        this.credential = credential;
        this.autoVerified = autoVerified;
    }

    public M_2 getCredential() {
        return credential;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isAutoVerified(){
        return autoVerified;
    }

    @Override
    public boolean equals (Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match is required, so only another PhoneVerification can be equal.
        if (null == obj || getClass() != obj.getClass()) {
            return false;
        }
        final PhoneVerification that = (PhoneVerification) obj;
        // phoneNumber and credential are dereferenced directly, so both must be non-null for
        // equals and hashCode to work.
        return autoVerified == that.autoVerified && phoneNumber.equals(that.phoneNumber) && credential.equals(that.credential);
    }

    @Override
    public int hashCode() {
        // Combines the fields in order with multiplier 31; for example, number hash 5, credential
        // hash 2 and auto-verified true give (5*31+2)*31+1 = 4868.
        int result = phoneNumber.hashCode();
        result = 31 * result + credential .hashCode();
        result = 31 * result + (autoVerified ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PhoneVerification{" +
            "mNumber='" + phoneNumber + '\'' +
            ", mCredential=" + credential +
            ", mIsAutoVerified=" + autoVerified+
            '}';
    }
}
