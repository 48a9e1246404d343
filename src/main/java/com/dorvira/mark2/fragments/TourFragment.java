/*
 * Shows one page of a tour: an image plus a stack of title and description texts in which only
 * this page's text is visible. newInstance puts the image resource id and the page index into the
 * arguments. onCreateView binds the views, reads both values back, loads the image and the two
 * string arrays, and then lets addDescriptions build one text block per title. The descriptions
 * array needs at least as many entries as the titles array, and the index picks which block is
 * shown.
 */
package com.dorvira.mark2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dorvira.mark2.Constants;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.ImageLoader;

public class TourFragment extends BaseFragment {
    @BindView(R.id.page_text_holder) RelativeLayout descriptionHolder;
    @BindView(R.id.splash_image) ImageView mImageView;
    private int resourceId;
    private int index;
    private String[] descriptions;
    private String[] titles;

    public static TourFragment newInstance(int itemId, int index) {
        TourFragment tourFragment = new TourFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(Constants.ITEM_ID, itemId);
        bundle.putInt(Constants.ITEM_INDEX, index);
        tourFragment.setArguments(bundle);

        return tourFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_tour_page, container, false);
        // Binding has to come first, because the image load and addDescriptions use mImageView and
        // descriptionHolder, which stay null until bind fills them.
        ButterKnife.bind(this, v);

        resourceId = getArguments().getInt(Constants.ITEM_ID);
        index = getArguments().getInt(Constants.ITEM_INDEX);
        ImageLoader.loadImage(getActivity(), mImageView, resourceId);

        // Both arrays must be loaded before addDescriptions runs, since it indexes them with the
        // same loop counter.
        descriptions = getResources().getStringArray(R.array.tour_page_descriptions);
        titles = getResources().getStringArray(R.array.tour_page_titles);

        addDescriptions();

        return v;
    }

    // One text view per page is stacked in the holder; only the current page's text is visible.
    private void addDescriptions() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 15;

        LayoutInflater layoutInflater =
                LayoutInflater.from(getActivity());

        for (int i = 0; i < titles.length; i++) {
            // With a null root, the layout attributes on the inflated root are ignored, so the
            // holder gives each block its own default parameters when it is added.
            View descView = layoutInflater.inflate(R.layout.fragment_tour_page_text, null, false);
            TextView v = ((TextView) descView.findViewById(R.id.title));
            v.setText(titles[i]);

            v = (TextView) descView.findViewById(R.id.desc);
            v.setText(descriptions[i]);

            // INVISIBLE keeps hidden blocks in the layout, so the holder keeps the size of its
            // largest block on every page. Example: with 4 titles and index 2, only the third
            // block is shown.
            descView.setVisibility(index == i ? View.VISIBLE : View.INVISIBLE);

            descriptionHolder.addView(descView);
        }
    }
}
