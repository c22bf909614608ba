/*
 * Checks text against Android's Patterns.EMAIL_ADDRESS. Because requiredMessage is set, empty or
 * null text shows the required message before the pattern is tried, and any other mismatch shows
 * the invalid-email message.
 */
package app.ui.validation;

import android.util.Patterns;

import com.google.android.material.textfield.TextInputLayout;

import res.Strings;

public class EmailValidator extends TextInputValidator {
    public EmailValidator(TextInputLayout layout) {
        super(layout);
        invalidMessage = layout.getResources().getString(Strings.invalid_email);
        requiredMessage = layout.getResources().getString(Strings.email_required);
    }

    @Override
    protected boolean isValid(CharSequence s) {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

}
