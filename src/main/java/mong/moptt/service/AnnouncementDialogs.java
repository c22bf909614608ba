/*
 * Builds and shows a themed dialog for one announcement, fills its optional text and image areas,
 * and wires buttons that record the announcement as seen. The theme manager returns the inflated
 * layout through a holder, and the layout is filled before the dialog is shown. Every button press
 * calls markAsSeen on the item.
 */
package mong.moptt.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.ansi.ThemeManager;
import app.ansi.ValueHolder;

import mong.moptt.R;

public abstract class AnnouncementDialogs {

    public static void showAnnouncement(Context context, AnnouncementItem item) {

        // createDialog fills this holder with the inflated layout, so its value is read only after
        // that call returns.
        final ValueHolder<View> dialogView = new ValueHolder<>(null);
        AlertDialog.Builder dialogWrapper = ThemeManager.getInstance().createDialog(context, R.layout.rich_text_dialog_layout, dialogView);

        View view = dialogView.value;
        dialogWrapper.setTitle(item.title);

        if (item.details != null) {

            TextView textView = view.findViewById(R.id.text);
            textView.setText(item.details);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setVisibility(View.VISIBLE);
            // Text containing a newline is left-aligned, and single-line text is centered; for
            // example "a\nb" aligns left and "hello" is centered.
            textView.setGravity(item.details.contains("\n") ? Gravity.LEFT : Gravity.CENTER);
        }

        if (item.imageUrl != null) {

            ImageView imageView = view.findViewById(R.id.image);
            new DisplayImageOptions.Builder();
            ImageLoader.getInstance().displayImage(item.imageUrl, imageView);
            imageView.setVisibility(View.VISIBLE);
        }

        // With a link, the positive button marks the item as seen and then opens the link in a
        // viewing app, and the negative button only marks it as seen; without a link, one button
        // only marks it as seen.
        if (item.link != null) {
            dialogWrapper.setPositiveButton("", (dialog, which) -> {

                item.markAsSeen();

                Uri uri = Uri.parse(item.link);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            });

            dialogWrapper.setNegativeButton("", (dialog, which) -> item.markAsSeen());

        } else {

            dialogWrapper.setPositiveButton("", (dialog, which) -> item.markAsSeen());
        }

        dialogWrapper.show();
    }

}
