package com.bravaren.islamicvideolectures.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravaren.islamicvideolectures.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class AboutUs extends Fragment {


    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public AboutUs() {
        // Required empty public constructor
    }


    /**
     * Passing false leaves attaching the view to the fragment manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

}
