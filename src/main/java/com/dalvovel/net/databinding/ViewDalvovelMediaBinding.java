/*
 * Exposes the player view, web view and background image of the media layout as fields of one
 * object. inflate builds the layout, optionally adds it to a parent and passes it to bind, which
 * checks each child by id before the constructor runs, so a binding only exists with all fields
 * set.
 */
package com.dalvovel.net.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dalvovel.net.R;
import com.dalvovel.net.trek.ads.vast.DalvovelPlayerView;
import com.dalvovel.net.trek.ads.webview.DalvovelWebView;

/**
 * Binding for R.layout.view_dalvovel_media. All three views are required. The order below fixes
 * which missing view gets reported first: player, then web view, then background.
 */
public final class ViewDalvovelMediaBinding {
  private final ConstraintLayout rootView;

  public final DalvovelPlayerView dalvovelPlayerView;

  public final DalvovelWebView dalvovelWebView;

  public final ImageView backgroundHolder;

  private ViewDalvovelMediaBinding(ConstraintLayout rootView,
      DalvovelPlayerView dalvovelPlayerView, DalvovelWebView dalvovelWebView,
      ImageView backgroundHolder) {
    this.rootView = rootView;
    this.dalvovelPlayerView = dalvovelPlayerView;
    this.dalvovelWebView = dalvovelWebView;
    this.backgroundHolder = backgroundHolder;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ViewDalvovelMediaBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ViewDalvovelMediaBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false here; the manual addView below does the attaching instead.
    View root = inflater.inflate(R.layout.view_dalvovel_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ViewDalvovelMediaBinding bind(View rootView) {
    int id;
    // Breaking out of this labeled block skips the return and reaches the error path with id still
    // set to the view that was not found.
    missingId: {
      id = R.id.dalvovelPlayerView;
      DalvovelPlayerView dalvovelPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (dalvovelPlayerView == null) {
        break missingId;
      }

      id = R.id.dalvovelWebView;
      DalvovelWebView dalvovelWebView = ViewBindings.findChildViewById(rootView, id);
      if (dalvovelWebView == null) {
        break missingId;
      }

      id = R.id.backgroundHolder;
      ImageView backgroundHolder = ViewBindings.findChildViewById(rootView, id);
      if (backgroundHolder == null) {
        break missingId;
      }

      // rootView must itself be a ConstraintLayout, and getRoot returns it as that type.
      return new ViewDalvovelMediaBinding((ConstraintLayout) rootView, dalvovelPlayerView, dalvovelWebView,
          backgroundHolder);
    }
    // getResourceName turns the failed id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
