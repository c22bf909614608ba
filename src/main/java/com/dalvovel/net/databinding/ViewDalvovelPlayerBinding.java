/*
 * Wraps the player layout's view tree, a ConstraintLayout root holding a media3 PlayerView and a
 * volume ImageView, as typed fields. Both inflate overloads go through bind. bind looks up each
 * child by id in a fixed order and either returns a binding or throws, naming the first id it
 * could not find.
 */
package com.dalvovel.net.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalvovel.net.R;
import androidx.media3.ui.PlayerView;

/**
 * Binding for R.layout.view_dalvovel_player. The root must be a ConstraintLayout that holds both
 * child views.
 */
public final class ViewDalvovelPlayerBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot. It is typed as ConstraintLayout because bind casts the
   * root view to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PlayerView dalvovelPlayerView;

  @NonNull
  public final ImageView volumeImageView;

  private ViewDalvovelPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull PlayerView dalvovelPlayerView, @NonNull ImageView volumeImageView) {
    this.rootView = rootView;
    this.dalvovelPlayerView = dalvovelPlayerView;
    this.volumeImageView = volumeImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params are not resolved against any container
   * and the view is not attached anywhere.
   */
  @NonNull
  public static ViewDalvovelPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDalvovelPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view; it is added separately below. parent must therefore be
    // non-null whenever attachToParent is true, or the addView call fails.
    View root = inflater.inflate(R.layout.view_dalvovel_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The given view must itself be a ConstraintLayout, since the success path casts it. Both
   * children are searched for by id beneath it, not on the view itself.
   */
  @NonNull
  public static ViewDalvovelPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required child view that is missing.
    int id;
    missingId: {
      id = R.id.dalvovelPlayerView;
      PlayerView dalvovelPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (dalvovelPlayerView == null) {
        break missingId;
      }

      id = R.id.volumeImageView;
      ImageView volumeImageView = ViewBindings.findChildViewById(rootView, id);
      if (volumeImageView == null) {
        break missingId;
      }

      return new ViewDalvovelPlayerBinding((ConstraintLayout) rootView, dalvovelPlayerView,
          volumeImageView);
    }
    // id still holds the first lookup that failed, dalvovelPlayerView before volumeImageView, so
    // only one missing view is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
