/*
 * Shows one user in a list row and opens that user's details when the row is tapped.
 * UserViewHolder$$ViewBinder.bind sets the four view fields, and populate reads them, so binding
 * must happen first. populate fills in the name, the about text and the avatar, installs the click
 * listener and refreshes the follow button for the viewing user.
 */
package com.dorvira.mark2.viewholder;

import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.dorvira.mark2.MyApplication;
import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.BaseActivity;
import com.dorvira.mark2.layout.FollowButton;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.model.data.user.User;

public class UserViewHolder extends ViewHolderBase {

  @SuppressWarnings("unused") @BindView(R.id.name)          public TextView mName;
  @SuppressWarnings("unused") @BindView(R.id.user_info)     public TextView mInfo;
  @SuppressWarnings("unused") @BindView(R.id.image)         public ImageView mImage;
  @SuppressWarnings("unused") @BindView(R.id.follow_button) public FollowButton mFollowButton;

  public UserViewHolder(ViewGroup parent) {
    // Passes the item_user layout id to the base, whose views the four bound fields refer to.
    super(parent, R.layout.item_user);
  }

  public void populate(final BaseActivity context, final User currentUser, final User itemData) {
    mName.setText(itemData.name());
    mInfo.setText(itemData.aboutMe());
    ImageLoader.loadImage(context, mImage, itemData.avatarUrl(), true);
    // Setting a listener replaces any earlier one, so a recycled holder opens only the user from
    // its latest populate call; context and itemData are captured as finals for the click.
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // The avatar, name and info views are paired with shared-element transition names read
        // from string resources, and the resulting bundle goes to showUserDetails with the user's
        // bean.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context,
            Pair.create((View) mImage, context.getString(R.string.transition_user_avatar)),
            Pair.create((View) mName, context.getString(R.string.transition_user_name)),
            Pair.create((View) mInfo, context.getString(R.string.transition_user_desc)));
        MyApplication.showUserDetails(itemData.bean(),options.toBundle());
      }
    });
    mFollowButton.updateFollowButton(currentUser, itemData.id(), itemData.followersCount(), context);
  }
}
