package app.imgur;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import imageerrors.LoadFailure;
import imageevents.ImageLoadListener;
import imageviews.ImageViewTarget;

public class UrlMatchImageListener extends ImageViewTarget implements ImageLoadListener
{
    public String url;

    public UrlMatchImageListener(ImageView imageView, String url)
    {
        super(imageView);
        this.url = url;
    }

    public boolean matchesUrl(String url)
    {
        // Case-insensitive. A null stored url never matches, and the argument must not be null.
        return (this.url != null && TextUtils.equals(this.url.toLowerCase(), url.toLowerCase()));
    }

    @Override
    public void onLoadFailed(String url, View view, LoadFailure failReason)
    {
        // Failure and completion call hooks meant for subclasses. Start and cancel events are
        // ignored.
        onImageFailed();
    }

    @Override
    public void onLoadStarted(String url, View view)
    {
    }

    @Override
    public void onLoadComplete(String url, View view, Bitmap loadedImage)
    {
        onImageLoaded();
    }

    @Override
    public void onLoadCancelled(String url, View view)
    {
    }

    public void onImageLoaded()
    {
    }

    public void onImageFailed()
    {
    }
}
