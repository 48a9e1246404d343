/*
 * Lets the logged-in user edit their name, email, password and about text, and replace their
 * avatar. onCreateView loads the user, fills the fields, and attaches a whitespace-stripping
 * filter and per-field validators that each end in updateButton, so save is enabled only when
 * every field passes and none shows an error. Saving sends all four values through User.update and
 * closes the activity with RESULT_OK on completion. The avatar flow goes camera or gallery, then
 * square crop, then upload, with mSelectedImageURI and mCurrentPath carrying paths between the
 * activity results.
 */
package com.dorvira.mark2.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorvira.mark2.R;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.mark2.util.Util;
import com.dorvira.model.data.user.BadLoginException;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;
import com.soundcloud.android.crop.Crop;

import java.io.File;

import rx.Observer;

public class EditDetailsFragment extends BaseFragment {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * stay distinct from Crop.REQUEST_CROP, which is matched in the same switch.
     */
    private static final int CAMERA_RESULT = 0;
    private static final int GALLERY_RESULT = 1;
    private static final int CROP_FROM_CAMERA = 2;
    @BindView(R.id.avatar) ImageView avatar;
    @BindView(R.id.edit_username) EditText mUserNameEditText;
    @BindView(R.id.edit_email) EditText mEmailEditText;
    @BindView(R.id.edit_password) EditText mPasswordEditText;
    @BindView(R.id.edit_about) EditText about;
    @BindView(R.id.button_save) Button mSaveButton;
    /**
     * Set in onCreateView. If the lookup fails it stays null, and the listeners below are never
     * attached.
     */
    private User loggedInUser;
    /**
     * Source image for the crop: either a file URI chosen before the camera starts, or the URI the
     * gallery returns.
     */
    private Uri mSelectedImageURI;
    /**
     * Absolute path of the crop output file. It is set in addCropExtras and read when the crop
     * result arrives.
     */
    private String mCurrentPath;

    public static EditDetailsFragment newInstance() {
        EditDetailsFragment fragment = new EditDetailsFragment();

        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_details, container, false);
        ButterKnife.bind(this, v);

        // Without a logged-in user there is nothing to edit, so the activity finishes and the view
        // is returned unfilled, before any listener is attached.
        try {
            loggedInUser = UserManager.loggedInUser();
        } catch (BadLoginException e) {
            e.printStackTrace();
            Analytics.sendError("User not logged in", e.toString());
            getActivity().finish();
            return v;
        }

        ImageLoader.loadImage(getActivity(), avatar, loggedInUser.imageUrl());
        mUserNameEditText.setText(loggedInUser.name());
        mEmailEditText.setText(loggedInUser.email());

        // When aboutMe is null the field keeps its inflated text.
        if (loggedInUser.aboutMe() != null) {
            about.setText(loggedInUser.aboutMe());
        }

