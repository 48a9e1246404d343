/*
 * Shows an email and password login form over a blackout backdrop and signs the user in with
 * UserManager. The login button is enabled only while neither field is rejected by Util.isNull.
 * Format checks run when a field loses focus and again on click, and only when both pass is login
 * called. Login shows a progress dialog and posts a LoginEvent carrying either the user or the
 * error. Forgot-password requires a valid email before it requests a reset. The host activity must
 * implement LoginListener, and ButterKnife.bind must run in onCreateView before any bound field is
 * used.
 */
package com.dorvira.mark2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvira.mark2.Events;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;

import org.jetbrains.annotations.NotNull;

import rx.Observer;

public class LoginFragment extends BaseFragment {

  /**
   * The host activity implements this; closeForm runs on a tap on the blackout and
   * showSignupSelected on the no-account link.
   */
  public interface LoginListener {
    void closeForm();
    void facebookLogin();
    void googleLogin();
    void showSignupSelected();
  }

  private LoginListener mCallback;

  /**
   * These fields stay null until ButterKnife.bind runs in onCreateView.
   */
  @BindView (R.id.form_holder) View formHolder;
  @BindView(R.id.edit_email) EditText mEmailEditText;
  @BindView (R.id.edit_password) EditText mPasswordEditText;
  @BindView (R.id.button_login) Button mLoginButton;
  @BindView (R.id.blackout) View blackout;

  public LoginFragment() {
  }

  public static LoginFragment newInstance() {
    return new LoginFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      mCallback = (LoginListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement LoginListener");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Analytics.sendScreenViewEvent("Login");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_login, container, false);
    // Must come first: every listener set below uses the bound fields.
    ButterKnife.bind(this, rootView);

    mPasswordEditText.setTypeface(Typeface.DEFAULT);
    mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());

    mPasswordEditText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, @NotNull KeyEvent event) {
        boolean ret = false;
        // Only the key-down half of Enter counts, so one press gives one click, not two. Other
        // keys return false and keep their normal handling.
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
          // Goes through the bound click listener, so Enter gets the same validation as tapping
          // the button.
          mLoginButton.performClick();
          ret = true;
        }
        return ret;
      }
    });

    mEmailEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Any edit clears the error at once, and the field is checked again only on the next focus
        // loss or login tap.
        mEmailEditText.setError(null);

        updateButton();
      }
    });

    mPasswordEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        mPasswordEditText.setError(null);

        updateButton();
      }
    });

    mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        // Checked only when focus leaves the field, so the user is not shown errors while still
        // typing.
        if (!hasFocus) {
          if (!hasValidEmail()) {
            mEmailEditText.setError(getString(R.string.invalid_email_error));
          }
        }
      }
    });

    mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
          if (!hasValidPassword()) {
            mPasswordEditText.setError(getString(R.string.password_length_error));
          }
        }
      }
    });

    // Sets the starting state, disabled while either field is empty.
    updateButton();

    blackout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mCallback.closeForm();
      }
    });

    // Taps inside the form are consumed here, so they do not reach a view behind it such as the
    // blackout, which would close the form.
    formHolder.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // don't do anything
      }
    });

    return rootView;
  }

  @OnClick (R.id.button_login)
  protected void loginClicked() {
    // Only the first field that fails gets the error and the focus; the password is not checked
    // until the email passes.
    if (!hasValidEmail()) {
      mEmailEditText.setError(getString(R.string.invalid_email_error));
      mEmailEditText.requestFocus();
    } else if (!hasValidPassword()) {
      mPasswordEditText.setError(getString(R.string.password_length_error));
      mPasswordEditText.requestFocus();
    } else {
      login(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
    }
  }

  @OnClick (R.id.noAccountText)
  protected void noAccountClicked() {
      mCallback.showSignupSelected();
  }

  @OnClick (R.id.forgotPasswordText)
  protected void forgotPasswordClicked() {
    hideKeyboard();

    // A reset needs a valid address, so an invalid one shows a dismissible dialog and returns
    // before any request is made.
    if (!Util.isValidEmail(mEmailEditText.getText().toString())) {
      AlertDialog dialog = new AlertDialog.Builder(getActivity())
              .setTitle(R.string.forgot_password_email_required_title)
              .setMessage(R.string.forgot_password_email_required_text)
              .setPositiveButton(android.R.string.ok, null)
              .setCancelable(true)
              .create();

      dialog.setCanceledOnTouchOutside(true);
      dialog.show();
      return;
    }

    ObservableHelper.call(UserManager.passwordReset(mEmailEditText.getText().toString()), this).subscribe(new Observer<String>() {
      @Override
      public void onCompleted() {
        // Success is reported on completion, since onNext ignores the result; a stream that ends
        // in error shows only the error message.
        Util.showInfo(String.format(getString(R.string.message_reset_password_success), mEmailEditText.getText().toString()));
      }

      @Override
      public void onError(Throwable throwable) {
        throwable.printStackTrace();
        Util.showInfo(throwable.getMessage());
      }

      @Override
      public void onNext(String result) {
      }
    });
  }

    private boolean hasValidEmail() {
    return Util.isValidEmail(mEmailEditText.getText().toString());
  }

  private boolean hasValidPassword() {
    return Util.isValidPassword(mPasswordEditText.getText().toString());
  }

  /**
   * Only emptiness is checked here; email and password format are enforced in loginClicked.
   */
  private void updateButton() {
    boolean fieldsOk =
      !Util.isNull(mPasswordEditText.getText().toString()) &&
      !Util.isNull(mEmailEditText.getText().toString());

    mLoginButton.setEnabled(fieldsOk);
  }

  private void login(String email, String password) {
    Analytics.sendScreenActionEvent("Login");

    // The indeterminate dialog is dismissed in both onCompleted and onError, so it closes however
    // the call ends.
    final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.logging_in), true);

    ObservableHelper.call(UserManager.login(email, password), this).subscribe(new Observer<User>() {
          @Override
          public void onCompleted() {
            progressDialog.dismiss();
          }

          @Override
          public void onError(Throwable throwable) {
            throwable.printStackTrace();
            progressDialog.dismiss();
            Util.showInfo(getString(R.string.login_error)+throwable.toString());
            Analytics.sendError("Login", throwable.toString());
            // Failures are also posted as a LoginEvent, so event listeners see both outcomes and
            // not only success.
            Util.postEvent(new Events.LoginEvent(throwable));
          }

          @Override
          public void onNext(User user) {
            Analytics.sendScreenActionEvent("Login Success");
            Util.postEvent(new Events.LoginEvent(user));
          }
        });

    // This runs right after subscribing, not in a callback.
    hideKeyboard();
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Relies on getView, so it needs the fragment's view to exist when called.
    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
  }
}
