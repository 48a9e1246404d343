/*
 * Follow toggle for another user: updateFollowButton sets its label, follower count, selected
 * state and click handler from whether currentUser follows the given id. A tap refetches that
 * user, asks currentUser to follow or unfollow them, and on success calls updateFollowButton again
 * with the count moved by one, so the button rebinds itself; if either request fails, the button
 * is just re-enabled.
 */
package com.dorvira.mark2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.dorvira.mark2.R;
import com.dorvira.mark2.activity.BaseActivity;
import com.dorvira.mark2.util.ObservableHelper;
import com.dorvira.model.data.user.User;
import com.dorvira.model.data.user.UserManager;
import com.dorvira.model.io.Analytics;

import rx.Observer;
import rx.functions.Action1;

/**
 * 関係性（フォロー）ボタン
 */
public class FollowButton extends Button {
  
  public FollowButton(Context context) {
    super(context);
  }
  
  public FollowButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public FollowButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  /**
   * フォローボタンの状態を更新します。
   */
  public void updateFollowButton(final User currentUser,
                                 final long userId,
                                 final long numFollowers,
                                 final BaseActivity context) {
    // The logged-in user's own id hides the button but keeps its space in the layout.
    if (UserManager.isLoggedInUser(userId)) {
      // 自分は関係性を作れない
      setVisibility(INVISIBLE);
    } else {
      setVisibility(VISIBLE);
      // Captured once per bind; the click handler and all its callbacks use this value, not a
      // later lookup.
      final boolean imFollowing = currentUser.follows(userId);
      String text = context.getString(imFollowing ? R.string.following : R.string.action_follow);
      // 数字を入れる
      if (numFollowers >= 0) {
        text = text + " (" + numFollowers + ")";
      }
      setText(text);
      // Selected marks the not-yet-following state.
      setSelected(!imFollowing);
      setEnabled(true);
      setAlpha(1);
      setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // フォロー-アンフォロートラック
          Analytics.sendScreenActionEvent(imFollowing ? "Unfollow" : "Follow", "User ID", userId);
          // Dimmed and disabled so taps cannot repeat while the requests run; onNext restores it by
          // rebinding, and onError restores it directly.
          setAlpha(0.5f);
          v.setEnabled(false);
          // ユーザーを取得
          ObservableHelper.call(User.fetch(userId, true), context).subscribe(
              new Action1<User>() {
                // Follow or unfollow is applied to the freshly fetched user, the opposite of the
                // state captured at bind time.
                public void call(final User user) {
                  // アクションを実行
                  ObservableHelper.call(currentUser.setFollowing(user, !imFollowing), context).subscribe(
                      new Observer<User>() {
                        public void onCompleted() {
                        }
                        
                        public void onError(Throwable e) {
                          setEnabled(true);
                          setAlpha(1);
                        }
                        
                        public void onNext(User user) {
                          // Adjusts the shown count locally instead of refetching: unfollowing at
                          // 12 shows 11, following shows 13; a hidden count of -1 stays hidden.
                          long updatedNumFollowers = numFollowers;
                          if (updatedNumFollowers >= 0) {
                            updatedNumFollowers += (imFollowing ? -1 : 1);
                          }
                          // フォローボタン更新
                          updateFollowButton(currentUser, userId, updatedNumFollowers, context);
                        }
                      });
                }
              }, new Action1<Throwable>() {
                public void call(Throwable e) {
                  setEnabled(true);
                  setAlpha(1);
                }
              });
        }
      });
    }
  }
}
