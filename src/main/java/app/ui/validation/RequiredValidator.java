/*
 * Fails empty or null text with the given message, which goes into invalidMessage, so validate
 * reports it through the isValid path.
 */
package app.ui.validation;

import com.google.android.material.textfield.TextInputLayout;

public class RequiredValidator extends TextInputValidator {
    public RequiredValidator(TextInputLayout layout, String requiredMessage) {
        super(layout);
        invalidMessage = requiredMessage;
    }

    @Override
    protected boolean isValid(CharSequence s) {
        return s != null && s.length() > 0;
    }
}
