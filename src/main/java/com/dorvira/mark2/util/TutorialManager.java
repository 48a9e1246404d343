/*
 * Runs a step-by-step showcase tutorial built from pages that are each a target, a title and a
 * description. build() starts it immediately by showing the first page. Hiding the current
 * showcase, through next() or a touch outside it, fires the hide callback, which advances to the
 * next page. Pages with a null target are skipped. After the last page, the listener's onFinished
 * is called, so addListener must be set before build.
 */
package com.dorvira.mark2.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.dorvira.mark2.R;

import java.util.ArrayList;

public class TutorialManager {

    private Builder builder;
    /**
     * Starts at -1 because showNext increments before reading, so the first call shows index 0.
     */
    private int currentIndex = -1;
    private ShowcaseView currentView;

    private TutorialManager(Builder builder) {
        this.builder = builder;
        showNext();
    }

    /**
     * Advancing is driven entirely by the hide callback set in showStep, so this only hides the
     * view. Calling it again before the next page appears hides the same view again.
     */
    public void next() {
        if (currentView != null) {
            currentView.hide();
        }
    }

    private void showNext() {
        currentIndex++;
        // Example: with three pages where the middle target is null, page 0 is shown, its hide
        // moves to index 1, which is skipped, and page 2 is shown. Its hide reaches index 3, which
        // is not less than 3, so onFinished is called. With zero pages, onFinished is called
        // directly from build.
        if (currentIndex >= builder.targets.size()) {
            builder.listener.onFinished();
        } else {
            Target currentTarget = builder.targets.get(currentIndex);
            String currentTitle = builder.titles.get(currentIndex);
            String currentDesc = builder.descriptions.get(currentIndex);
            showStep(builder.activity, currentTarget, currentTitle, currentDesc);
        }
    }

    private void showStep(Activity activity, Target target, String title, String desc) {

        if (target != null) {
            currentView = new ShowcaseView.Builder(activity)
                    .setTarget(target)
                    .setContentTitle(title)
                    .setContentText(desc)
                    .setStyle(R.style.CustomShowcaseTheme)
                    .hideOnTouchOutside()
                    .build();
            // The button is hidden, so the only ways to move on are a touch outside the showcase
            // or a call to next().
            currentView.hideButton();
            currentView.setShouldCentreText(true);
            currentView.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                    showNext();
                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {
                }
            });
        } else {
            showNext();
        }
    }

    public static class Builder {
        TutorialListener listener;
        private Activity activity;
        private ArrayList<TutorialPage> pages;
        private ArrayList<Target> targets;
        private ArrayList<String> titles;
        private ArrayList<String> descriptions;

        public Builder(Activity activity) {
            this.activity = activity;
            pages = new ArrayList<>();
            targets = new ArrayList<>();
            titles = new ArrayList<>();
            descriptions = new ArrayList<>();
        }

        public Builder addPage(View v, String title, String desc) {
            addPage(new ViewTarget(v), title, desc);
            return this;
        }

        public Builder addPage(Point p, String title, String desc) {
            addPage(new PointTarget(p), title, desc);
            return this;
        }

        /**
         * The targets, titles and descriptions lists are appended together so that the same index
         * refers to the same page in all three.
         */
        public Builder addPage(Target target, String title, String desc) {
            targets.add(target);
            titles.add(title);
            descriptions.add(desc);
            pages.add(new TutorialPage(target, title, desc));
            return this;
        }

        public TutorialManager build() {
            return new TutorialManager(this);
        }

        public Builder addListener(TutorialListener listener) {
            this.listener = listener;
            return this;
        }
    }

    public static class TutorialPage {
        private Target target;
        private String title;
        private String desc;

        public TutorialPage(Target target, String title, String desc) {
            this.target = target;
            this.title = title;
            this.desc = desc;
        }
    }

    public static abstract class TutorialListener {
        public abstract void onFinished();
    }
}
