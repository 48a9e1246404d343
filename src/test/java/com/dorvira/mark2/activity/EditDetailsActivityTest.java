/*
 * Drives the profile editor opened from the feed's edit button. It covers the password length
 * check, saving name, about text and password, keeping the password when its box is left empty,
 * and picking, cropping and uploading an avatar. Each test starts from the same signed-in editor
 * set up in openTheEditor. Results are checked by fetching the user back or by signing in with the
 * expected password.
 */
package com.dorvira.mark2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvira.AppTest;
import com.dorvira.mark2.R;
import com.dorvira.model.data.user.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditDetailsActivityTest extends AppTest {
    private FeedActivity feed;
    private EditDetailsActivity editor;

    @Before
    public void openTheEditor() {
        account("hal", "secret1");
        signIn("hal", "secret1");
        launch();
        feed = next(FeedActivity.class);
        click(feed.findViewById(R.id.edit_button));
        editor = next(EditDetailsActivity.class);
    }

    @Test
    public void theFormChecksAndSavesTheDetails() {
        EditText name = (EditText) editor.findViewById(R.id.edit_username);
        type(editor, R.id.edit_password, "abc");
        // "abc" is too short, so the box shows the length error and save stays disabled until a
        // valid password is typed.
        assertEquals(editor.getString(R.string.password_length_error), ((EditText) editor.findViewById(R.id.edit_password)).getError().toString());
        assertEquals(false, editor.findViewById(R.id.button_save).isEnabled());

        type(editor, R.id.edit_password, "secret2");
        type(editor, R.id.edit_username, "halvard");
        type(editor, R.id.edit_about, "Beats after dark");
        click(editor, R.id.button_save);
        await(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        User saved = User.fetch(me().id(), true).toBlocking().first();
        assertEquals("halvard", saved.name());
        assertEquals("Beats after dark", saved.aboutMe());
        // Signing in with the new password shows the change reached the account.
        signIn("hal", "secret2");
    }

    @Test
    public void anEmptyPasswordBoxKeepsThePassword() {
        type(editor, R.id.edit_username, "hallie");
        click(editor, R.id.button_save);
        await(editor::isFinishing);
        assertEquals("hallie", User.fetch(me().id(), true).toBlocking().first().name());
        // Signing in with the original password shows the empty box did not overwrite it.
        signIn("hal", "secret1");
    }

    @Test
    public void aCroppedPictureBecomesTheAvatar() throws Exception {
        String before = me().avatarUrl();
        click(editor, R.id.avatar);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the chooser dialog is the one that starts the gallery pick, as the next
        // assertion checks.
        shadowOf(choose).clickOnItem(1);
        Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = picture(new File(editor.getCacheDir(), "picked.png"));
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // Returning the picked image starts the crop screen, which is given an output path in
        // MediaStore.EXTRA_OUTPUT.
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop screen does not run under the test, so the test writes the cropped file to that
        // output path itself before returning the result.
        picture(new File(output.getPath()));
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // The avatar URL changes only once the upload ends, so it is polled against the value read
        // before the pick.
        await(() -> !me().avatarUrl().equals(before));
        assertNotEquals(before, me().avatarUrl());
    }

    /** A picture file, as the gallery or the crop screen gives one. */
    private static File picture(File file) throws Exception {
        // Parent folders may not exist, as for the crop output path, so they are created first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a 20 by 20 PNG; the quality argument is ignored because PNG is lossless.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
