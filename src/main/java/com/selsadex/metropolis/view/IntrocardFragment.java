/*
 * Shows one onboarding card: an image, a heading and a body text. newInstance stores these three
 * values in the fragment's argument bundle. onCreateView inflates the layout and looks up the
 * views, and onActivityCreated, which runs after it, reads the arguments and fills those views.
 * Because the values travel in the arguments, a fragment recreated by the framework still gets its
 * data.
 */
package com.selsadex.metropolis.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selsadex.metropolis.R;
import com.selsadex.xtremum.TypefaceTextView;

public class IntrocardFragment extends Fragment {

    ImageView imageView;
    TypefaceTextView headingView;
    TypefaceTextView contentView;
    int imageResId;
    String heading;
    String content;
    Context appContext;
    int index = 0;

    /**
     * A public no-argument constructor is needed because the framework recreates fragments by
     * reflection; data must go through setArguments, not through constructor parameters.
     */
    public IntrocardFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Factory method to generate a new instance of the fragment given an image
     * resource, a heading and a content text.
     *
     * @return A new instance of IntrocardFragment.
     */
    public static IntrocardFragment newInstance(int imageResource, String heading, String content) {
        IntrocardFragment f = new IntrocardFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onActivityCreated; a missing "imgId" would come
        // back as 0.
        args.putInt("imgId", imageResource);
        args.putString("txt_heading", heading);
        args.putString("txt_content", content);
        f.setArguments(args);
        return f;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getActivity() is attached at this stage of the lifecycle, so it is not null here.
        appContext = getActivity().getApplicationContext();

        imageResId = getArguments().getInt("imgId");
        heading = getArguments().getString("txt_heading");
        content = getArguments().getString("txt_content");
        // The three views are not null here because onCreateView has already run and looked them
        // up.
        imageView.setImageResource(imageResId);
        headingView.setText(heading);
        contentView.setText(content);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_introcard, container, false);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        headingView = (TypefaceTextView)view.findViewById(R.id.txt_heading);
        contentView = (TypefaceTextView)view.findViewById(R.id.txt_content);

        return view;
    }
}
