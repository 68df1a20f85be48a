/*
 * Binds the views of the activity_splash layout into three typed, non-null fields plus its
 * LinearLayout root. The inflate overloads build R.layout.activity_splash, optionally add it to a
 * parent, and pass the root to bind, which looks up btnInit, btnQuit and ivLogo in that order and
 * constructs the binding only if all three exist.
 */
package com.teldefen.fixle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldefen.fixle.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnInit;

  @NonNull
  public final TextView btnQuit;

  @NonNull
  public final ImageView ivLogo;

  private ActivitySplashBinding(@NonNull LinearLayout rootView, @NonNull TextView btnInit,
      @NonNull TextView btnQuit, @NonNull ImageView ivLogo) {
    this.rootView = rootView;
    this.btnInit = btnInit;
    this.btnQuit = btnQuit;
    this.ivLogo = ivLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params here; the addView below does the attaching
    // and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id keeps the last id tried, so after a break it names the first missing view; a layout
    // lacking only ivLogo breaks at the third check with id equal to R.id.ivLogo.
    missingId: {
      id = R.id.btnInit;
      TextView btnInit = ViewBindings.findChildViewById(rootView, id);
      if (btnInit == null) {
        break missingId;
      }

      id = R.id.btnQuit;
      TextView btnQuit = ViewBindings.findChildViewById(rootView, id);
      if (btnQuit == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout, or it throws ClassCastException.
      return new ActivitySplashBinding((LinearLayout) rootView, btnInit, btnQuit, ivLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
