/*
 * Binds the dialog popup layout's close button and web view. bind looks for the close button
 * first, then the web view, and reports the first missing one by resource name in a
 * NullPointerException, so neither field is null in a built binding.
 */
package com.dalvovel.net.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dalvovel.net.R;
import com.dalvovel.net.trek.ads.webview.DalvovelWebView;

public final class FragmentDialogPopupWebviewBinding {
  private final ConstraintLayout rootView;

  public final ImageView closePopupWebViewBtn;

  public final DalvovelWebView popupWebView;

  private FragmentDialogPopupWebviewBinding(ConstraintLayout rootView,
      ImageView closePopupWebViewBtn, DalvovelWebView popupWebView) {
    this.rootView = rootView;
    this.closePopupWebViewBtn = closePopupWebViewBtn;
    this.popupWebView = popupWebView;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static FragmentDialogPopupWebviewBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static FragmentDialogPopupWebviewBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout parameters; attaching happens just below
    // and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_dialog_popup_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentDialogPopupWebviewBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.closePopupWebViewBtn;
      ImageView closePopupWebViewBtn = ViewBindings.findChildViewById(rootView, id);
      if (closePopupWebViewBtn == null) {
        break missingId;
      }

      id = R.id.popupWebView;
      DalvovelWebView popupWebView = ViewBindings.findChildViewById(rootView, id);
      if (popupWebView == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so binding a view of any other type throws
      // ClassCastException before any binding is made.
      return new FragmentDialogPopupWebviewBinding((ConstraintLayout) rootView,
          closePopupWebViewBtn, popupWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
