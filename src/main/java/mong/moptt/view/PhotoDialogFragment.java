/*
 * Full-screen dialog fragment that shows one image from a URL and lets a long press save it.
 * showPhotoDialog replaces any dialog already shown under the "photoDialog" tag. The fragment
 * loads the image with Glide when its view is created.
 */
package mong.moptt.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.imgur.ImageDownloader;

import com.bumptech.glide.Glide;

import mong.moptt.R;

public class PhotoDialogFragment extends DialogFragment {
    String imageUrl;
    ImageView imageView;

    public static void showPhotoDialog(FragmentActivity activity, String url) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        // A dialog already shown under the tag is removed in the same transaction, and
        // addToBackStack lets the back key pop the new one.
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("photoDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        PhotoDialogFragment fragment = null;
        try {
            fragment = new PhotoDialogFragment();
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.ImageDialog);
            // imageUrl is set on the field directly before show(), so onCreateView can read it.
            fragment.imageUrl = url;
            fragment.show(ft, "photoDialog");
        }
        catch (IllegalStateException e) {
            // show() commits the transaction; if that throws IllegalStateException, no dialog
            // appears and the call ends quietly.
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_dialog, container, false);

        imageView = (ImageView)v.findViewById(R.id.photoImageView);

        // A long press opens the context menu defined below.
        imageView.setOnLongClickListener(v1 -> {
            imageView.showContextMenu();
            return true;
        });

        // The context menu has one save entry. It does nothing when the fragment has no activity;
        // otherwise it downloads imageUrl and shows a toast once the downloader calls back.
        imageView.setOnCreateContextMenuListener((menu, v1, menuInfo) -> {
            menu.add(Menu.NONE, 0, 0, "儲存圖片").setOnMenuItemClickListener(item -> {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return true;
                }

                ImageDownloader.downloadImage(activity, imageUrl, () -> {
                    Toast.makeText(getContext(), "圖片已儲存到相簿", Toast.LENGTH_SHORT).show();
                    return null;
                });

                return true;
            });
        });

        Glide.with(this).load(imageUrl)
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .into(imageView);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
