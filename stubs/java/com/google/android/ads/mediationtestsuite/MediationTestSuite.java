// Stand-in for the AdMob Mediation Test Suite (com.google.android.ads:mediation-test-suite), which
// the registry does not serve. A plain stand-in: the ads stand-in has no mediation ad sources, so
// the suite shows that in a dialog.
package com.google.android.ads.mediationtestsuite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class MediationTestSuite {

    public static void launch(Context context) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle("Mediation Test Suite")
                    .setMessage("No mediation ad sources are configured.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
