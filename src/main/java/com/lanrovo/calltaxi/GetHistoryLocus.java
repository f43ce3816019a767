/*
 * Plays back a recorded route on a map. It parses the intent's "listPoint" strings into LocusPoint
 * records, then drops points with a zero coordinate and consecutive duplicates. The route is drawn
 * as a LineItemizedOverlay with start and end markers. A car icon marks the selected point: the
 * seek bar index maps one-to-one onto the filtered point list and its parallel list of update
 * times, and each move replaces the car overlay and recenters the map.
 */
package com.lanrovo.calltaxi;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.lanrovo.map.object.LineItemizedOverlay;
import com.lanrovo.map.object.MapIcon;

import java.util.ArrayList;
import java.util.List;

public class GetHistoryLocus extends BaseMapActivity {

	Bundle locusBundle = null;

	MapView mapViewLocus = null;
	ZoomControls zoomControlsLocus = null;
	TextView txtLocusTimeInterval = null;

	/**
	 * Parsed points in input order, before filtering; it holds only entries that had both Lat and
	 * Lon.
	 */
	List<LocusPoint> listLocusPoint = new ArrayList<LocusPoint>();

	TextView txtLocusSeekbar = null;
	SeekBar seekBarLocus = null;

	Drawable carDrawable = null;

