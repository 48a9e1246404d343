/*
 * Builds a horizontal filter list in code, without a layout file, and fills in each row's
 * thumbnail as a background task delivers it. onCreateView creates a FilterAdapter whose ids come
 * from DorviRaShaderManager, then starts GenerateFilterThumbsTask on the filename given to
 * newInstance. The task appends each thumbnail to its own list and publishes that entry's index.
 * onProgressUpdate reads the entry on the UI thread and passes its id and uri to the adapter,
 * which stores the uri at the position of that id. A tap is reported as a position to the host
 * activity, if it implements FilterSelectorListener.
 */
package com.dorvira.mark2.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.torvivo.export.GenerateThumbs;
import com.dorvira.mark2.Constants;
import com.dorvira.mark2.R;
import com.dorvira.mark2.util.ImageLoader;
import com.dorvira.mark2.util.DorviRaShaderManager;
import com.dorvira.mark2.viewholder.ViewHolderBase;

import java.util.ArrayList;

/**
 * Horizontal strip with one item per shader in DorviRaShaderManager. Thumbnails are rendered in
 * the background from the video named in the arguments.
 */
public class FilterSelectorFragment extends BaseFragment {
    FilterAdapter adapter;

    /**
     * The filename goes into the arguments bundle, so it is kept when the fragment is re-created;
     * onCreateView reads it back under the same key.
     */
    public static FilterSelectorFragment newInstance(String videoFilename) {
        FilterSelectorFragment f = new FilterSelectorFragment();
        Bundle args = new Bundle();
        args.putString(Constants.FILENAME_STR, videoFilename);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built with the container's context, so a non-null container is required.
        RecyclerView filterList = new RecyclerView(container.getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(layoutManager);
        adapter = new FilterAdapter();
        filterList.setAdapter(adapter);

        final String videoFilename = getArguments().getString(Constants.FILENAME_STR);

        // The adapter must exist before the task starts, because thumbnail callbacks write into
        // it.
        generateFilterThumbnails(videoFilename);

        return filterList;
    }

    private void generateFilterThumbnails(String videoFilename) {
        new GenerateFilterThumbsTask(new GenerateFilterThumbsTask.GenerateFilterThumbsListener() {
            @Override
            public void onNewThumb(int filterId, String uri) {
                // Arrives through onProgressUpdate on the UI thread, so the adapter can be updated
                // directly.
                adapter.updateThumb(filterId, uri);
            }

            @Override
            public void onError() {

            }
        }).execute(videoFilename);
    }

    /**
     * AsyncTask that takes a filename, reports Integer indexes into filterThumbArray, and returns
     * Boolean success. Being static, it reaches the fragment only through mListener.
     */
    private static class GenerateFilterThumbsTask extends AsyncTask<String, Integer, Boolean> {
        String mExportInputFilename;
        /**
         * Filled on the worker thread and read in onProgressUpdate. Each published index points at
         * an entry that was already added.
         */
        ArrayList<FilterThumbnail> filterThumbArray = new ArrayList<>();
        GenerateFilterThumbsListener mListener;

        public interface GenerateFilterThumbsListener {
            void onNewThumb(int filterId, String uri);
            void onError();
        }

        public GenerateFilterThumbsTask(GenerateFilterThumbsListener listener) {
            super();
            mListener = listener;
        }

        @Override
        protected void onProgressUpdate(Integer... lastIndex) {
            super.onProgressUpdate(lastIndex[0]);

            // The index is the list size minus one at publish time; for example, the third
            // thumbnail publishes 2.
            FilterThumbnail thumbInfo = filterThumbArray.get(lastIndex[0]);
            mListener.onNewThumb(thumbInfo.filterId, thumbInfo.thumbUri);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Fires only when doInBackground returned false.
            if (!success) {
                mListener.onError();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            mExportInputFilename = params[0];

            try {
                new GenerateThumbs(mExportInputFilename, DorviRaShaderManager.getInstance(), new GenerateThumbs.GenerateThumbsListener() {
                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onThumbCreated(int filterId, String thumbName) {
                        // Appends first, then publishes the new entry's index, so onProgressUpdate
                        // always finds it.
                        filterThumbArray.add(new FilterThumbnail(filterId, thumbName));
                        publishProgress(filterThumbArray.size() -1);
                    }

                }).testExtractDecodeEditEncodeMuxAudioVideo();
            } catch (Throwable throwable) {
                // Any Throwable, including errors, ends the task with false, which leads to
                // mListener.onError.
                throwable.printStackTrace();
                return false;
            }

            return true;
        }

        private class FilterThumbnail {
            public int filterId;
            public String thumbUri;

            public FilterThumbnail(int id, String thumbUri) {
                filterId = id;
                this.thumbUri = thumbUri;
            }
        }
    }

    public interface FilterSelectorListener {
        void onFilterSelected(int position);
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {
        /**
         * Positions map to shader ids in the manager's order. thumbnails runs parallel to this
         * list, is padded with nulls, and may be shorter.
         */
        private ArrayList<Integer> mFilterIds = new ArrayList<>();
        ArrayList<String> thumbnails = new ArrayList<>();

        public FilterAdapter() {
            // Snapshot of shader ids at construction; later changes in the manager are not
            // reflected here.
            for (int i = 0; i < DorviRaShaderManager.getInstance().numShaders(); i++) {
                mFilterIds.add(DorviRaShaderManager.getInstance().getShaderIdAt(i));
            }
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FilterViewHolder(parent);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, final int position) {
            holder.mName.setText(DorviRaShaderManager.getInstance().getShaderName(mFilterIds.get(position)));
            // Thumbnails arrive one at a time, so the length and the slot are both checked before
            // loading.
            if (thumbnails.size() > position && thumbnails.get(position) != null) {
                ImageLoader.loadImage(getContext(), holder.mThumb, thumbnails.get(position));
            }

            // The host activity is checked at bind time; if it lacks FilterSelectorListener, rows
            // get no click listener.
            if (getActivity() instanceof FilterSelectorFragment.FilterSelectorListener) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FilterSelectorFragment.FilterSelectorListener) getActivity()).onFilterSelected(position);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Counts from the shader manager, not mFilterIds; the two match while the shader set
            // is unchanged.
            return DorviRaShaderManager.getInstance().numShaders();
        }

        /**
         * Finds the position of filterId by linear search. For example, ids [7, 3, 9] and filterId
         * 9 give i = 2, so an empty thumbnails list grows to [null, null, uri]. An unknown id
         * changes nothing.
         */
        public void updateThumb(int filterId, String uri) {
            for (int i=0;  i < mFilterIds.size(); i++) {
                if (mFilterIds.get(i) == filterId) {
                    while (thumbnails.size() <= i) {
                        thumbnails.add(null);
                    }
                    thumbnails.set(i, uri);
                    // Rebinds every row for each thumbnail that arrives.
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    class FilterViewHolder extends ViewHolderBase {
        @BindView(R.id.name)
        public TextView mName;
        @BindView(R.id.thumb)
        public ImageView mThumb;

        public FilterViewHolder(ViewGroup itemView) {
            // filter_item must contain the name and thumb ids that the view binder requires.
            super(itemView, R.layout.filter_item);
        }
    }

}
