package com.sybevik.ratings.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;
import com.sybevik.ratings.data.Hospital;

import java.util.ArrayList;

/**
 * The pins of a map. When the hospitals behind the pins are given, in item order, tapping a pin
 * opens that hospital's page.
 */
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private ArrayList<Hospital> mHospitals;
	private Context mContext;

	public MyItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	/**
	 * Adds without populating; refresh() populates once all items are in.
	 */
	public void addOverlayNoRefresh(OverlayItem overlay) {
		mOverlays.add(overlay);
	}

	public void refresh() {
		populate();
	}

	public void setHospitals(ArrayList<Hospital> hospitals) {
		mHospitals = hospitals;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		if (mHospitals == null) {
			return false;
		}
		Intent intent = new Intent(mContext, HospitalsInfoActivity.class);
		intent.putExtra(HospitalsInfoActivity.EXTRA_HOSPITAL, mHospitals.get(index));
		mContext.startActivity(intent);
		return true;
	}
}
