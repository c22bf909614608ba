/*
 * Accepts every input; with requiredMessage left null, even empty text passes and clears the
 * layout's error.
 */
package app.ui.validation;

import com.google.android.material.textfield.TextInputLayout;

public class AlwaysValidValidator extends TextInputValidator {
    public AlwaysValidValidator(TextInputLayout layout) {
        super(layout);
    }

    @Override
    protected boolean isValid(CharSequence s) {
        return true;
    }
}
