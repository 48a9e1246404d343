/*
 * Shows a sign-up form with username, email and password fields and creates an account from it.
 * onCreateView binds the fields and wires filters, text watchers and focus listeners. Typing
 * clears a field's error and re-runs updateButton, and leaving a field validates it; leaving a
 * valid username also looks up whether that name already exists. signupClicked checks the three
 * fields in order and passes them to signup, which shows a progress dialog, calls
 * UserManager.signup and posts a LoginEvent carrying the user or the error. The host activity must
 * implement SignupListener, which receives the form's close and switch-to-login actions.
 */
package com.dorvira.mark2.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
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

public class SignupFragment extends BaseFragment {
    @BindView(R.id.edit_username) EditText mUserNameEditText;
    @BindView(R.id.edit_email) EditText mEmailEditText;
    @BindView(R.id.edit_password) EditText mPasswordEditText;
    @BindView(R.id.button_create) Button mSignupButton;
    @BindView(R.id.form_holder) View formHolder;
    @BindView(R.id.blackout) View blackout;

    /**
     * Host activity, set by the cast in onAttach; it is null until then, so the blackout and
     * already-registered handlers depend on the fragment being attached.
     */
    private SignupListener mCallback;

    public static SignupFragment newInstance() {
        SignupFragment fragment = new SignupFragment();
        return fragment;
    }

    public SignupFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is rethrown with the activity's description, so a host without
        // SignupListener fails at attach time instead of at the first tap.
        try {
            mCallback = (SignupListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                              + " must implement SignupListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so returning to this screen from elsewhere counts as another view.
        Analytics.sendScreenViewEvent("Signup");
    }
  
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_signup, container, false);

        // Binding must come first, because every listener set up below dereferences the bound
        // views.
        ButterKnife.bind(this, rootView);

