/*
 * Binds a SignInActivity's views and listeners. For each required id it looks up the view under a
 * source view, casts it into the activity's field and attaches a click, editor-action or
 * text-change handler that calls an activity method. Views that carry a listener are also kept in
 * this object's own fields, so unbind can detach exactly what was attached. The one-argument
 * constructor searches the window's decor view. unbind must run once after binding, and a second
 * call throws IllegalStateException.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.avisbudget.driverplus.generic.R;

public class SignInActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which makes a second unbind call throw.
     */
    private SignInActivity target;

    /**
     * Every view that gets a listener is held here, including ids with no activity field
     * (btnSubmitForgot, tvTermOfUseSignup, tvPrivacy, llTOU), so unbind can still reach them.
     */
    private View viewCountryFlag;
    private View viewCountryCode;
    private View viewPhone;
    private View viewVerifyCode;
    /**
     * The watcher instance is kept because removeTextChangedListener only removes the same object
     * that was added.
     */
    private TextWatcher viewVerifyCodeTextWatcher;
    private View viewSend;
    private View viewCountryFlagForgot;
    private View viewCountryCodeForgot;
    private View viewForgotPass;
    private View viewSubmitForgot;
    private View viewTermOfUse;
    private View viewPrivacy;
    private View viewTermsRow;

    @UiThread
    public SignInActivity_ViewBinding(SignInActivity target) {
        // The decor view is the root of the whole window, so every id below is searched across the
        // full activity layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SignInActivity_ViewBinding(final SignInActivity target, View source) {
        this.target = target;

        View view;
        // The flag and the code views both call onClickCountry, so tapping either one has the same
        // effect.
        view = Utils.findRequiredView(source, R.id.tvCountryFlag, "field 'tvCountryFlag' and method 'onClickCountry'");
        target.tvCountryFlag = Utils.castView(view, R.id.tvCountryFlag, "field 'tvCountryFlag'", TextView.class);
        viewCountryFlag = view;
        // ButterKnife's DebouncingOnClickListener drops further clicks until the main thread
        // re-enables it after the current click, so a rapid double tap runs the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCountry();
            }
        });
        view = Utils.findRequiredView(source, R.id.tvCountryCode, "field 'tvCountryCode' and method 'onClickCountry'");
        target.tvCountryCode = Utils.castView(view, R.id.tvCountryCode, "field 'tvCountryCode'", TextView.class);
        viewCountryCode = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickCountry();
            }
        });
        view = Utils.findRequiredView(source, R.id.phone, "field 'mPhoneEdit' and method 'onEditorActionPhone'");
        target.mPhoneEdit = Utils.castView(view, R.id.phone, "field 'mPhoneEdit'", EditText.class);
        viewPhone = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return target.onEditorActionPhone(actionId);
            }
        });
        view = Utils.findRequiredView(source, R.id.edtVerifyCode, "field 'mCodeVerify' and method 'onTextChangeVerifyCode'");
        target.mCodeVerify = Utils.castView(view, R.id.edtVerifyCode, "field 'mCodeVerify'", EditText.class);
        viewVerifyCode = view;
        // Only onTextChanged forwards, so the handler runs on every edit of the code field,
        // including text set in code; the before and after callbacks do nothing.
        viewVerifyCodeTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.onTextChangeVerifyCode(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        ((TextView) view).addTextChangedListener(viewVerifyCodeTextWatcher);
        // This field gets no listener and so needs no entry in a view field for unbind to clear.
        target.listCountryView = Utils.findRequiredViewAsType(source, R.id.listCountryView, "field 'listCountryView'", ListView.class);
        view = Utils.findRequiredView(source, R.id.btn_send, "field 'btnSignIn' and method 'onClickSend'");
        target.btnSignIn = Utils.castView(view, R.id.btn_send, "field 'btnSignIn'", Button.class);
        viewSend = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSend();
            }
        });
        view = Utils.findRequiredView(source, R.id.tvCountryFlagForgot, "field 'tvCountryFlagForgot' and method 'onCountryCodeClickForgot'");
        target.tvCountryFlagForgot = Utils.castView(view, R.id.tvCountryFlagForgot, "field 'tvCountryFlagForgot'", TextView.class);
        viewCountryFlagForgot = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCountryCodeClickForgot();
            }
        });
        view = Utils.findRequiredView(source, R.id.tvCountryCodeForgot, "field 'tvCountryCodeForgot' and method 'onCountryCodeClickForgot'");
        target.tvCountryCodeForgot = Utils.castView(view, R.id.tvCountryCodeForgot, "field 'tvCountryCodeForgot'", TextView.class);
        viewCountryCodeForgot = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCountryCodeClickForgot();
            }
        });
        target.edtPhoneForgot = Utils.findRequiredViewAsType(source, R.id.edtPhoneForgot, "field 'edtPhoneForgot'", EditText.class);
        target.edtPassword = Utils.findRequiredViewAsType(source, R.id.edtPassword, "field 'edtPassword'", EditText.class);
        view = Utils.findRequiredView(source, R.id.tvForgotPass, "field 'tvForgotPass' and method 'onForgotClick'");
        target.tvForgotPass = Utils.castView(view, R.id.tvForgotPass, "field 'tvForgotPass'", TextView.class);
        viewForgotPass = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onForgotClick();
            }
        });
        target.cbTerm = Utils.findRequiredViewAsType(source, R.id.cbTerm, "field 'cbTerm'", CheckBox.class);
        // A single click calls onSubmitForgotClick first and then onResetPassword; this button has
        // no activity field.
        view = Utils.findRequiredView(source, R.id.btnSubmitForgot, "method 'onSubmitForgotClick' and method 'onResetPassword'");
        viewSubmitForgot = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSubmitForgotClick();
                target.onResetPassword();
            }
        });
        view = Utils.findRequiredView(source, R.id.tvTermOfUseSignup, "method 'onClickTermOfUse'");
        viewTermOfUse = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickTermOfUse();
            }
        });
        view = Utils.findRequiredView(source, R.id.tvPrivacy, "method 'onClickPrivacy'");
        viewPrivacy = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickPrivacy();
            }
        });
        // The whole terms row calls onCheckBox when clicked; cbTerm itself gets no listener here.
        view = Utils.findRequiredView(source, R.id.llTOU, "method 'onCheckBox'");
        viewTermsRow = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCheckBox();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // target is copied to a local and then cleared, so the guard trips on any later call while
        // this call still nulls the activity fields.
        SignInActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the activity fields drops its references to the views so they are not used after
        // unbind.
        target.tvCountryFlag = null;
        target.tvCountryCode = null;
        target.mPhoneEdit = null;
        target.mCodeVerify = null;
        target.listCountryView = null;
        target.btnSignIn = null;
        target.tvCountryFlagForgot = null;
        target.tvCountryCodeForgot = null;
        target.edtPhoneForgot = null;
        target.edtPassword = null;
        target.tvForgotPass = null;
        target.cbTerm = null;

        // Each listener is detached before its view reference is cleared, because the reference is
        // the only way to reach that view here.
        viewCountryFlag.setOnClickListener(null);
        viewCountryFlag = null;
        viewCountryCode.setOnClickListener(null);
        viewCountryCode = null;
        ((TextView) viewPhone).setOnEditorActionListener(null);
        viewPhone = null;
        ((TextView) viewVerifyCode).removeTextChangedListener(viewVerifyCodeTextWatcher);
        viewVerifyCodeTextWatcher = null;
        viewVerifyCode = null;
        viewSend.setOnClickListener(null);
        viewSend = null;
        viewCountryFlagForgot.setOnClickListener(null);
        viewCountryFlagForgot = null;
        viewCountryCodeForgot.setOnClickListener(null);
        viewCountryCodeForgot = null;
        viewForgotPass.setOnClickListener(null);
        viewForgotPass = null;
        viewSubmitForgot.setOnClickListener(null);
        viewSubmitForgot = null;
        viewTermOfUse.setOnClickListener(null);
        viewTermOfUse = null;
        viewPrivacy.setOnClickListener(null);
        viewPrivacy = null;
        viewTermsRow.setOnClickListener(null);
        viewTermsRow = null;
    }
}
