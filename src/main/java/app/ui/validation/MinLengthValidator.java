/*
 * Passes text whose length is at least minLength, and otherwise shows a plural message built from
 * minLength.
 */
package app.ui.validation;

import android.content.res.Resources;

import com.google.android.material.textfield.TextInputLayout;

import res.Plurals;

public class MinLengthValidator extends TextInputValidator {
    private int minLength;

    public MinLengthValidator(TextInputLayout layout, int minLength) {
        super(layout);
        this.minLength = minLength;
        Resources resources = this.layout.getResources();
        // minLength serves as both the plural count and the format argument, so a minLength of 8
        // picks the form for 8 and inserts 8.
        invalidMessage = resources.getQuantityString(Plurals.min_length, this.minLength, this.minLength);
    }

    @Override
    protected boolean isValid(CharSequence s) {
        // requiredMessage stays null, so empty text reaches this check and passes only when
        // minLength is 0 or less.
        return (s.length() >= this.minLength);
    }
}