        mPasswordEditText.setTypeface(Typeface.DEFAULT); 
        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordEditText.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, @NotNull KeyEvent event) {
                    // Enter on key down submits by clicking the button, so the same checks in
                    // signupClicked run. The key-up of the same press returns false and is passed
                    // on.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER)
                            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        mSignupButton.performClick();
                        return true;
                    }
                    return false;
                }
        });

      /*
       * Strips whitespace from the username as it is typed.
       */
        InputFilter filter = new InputFilter() {
            // Returns null to accept the inserted range unchanged when it has no space characters;
            // otherwise it returns only the non-space chars. For example, pasting "ab c" inserts
            // "abc". isSpaceChar matches Unicode space separators such as ' ', but not tab or
            // newline.
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char  c = source.charAt(i);
                    if (Character.isSpaceChar(c)) {
                        keepOriginal = false;
                    } else {
                        sb.append(c);
                    }
                }
                if (keepOriginal) {
                    return null;
                } else {
                    // When the source carries spans, they are copied onto the filtered text
                    // starting at offset 0, so formatting is not dropped along with the spaces.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }
            }
        };

        // setFilters replaces every filter already on the field, including one that a maxLength
        // attribute would have set.
        mUserNameEditText.setFilters(new InputFilter[] { filter });

        // Each edit removes the error that a focus listener or signupClicked may have set and
        // recomputes whether the button is enabled. The email and password watchers below do the
        // same for their own fields.
        mUserNameEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    mUserNameEditText.setError(null);
                    updateButton();
                }
            });

        mEmailEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    mEmailEditText.setError(null);
                    updateButton();
                }
            });

        mPasswordEditText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {
                    mPasswordEditText.setError(null);
                    updateButton();
                }
            });

        // Validation runs only when focus leaves the field, so no error appears while the user is
        // still typing.
        mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (!hasValidEmail()) {
                            mEmailEditText.setError(getString(R.string.invalid_email_error));
                        }
                    }
                }
            });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (!hasValidPassword()) {
                            mPasswordEditText.setError(getString(R.string.password_length_error));
                        }
                    }
                }
        });

        // A valid username also triggers a lookup. If User.fetch emits a user, the name is treated
        // as taken and the error is set. Errors from the lookup are ignored, which leaves the
        // field without an error.
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (!hasValidUsername()) {
                            mUserNameEditText.setError(getString(R.string.username_length_error));
                        } else {
                            ObservableHelper.call(
                                    User.fetch(mUserNameEditText.getText().toString()), 
                                    SignupFragment.this)
                                    .subscribe(new Observer<User>() {
                                        public void onCompleted() {}
                                        public void onError(Throwable e) {}
                                        public void onNext(final User user) {
                                            mUserNameEditText.setError(getString(R.string.username_taken));
                                            // updateButton only checks for empty fields, so the
                                            // taken-name error does not disable the button.
                                            updateButton();
                                        }
                                  });
                        }
                    }
                }
        });
                
        // Sets the button's starting state from the current text, because the watchers only fire
        // on later edits.
        updateButton();
        
        // A tap on blackout asks the host to close the form.
        blackout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mCallback.closeForm();
                }
            });
        
        // Setting a listener makes formHolder clickable, so taps that land on it are handled here.
        formHolder.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    /* consume clicks on the form itself */
                }
            });
        
        return rootView;
    }

    /**
     * Checks username, then email, then password, and stops at the first invalid field by setting
     * its error and moving focus there. Example: with a valid username, an invalid email and an
     * invalid password, only the email error shows and focus goes to the email field.
     */
    @OnClick(R.id.button_create)
    protected void signupClicked() {
        if (!hasValidUsername()) {
            mUserNameEditText.setError(getString(R.string.username_length_error));
            mUserNameEditText.requestFocus(); 
        } else if (!hasValidEmail()) {
            mEmailEditText.setError(getString(R.string.invalid_email_error));
            mEmailEditText.requestFocus(); 
        } else if (!hasValidPassword()) {
            mPasswordEditText.setError(getString(R.string.password_length_error));
            mPasswordEditText.requestFocus(); 
        } else {
            signup(mUserNameEditText.getText().toString(), mEmailEditText.getText().toString(),
                   mPasswordEditText.getText().toString());
        }
    }

    @OnClick(R.id.alreadyRegisteredText)
    protected void alreadyRegisteredClicked() {
        mCallback.showLoginSelected();
    }

    /**
     * The validity rules for all three fields live in Util; these helpers only read the current
     * text.
     */
    private boolean hasValidUsername() {
        return Util.isValidUsername(mUserNameEditText.getText().toString());
    }

    private boolean hasValidEmail() {
        return Util.isValidEmail(mEmailEditText.getText().toString());
    }

    private boolean hasValidPassword() {
        return Util.isValidPassword(mPasswordEditText.getText().toString());
    }
    
    /**
     * Enables the button only when none of the three texts passes Util.isNull. The validity rules
     * are not applied here; signupClicked enforces them on click.
     */
    private void updateButton() {
        boolean canClick = true;
        if (Util.isNull(mUserNameEditText.getText().toString())
            || Util.isNull(mPasswordEditText.getText().toString())
            || Util.isNull(mEmailEditText.getText().toString())) {
            canClick = false;
        }
        mSignupButton.setEnabled(canClick);
    }

    private void signup(String username, String email, String password) {
        Analytics.sendScreenActionEvent("Signup"); 
                                            
        // Indeterminate dialog with no title. onNext does not dismiss it; only onCompleted or
        // onError does.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.registering), true);
        
        ObservableHelper.call(
                UserManager.signup(username, email, password, null), 
                this)
                .subscribe(new Observer<User>() {
                        public void onCompleted() {
                            dialog.dismiss();
                        }
                        // The error path dismisses the dialog itself, shows the register error
                        // with the throwable text appended, reports it, and posts a LoginEvent
                        // that carries the throwable instead of a user.
                        public void onError(@NotNull Throwable throwable) {
                            throwable.printStackTrace();
                            dialog.dismiss();
                          
                            Util.showInfo(getString(R.string.register_error) + throwable.toString());
                            Analytics.sendError("Signup", throwable.toString());
                            Util.postEvent(new Events.LoginEvent(throwable));
                        }
                        // Posts the new user in a LoginEvent; any reaction to the successful
                        // sign-up is left to subscribers of that event.
                        public void onNext(User user) {
                            Analytics.sendScreenActionEvent("Signup Success");
                            Util.postEvent(new Events.LoginEvent(user));
                        }
                      }
                   );

        // Runs right after subscribing. A keyboard that is showing gets hidden, and a hidden one
        // stays hidden.
        InputMethodManager imm = (InputMethodManager)(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
    }

    /* Container Activity must implement this interface */
    public interface SignupListener {
        /**
         * Called when blackout is tapped.
         */
        void closeForm();
        /**
         * Called when the already-registered text is tapped.
         */
        void showLoginSelected();
        void googleLogin();     
        void facebookLogin();   
    }
}
