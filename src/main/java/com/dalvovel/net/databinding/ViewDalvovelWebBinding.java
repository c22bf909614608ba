/*
 * Wraps the web layout's root FrameLayout, which has no bound children. inflate adds the root to
 * parent only when asked, and bind checks only the root itself.
 */
package com.dalvovel.net.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalvovel.net.R;

public final class ViewDalvovelWebBinding {
  private final FrameLayout rootView;

  private ViewDalvovelWebBinding(FrameLayout rootView) {
    this.rootView = rootView;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static ViewDalvovelWebBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ViewDalvovelWebBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_dalvovel_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ViewDalvovelWebBinding bind(View rootView) {
    // A null root is rejected with a message naming it; a non-null root that is not a FrameLayout
    // fails at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewDalvovelWebBinding((FrameLayout) rootView);
  }
}