        // strips whitespace characters from the username input
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
                // Returning null accepts the input as typed, and any other return value replaces
                // the source range. keepOriginal stays true only when Character.isSpaceChar
                // matched nothing, so typing "ab c" gives "abc" while "abc" returns null.
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (!Character.isSpaceChar(c)) {
                        sb.append(c);
                    } else {
                        keepOriginal = false;
                    }
                }
                if (keepOriginal) {
                    return null;
                } else {
                    // Spanned input is rebuilt as a SpannableString so its spans are copied onto
                    // the stripped text.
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

        mUserNameEditText.setFilters(new InputFilter[] { filter });
        // Each watcher re-checks its own field after every edit, sets or clears that field's
        // error, and then recomputes the save button, since canSubmit also reads the errors.
        mUserNameEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override public void afterTextChanged(Editable editable) {
                if (!hasValidUsername()) {
                    mUserNameEditText.setError(getString(R.string.username_length_error));
                } else {
                    mUserNameEditText.setError(null);
                }
                updateButton();
            }
        });

        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override public void afterTextChanged(Editable editable) {
                if (!hasValidEmail()) {
                    mEmailEditText.setError(getString(R.string.invalid_email_error));
                } else {
                    mEmailEditText.setError(null);
                }
                updateButton();
            }
        });

        mPasswordEditText.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override public void afterTextChanged(Editable editable) {
                if (!hasValidPassword()) {
                    mPasswordEditText.setError(getString(R.string.password_length_error));
                } else {
                    mPasswordEditText.setError(null);
                }
                updateButton();
            }
        });

        // When the username loses focus, the name is looked up with User.fetch, and a match that
        // is not the logged-in user marks the field as taken. Lookup errors are ignored, and the
        // taken error lasts until the next edit, when the watcher clears it for any valid name.
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ObservableHelper.call(User.fetch(mUserNameEditText.getText().toString()),
                        EditDetailsFragment.this).subscribe(new Observer<User>() {
                        @Override public void onCompleted() {
                        }

                        @Override public void onError(Throwable e) {
                        }

                        @Override public void onNext(User feedUser) {
                            if (!UserManager.isLoggedInUser(feedUser.id())) {
                                mUserNameEditText.setError(getString(R.string.username_taken));
                                updateButton();
                            }
                        }
                    });
                }
            }
        });

        // Sets the first button state for the prefilled values, because the watchers were added
        // after setText and have not fired yet.
        updateButton();

        return v;
    }

    @OnClick(R.id.button_cancel) public void onCancelClick() {
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    @OnClick(R.id.button_save) public void onSaveClick() {
        // The button is disabled at once, so that a second tap does not start a second update
        // while the first is running.
        mSaveButton.setEnabled(false);
        mSaveButton.setAlpha(0.5f);
        // All four fields are sent as their current text, even when empty. Only onCompleted closes
        // the activity; an error shows a message and leaves the form open.
        loggedInUser.update(mUserNameEditText.getText().toString(),
            mEmailEditText.getText().toString(), mPasswordEditText.getText().toString(),
            about.getText().toString(), null).subscribe(new Observer<User>() {
            @Override public void onCompleted() {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }

            @Override public void onError(Throwable throwable) {
                Util.showInfo(getString(R.string.update_user_error));
            }

            @Override public void onNext(User loginResult) {
            }
        });
    }

    /**
     * Validity alone is not enough: an error set elsewhere, such as the taken-username error from
     * the focus check, also blocks saving.
     */
    private boolean canSubmit() {
        return hasValidUsername() && hasValidEmail() && hasValidPassword() && !hasErrors();
    }

    private boolean hasErrors() {
        return mUserNameEditText.getError() != null
            || mEmailEditText.getError() != null
            || mPasswordEditText.getError() != null;
    }

    private boolean hasValidUsername() {
        return Util.isValidUsername(mUserNameEditText.getText().toString());
    }

    private boolean hasValidEmail() {
        return Util.isValidEmail(mEmailEditText.getText().toString());
    }

    /**
     * The password passes either when Util.isNull holds for its text or when it meets
     * Util.isValidPassword.
     */
    private boolean hasValidPassword() {
        return Util.isNull(mPasswordEditText.getText().toString()) || Util.isValidPassword(
            mPasswordEditText.getText().toString());
    }

    private void updateButton() {
        boolean canSubmit = canSubmit();
        mSaveButton.setAlpha(canSubmit ? 1f : 0.3f);
        mSaveButton.setEnabled(canSubmit);
    }

    @OnClick(R.id.avatar) public void onAvatarClick() {
        // The item positions decide the branch in the click handler below: index 0 starts the
        // camera and index 1 the gallery.
        CharSequence[] items = { getString(R.string.dialog_title_avatar_photo),
            getString(R.string.dialog_message_avatar_photo) };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_title_select_avatar));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0: // camera
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The timestamp gives each capture its own file under DorviRa on external
                        // storage.
                        String filenameString =
                            Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/DorviRa/tmp_avatar_"
                                + String.valueOf(System.currentTimeMillis())
                                + ".jpg";
                        File f = new File(filenameString);
                        // The URI is stored before the camera launches because the CAMERA_RESULT
                        // branch reads nothing from the returned intent. It uses this field as the
                        // crop source instead.
                        mSelectedImageURI = Uri.fromFile(f);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mSelectedImageURI);

                        startActivityForResult(intent, CAMERA_RESULT);
                        break;

                    case 1: // gallery
                        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
                        pickPhoto.setType("image/*");
                        startActivityForResult(pickPhoto, GALLERY_RESULT);
                        break;
                }
            }
        }).show();
    }

    /**
     * Crops mSelectedImageURI into a new timestamped file, square and at most 200 by 200, and
     * records its path in mCurrentPath for the crop result. Passing this fragment to start sends
     * the result to this fragment's onActivityResult under Crop.REQUEST_CROP.
     */
    private void addCropExtras() {
        String filenameString =
            Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/DorviRa/tmp_crop_avatar_"
                + String.valueOf(System.currentTimeMillis())
                + ".jpg";
        File f = new File(filenameString);
        mCurrentPath = f.getAbsolutePath();

        Crop.of(mSelectedImageURI, Uri.fromFile(f)).asSquare().withMaxSize(200, 200).start(getActivity(), this);
    }

    /**
     * Runs the avatar flow in steps. A camera or gallery result starts the crop, and the crop
     * result shows and uploads the cropped file. A step that does not return RESULT_OK ends the
     * flow without changes.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        switch (requestCode) {
            case CAMERA_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    addCropExtras();
                }

                break;

            case GALLERY_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery pick replaces mSelectedImageURI with the returned URI, and that
                    // URI becomes the crop source.
                    mSelectedImageURI = imageReturnedIntent.getData();
                    addCropExtras();
                }
                break;

            case Crop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK && imageReturnedIntent != null) {
                    Bundle extras = imageReturnedIntent.getExtras();
                    if (extras != null) {
                        // The cropped file is shown before the upload finishes, so the avatar on
                        // screen changes even if the upload then fails.
                        ImageLoader.loadImage(getActivity(), avatar, mCurrentPath);
                        avatar.setAdjustViewBounds(true);

                        ObservableHelper.call(loggedInUser.updateAvatar(mCurrentPath), this)
                            .subscribe(new Observer<User>() {
                                // Both temporary files are deleted only after a successful upload;
                                // on error they are left in place. Each delete has its own try, so
                                // a failure on the first does not skip the second.
                                @Override public void onCompleted() {
                                    // delete selectedImageUri file
                                    try {
                                        File fdelete = new File(mSelectedImageURI.getPath());
                                        if (fdelete.exists()) {
                                            fdelete.delete();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // delete crop image uri file
                                    try {
                                        File fdelete2 = new File(mCurrentPath);
                                        if (fdelete2.exists()) {
                                            fdelete2.delete();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Util.showInfo(getString(R.string.message_avatar_updated));
                                }

                                @Override public void onError(Throwable e) {
                                    Util.showInfo(getString(R.string.message_avatar_not_updated));
                                }

                                @Override public void onNext(User user) {
                                }
                            });
                    }
                }
                break;
        }
    }
}
