package com.dalnovan.app.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that tells its listener when the map is touched, so that a ScrollView around it
 * can stop taking the drags meant for the map.
 */
public class WorkaroundMapFragment extends SupportMapFragment {

    private OnTouchListener mListener;

    public static WorkaroundMapFragment newInstance() {
        return new WorkaroundMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        TouchableWrapper touchableWrapper = new TouchableWrapper(getActivity());
        if (mapView != null)
            touchableWrapper.addView(mapView);

        return touchableWrapper;
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    public interface OnTouchListener {
        void onTouch();
    }

    /**
     * Sees every touch before the map does and reports presses and drags.
     */
    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (mListener != null)
                        mListener.onTouch();
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
