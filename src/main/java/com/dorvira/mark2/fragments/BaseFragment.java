/*
 * Base for the app's fragments on RxFragment, adding getBaseActivity, which casts the host
 * activity to BaseActivity.
 */
package com.dorvira.mark2.fragments;

import com.dorvira.mark2.activity.BaseActivity;
import com.trello.rxlifecycle.components.support.RxFragment;

public class BaseFragment extends RxFragment{
    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
