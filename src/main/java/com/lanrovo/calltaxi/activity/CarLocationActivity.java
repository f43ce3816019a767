/*
 * Shows where the taxi for one booked job is on a map, refreshes it from polled server replies,
 * and lets the passenger cancel the job. onCreate reads the job id from the intent, starts a
 * JobPollingTask and registers a receiver for the package's ReachDst broadcast, while onMapReady
 * stores the map and sets it up. handleResponse splits a reply into packets and decodes their
 * key=value fields; for CarLocation it hands the first job row to showCarLocation on the UI
 * thread. showCarLocation redraws the markers and line, writes the status into the local
 * CallHistory table and fills the detail views. The polling task, the map and the markers are
 * fields shared by these callbacks; the task is stopped when the job list comes back empty, when a
 * cancel succeeds, or in onDestroy.
 */
package com.lanrovo.calltaxi.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.database.DatabaseHelper;
import com.lanrovo.calltaxi.f.JobPollingTask;
import com.lanrovo.calltaxi.service.NetworkService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CarLocationActivity extends BaseActivity implements OnMapReadyCallback {

	TextView appointDTView = null;
	TextView pickupAddressView = null;
	TextView destAddressView = null;
	View locationLayout = null;
	TextView vehicleIdView = null;
	TextView carBrandView = null;
	LinearLayout needTimeLayout = null;
	TextView needTimeView = null;
	TextView statusView = null;
	TextView fleetTitleView = null;
	TextView fleetView = null;
	TextView carNoView = null;
	TextView cancelView = null;
	
	Bundle extras = null;
	/**
	 * Stays empty unless the intent carries JobID; the ReachDst receiver ignores broadcasts while
	 * it is empty.
	 */
	String jobId = "";
	
	/**
	 * Reset from NetworkService.pnrPhone on every showCarLocation call and appended to
	 * "CallHistory" to name the per-phone history table.
	 */
	String historyTableSuffix = "";
	
	/**
	 * Initial camera target chosen in onMapReady; later camera moves follow the car instead.
	 */
	LatLng myLatLng = null;

	/**
	 * Replaced in onCreate; set back to null wherever polling is stopped, so a null value means no
	 * poll is running.
	 */
	JobPollingTask pollingTask = null;
	
	/**
	 * Null until onMapReady runs; showCarLocation returns at once while it is null.
	 */
	private GoogleMap map = null;

	/**
	 * These overlays are tracked so clearMarkers can remove them before each redraw; targetMarker
	 * is only ever cleared here.
	 */
	Marker pickupMarker = null;
	Marker targetMarker = null;
	Marker carMarker = null;

	Polyline routeLine = null;
	
	/**
	 * Closes this screen when a ReachDst broadcast names the same JobID; broadcasts without extras
	 * or without JobID are ignored.
	 */
	private BroadcastReceiver reachDstReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(getPackageName() + ".ReachDst")) {
				Bundle b = intent.getExtras();
				if(b == null || !b.containsKey("JobID")) return;
				
				if(jobId.length() > 0 && jobId.equals(b.getString("JobID"))) {
					finish();
				}
			}
		}
	};
	
	/**
	 * Draws one job row from a CarLocation reply: pickup and car markers, a line between them,
	 * camera on the car, and the detail views, then wires the cancel action for the current
	 * status.
	 */
	private void showCarLocation(Bundle b) {
		if(map == null) return; // the map is not ready yet: the next poll shows the car
		// Runs before the CurrStatus check, so a row without a status leaves the map empty and the
		// views unchanged.
		clearMarkers();
		
		if(b == null || !b.containsKey("CurrStatus")) return;
		String currStatus = b.getString("CurrStatus");
		
		
		String fleet = "";
		String callNo = "";
		String newJobId = "";
		String vehicleId = "";
		String expectMins = "";
		String currentDistance = "";
		String carBrand = "";
		String carModel = "";
		String appointDT = "";
		String destAddress = "";
		
		String combineAddress = "";
		
		// Coordinates stay 0 when their key is missing or empty, which puts that marker at
		// latitude 0, longitude 0.
		double Lon = 0;
		double Lat =0;
		double CurrentLon = 0;
		double CurrentLat = 0;
		// Every key is read as a string, and empty values are skipped so the defaults above stay
		// in place.
		for(String key : b.keySet()) {
			String value = b.getString(key);
			if(!value.equals("")) {
				if(key.equals("Lon"))
					Lon = Double.parseDouble(value);
				if(key.equals("Lat"))
					Lat = Double.parseDouble(value);
				if(key.equals("CurrentLon"))
					CurrentLon = Double.parseDouble(value);
				if(key.equals("CurrentLat"))
					CurrentLat = Double.parseDouble(value);
				if(key.equals("Fleet"))
					fleet = value;
				if(key.equals("CallNo"))
					callNo = value;
				if(key.equals("JobID"))
					newJobId = value;
				if(key.equals("VehicleID"))
					vehicleId = value;
				if(key.equals("ExpectMins"))
					expectMins = value;
				if(key.equals("CurrentDistance"))
					currentDistance = value;
				if(key.equals("CarBrand"))
					carBrand = value;
				if(key.equals("CarModel"))
					carModel = value;
				if(key.equals("CombineAddress"))
					combineAddress = value;
				if(key.equals("Destination"))
					destAddress = value;
				if(key.equals("AppointDT"))
					appointDT = value;
			}
		}
		
		// The local lookup runs only when a phone is known; a stored DestAddr then replaces the
		// Destination value sent by the server.
		if(!NetworkService.pnrPhone.equals("")) {
			String tableName = "CallHistory" + NetworkService.pnrPhone;
			
			// sqlEscapeString quotes the job id; with AppointDT DESC, only the newest matching row
			// is used below.
			String sql = "SELECT * FROM " + tableName + " WHERE JobID = " + DatabaseUtils.sqlEscapeString(newJobId) + " ORDER BY AppointDT DESC";
			
			List<Bundle> fetchedList = new ArrayList<Bundle>();
			Cursor c = DatabaseHelper.query(context, sql);
			
	        Integer rowCount = c.getCount();
	
	        c.moveToFirst();
	        // moveToNext past the last row sets the position equal to the count, which ends the
	        // loop.
	        while(c.getPosition() != rowCount)
	        {
			    Bundle mapRow = new Bundle();
	            for (int columnNumber = 0; columnNumber < c.getColumnCount(); columnNumber++)
	            {
	                String column = c.getColumnName(columnNumber);
	                
	            	String value = "";
	            	switch(c.getType(columnNumber)) 
	            	{
					case Cursor.FIELD_TYPE_NULL:
						// Skips putString, so NULL columns are simply missing from the row bundle.
						continue;
					case Cursor.FIELD_TYPE_STRING:
		            	value = String.valueOf(c.getString(columnNumber));
						break;
					case Cursor.FIELD_TYPE_INTEGER:
		            	value = String.valueOf(c.getInt(columnNumber));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
		            	value = String.valueOf(c.getFloat(columnNumber));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						try {
							// Blob bytes are decoded with the platform default charset; if that
							// fails, getString is tried instead.
							byte[] bytes = c.getBlob(c.getColumnIndex(column));
							String charsetName = Charset.defaultCharset().displayName();
							value = new String(bytes, charsetName);
						} catch(Exception ex) {
		            		value = String.valueOf(c.getString(columnNumber));
						}
						break;
					default:
		            	value = String.valueOf(c.getString(columnNumber));
			    		break;
	            	}
	                mapRow.putString(column, value);
	            }
	            fetchedList.add(mapRow);
	            c.moveToNext();
	        }
	        c.close();	
	        // Closed right after reading, because the update below opens its own connection
	        // through execute.
	        DatabaseHelper.close();
	        if(fetchedList.size() > 0) {
		        Bundle bundle = fetchedList.get(0);
		        if(bundle.containsKey("DestAddr")) {
					destAddress = bundle.getString("DestAddr");
		        }
	        }
		}

		pickupAddressView.setText(combineAddress);
		destAddressView.setText(destAddress);
		
		historyTableSuffix = NetworkService.pnrPhone;
		String tableName = "CallHistory" + historyTableSuffix;
		// Keeps the stored row's CurrStatus in step with the latest status the server reports for
		// this job.
		String sql = "UPDATE " + tableName + " SET CurrStatus = " + DatabaseUtils.sqlEscapeString(currStatus) + "WHERE JobID=" + DatabaseUtils.sqlEscapeString(newJobId);
		DatabaseHelper.execute(context, sql);
		
		DatabaseHelper.close();
		
		float[] results = new float[1];
		Location.distanceBetween(Lat, Lon, CurrentLat, CurrentLon, results);

		// Pickup comes from Lat/Lon and the car from CurrentLat/CurrentLon; the two form a
		// straight cyan line that is removed again once the car has arrived or is carrying the
		// passenger.
		final LatLng pickupLatLng = new LatLng(Lat, Lon);
		final LatLng carLatLng = new LatLng(CurrentLat, CurrentLon);

		ArrayList<LatLng> points = new ArrayList<LatLng>();
		points.add(pickupLatLng);
		points.add(carLatLng);

		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(ContextCompat.getColor(context, R.color.CYAN));
		for (LatLng point : points) {
			polylineOptions.add(point);
		}

		routeLine = this.map.addPolyline(polylineOptions);

		MarkerOptions markerOptions = new MarkerOptions().position(pickupLatLng);
		markerOptions.draggable(false);
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location));
		// A centre anchor puts the middle of the icon, not its bottom edge, on the coordinate.
		markerOptions.anchor(0.5f, 0.5f);
		pickupMarker = this.map.addMarker(markerOptions);

		// Copied into a final local so the cancel listeners below can send this job's id.
		final String finalNewJobId = newJobId;
		
		String msg = fleet + "    司機:" + callNo + vehicleId;
		msg += "\r\n狀態:" + currStatus;
		msg += "\r\n所需時間:大約" + expectMins;
		msg += "\r\n距離:" + currentDistance;
		
		markerOptions = new MarkerOptions().position(carLatLng);
		// showFleet 0 titles the car with its vehicle id; any other value uses fleet and call
		// number, e.g. fleet "A" and call number "12" give "A 12".
		if (NetworkService.showFleet == 0) {
			markerOptions.title(vehicleId);
		} else {
			markerOptions.title(fleet + " " + callNo);
		}
		markerOptions.draggable(false);
		
		// once the car has arrived or picked up the passenger, the pickup marker is no longer needed
		if(currStatus.indexOf("到達") != -1 || currStatus.indexOf("載客") != -1) {
			if(pickupMarker != null) {
				pickupMarker.remove();
				pickupMarker = null;
			}
		}
		
		Location myCarLocation = new Location("service Provider");
		myCarLocation.setLatitude(carLatLng.latitude);
		myCarLocation.setLongitude(carLatLng.longitude);

		Location myPickupLocation = new Location("service Provider");
		myPickupLocation.setLatitude(pickupLatLng.latitude);
		myPickupLocation.setLongitude(pickupLatLng.longitude);
		
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_car));
		markerOptions.anchor(0.5f, 0.5f);
		carMarker = this.map.addMarker(markerOptions);
		// Opens the title bubble at once, without waiting for a tap on the marker.
		carMarker.showInfoWindow();

		SharedPreferences prefs = this.getSharedPreferences("GoogleMap", Context.MODE_PRIVATE);
		// The zoom saved by the camera-move listener is reused, so each poll recentres on the car
		// without resetting the user's zoom; 15 is used before anything is saved.
		float savedZoom = prefs.getFloat("zoom", 15);
	    CameraPosition.Builder builder = new CameraPosition.Builder();
	    builder.target(carLatLng);
	    builder.zoom(savedZoom);
	    this.map.animateCamera(CameraUpdateFactory.newCameraPosition(builder.build()));

		appointDTView.setText(appointDT);
		vehicleIdView.setText(vehicleId);
		String txt = carBrand + " " + carModel;
		carBrandView.setText(txt.trim());
		// Values that start with "0" or already start with "約" are left as they are, and anything
		// else gets the prefix: "5" becomes "約5" and "約5" stays the same.
		if(expectMins.startsWith("0")
				|| expectMins.startsWith("約")) {
			
		} else {
			expectMins = "約" + expectMins;
		}
		needTimeView.setText(expectMins);
		statusView.setText(currStatus);
		fleetView.setText(fleet);
		carNoView.setText(callNo);

		needTimeLayout.setVisibility(View.VISIBLE);
		locationLayout.setVisibility(View.VISIBLE);
		
		// Arrived or passenger on board: the time panel and the route line go away. Cancel is
		// offered only for arrival, because handleResponse hid cancelView before calling this
		// method.
		if (currStatus.indexOf("到達") != -1 || currStatus.indexOf("載客") != -1) {
			needTimeLayout.setVisibility(View.GONE);
			routeLine.remove();
			
			if(currStatus.indexOf("到達") != -1) {
				cancelView.setVisibility(View.VISIBLE);
				cancelView.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View v) {
					  new ClickLogTask(v).start();
					  
					  showDialog(R.drawable.icon_cancel, "確定取消叫車?"
		  					, "", "確定取消", "繼續等待", new ConfirmClickListener() {
						    @Override
						    public void onClick(View v) {
						    	super.onClick(v);
						    	
								// The request is a single field string, e.g. job 88 gives
								// "%Act=JobCancel^JobID=88$"; the JobCancel branch of
								// handleResponse reads the server's answer.
								String sendXML = "%Act=JobCancel^JobID=" + finalNewJobId + "$";
								CarLocationActivity.this.new SendRequestTask(CarLocationActivity.this.context, sendXML, "請稍後", "訂單取消中...").start();
							}
		  				}, null);
				  }
				});
			}	
		} else {
			// Any other status, such as a car still on its way, always offers cancel.
			cancelView.setVisibility(View.VISIBLE);
			cancelView.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  new ClickLogTask(v).start();
				  
				  showDialog(R.drawable.icon_cancel, "確定取消叫車?"
	  					, "", "確定取消", "繼續等待", new ConfirmClickListener() {
					    @Override
					    public void onClick(View v) {
					    	super.onClick(v);
					    	
							String sendXML = "%Act=JobCancel^JobID=" + finalNewJobId + "$";
							CarLocationActivity.this.new SendRequestTask(CarLocationActivity.this.context, sendXML, "請稍後", "訂單取消中...").start();
						}
	  				}, null);
			  }
			});
		}
	}
	
	/**
	 * Removes the tracked overlays and then clears anything else on the map. It needs a non-null
	 * map, which showCarLocation checks before calling it.
	 */
	private void clearMarkers() {
		if (pickupMarker != null) {
			pickupMarker.remove();
			pickupMarker = null;
		}
		if (targetMarker != null) {
			targetMarker.remove();
			targetMarker = null;
		}
		if(carMarker != null) {
			carMarker.remove();
			carMarker = null;
		}
		if (routeLine != null) {
			routeLine.remove();
			routeLine = null;
		}
		this.map.clear();
	}
	
	@Override
	public Bundle handleResponse(String data, String actKey, String request, boolean isEncrypt) {
		NetworkService.logError("ActKey", actKey);
		Bundle b = new Bundle();
		try
		{
			String readStr = "";
			
			List<Bundle> fetchedList = new ArrayList<Bundle>();
			
			String rows = "";
			String resultDesc = "";
			
			// packetEnd and packetStart come from the base class; replaceAll treats packetStart as
			// a regular expression.
			String[] items = data.split(packetEnd);
			int length = items.length;
			
			String act = "";
			String result = "";
			for(int i = 0; i < length; i++) {
				String item = items[i];
				
				// Checked at the top of the next pass, so parsing stops right after the packet
				// whose Act matched; Result, Reason, Rows and job rows from earlier packets stay
				// in place unless that packet overwrites them.
				if(act.equals(actKey)) {
					break;
				}
				
				readStr = item.replaceAll(packetStart, "");
				readStr = ResponseDecoder.decode(readStr, null);

				NetworkService.logError("Read", readStr);
				
				// Each field is split at its first '=', so a value may itself contain '='; e.g.
				// "Act=CarLocation" gives key Act and value CarLocation, and a field without '='
				// is skipped.
				String[] fields = readStr.split("\\^");
				for(String field : fields) {
					
					int index = field.indexOf("=");
					if(index == -1)  continue;
					
					String[] pairs = new String[2];
					pairs[0] = field.substring(0, index); // Key
					pairs[1] = field.substring(index+1); // Value
					
					if (pairs.length >= 2) {
						String key = pairs[0];
						String value = pairs[1];

						if (key.equals("Act")) {
							act = value;
							continue;
						} else 
						if (key.equals("Result")) {
							// the last Result value decides whether a JobCancel succeeded
							result = value;
							continue;
						} else if (key.equals("Reason")) {
							resultDesc = value;
							continue;
						} else if (key.equals("Fleet")) {
							continue;
						} else if (key.equals("CallNo")) {
							continue;
						} else if(key.equals("VehicleID")) {
							continue;
						} else if(key.equals("JobID")) {
							continue;
						} else if(key.equals("IsReserve")) {
							
							continue;
						} else if (key.equals("Rows")) {
							rows = value;
							continue;
						} else if(key.equals("AppointDT")) {
							continue;
						} else if(key.equals("RspExpectMins")) {
							continue;
						} else if (key.equals("PnrName")) {
							continue;
						} else if (key.equals("PnrTitle")) {
							continue;
						} else if (key.equals("PnrCompany")) {
							continue;
						} else if (key.equals("Email")) {
							continue;
						} else if (key.equals("JobList")) {
							// Rows must come before JobList in the packet, because parseInt on an
							// empty string throws, which ends in the catch with isBreak false.
							if(Integer.parseInt(rows) >= 1) {
								// Rows are split on '*', columns on '|' and key from value on a
								// backtick; e.g. "JobID`7|CurrStatus`x*JobID`8" gives two bundles,
								// and a column without a backtick is dropped.
								String[] mtpRows = value.split("\\*");
								for(String row : mtpRows) {
									Bundle mapRow = new Bundle();
									String[] columns = row.split("\\|");
									for(String column : columns) {
										String[] pair = column.split("\\`");
										if (pair.length >= 2) {
											mapRow.putString(pair[0], pair[1]);
										}
									}
									fetchedList.add(mapRow);
								}
							}
						} else if (key.equals("BlackList")) {
							continue;
						} else if (key.equals("RecordList")) {
							continue;
						} else if(key.equals("Shuttle")) {
							continue;
						} else if(key.equals("ShuttleService")) {
							continue;
						} else if(key.equals("ShuttleSpecialNotice")) {
							continue;
						} else if(key.equals("MTPInfoList")) {
							continue;
						} else if(key.equals("CarColor")) {
							continue;
						} else if(key.equals("CarModel")) {
							continue;
						} else if(key.equals("CarBrand")) {
							continue;
						} else if(key.equals("Driver1PicURL")) {
							continue;
						} else if(key.equals("CarPicURL")) {
							continue;
						} else if(key.equals("License1PicURL")) {
							continue;
						} 
					}
					
				}
			}
			
			if(act.equals(actKey)) {
				// These acts, like the empty branches below, are matched but cause no action;
				// isBreak still becomes true.
				if(act.equals("Dispatch") || act.equals("GetAllMyOrders") || act.equals("AllCarLocation")) {
					
				} else
				if(act.equals("CarLocation")) {
					final List<Bundle> jobs = fetchedList;
					// Views and the map are touched only on the UI thread. Only the first row is
					// shown, and an empty list stops polling and closes the screen.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancelView.setVisibility(View.GONE);
							if (jobs.size() > 0) {
								Bundle mapRow = jobs.get(0);
								showCarLocation(mapRow);
							} else {
								if(pollingTask != null) {
									pollingTask.stopPolling();
									pollingTask = null;
								}
								finish();
							}
						}
					});
				} else
				if(act.equals("ChangePassword")) {
					
				} else
				if(act.equals("ChangePnrData")) {
					
				} else
				if(act.equals("GetPnrData")) {
					
				} else
				if(act.equals("GetMyBlackList")) {
					
				} else
				if(act.equals("SetMyBlackList")) {
					
				} else
				if(act.equals("RemoveMyBlackList")) {
					
				} else
				if(act.equals("GetHistoryLocus")) {
					
				} else
				if(act.equals("RemoveHistoryLocus")) {
					
				} else
				if(act.equals("JobCancel")) {
					// "0" means the cancel was accepted: polling stops and the screen closes once
					// the dialog is confirmed.
					if(result.equals("0")) {
						if(pollingTask != null) {
							pollingTask.stopPolling();
							pollingTask = null;
						}
						// The server's Reason text is used when present, otherwise a default
						// message.
						String msg = resultDesc.equals("")?"車輛取消成功。":resultDesc;
						showDialog(R.drawable.icon_success, "", msg,
								new ConfirmClickListener() {
									@Override
									public void onClick(View v) {
										super.onClick(v);
										finish();
									}
								});
					} else {
						String msg = resultDesc.equals("")?"車輛取消失敗。":resultDesc;
						showMessage(msg);
					}
				} else
				if(act.equals("JobScore")) {
					
				} else {
					// Reached when actKey is an act this screen doesn't list, once a packet with
					// that act has arrived.
					showMessage("網路傳輸異常，請關開網路功能一次後再試。");
				}

				b.putBoolean("isBreak", true);
			} else {
				b.putBoolean("isBreak", false);
			}
			
		} catch (Exception ex) {
			// Any parse or handling error is only logged; isBreak false tells the caller the reply
			// was not handled.
			NetworkService.logError("Ex", ex.getMessage());
			b.putBoolean("isBreak", false);
		}
		return b;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up before the extras are read, because the AppointDT extra is written
		// straight into appointDTView.
		setContentView(R.layout.activity_carlocation);
		initToolbar();
		
		appointDTView = (TextView) findViewById(R.id.txtCarLocationAppointDT);
		pickupAddressView = (TextView) findViewById(R.id.txtPickupAddress);
		destAddressView = (TextView) findViewById(R.id.txtDestAddress);
		locationLayout = findViewById(R.id.carLocationLinearLayout);
		vehicleIdView = (TextView) findViewById(R.id.txtCarVehicleID);
		carBrandView = (TextView) findViewById(R.id.txtCarBrand);
		needTimeLayout = (LinearLayout) findViewById(R.id.carLocationNeedTimeLinearLayout);
		needTimeView = (TextView) findViewById(R.id.txtCarNeedTime);
		statusView = (TextView) findViewById(R.id.txtCarStatus);
		cancelView = (TextView) findViewById(R.id.txtCarCancel);
		fleetTitleView = (TextView) findViewById(R.id.txtCarFleetTitle);
		fleetView = (TextView) findViewById(R.id.txtCarFleet);
		carNoView = (TextView) findViewById(R.id.txtCarNo);
		SupportMapFragment mapFragment = 
				(SupportMapFragment) 
								getSupportFragmentManager().findFragmentById(R.id.map);
		// onMapReady arrives later; until then showCarLocation returns at once, so early poll
		// results don't reach the map.
		mapFragment.getMapAsync(this);
		
		extras = getIntent().getExtras();
		if(extras != null) {
			if(extras.containsKey("JobID")) {
				jobId = extras.getString("JobID");
			}
			if(extras.containsKey("AppointDT")) {
				String appointDT = extras.getString("AppointDT");
				appointDTView.setText(appointDT);
			}
		} else {
			finish();
		}

		// Only the value 1 shows the fleet column; the marker title above tests showFleet against
		// 0 instead.
		if(NetworkService.showFleet == 1) {
			fleetTitleView.setText("車隊 / 隊編");
			fleetView.setVisibility(View.VISIBLE);
		} else {
			fleetTitleView.setText("隊編");
			fleetView.setVisibility(View.GONE);
		}
		
		pickupAddressView.setText("");
		destAddressView.setText("");

		// On a new instance the field is still null; the check stops any earlier task before a new
		// one is created for this job id.
		if(pollingTask != null) {
			pollingTask.stopPolling();
			pollingTask = null;
		}
		pollingTask = new JobPollingTask(this, jobId);
		pollingTask.start();
		
		IntentFilter intentFilter = new IntentFilter();
	   	// The same action string is checked in onReceive; the receiver is unregistered in
	   	// onDestroy.
	   	intentFilter.addAction(getPackageName() + ".ReachDst");
	   	registerReceiver(reachDstReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		// Polling stops before teardown. unregisterReceiver throws IllegalArgumentException for a
		// receiver that isn't registered, hence the empty catch.
		if(pollingTask != null) {
			pollingTask.stopPolling();
			pollingTask = null;
		}
		try {
			if (reachDstReceiver != null) unregisterReceiver(reachDstReceiver);
		} catch (Exception ex) {}
		super.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		NetworkService.logError("onMapReady", "start");
		this.map = googleMap;

		SharedPreferences prefs = this.getSharedPreferences("GoogleMap", Context.MODE_PRIVATE);
		float savedZoom = prefs.getFloat("zoom", 15);
		
		myLatLng = new LatLng(25.041568, 121.544030);
		Location myLoc = getLastLocation();
		if (myLoc != null) {
			myLatLng = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
		}

		this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, savedZoom));
		
		this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		
		UiSettings mapUiSettings = this.map.getUiSettings();
		mapUiSettings.setCompassEnabled(true);
		// Rotation and tilt are off, so the map stays north-up and flat; scroll, pinch zoom and
		// zoom buttons stay available.
		mapUiSettings.setRotateGesturesEnabled(false);
		mapUiSettings.setTiltGesturesEnabled(false);
		mapUiSettings.setScrollGesturesEnabled(true);
		mapUiSettings.setZoomGesturesEnabled(true);
		mapUiSettings.setMyLocationButtonEnabled(false);
		mapUiSettings.setZoomControlsEnabled(true);
		mapUiSettings.setMapToolbarEnabled(false);
		
		this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning false keeps the default marker-tap behaviour of centring on the marker
				// and showing its info window.
				return false;
			}
		});
		
		this.map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int arg0) {
			}
		});
		
		this.map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
			@Override
			public void onCameraMove() {
				// Every camera move, including the animation toward the car, commits the current
				// zoom at once; showCarLocation and onMapReady read it back.
				SharedPreferences prefs = getSharedPreferences("GoogleMap", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putFloat("zoom", map.getCameraPosition().zoom);
				editor.commit();
			}
		});
	}
}
