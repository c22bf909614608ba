/*
 * Handles a settings dialog button by exporting logs and then opening a share chooser with device
 * details and the exported file attached. Only the positive button does anything;
 * LogExporter.export receives a callback that takes the resulting file. The intent is built only
 * inside that callback, so a null file means nothing is sent.
 */
package mong.moptt;

import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import app.imgur.PhotoPicker;

import java.io.File;

class DebugInfoClickListener implements android.content.DialogInterface.OnClickListener {
    final SettingsActivity activity;
    DebugInfoClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                LogExporter.export(activity,
                        file -> sendDebugInfoEmail(file));
                break;
        }
    }

    private void sendDebugInfoEmail(File file)
    {
        // A null file from the export callback ends here without any message.
        if (file == null) return;
        try {
            String os = Build.VERSION.RELEASE;
            String model = String.format("%s/%s/%s", Build.MODEL, Build.PRODUCT, Build.DEVICE);
            String content = String.format("Android版本: %s\n" +
                    "製造商: %s\n" +
                    "型號: %s\n" +
                    "=======================\n" +
                    "問題描述:\n", os, Build.MANUFACTURER, model);
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // Lets the app that receives the intent read the attached content URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.setType("message/rfc822");

            Uri uri  = PhotoPicker.getUriForFile(activity, file);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[] {"support@help.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    "Mo PTT 10.6.8 for Android 除錯資訊");
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            emailIntent.putExtra(Intent.EXTRA_TEXT, content);
            // Putting the same URI in ClipData lets the read grant from the flag cover the
            // attachment when the chooser passes the intent on.
            emailIntent.setClipData(new ClipData("compressed log file", new String[]{ "application/zip" },
                    new ClipData.Item(uri)) );
            MoPttActivity.onSaveExtras(emailIntent.getExtras(), this.getClass().getSimpleName(), "onSendDebugInformationClicked");

            activity.startActivity(Intent.createChooser(emailIntent, "經由:"));
        } catch (android.content.ActivityNotFoundException ex) {
            // Reached when no app can handle the send intent.
            Toast.makeText(activity,
                    "找不到郵件發送程式", Toast.LENGTH_SHORT).show();
        }
    }
}
