/*
 * Shows the about screen: the version label, a news panel filled asynchronously from
 * AnnouncementItem.fetchAnnouncements, and Facebook and mail contact buttons whose icons are
 * tinted from the current theme's foreground and background colors. The public On...Clicked
 * handlers open the Facebook page, an e-mail chooser and the store listing. The news text survives
 * recreation by being saved and restored in the instance state under the key "News".
 */
package mong.moptt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import mong.moptt.service.AnnouncementItem;
import mong.moptt.view.TintedStateDrawable;

public class AboutActivity extends MoPttActivity {

    @Override
    protected void onLayoutRefresh() {
        super.onLayoutRefresh();
    }

    public void OnFacebookClicked(View v) {
        Uri uri = Uri.parse("https://www.facebook.com/exampleapp");
        Intent intentDetails = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentDetails);
    }

    /**
     * The try block turns an ActivityNotFoundException from startActivity into a short toast, so
     * the screen does not crash when no app can handle the request.
     */
    public void OnMailClicked(View v) {
        try {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, "Mo PTT 10.6.8 for Android " + "問題與建議");
            // The message/rfc822 type narrows the chooser to apps that handle e-mail messages.
            email.setType("message/rfc822");
            startActivity(Intent.createChooser(email, "經由:"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(AboutActivity.this, "找不到郵件發送程式", Toast.LENGTH_SHORT).show();
        }
    }

    public void OnRatingClicked(View v) {
        // Opens the store listing through a market: URI. NO_HISTORY keeps the store activity out
        // of the back stack once the user leaves it, and NEW_DOCUMENT opens it as its own task
        // entry.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "mong.moptt"));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        i.addFlags(flags);
        startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        TextView versionName = (TextView) findViewById(R.id.version_name);
        versionName.setText("10.6.8");

        final TextView newsView = (TextView) findViewById(R.id.news);
        // Placeholder stays until the announcement callback replaces the whole text.
        // onRestoreInstanceState runs after onCreate and may replace it earlier with the saved
        // text.
        newsView.setText("讀取最新訊息...");
        newsView.setTextIsSelectable(true);

        AnnouncementItem.fetchAnnouncements(false, new AnnouncementItem.ResultCallback() {
            @Override
            public void onResult(AnnouncementItem[] announcements) {
                StringBuilder sb = new StringBuilder();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
                format.setTimeZone(TimeZone.getDefault());

                // Each announcement becomes a dated headline, its details, an optional link and a
                // blank line; one item with a link therefore adds four lines, the last of them
                // empty.
                for (mong.moptt.service.AnnouncementItem item : announcements) {
                    sb.append(format.format(item.publishedDate) + "【" + item.message + "】\n");
                    sb.append(item.details + "\n");
                    if (item.link != null) {
                        // Link clicking is enabled only once some item actually carries a link.
                        newsView.setMovementMethod(LinkMovementMethod.getInstance());
                        sb.append(item.link + "\n");
                    }
                    sb.append("\n");
                }
                newsView.setText(sb.toString());
            }
        });

        int foregroundColor;
        int backgroundColor;
        Resources.Theme theme = this.getTheme();
        // One TypedValue is reused: the colorForeground data is copied out before the same object
        // is filled again for colorBackground.
        TypedValue v = new TypedValue();
        theme.resolveAttribute(android.R.attr.colorForeground, v, true);
        foregroundColor = v.data;
        theme.resolveAttribute(android.R.attr.colorBackground, v, true);
        backgroundColor = v.data;

        TintedStateDrawable drawable = new TintedStateDrawable(this, R.drawable.ic_face_24dp);
        // The icon uses the foreground color in its normal state and the background color in its
        // active state.
        drawable.setNormalColor(foregroundColor);
        drawable.setActiveColor(backgroundColor);

        int contactIconPaddingPx = this.getResources().getDimensionPixelSize(R.dimen.contact_icon_padding);

        TextView facebookButton = (TextView) findViewById(R.id.contact_facebook);
        facebookButton.setCompoundDrawablePadding(contactIconPaddingPx);
        facebookButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        // The mail button gets its own TintedStateDrawable instance instead of sharing the
        // Facebook one.
        drawable = new TintedStateDrawable(this, R.drawable.ic_email_24dp);
        drawable.setNormalColor(foregroundColor);
        drawable.setActiveColor(backgroundColor);
        TextView mailButton = (TextView) findViewById(R.id.contact_mail);
        mailButton.setCompoundDrawablePadding(contactIconPaddingPx);
        mailButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Text is restored only when a value was saved, and the later announcement callback can
        // still overwrite it.
        String news = savedInstanceState.getString("News");
        if (news != null) {
            TextView tv = (TextView) findViewById(R.id.news);
            tv.setText(news);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TextView tv = (TextView) findViewById(R.id.news);
        // Saves whatever text is currently shown, which is still the placeholder if the
        // announcements have not arrived yet.
        outState.putString("News", tv.getText().toString());
    }
}
