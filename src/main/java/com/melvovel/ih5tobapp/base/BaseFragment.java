/*
 * Splits fragment setup into view lookup during onCreateView and initialisation once the activity
 * exists. The inflated root is kept in mRootView so that findViewById searches within it.
 */
package com.melvovel.ih5tobapp.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates getLayoutResId(), calls findView() on the new root, and initialize(Bundle) once the
 * host activity has been created.
 */
public abstract class BaseFragment extends Fragment {

    protected View mRootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(getLayoutResId(), container, false);
        findView();
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initialize(savedInstanceState);
    }

    /**
     * Works only after onCreateView has run; before that mRootView is null.
     */
    protected View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    protected abstract int getLayoutResId();

    protected abstract void findView();

    protected abstract void initialize(Bundle savedInstanceState);
}
