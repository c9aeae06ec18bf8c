/*
 * Wires the profile screen's layout into ProfileFragment: each required view is looked up under
 * the given root and stored on a fragment field. Six views get debounced click handlers that call
 * the fragment's avatar, password, shift, plate and navigation handlers. Views that only receive
 * clicks are kept in private fields so unbind can detach them. unbind must follow the constructor
 * exactly once; it nulls the fragment's fields and removes every listener, so neither the fragment
 * nor the handlers keep the old views alive.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.control.RoundedImageView;

public class ProfileFragment_ViewBinding implements Unbinder {
  private ProfileFragment target;

  /**
   * Each of these holds a view that got a click listener, kept only so unbind can detach that
   * listener; the fragment's own view fields are cleared separately.
   */
  private View viewAvatarEdit;
  private View viewChangePass;
  private View viewShift;
  private View viewPlate;
  private View viewNavigation;
  private View viewImage;

  /**
   * A missing id or a view of the wrong class makes ButterKnife's Utils throw
   * IllegalStateException here, so this layout and the fragment's fields must stay in step.
   */
  @UiThread
  public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
    this.target = target;

    View view;
    // The avatar is both a field and a click target, so it is found once as a plain View, cast for
    // the field, and the same instance is kept for listener removal.
    view = Utils.findRequiredView(source, R.id.imvAvatarEditProfile, "field 'imgAvatar' and method 'onEditAvatarClick'");
    target.imgAvatar = Utils.castView(view, R.id.imvAvatarEditProfile, "field 'imgAvatar'", RoundedImageView.class);
    viewAvatarEdit = view;
    // DebouncingOnClickListener shares one enabled flag across all its instances, so a second tap
    // on any bound view within the same frame is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditAvatarClick();
      }
    });
    // prgAvatar is stored as a plain View with no cast, so any view class is accepted for that id.
    target.prgAvatar = Utils.findRequiredView(source, R.id.prgAvatar, "field 'prgAvatar'");
    target.imvMedal = Utils.findRequiredViewAsType(source, R.id.imvMedal, "field 'imvMedal'", ImageView.class);
    target.tvLikePF = Utils.findRequiredViewAsType(source, R.id.tvLikePF, "field 'tvLikePF'", TextView.class);
    target.tvDislike = Utils.findRequiredViewAsType(source, R.id.tvDisLikePF, "field 'tvDislike'", TextView.class);
    target.tvFirstName = Utils.findRequiredViewAsType(source, R.id.tvFirstNameProfile, "field 'tvFirstName'", TextView.class);
    target.tvLastName = Utils.findRequiredViewAsType(source, R.id.tvLastNameProfile, "field 'tvLastName'", TextView.class);
    target.tvPhone = Utils.findRequiredViewAsType(source, R.id.tvPhoneProfile, "field 'tvPhone'", TextView.class);
    target.tvShift = Utils.findRequiredViewAsType(source, R.id.tvShiftProfile, "field 'tvShift'", TextView.class);
    target.tvCarType = Utils.findRequiredViewAsType(source, R.id.tvCarType, "field 'tvCarType'", TextView.class);
    target.tvPlateNumber = Utils.findRequiredViewAsType(source, R.id.tvTaxiIDProfile, "field 'tvPlateNumber'", TextView.class);
    target.tvEmailProfile = Utils.findRequiredViewAsType(source, R.id.tvEmailProfile, "field 'tvEmailProfile'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnChangePass, "field 'btnChangePass' and method 'onChangePassClick'");
    target.btnChangePass = Utils.castView(view, R.id.btnChangePass, "field 'btnChangePass'", Button.class);
    viewChangePass = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangePassClick();
      }
    });
    target.llButtonChangePass = Utils.findRequiredViewAsType(source, R.id.llButtonChangePass, "field 'llButtonChangePass'", LinearLayout.class);
    target.tvCarNumber = Utils.findRequiredViewAsType(source, R.id.tvCarNumber, "field 'tvCarNumber'", TextView.class);
    target.tvNationalID = Utils.findRequiredViewAsType(source, R.id.tvNationalIC, "field 'tvNationalID'", TextView.class);
    target.llThumbLike = Utils.findRequiredViewAsType(source, R.id.llThumbLike, "field 'llThumbLike'", LinearLayout.class);
    target.tvStars = Utils.findRequiredViewAsType(source, R.id.tvStars, "field 'tvStars'", TextView.class);
    target.tvInAppNavigation = Utils.findRequiredViewAsType(source, R.id.tvInAppNavigation, "field 'tvInAppNavigation'", TextView.class);
    // The shift, plate, navigation and image views are click targets only; no fragment field holds
    // them, so the private fields are their sole reference here.
    view = Utils.findRequiredView(source, R.id.llShiftProfile, "method 'onShiftClick'");
    viewShift = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShiftClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tbPlateNumber, "method 'onPlateClick'");
    viewPlate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlateClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.llInAppNavigation, "method 'onSettingNavigatorClick'");
    viewNavigation = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSettingNavigatorClick();
      }
    });
    // This view also routes to onEditAvatarClick, so tapping either it or the avatar image leads
    // into the same avatar edit handler.
    view = Utils.findRequiredView(source, R.id.rvImage, "method 'onEditAvatarClick'");
    viewImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEditAvatarClick();
      }
    });
  }

  /**
   * Nulls the target reference first, so a repeated call throws instead of running twice; then
   * clears the fragment's fields, then the listeners, so the anonymous handlers stop holding the
   * fragment.
   */
  @Override
  @CallSuper
  public void unbind() {
    ProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgAvatar = null;
    target.prgAvatar = null;
    target.imvMedal = null;
    target.tvLikePF = null;
    target.tvDislike = null;
    target.tvFirstName = null;
    target.tvLastName = null;
    target.tvPhone = null;
    target.tvShift = null;
    target.tvCarType = null;
    target.tvPlateNumber = null;
    target.tvEmailProfile = null;
    target.btnChangePass = null;
    target.llButtonChangePass = null;
    target.tvCarNumber = null;
    target.tvNationalID = null;
    target.llThumbLike = null;
    target.tvStars = null;
    target.tvInAppNavigation = null;

    // Each listener is removed before its field is dropped; a second unbind never gets this far
    // because the target check above throws first.
    viewAvatarEdit.setOnClickListener(null);
    viewAvatarEdit = null;
    viewChangePass.setOnClickListener(null);
    viewChangePass = null;
    viewShift.setOnClickListener(null);
    viewShift = null;
    viewPlate.setOnClickListener(null);
    viewPlate = null;
    viewNavigation.setOnClickListener(null);
    viewNavigation = null;
    viewImage.setOnClickListener(null);
    viewImage = null;
  }
}
