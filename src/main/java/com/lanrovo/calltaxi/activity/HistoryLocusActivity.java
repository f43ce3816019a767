/*
 * Shows one past taxi job: intent extras fill the detail views and place a pickup marker, and once
 * the map is ready the recorded route is requested with GetHistoryLocus. handleResponse splits
 * each server reply into `^`-separated key=value fields and acts by action name. For
 * GetHistoryLocus it draws the route as a polyline with pickup, destination and car markers. For
 * RemoveHistoryLocus and JobScore it deletes or updates the local CallHistory row, and for
 * SetMyBlackList it shows the result. The map zoom is stored in the "GoogleMap" preferences by
 * both camera-move listeners and read by onMapReady and updateCarMarker, so it carries across
 * screens.
 */
package com.lanrovo.calltaxi.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.ColorStateList;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.database.DatabaseHelper;
import com.lanrovo.calltaxi.service.NetworkService;
import com.lanrovo.calltaxi.util.AddrMemoWatcher;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.LocusPoint;
import com.lanrovo.calltaxi.util.ResponseDecoder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Map screen for one history record; extras from the launching intent drive both the views and the
 * requests sent from this screen.
 */
public class HistoryLocusActivity extends BaseActivity implements
		OnMapReadyCallback {
	GoogleMap googleMap = null;
	TextView timeIntervalText = null;
	TextView seekPositionText = null;
	SeekBar locusSeekBar = null;
	Button deleteButton = null;
	Button addBlackTaxiButton = null;
	LinearLayout seekbarLayout = null;

	/**
	 * Every parsed route point that has both Lat and Lon, before zero and repeated positions are
	 * filtered out in drawLocus.
	 */
	List<LocusPoint> locusPoints = new ArrayList<LocusPoint>();

	Bundle extrasBundle = null;
	/**
	 * Set in onCreate to NetworkService.pnrPhone and appended to "CallHistory", so each passenger
	 * phone has its own local history table.
	 */
	String historyTableSuffix = "";

	/**
	 * Camera target used when the extras carry no Lat/Lon; onMapReady replaces it with the extras
	 * position, and drawLocus with the first route point.
	 */
	LatLng cameraTarget = new LatLng(25.041568d, 121.544030d);
	Marker pickupMarker = null;
	Marker carMarker = null;
	/**
	 * Lets updateCarMarker jump the camera only on its first call; later calls animate from the
	 * current view.
	 */
	boolean cameraInitialized = false;
	/**
	 * Only when true does bindJobDetails append the job status to the date text.
	 */
	boolean showStatus = false;
	/**
	 * The blacklist dialog currently open, kept so its buttons and a repeat tap can dismiss it.
	 */
	AlertDialog dialog = null;

	/**
	 * Reads replies until one whose Act equals mAction, then handles that action; the returned
	 * Bundle has isBreak true only in that case, and false when no reply matched or any exception
	 * was thrown.
	 */
	@Override
	public Bundle handleResponse(String allStrData, String mAction,
			String request, boolean decode) {
		Bundle reqMap = parseCommand(request);
		Bundle statusMap = new Bundle();
		try {
			boolean breakOut = false;
			String historyLocus = "";
			List<Bundle> jobList = new ArrayList<Bundle>();
			String rows = "";
			String mess = "";
			String res = "";
			String act = "";

			// Each packet ends with packetEnd; the start marker is removed and the rest decoded
			// before the fields are read.
			String[] items = allStrData.split(packetEnd);
			for (String item : items) {
				// stop once the reply for the requested action has been read
				if (act.equals(mAction))
					break;
				item = item.replaceAll(packetStart, "");
				String realStr = ResponseDecoder.decode(item, null);
				NetworkService.logError("Read", realStr);
				// Fields are split on `^`, and each field at its first '=', so a value may itself
				// hold '=': "Reason=a=b" gives key Reason and value "a=b".
				String[] msgItems = realStr.split("\\^");
				for (String msg : msgItems) {
					String Key = "";
					String Value = "";
					int equalPos = msg.indexOf("=");
					if (equalPos != -1) {
						String[] filed = new String[2];
						filed[0] = msg.substring(0, equalPos);
						filed[1] = msg.substring(equalPos + 1);

						if (filed.length >= 2) {
							Key = filed[0];
							Value = filed[1];
							// Act, Result, Reason, Rows, JobList and RecordList are kept; every
							// other listed key is matched and ignored.
							if (Key.equals("Act")) {
								act = Value;
							} else if (Key.equals("Result")) {
								res = Value;
							} else if (Key.equals("Reason")) {
								mess = Value;
							}

							else if (Key.equals("Fleet")) {

							} else if (Key.equals("CallNo")) {

							} else if (Key.equals("VehicleID")) {

							} else if (Key.equals("JobID")) {

							} else if (Key.equals("IsReserve")) {

							} else if (Key.equals("Rows")) {
								rows = Value;
							} else if (Key.equals("AppointDT")) {

							} else if (Key.equals("RspExpectMins")) {

							}

							else if (Key.equals("PnrName")) {

							} else if (Key.equals("PnrTitle")) {

							} else if (Key.equals("PnrCompany")) {

							} else if (Key.equals("Email")) {

							} else if (Key.equals("JobList")) {
								// Rows must come before JobList in the reply; if it hasn't,
								// parseInt("") throws and the catch returns isBreak false. Jobs
								// are split on `*`, fields on `|`, key and value on a backtick:
								// "CallNo`1|Fleet`A*CallNo`2" gives two Bundles.
								if (Integer.parseInt(rows) >= 1) {
									String[] jobAry = Value.split("\\*");
									for (String job : jobAry) {
										Bundle map = new Bundle();
										String[] filedAry = job.split("\\|");

										for (String filedStr : filedAry) {
											String[] fieldAry = filedStr
													.split("\\`");
											if (fieldAry.length >= 2) {
												map.putString(fieldAry[0],
														fieldAry[1]);
											}
										}
										jobList.add(map);
									}
								}
							} else if (Key.equals("BlackList")) {

							}

							else if (Key.equals("RecordList")) {
								// Raw route text; onHistoryReceived splits it into points.
								historyLocus = Value;
							}

							else if (Key.equals("Shuttle")) {

							} else if (Key.equals("ShuttleService")) {

							} else if (Key.equals("ShuttleSpecialNotice")) {

							} else if (Key.equals("MTPInfoList")) {

							}

							else if (Key.equals("CarColor")) {

							} else if (Key.equals("CarModel")) {

							} else if (Key.equals("CarBrand")) {

							} else if (Key.equals("Driver1PicURL")) {

							} else if (Key.equals("CarPicURL")) {

							} else if (Key.equals("License1PicURL")) {

							}
						}
					}
				}
			}

			// Act holds the last Act read, and the loop stops as soon as it equals mAction.
			if (act.equals(mAction)) {
				// These actions are accepted with no work here beyond setting isBreak true below.
				if (mAction.equals("Dispatch")
						|| mAction.equals("AllCarLocation")
						|| mAction.equals("CarLocation")
						|| mAction.equals("ChangePassword")
						|| mAction.equals("ChangePnrData")
						|| mAction.equals("GetPnrData")
						|| mAction.equals("GetMyBlackList")) {

				} else if (mAction.equals("SetMyBlackList")) {
					// Result "0" means success; an empty Reason is replaced by a fixed success
					// text, while on failure the server's Reason is shown as is.
					if (res.equals("0")) {
						if (mess.equals("")) {
							mess = "黑名單新增成功。";
						}

						final String message = mess;
						// Posted with runOnUiThread so the dialog is built on the main thread
						// whatever thread called handleResponse.
						this.runOnUiThread(new Runnable() {
							@SuppressLint("NewApi")
							@Override
							public void run() {
								showDialog(
										R.drawable.icon_success,
										"",
										message,
										"",
										"確定", null,
										new ConfirmClickListener() {
											public void onClick(View v) {
												super.onClick(v);
											}
										});
							}
						});
					} else {

						final String message = mess;
						this.runOnUiThread(new Runnable() {
							@SuppressLint("NewApi")
							@Override
							public void run() {
								showDialog(
										R.drawable.icon_failed,
										"",
										message,
										"",
										"確定", null,
										new ConfirmClickListener() {
											public void onClick(View v) {
												super.onClick(v);
											}
										});
							}
						});
					}

				} else if (mAction.equals("GetHistoryLocus")) {
					// Route drawing and the score prompt happen in onHistoryReceived, which posts
					// its own work to the UI thread.
					onHistoryReceived(historyLocus);
				}

				else if (mAction.equals("RemoveHistoryLocus")) {
					// The JobID to delete comes from the original request (reqMap), not the reply;
					// the local row is removed only when Result is "0" and that JobID is
					// non-empty.
					int imageId = R.drawable.icon_success;
					if (res.equals("0")) {
						if (mess.equals("")) {
							mess = "紀錄刪除成功。";
						}

						if (reqMap.containsKey("JobID") == true) {
							String jobID2 = reqMap.getString("JobID");

							if (jobID2.equals("") == false) {
								String oldTableName = "CallHistory"
										+ historyTableSuffix;
								// The table name is quoted by quoteIdentifier and the JobID by
								// sqlEscapeString, so with suffix "123" and JobID 7 this runs
								// DELETE FROM "CallHistory123" WHERE JobID='7'.
								String deleteStr = " DELETE FROM " + quoteIdentifier(oldTableName)
										+ " WHERE JobID=" + DatabaseUtils.sqlEscapeString(jobID2);
								DatabaseHelper.execute(context, deleteStr);
								DatabaseHelper.close();
							}
						}

					} else {
						imageId = R.drawable.icon_notice;
					}

					// The confirm action finishes the activity after both success and failure,
					// returning to the previous screen.
					showDialog(
							imageId,
							"",
							mess,
							new ConfirmClickListener() {
								public void onClick(View v) {
									super.onClick(v);
									finish();
								}
							});
				}

				else if (mAction.equals("JobScore")) {
					// JobScore writes the score and comment sent in the request into the local
					// row, then refreshes the score and comment views from those same request
					// values.
					int imageID = R.drawable.icon_success;
					if (res.equals("0")) {
						if (mess.equals("")) {
							mess = "評分成功";
						}

						String jobID2 = "";
						String score = "";
						String comment = "";

						// Each request parameter is logged, and JobID, Score and Comment are
						// picked out.
						Iterator iter = reqMap.keySet().iterator();
						while (iter.hasNext()) {
							String key = (String) iter.next();
							String value = reqMap.getString(key);
							NetworkService.logError(key, reqMap.getString(key));

							if (key.equals("JobID") == true) {
								jobID2 = reqMap.getString("JobID");
							} else if (key.equals("Score") == true) {
								score = value;
							} else if (key.equals("Comment") == true) {
								comment = value;
							}
						}

						// The local update needs a JobID and a score; an empty comment is still
						// written, as ''.
						if (jobID2.equals("") == false && score.equals("") == false) {
							String oldTableName = "CallHistory"
									+ historyTableSuffix;
							// values are quoted for SQL
							String update = "UPDATE " + quoteIdentifier(oldTableName)
									+ " SET Score = " + DatabaseUtils.sqlEscapeString(score)
									+ ", PassengerComment = " + DatabaseUtils.sqlEscapeString(comment)
									+ " WHERE JobID=" + DatabaseUtils.sqlEscapeString(jobID2);
							NetworkService.logError("UPDATE", update);
							DatabaseHelper.execute(context, update);
							DatabaseHelper.close();
						}
					} else {
						imageID = R.drawable.icon_notice;
					}

					showNotice(imageID, mess);

					// Score "4" shows as "4.0" and sets the rating bar to 4; parseInt needs a
					// whole number here, so a score like "4.5" throws inside the Runnable.
					if (reqMap.containsKey("Score") == true) {
						String score = reqMap.getString("Score");

						final String scoreS = score;
						this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								TextView scoreText = (TextView) findViewById(R.id.txtHistoryLocusScore);
								RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBarHistoryLocusScore);
								if (scoreS.equals("") == false) {
									ColorStateList csl = null;
									if (Build.VERSION.SDK_INT >= 23) {
										csl = getResources()
												.getColorStateList(
														R.color.black, context.getTheme());
									} else {
										csl = getResources()
												.getColorStateList(
														R.color.black);
									}
									scoreText.setTextColor(csl);

									scoreText.setText(String.valueOf(Double
											.parseDouble(scoreS)));
									ratingBar.setRating(Integer
											.parseInt(scoreS));
									ratingBar.setVisibility(View.VISIBLE);
								}
							}
						});

					}

					// An empty comment hides the comment view; otherwise it is shown in at most
					// two lines.
					if (reqMap.containsKey("Comment") == true) {
						String comment = reqMap.getString("Comment");

						final String commentS = comment;
						this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								TextView commentText = (TextView) findViewById(R.id.txtHistoryLocusPnrComment);
								int visible = View.VISIBLE;
								commentText.setMaxLines(2);
								if (commentS.equals("") == true) {
									visible = View.GONE;
								} else {
									commentText.setText(commentS);
								}

								commentText.setVisibility(visible);
							}
						});

					}

				}

				else {
					// Any other matched action is treated as a transport problem and only a
					// message is shown.
					showMessage("網路傳輸異常，請關開網路功能一次後再試。");
				}

				// isBreak true tells the caller the reply for its action has been handled.
				breakOut = true;
				statusMap.putBoolean("isBreak", breakOut);
			} else {
				statusMap.putBoolean("isBreak", breakOut);
			}

		} catch (Exception e) {
			// Parse or number errors end up here and report isBreak false.
			NetworkService.logError("Ex", e.getMessage());
			statusMap.putBoolean("isBreak", false);
		}

		return statusMap;
	}

	/**
	 * Binds views and starts loading the map; the rest of the setup waits for onMapReady, which
	 * relies on extrasBundle being set here first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historylocus);

		historyTableSuffix = NetworkService.pnrPhone;

		initToolbar();

		timeIntervalText = (TextView) findViewById(R.id.txtLocusTimeInterval);
		seekPositionText = (TextView) findViewById(R.id.txtLocusSeekbar);
		locusSeekBar = (SeekBar) findViewById(R.id.seekBarLocus);
		seekbarLayout = (LinearLayout) findViewById(R.id.seekbarLinearLayout);
		// The seek bar row stays hidden unless drawLocus finds at least two usable points.
		seekbarLayout.setVisibility(View.GONE);
		deleteButton = (Button) findViewById(R.id.btnHistoryLocusDel);
		addBlackTaxiButton = (Button) findViewById(R.id.btnHistoryAddBlackTaxi);
		extrasBundle = getIntent().getExtras();

		SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
				R.id.mapLocus);
		// onMapReady is called back once the map is ready; until then googleMap is null.
		mapFrag.getMapAsync(this);
	}

	/**
	 * Configures the map and stores the zoom on every camera move. It places the pickup marker
	 * from the extras and binds the job details. It then requests the route and moves the camera
	 * to the saved zoom.
	 */
	@Override
	public void onMapReady(GoogleMap _googleMap) {
		googleMap = _googleMap;

		UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setCompassEnabled(true);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setZoomGesturesEnabled(true);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomControlsEnabled(true);
		uiSettings.setMapToolbarEnabled(false);

		// Writes the zoom on every camera move so that later openings and updateCarMarker reuse
		// the user's last zoom.
		googleMap.setOnCameraMoveListener(new OnCameraMoveListener() {

			@Override
			public void onCameraMove() {
				SharedPreferences pref = getSharedPreferences("GoogleMap", 0);
				Editor editor = pref.edit();
				float zoom = googleMap.getCameraPosition().zoom;
				editor.putFloat("zoom", zoom);
				editor.commit();
			}
		});

		String jobID = "";
		// extrasBundle must not be null here, so the screen has to be started with extras.
		if (extrasBundle.containsKey("JobID") == true) {
			jobID = extrasBundle.getString("JobID");
		}

		// Lat and Lon are decimal strings; this marker is replaced by drawLocus once route points
		// arrive.
		if (extrasBundle.containsKey("Lat") == true
				&& extrasBundle.containsKey("Lon") == true) {
			String Lat = extrasBundle.getString("Lat");
			String Lon = extrasBundle.getString("Lon");

			cameraTarget = new LatLng(Double.parseDouble(Lat),
					Double.parseDouble(Lon));

			MarkerOptions markerOption = new MarkerOptions()
					.position(cameraTarget);
			markerOption.draggable(false);
			markerOption
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pickup));
			pickupMarker = googleMap.addMarker(markerOption);
		}

		bindJobDetails(extrasBundle);

		// Without a JobID no route is requested and only the details are shown; JobID 77 sends
		// "%Act=GetHistoryLocus^JobID=77$".
		if (jobID.equals("") == false) {
			String action = "%Act=GetHistoryLocus" + "^" + "JobID=" + jobID;
			action += "$";
			new RequestThread(context, action, "請稍後",
					"正在查詢...")
					.start();
		}

		// Default zoom is 15 when none has been saved yet.
		SharedPreferences pref = getSharedPreferences("GoogleMap", 0);
		float zoom = pref.getFloat("zoom", 15f);
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraTarget,
				zoom));
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	}

	/**
	 * Runs on the UI thread. It keeps records that are non-empty and have at least three `|`
	 * fields, then draws them. If extras ShowScore is "1", it opens the score form with the job's
	 * Fleet, CallNo, JobID and AppointDT; a missing key gives an empty string.
	 */
	private void onHistoryReceived(String historyLocus) {
		final String history = historyLocus;
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ArrayList<String> rs = new ArrayList<String>();
				// With "Lat`1|Lon`2|LastUpdateTime`t*Lat`3" only the first record is kept, since
				// the second has one field.
				String[] locusAry = history.split("\\*");
				for (String locus : locusAry) {
					if (locus != null && locus.equals("") == false) {
						String[] filedAry = locus.split("\\|");
						if (filedAry.length >= 3) {
							rs.add(locus);
						}
					}
				}
				drawLocus(rs);

				boolean isAddRating = false;
				if (extrasBundle.containsKey("ShowScore") == true) {
					isAddRating = extrasBundle.getString("ShowScore").equals("1");
				}

				if (isAddRating == true) {
					String fleet = "";
					if (extrasBundle.containsKey("Fleet") == true) {
						fleet = extrasBundle.getString("Fleet");
					}
					String jobID = "";
					if (extrasBundle.containsKey("JobID") == true) {
						jobID = extrasBundle.getString("JobID");
					}
					String callNo = "";
					if (extrasBundle.containsKey("CallNo") == true) {
						callNo = extrasBundle.getString("CallNo");
					}

					String appointDT = "";
					if (extrasBundle.containsKey("AppointDT") == true) {
						appointDT = extrasBundle.getString("AppointDT");
					}

					showScoreForm(fleet,
							callNo, jobID, appointDT, -1);
				}

			}
		});
	}

	/**
	 * Turns record text into LocusPoints, filters them into a drawable path, and places the
	 * pickup, destination and car markers. When the path has two or more points it also adds the
	 * polyline and a seek bar that steps the car marker along the path.
	 */
	@SuppressLint("NewApi")
	private void drawLocus(ArrayList<String> list) {
		for (String str : list) {
			String Lon = "";
			String Lat = "";
			String LastUpdateTime = "";
			String PickupTime = "";

			String[] addrFiledAry = str.split("\\|");
			// Fields are `|`-separated key`value pairs; unknown keys and fields without a backtick
			// are ignored.
			for (String filedStr : addrFiledAry) {
				String[] fieldAry = filedStr.split("\\`");
				if (fieldAry.length >= 2) {
					String Key = fieldAry[0];
					String Value = fieldAry[1];

					if (Key.equals("Lon")) {
						Lon = Value;
					} else if (Key.equals("Lat")) {
						Lat = Value;
					} else if (Key.equals("LastUpdateTime")) {
						LastUpdateTime = Value;
					} else if (Key.equals("PickupTime")) {
						PickupTime = Value;
					}
				}
			}

			// A record lacking Lat or Lon adds no point; parseDouble throws on non-numeric text.
			if (Lat.equals("") == false && Lon.equals("") == false) {
				double _Lat = Double.parseDouble(Lat);
				double _Lon = Double.parseDouble(Lon);

				LatLng latlng = new LatLng(_Lat, _Lon);
				locusPoints.add(new LocusPoint(latlng,
						LastUpdateTime, PickupTime));
			}
		}

		// Replaces the listener set in onMapReady with one that does the same zoom saving.
		googleMap.setOnCameraMoveListener(new OnCameraMoveListener() {

			@Override
			public void onCameraMove() {
				SharedPreferences pref = getSharedPreferences("GoogleMap",
						Context.MODE_PRIVATE);
				Editor editor = pref.edit();
				float zoom = googleMap.getCameraPosition().zoom;
				editor.putFloat("zoom", zoom);
				editor.commit();
			}
		});

		if (locusPoints.size() > 0) {

			final List<LatLng> listLatLng = new ArrayList<LatLng>();
			final List<String> listTimeInterval = new ArrayList<String>();

			// Points with a zero latitude or longitude are dropped, as is a point equal to the one
			// just kept; only neighbours are compared, so A,A,B,A becomes A,B,A.
			for (LocusPoint locus : locusPoints) {
				LatLng latlng = locus.getLatLng();
				String timeInterval = locus.getTimeText();
				double _Lat = latlng.latitude;
				double _Lon = latlng.longitude;

				boolean success = true;
				if (_Lat == 0 || _Lon == 0) {
					success = false;
				}

				if (listLatLng.size() > 0 && success == true) {
					LatLng last = listLatLng.get(listLatLng.size() - 1);

					if (latlng.latitude == last.latitude
							&& latlng.longitude == last.longitude) {
						success = false;
					}
				}

				if (success == true) {
					listLatLng.add(locus.getLatLng());
					listTimeInterval.add(timeInterval);
				}
			}

			if (listLatLng.size() > 0) {
				NetworkService.logError("listLatLng",
						String.valueOf(listLatLng.size()));

				// The pickup marker from the extras is swapped for one at the first route point.
				if (pickupMarker != null) {
					pickupMarker.remove();
					pickupMarker = null;
				}

				LatLng latlng = listLatLng.get(0);
				double _Lat = latlng.latitude;
				double _Lon = latlng.longitude;

				LatLng pickupLatLng = new LatLng(_Lat, _Lon);
				MarkerOptions markerOption = new MarkerOptions()
						.position(pickupLatLng);
				markerOption.draggable(false);
				markerOption
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pickup));
				pickupMarker = googleMap.addMarker(markerOption);

				// With a single point the car marker is not placed and the camera stays where
				// onMapReady put it.
				if (listLatLng.size() > 1) {
					updateCarMarker(pickupLatLng);
					cameraTarget = latlng;
				}

				// The destination marker goes on the last point, which is the same spot as pickup
				// when only one point survived.
				latlng = listLatLng.get(listLatLng.size() - 1);
				_Lat = latlng.latitude;
				_Lon = latlng.longitude;

				LatLng destLatLng = new LatLng(_Lat, _Lon);
				MarkerOptions markerOption2 = new MarkerOptions()
						.position(destLatLng);
				markerOption2.draggable(false);
				markerOption2
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dest));
				googleMap.addMarker(markerOption2);

				// Shows the first point's time text, matching seek position 1.
				timeIntervalText.setText(listTimeInterval.get(0));
				timeIntervalText.setSelected(true);
			}

			if (listLatLng.size() > 1) {
				seekbarLayout.setVisibility(View.VISIBLE);

				PolylineOptions mPolylineOptions = new PolylineOptions();
				for (LatLng latLng : listLatLng) {
					mPolylineOptions.add(new LatLng(latLng.latitude,
							latLng.longitude));
				}

				mPolylineOptions.color(ContextCompat.getColor(context,
						R.color.CYAN));

				googleMap.addPolyline(mPolylineOptions);

				// Max is n-1 so progress indexes listLatLng directly while the label counts from
				// 1: for 5 points max is 4, the label starts "1/5" and progress 2 shows "3/5".
				final int count = listLatLng.size() - 1;
				locusSeekBar.setMax(count);
				locusSeekBar.setVisibility(View.VISIBLE);

				seekPositionText.setText("1/" + String.valueOf(count + 1));
				seekPositionText.setVisibility(View.VISIBLE);

				locusSeekBar
						.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {

								// Guards the index even though progress never exceeds max.
								if (listLatLng.size() > progress) {
									LatLng latlng = listLatLng.get(progress);
									String timeInterval = listTimeInterval
											.get(progress);
									timeIntervalText.setText(timeInterval);
									updateCarMarker(latlng);
									seekPositionText
											.setText(String.valueOf(progress + 1)
													+ "/"
													+ String.valueOf(count + 1));
								}
							}
						});
			}
		}
	}

	/**
	 * Wraps a SQL identifier in double quotes and doubles any quote inside it, so a"b becomes
	 * "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Does nothing before the map is ready. On the first call the camera jumps to the point; every
	 * call then animates to it at the saved zoom. The previous car marker is removed first, so at
	 * most one car marker exists.
	 */
	private void updateCarMarker(LatLng latlng) {
		if (googleMap != null) {
			if (cameraInitialized == false) {
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(latlng));
				cameraInitialized = true;
			}

			if (carMarker != null) {
				carMarker.remove();
				carMarker = null;
			}

			SharedPreferences pref = getSharedPreferences("GoogleMap", 0);
			float zoom = pref.getFloat("zoom", 15f);
			CameraPosition.Builder builder = new CameraPosition.Builder();
			builder.target(latlng);
			builder.zoom(zoom);
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(builder
					.build()));

			MarkerOptions markerOption = new MarkerOptions().position(latlng);
			markerOption.draggable(false);
			markerOption
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car));
			carMarker = googleMap.addMarker(markerOption);
		}
	}

	/**
	 * Fills the detail views from a Bundle of String values. Empty values are skipped, and the
	 * pickup address is built from its parts. The score, comment, delete and blacklist controls
	 * are set up here, and a status containing the cancel marker hides scoring.
	 */
	private void bindJobDetails(Bundle map) {
		String carNo = "";
		String status = "";
		String appointDT = "";
		String pCounty = "";
		String pTown = "";
		String pStreet = "";
		String sectionNumber = "";
		String lane = "";
		String alley = "";
		String number = "";
		String addrMemo = "";
		String passengerComment = "";
		String score = "";
		String destAddress = "";

		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();

			String value = map.getString(key);
			// getString returns null for a non-String extra, so every extra read here is expected
			// to be a String.
			if (value.equals("") == false) {
				if (key.equals("CallNo")) {
				} else if (key.equals("VehicleID")) {
					carNo = value;
				} else if (key.equals("Fleet")) {

				} else if (key.equals("CurrStatus")) {
					status = value;
				} else if (key.equals("AppointDT")) {
					appointDT = value;
				} else if (key.equals("PickupTime")) {

				} else if (key.equals("County")) {
					pCounty = value;
				} else if (key.equals("Town")) {
					pTown = value;
				} else if (key.equals("Street")) {
					pStreet = value;
				} else if (key.equals("PSection")) {
					// Unit suffixes are added only when a part is present, so missing parts leave
					// no stray suffix: County A, Town B and Lane 3 give "AB3巷".
					sectionNumber = value + "段";
				} else if (key.equals("Lane")) {
					lane = value + "巷";
				} else if (key.equals("Alley")) {
					alley = value + "弄";
				} else if (key.equals("RoadNo")) {
					number = value + "號";
				} else if (key.equals("AddrMemo")) {
					addrMemo = "(" + value + ")";
				} else if (key.equals("PassengerComment")) {
					passengerComment = value;
				} else if (key.equals("Score")) {
					score = value;
				} else if (key.equals("DestAddr")) {
					destAddress = value;
				}
			}
		}

		String pickupAddress = "";
		pickupAddress += pCounty;
		pickupAddress += pTown;
		pickupAddress += pStreet;
		pickupAddress += sectionNumber;
		pickupAddress += lane;
		pickupAddress += alley;
		pickupAddress += number;
		pickupAddress += addrMemo;

		TextView dateTime = (TextView) findViewById(R.id.txtHistoryLocusDT);
		TextView pickupAddressText = (TextView) findViewById(R.id.txtPickupAddress);
		TextView destAddressText = (TextView) findViewById(R.id.txtDestAddress);
		TextView vehicleID = (TextView) findViewById(R.id.txtHistoryLocusVehicleID);
		TextView scoreText = (TextView) findViewById(R.id.txtHistoryLocusScore);
		RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBarHistoryLocusScore);
		TextView pnrComment = (TextView) findViewById(R.id.txtHistoryLocusPnrComment);

		if (status.equals("") == false && showStatus == true) {
			appointDT += "  " + status;
		}

		dateTime.setText(appointDT);
		pickupAddressText.setText(pickupAddress);
		destAddressText.setText(destAddress);
		pickupAddressText.setSingleLine(true);
		destAddressText.setSingleLine(true);
		vehicleID.setText(carNo);

		// API 23 and up use the theme-aware getColorStateList; older versions use the
		// single-argument overload.
		ColorStateList csl = null;
		if (Build.VERSION.SDK_INT >= 23) {
			csl = getResources().getColorStateList(R.color.black, context.getTheme());
		} else {
			csl = getResources().getColorStateList(R.color.black);
		}

		pickupAddressText.setTextColor(csl);
		destAddressText.setTextColor(csl);
		vehicleID.setTextColor(csl);

		pnrComment.setMaxLines(2);

		// A saved score is shown as a decimal with the rating bar; without one the rating bar is
		// hidden and tapping the score text opens the score form instead.
		if (score.equals("") == false) {
			scoreText.setTextColor(csl);
			scoreText.setText(String.valueOf(Double.parseDouble(score)));
			ratingBar.setRating(Integer.parseInt(score));
			ratingBar.setVisibility(View.VISIBLE);
		} else {
			ratingBar.setVisibility(View.GONE);
			scoreText.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					new ClickLogTask(v).start();

					String fleet = "";
					if (extrasBundle.containsKey("Fleet") == true) {
						fleet = extrasBundle.getString("Fleet");
					}
					String jobID = "";
					if (extrasBundle.containsKey("JobID") == true) {
						jobID = extrasBundle.getString("JobID");
					}

					String callNo = "";
					if (extrasBundle.containsKey("CallNo") == true) {
						callNo = extrasBundle.getString("CallNo");
					}

					String appointDT = "";
					if (extrasBundle.containsKey("AppointDT") == true) {
						appointDT = extrasBundle.getString("AppointDT");
					}

					showScoreForm(fleet,
							callNo, jobID, appointDT, -1);
				}
			});
		}

		if (passengerComment.equals("") == true) {
			pnrComment.setVisibility(View.GONE);
		} else {
			pnrComment.setText(passengerComment);
		}

		// Runs after the score setup, so for a status containing the cancel marker it overrides
		// it: scoring is removed and hidden, and the date line shows only the status.
		if (status.indexOf("取消") != -1) {
			scoreText.setTextColor(ContextCompat
					.getColor(context, R.color.colorAccent));
			scoreText.setText("無法評價(" + status + ")");
			scoreText.setOnClickListener(null);
			ratingBar.setVisibility(View.GONE);
			scoreText.setVisibility(View.GONE);

			dateTime.setText(status);
		}

		// Deletion is confirmed first; the RemoveHistoryLocus reply is then handled in
		// handleResponse, which deletes the local row and closes the screen.
		deleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new ClickLogTask(v).start();

				showDialog(R.drawable.icon_notice,
						"確定刪除此紀錄?", "", "取消",
						"刪除", null, new ConfirmClickListener() {
							public void onClick(View v) {
								super.onClick(v);

								String jobID = "";
								if (extrasBundle.containsKey("JobID") == true) {
									jobID = extrasBundle.getString("JobID");
								}

								if (jobID.equals("") == false) {
									String action = "%Act=RemoveHistoryLocus"
											+ "^" + "JobID=" + jobID;
									action += "$";
									new RequestThread(context, action, "請稍後",
											"正在刪除軌跡。").start();
								}
							}
						});
			}
		});

		// Builds a fresh blacklist dialog on each tap; the dialog field holds it so the Add and
		// Back buttons can dismiss it.
		addBlackTaxiButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new ClickLogTask(v).start();

				LayoutInflater inflater = LayoutInflater.from(context);
				View actView = inflater.inflate(
						R.layout.add_blacktaxi_layout, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(actView);

				final Button btnAdd = (Button) actView
						.findViewById(R.id.btnBlackTaxiAdd);
				final Button btnBack = (Button) actView
						.findViewById(R.id.btnBlackTaxiBack);

				final EditText reasonEdit = (EditText) actView
						.findViewById(R.id.editReasonType);
				reasonEdit.addTextChangedListener(new AddrMemoWatcher(context,
						reasonEdit));

				btnAdd.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						new ClickLogTask(v).start();

						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}

						// The reason is trimmed and, like Fleet, CallNo and VehicleID,
						// concatenated into the request as is:
						// "%Act=SetMyBlackList^Fleet=F^CallNo=C^VehicleID=V^ReasonType=R$".
						String reasonType = reasonEdit.getText().toString()
								.trim();
						String fleet = "";
						if (extrasBundle.containsKey("Fleet") == true) {
							fleet = extrasBundle.getString("Fleet");
						}
						String callNo = "";
						if (extrasBundle.containsKey("CallNo") == true) {
							callNo = extrasBundle.getString("CallNo");
						}

						String vehicleID = "";
						if (extrasBundle.containsKey("VehicleID") == true) {
							vehicleID = extrasBundle.getString("VehicleID");
						}

						String action = "%Act=SetMyBlackList"
								+ "^" + "Fleet=" + fleet 
								+ "^" + "CallNo=" + callNo
								+ "^" + "VehicleID=" + vehicleID
								+ "^" + "ReasonType=" + reasonType;
						action += "$";

						new RequestThread(context, action, "請稍後",
								"正在新增黑名單。").start();
					}
				});

				btnBack.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						new ClickLogTask(v).start();

						if (dialog != null) {
							dialog.dismiss();
							dialog = null;
						}
					}
				});

				// Any dialog still open from an earlier tap is dismissed so only one is ever
				// tracked.
				if (dialog != null) {
					dialog.dismiss();
					dialog = null;
				}

				// show() both displays the dialog and returns it, so the field refers to the
				// visible dialog.
				dialog = builder.show();
			}
		});

	}

}
