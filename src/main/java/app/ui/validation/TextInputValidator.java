/*
 * Base for validators that report on a TextInputLayout: validate sets the layout's error text and
 * returns whether the input passed.
 */
package app.ui.validation;

import com.google.android.material.textfield.TextInputLayout;

public abstract class TextInputValidator {
    protected TextInputLayout layout;
    protected String invalidMessage = "";
    protected String requiredMessage;

    public TextInputValidator(TextInputLayout layout) {
        this.layout = layout;
    }

    public boolean validate(CharSequence s) {
        // This check runs only when a subclass has set requiredMessage, and it runs before
        // isValid, so isValid then never sees empty text.
        if (requiredMessage != null && (s == null || s.length() == 0)) {
            this.layout.setError(requiredMessage);
            return false;
        }
        if (isValid(s)) {
            // On success an empty string is set, which clears any earlier error.
            this.layout.setError("");
            return true;
        } else {
            this.layout.setError(invalidMessage);
            return false;
        }
    }

    protected abstract boolean isValid(CharSequence text);
}
