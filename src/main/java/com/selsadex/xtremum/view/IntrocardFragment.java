/*
 * Displays one intro page: a background image with a heading and body text. newInstance stores the
 * three values in the argument bundle, and onCreateView inflates the layout and finds its two text
 * views. onActivityCreated, which runs after onCreateView, reads the arguments back and fills the
 * views.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsadex.xtremum.TypefaceTextView;

public class IntrocardFragment extends Fragment {

    int pageIndex = 0;

    int imageResId;
    String heading, content;
    Context context;
    View rootView;
    TypefaceTextView headingView, contentView;

    public static IntrocardFragment newInstance(int imageResId, String heading, String content) {
        IntrocardFragment fragment = new IntrocardFragment();
        Bundle bundle = new Bundle();
        // These keys must match the ones read in onActivityCreated; a missing int key would read
        // back as 0.
        bundle.putInt("imgId", imageResId);
        bundle.putString("txt_heading", heading);
        bundle.putString("txt_content", content);
        fragment.setArguments(bundle);

        return fragment;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        imageResId = getArguments().getInt("imgId");
        heading = getArguments().getString("txt_heading");
        content = getArguments().getString("txt_content");
        // rootView and both text views are already set here because onCreateView has run first.
        rootView.setBackgroundResource(imageResId);
        headingView.setText(heading);
        contentView.setText(content);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the returned view to the container itself.
        rootView = inflater.inflate(R.layout.fragment_introcard, container, false);
        headingView = (TypefaceTextView) rootView.findViewById(R.id.txt_heading);
        contentView = (TypefaceTextView) rootView.findViewById(R.id.txt_content);
        return rootView;
    }
}
