/*
 * Binds the views of the activity_main layout into typed, non-null fields, so callers can use them
 * without looking them up by id. Either inflate method builds R.layout.activity_main, optionally
 * adds it to a parent, then hands the root to bind; bind can also be called directly on a root
 * that is already inflated. bind looks up each required view beneath the root in a fixed order and
 * calls the private constructor only when every lookup succeeded. Otherwise it throws, naming the
 * first missing id. The root must be a LinearLayout, since bind casts it.
 */
package com.teldefen.fixle.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teldefen.fixle.R;
import com.teldefen.fixle.ui.MDITrackingOverlayView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and handed out only through getRoot; it is the same view bind searched, so every
   * field below lies within it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field holds the view bind found under the R.id of the same name. None is ever
   * null, because bind throws before construction if any lookup returns null.
   */
  @NonNull
  public final TextView btnQuitMain;

  @NonNull
  public final TextView btnReset;

  @NonNull
  public final FrameLayout cameraContainer;

  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final MDITrackingOverlayView overlayView;

  @NonNull
  public final ScrollView scrollTerminal;

  @NonNull
  public final SwitchCompat switchUsbOutput;

  @NonNull
  public final TextView tvConfidence;

  @NonNull
  public final TextView tvErrorX;

  @NonNull
  public final TextView tvErrorY;

  @NonNull
  public final TextView tvTargetX;

  @NonNull
  public final TextView tvTargetY;

  @NonNull
  public final TextView tvTerminal;

  @NonNull
  public final TextView tvTrackingStatus;

  @NonNull
  public final TextView tvUsbDevice;

  @NonNull
  public final TextView tvUsbPid;

  @NonNull
  public final TextView tvUsbStatus;

  @NonNull
  public final TextView tvUsbType;

  @NonNull
  public final TextView tvUsbVid;

  /**
   * Private, so instances come only from bind, which passes a non-null view for every argument;
   * each argument is copied into the field of the same name.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView btnQuitMain,
      @NonNull TextView btnReset, @NonNull FrameLayout cameraContainer,
      @NonNull PreviewView cameraPreview, @NonNull LinearLayout layoutHeader,
      @NonNull MDITrackingOverlayView overlayView, @NonNull ScrollView scrollTerminal,
      @NonNull SwitchCompat switchUsbOutput, @NonNull TextView tvConfidence,
      @NonNull TextView tvErrorX, @NonNull TextView tvErrorY, @NonNull TextView tvTargetX,
      @NonNull TextView tvTargetY, @NonNull TextView tvTerminal, @NonNull TextView tvTrackingStatus,
      @NonNull TextView tvUsbDevice, @NonNull TextView tvUsbPid, @NonNull TextView tvUsbStatus,
      @NonNull TextView tvUsbType, @NonNull TextView tvUsbVid) {
    this.rootView = rootView;
    this.btnQuitMain = btnQuitMain;
    this.btnReset = btnReset;
    this.cameraContainer = cameraContainer;
    this.cameraPreview = cameraPreview;
    this.layoutHeader = layoutHeader;
    this.overlayView = overlayView;
    this.scrollTerminal = scrollTerminal;
    this.switchUsbOutput = switchUsbOutput;
    this.tvConfidence = tvConfidence;
    this.tvErrorX = tvErrorX;
    this.tvErrorY = tvErrorY;
    this.tvTargetX = tvTargetX;
    this.tvTargetY = tvTargetY;
    this.tvTerminal = tvTerminal;
    this.tvTrackingStatus = tvTrackingStatus;
    this.tvUsbDevice = tvUsbDevice;
    this.tvUsbPid = tvUsbPid;
    this.tvUsbStatus = tvUsbStatus;
    this.tvUsbType = tvUsbType;
    this.tvUsbVid = tvUsbVid;
  }

  /**
   * Returns the view bind received, already narrowed to LinearLayout, so callers get the layout's
   * top view without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; the parent here only lends its layout params
    // to the root, and attaching, when asked for, happens through the explicit addView below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // With attachToParent true the parent must be non-null, because addView is called on it
    // directly and a null parent throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails fast: the first required id that is not found stops the search and throws, so a partly
   * matching layout never yields a binding.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break out of this labeled block skips the return and falls through to the throw; id still
    // holds the value set just before the failed lookup, which is how the message knows which view
    // was missing.
    missingId: {
      // Lookups run in this order, so only the first missing view is reported: if btnReset and
      // tvUsbVid were both absent, the block breaks at the btnReset check with id equal to
      // R.id.btnReset, and tvUsbVid is never looked up.
      id = R.id.btnQuitMain;
      // findChildViewById searches the views inside rootView, not rootView itself, and returns
      // null when none carries the id.
      TextView btnQuitMain = ViewBindings.findChildViewById(rootView, id);
      if (btnQuitMain == null) {
        break missingId;
      }

      id = R.id.btnReset;
      TextView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.cameraContainer;
      FrameLayout cameraContainer = ViewBindings.findChildViewById(rootView, id);
      if (cameraContainer == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.layoutHeader;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.overlayView;
      MDITrackingOverlayView overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.scrollTerminal;
      ScrollView scrollTerminal = ViewBindings.findChildViewById(rootView, id);
      if (scrollTerminal == null) {
        break missingId;
      }

      id = R.id.switchUsbOutput;
      SwitchCompat switchUsbOutput = ViewBindings.findChildViewById(rootView, id);
      if (switchUsbOutput == null) {
        break missingId;
      }

      id = R.id.tvConfidence;
      TextView tvConfidence = ViewBindings.findChildViewById(rootView, id);
      if (tvConfidence == null) {
        break missingId;
      }

      id = R.id.tvErrorX;
      TextView tvErrorX = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorX == null) {
        break missingId;
      }

      id = R.id.tvErrorY;
      TextView tvErrorY = ViewBindings.findChildViewById(rootView, id);
      if (tvErrorY == null) {
        break missingId;
      }

      id = R.id.tvTargetX;
      TextView tvTargetX = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetX == null) {
        break missingId;
      }

      id = R.id.tvTargetY;
      TextView tvTargetY = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetY == null) {
        break missingId;
      }

      id = R.id.tvTerminal;
      TextView tvTerminal = ViewBindings.findChildViewById(rootView, id);
      if (tvTerminal == null) {
        break missingId;
      }

      id = R.id.tvTrackingStatus;
      TextView tvTrackingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackingStatus == null) {
        break missingId;
      }

      id = R.id.tvUsbDevice;
      TextView tvUsbDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvUsbDevice == null) {
        break missingId;
      }

      id = R.id.tvUsbPid;
      TextView tvUsbPid = ViewBindings.findChildViewById(rootView, id);
      if (tvUsbPid == null) {
        break missingId;
      }

      id = R.id.tvUsbStatus;
      TextView tvUsbStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUsbStatus == null) {
        break missingId;
      }

      id = R.id.tvUsbType;
      TextView tvUsbType = ViewBindings.findChildViewById(rootView, id);
      if (tvUsbType == null) {
        break missingId;
      }

      id = R.id.tvUsbVid;
      TextView tvUsbVid = ViewBindings.findChildViewById(rootView, id);
      if (tvUsbVid == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded; the cast throws ClassCastException if the
      // root passed to bind is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, btnQuitMain, btnReset, cameraContainer,
          cameraPreview, layoutHeader, overlayView, scrollTerminal, switchUsbOutput, tvConfidence,
          tvErrorX, tvErrorY, tvTargetX, tvTargetY, tvTerminal, tvTrackingStatus, tvUsbDevice,
          tvUsbPid, tvUsbStatus, tvUsbType, tvUsbVid);
    }
    // Turns the numeric id into its resource name, such as "com.teldefen.fixle:id/btnReset", so the
    // exception names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null keeps bind's @NonNull result; the message carries
    // the resource name built just above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