	/**
	 * The car overlay currently on the map, kept so the seek listener can remove it before adding
	 * the next one, leaving a single car icon.
	 */
	MapIcon seekbaricon = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.maphistorylocuslayout);

		mapViewLocus = (MapView) findViewById(R.id.mapViewLocus);
		zoomControlsLocus = (ZoomControls) findViewById(R.id.zoomControlsLocus);
		txtLocusTimeInterval = (TextView) findViewById(R.id.txtLocusTimeInterval);

		txtLocusSeekbar = (TextView) findViewById(R.id.txtLocusSeekbar);
		seekBarLocus = (SeekBar) findViewById(R.id.seekBarLocus);

		mapViewLocus.setClickable(true);
		mapViewLocus.getController().setZoom(18);

		zoomControlsLocus.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapViewLocus.getController().zoomIn();
				// Zoom-in disables itself once the level exceeds 19; otherwise it re-enables
				// zoom-out. Each button only re-enables the other.
				if (mapViewLocus.getZoomLevel() > 19) {
					zoomControlsLocus.setIsZoomInEnabled(false);
				} else {
					zoomControlsLocus.setIsZoomOutEnabled(true);
				}
			}
		});

		zoomControlsLocus.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapViewLocus.getController().zoomOut();
				// At level 12 or below, zoom-out is disabled; otherwise zoom-in is re-enabled.
				if (mapViewLocus.getZoomLevel() <= 12) {
					zoomControlsLocus.setIsZoomOutEnabled(false);
				} else {
					zoomControlsLocus.setIsZoomInEnabled(true);
				}
			}
		});

		locusBundle = getIntent().getExtras();
		if (locusBundle != null) {
			if (locusBundle.containsKey("listPoint")) {

				ArrayList<String> listPoint = locusBundle
						.getStringArrayList("listPoint");

				for (String str : listPoint) {
					// Each entry holds pipe-separated fields of the form Title`Value, e.g.
					// "Lon`121.5|Lat`25.04". Unknown titles are ignored, and a repeated title
					// overwrites the earlier value.
					String[] strSubArray = str.split("\\|");

					String strLon = "";
					String strLat = "";
					String strLastUpdateTime = "";
					String strPickupTime = "";

					for (String strSub : strSubArray) {
						String[] strSubSubArray = strSub.split("\\`");
						// A field without a backtick is skipped; any text after a second backtick
						// is dropped.
						if (strSubSubArray.length >= 2) {
							String strTitle = strSubSubArray[0];
							String strValue = strSubSubArray[1];
							
							if (strTitle.equals("Lon")) {
								strLon = strValue;
							} else if (strTitle.equals("Lat")) {
								strLat = strValue;
							} else if (strTitle.equals("LastUpdateTime")) {
								strLastUpdateTime =strValue;
							} else if (strTitle.equals("PickupTime")) {
								strPickupTime = strValue;
							}
						}
					}

					// Points lacking either coordinate are skipped. Degrees are scaled to
					// micro-degrees, so 25.04 becomes 25040000 after the int cast, which truncates
					// toward zero. A non-numeric value makes parseDouble throw
					// NumberFormatException.
					if (!strLat.equals("") && !strLon.equals("")) {
						double dLat = Double.parseDouble(strLat) * 1E6;
						double dLon = Double.parseDouble(strLon) * 1E6;
						GeoPoint gp = new GeoPoint((int) dLat, (int) dLon);
						listLocusPoint.add(new LocusPoint(gp, strLastUpdateTime, strPickupTime));
					}
				}
			}
		}

		if (listLocusPoint.size() > 0) {
			final ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
			final ArrayList<String> listLastupdateTime = new ArrayList<String>();
			for (LocusPoint LP : listLocusPoint) {
				GeoPoint gp = LP.getGp();
				String strLastupdateTime = LP.getLastUpdateTime();
				
				boolean blnAdd = true;
				
				int intLat = gp.getLatitudeE6();
				int intLon = gp.getLongitudeE6();
				// A latitude or longitude of exactly 0 micro-degrees marks the point as invalid.
				if (intLat == 0 || intLon == 0) {
					blnAdd = false;
				}
				
				// Only consecutive repeats are removed: A,A,B keeps A,B, but A,B,A keeps all
				// three.
				if (listGeoPoint.size() > 0 && blnAdd) {
					GeoPoint gp2 = listGeoPoint.get(listGeoPoint.size() - 1);
					if (gp.getLatitudeE6() == gp2.getLatitudeE6()
							&& gp.getLongitudeE6() == gp2.getLongitudeE6()) {
						blnAdd = false;
					}
				}
				
				// Both lists grow together, so index i holds the same point's position and time in
				// each; the seek listener depends on this.
				if (blnAdd == true) {
					listGeoPoint.add(LP.getGp());
					listLastupdateTime.add(strLastupdateTime);
				}
			}

			if (listGeoPoint.size() > 0) {
				
				NetworkService.Log("listGeoPoint", String.valueOf(listGeoPoint.size()));
				
				final GeoPoint startPoint = listGeoPoint.get(0);
				GeoPoint endPoint = listGeoPoint.get(listGeoPoint.size() - 1);

				// Overlays are added in drawing order: route line, start marker, end marker, then
				// car icon.
				LineItemizedOverlay lineOverlay = new LineItemizedOverlay(listGeoPoint);
				mapViewLocus.getOverlays().add(lineOverlay);

				Drawable startmark = getResources().getDrawable(R.drawable.starmarker);
				MapIcon starticon = new MapIcon(startmark);
				OverlayItem overlayitem = new OverlayItem(startPoint, "Pnr", "");
				starticon.addoverlay(overlayitem);
				mapViewLocus.getOverlays().add(starticon);

				Drawable endmark = getResources().getDrawable(R.drawable.destmaker);
				MapIcon endicon = new MapIcon(endmark);
				OverlayItem overlayitem1 = new OverlayItem(endPoint, "Car", "");
				endicon.addoverlay(overlayitem1);
				mapViewLocus.getOverlays().add(endicon);

				mapViewLocus.getController().animateTo(startPoint);

				// The label starts at the first kept point, matching the car placed at startPoint
				// and seek position 0.
				txtLocusTimeInterval.setText(listLastupdateTime.get(0));
				txtLocusTimeInterval.setSelected(true);

				// The drawable is loaded once and reused by the seek listener.
				if (carDrawable == null) {
					carDrawable = getResources().getDrawable(R.drawable.carpic);
				}

				OverlayItem overlayitem2 = new OverlayItem(startPoint, "seekbaricon", "");
				seekbaricon = new MapIcon(carDrawable);
				seekbaricon.addoverlay(overlayitem2);
				mapViewLocus.getOverlays().add(seekbaricon);
			}

			// The seek bar appears only with two or more points. Its max is the last index, so 5
			// points give max 4 and the label runs from 1/5 to 5/5.
			if (listGeoPoint.size() > 1) {
				final int intSize = listGeoPoint.size() - 1;
				seekBarLocus.setMax(intSize);
				seekBarLocus.setVisibility(View.VISIBLE);

				txtLocusSeekbar.setText("1/" + String.valueOf(intSize + 1));
				txtLocusSeekbar.setVisibility(View.VISIBLE);

				seekBarLocus
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
								// This guards the index against a progress value past the end of
								// the list.
								if (listGeoPoint.size() > progress) {
									GeoPoint point = listGeoPoint.get(progress);
									String strLastupdateTime = listLastupdateTime.get(progress);

									txtLocusTimeInterval.setText(strLastupdateTime);

									if (seekbaricon != null) {
										// The previous car overlay is removed first, so moving the
										// bar never stacks icons.
										mapViewLocus.getOverlays().remove(seekbaricon);
										seekbaricon = null;
									}

									if (carDrawable == null) {
										carDrawable = getResources().getDrawable(R.drawable.carpic);
									}

									OverlayItem overlayitem = new OverlayItem(point, "seekbaricon", "");
									seekbaricon = new MapIcon(carDrawable);
									seekbaricon.addoverlay(overlayitem);
									mapViewLocus.getOverlays().add(seekbaricon);

									mapViewLocus.getController().animateTo(point);
									txtLocusSeekbar.setText(String.valueOf(progress + 1) + "/" + String.valueOf(intSize + 1));
								}
							}
						});
			}
		}
	}

	/**
	 * Holds one parsed sample: its position plus the raw time strings as received.
	 */
	class LocusPoint {
		GeoPoint gp = null;
		String strLastUpdateTime = "";
		String strPickupTime = "";

		public LocusPoint(GeoPoint gp, String strLastUpdateTime,String strPickupTime) {
			this.gp = gp;
			this.strLastUpdateTime = strLastUpdateTime;
			this.strPickupTime = strPickupTime;
		}

		public GeoPoint getGp() {
			return gp;
		}

		public String getLastUpdateTime() {
			return strLastUpdateTime;
		}

		@SuppressWarnings("unused")
		public String getPickupTime() {
			return strPickupTime;
		}
	}
}
