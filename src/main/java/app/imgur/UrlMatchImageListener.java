/*
 * Wraps an ImageView for the image loader, listens to that view's loading events and remembers a
 * URL. Completed and failed loads are forwarded to onImageLoaded and onImageFailed, which are
 * empty hooks for subclasses; started and cancelled loads are ignored.
 */
package app.imgur;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class UrlMatchImageListener extends ImageViewAware implements ImageLoadingListener
{
    public String url;

    public UrlMatchImageListener(ImageView imageView, String url)
    {
        super(imageView);
        this.url = url;
    }

    public boolean matchesUrl(String url)
    {
        // Compares lower-cased forms, so URLs that differ only in case match; it returns false
        // when no URL is stored, and the argument must be non-null.
        return (this.url != null && TextUtils.equals(this.url.toLowerCase(), url.toLowerCase()));
    }

    @Override
    public void onLoadingFailed(String url, View view, FailReason failReason)
    {
        onImageFailed();
    }

    @Override
    public void onLoadingStarted(String url, View view)
    {
    }

    @Override
    public void onLoadingComplete(String url, View view, Bitmap loadedImage)
    {
        onImageLoaded();
    }

    @Override
    public void onLoadingCancelled(String url, View view)
    {
    }

    public void onImageLoaded()
    {
    }

    public void onImageFailed()
    {
    }
}
