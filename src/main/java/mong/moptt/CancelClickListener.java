/*
 * Dialog button handler that ends the given login activity with a canceled result, whichever
 * button index is clicked.
 */
package mong.moptt;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final SocialLoginActivity activity;

    CancelClickListener(SocialLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.setResult(SocialLoginActivity.RESULT_CANCELED);
        activity.finish();
    }
}
