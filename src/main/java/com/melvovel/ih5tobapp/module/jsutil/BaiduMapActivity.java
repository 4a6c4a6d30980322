/*
 * Reads a JsLocationBean from the "location" extra, fills the name and address labels, and centres
 * a map on the point with a marker titled by the name. The MapView is built in code and added to a
 * container, and the activity's resume, pause and destroy calls are forwarded to it.
 */
package com.melvovel.ih5tobapp.module.jsutil;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.bean.js.JsLocationBean;
import com.melvovel.ih5tobapp.view.TopBar;

/**
 * Shows the point of the "location" extra (a {@link JsLocationBean}) on a map, with its name and
 * address below.
 */
public class BaiduMapActivity extends BaseActivity {

    /**
     * Zoom used when the bean carries no positive scale.
     */
    private static final float DEFAULT_ZOOM = 16;

    private TopBar mTopBar;
    private FrameLayout mMapContainer;
    private TextView mNameTv;
    private TextView mAddressTv;
    private MapView mMapView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_baidu_map;
    }

    @Override
    protected void findView() {
        mTopBar = findViewById(R.id.top_bar);
        mMapContainer = findViewById(R.id.map_container);
        mNameTv = findViewById(R.id.map_name_tv);
        mAddressTv = findViewById(R.id.map_address_tv);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        mTopBar.setTopicText(getString(R.string.web_title_location));
        // Created before the location check so the lifecycle forwarding below always has a view,
        // even when the extra is missing.
        mMapView = new MapView(this);
        mMapContainer.addView(mMapView);

        JsLocationBean location = (JsLocationBean) getIntent().getSerializableExtra("location");
        // Without a location the map keeps its default view and both labels stay empty.
        if (location == null) {
            return;
        }
        mNameTv.setText(location.getName());
        mAddressTv.setText(location.getAddress());

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The page's scale may be missing (0).
        float zoom = location.getScale() <= 0 ? DEFAULT_ZOOM : location.getScale();
        // Centre and zoom are set in one update: a scale of 0 gives zoom 16, while a scale of 18
        // gives zoom 18.
        mMapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, zoom));
        mMapView.getMap().addOverlay(new MarkerOptions().position(latLng).title(location.getName()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }
}
