/*
 * Builds the screen where the user stores default booking settings (screen mode, car type,
 * services, payment methods and fleet) in the "SystemSetup" preferences. onCreate runs bindViews,
 * then loadCarPictures, then refreshServices, and that order matters: bindViews reads the saved
 * values and sets serviceText, loadCarPictures uses savedCarType to pick selectedCarType, and
 * refreshServices trims serviceText to the services offered for that car type. All option lists
 * come from the static lists in NetworkService, whose records are split on backticks, "|" and
 * commas. The enter button writes every choice back, broadcasts the screen-mode action and closes
 * the screen after a confirmation.
 */
package com.lanrovo.calltaxi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.Wallet;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.ServiceListAdapter;
import com.lanrovo.calltaxi.util.ByteCollector;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.CarPicture;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.FleetInfo;
import com.lanrovo.calltaxi.util.ItemHolder;
import com.lanrovo.calltaxi.util.SelectableItem;
import com.lanrovo.calltaxi.service.NetworkService;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in bindViews registers this
 * activity as the Google API client's failure listener.
 */
public class SystemSetupActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * These two radios start from isScreenModeOpen(); on save openRadio's state is stored as
	 * ScreenMode and picks which broadcast is sent.
	 */
	RadioButton openRadio = null;
	RadioButton closeRadio = null;
	TextView fleetTitle = null;
	TextView carTypeTitle = null;
	TextView noticeText = null;
	TextView carFeeReadText = null;
	
	TextView serviceTitle = null;
	TextView serviceText = null;
	Button serviceSetupButton = null;
	
	LinearLayout memoLayout = null;
	EditText memoEdit = null;
	
	Button enterButton = null;
	
	/**
	 * Distinct payment method names parsed from NetworkService.paymentMethodList; "Android Pay" is
	 * removed again when the wallet app is missing or isReadyToPay rejects it, and the button's
	 * text is filtered against this list both on load and on save.
	 */
	List<String> paymentMethods = new ArrayList<String>();
	TextView paymentTitle = null;
	LinearLayout paymentLayout = null;
	Button paymentButton = null;
	
	/**
	 * Display names for the fleet chooser; when several fleets exist each name carries
	 * fleetSeparator plus the first word of its info, and only the part before the separator is
	 * stored.
	 */
	List<String> fleetNames = new ArrayList<String>();
	LinearLayout fleetLayout = null;
	Button fleetButton = null;
	
	// Android Pay
	private GoogleApiClient apiClient=null;
	
	// Car Types
	LinearLayout carPictureLayout = null;
	
	// Services
	LinearLayout servicePictureLayout = null;
	
	// Saved Settings
	String savedCarType = "";
	/**
	 * Like savedCarType, these are read from the SystemSetup preferences in bindViews;
	 * savedService seeds serviceText and savedDefaultFleet is matched as a prefix against
	 * fleetNames.
	 */
	String savedService = "";
	String savedPaymentMethod = "";
	String savedDefaultFleet = "";
	
	// Car Pictures
	List<CarPicture> carTypeItems = new ArrayList<CarPicture>();
	/**
	 * The car type whose record decides which services may be chosen; set by loadCarPictures and
	 * by selectCarType, and read by refreshServices and the service dialog.
	 */
	public String selectedCarType = "";
	
	// Services
	List<CarPicture> serviceItems = new ArrayList<CarPicture>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_systemsetup);
		
		initToolbar();
		
		// Must run before loadCarPictures and refreshServices, since it loads savedCarType and
		// fills serviceText, which both of them depend on.
		bindViews();
		
		loadCarPictures();
		
		refreshServices();
		
		// The dropdown arrow is shown only when there is more than one choice; paymentMethods and
		// fleetNames are already filled by bindViews at this point, and any error here just leaves
		// the buttons unchanged.
		try {
			Drawable spinnerDrawable = ContextCompat.getDrawable(context, R.drawable.btn_spinner);
			
			if (paymentMethods.size() > 1) {
				paymentButton.setCompoundDrawablesWithIntrinsicBounds(null, null, spinnerDrawable, null);
			} else {
				paymentButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			
			if (fleetNames.size() > 1) {
				fleetButton.setCompoundDrawablesWithIntrinsicBounds(null, null, spinnerDrawable, null);
			} else {
				fleetButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		} catch (Exception ignore) {}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void bindViews() {
		
		openRadio = (RadioButton)findViewById(R.id.rbSystemSetupOpen);
		closeRadio = (RadioButton)findViewById(R.id.rbSystemSetupClose);
		
		// Exactly one of the two radios ends up checked, so the saved ScreenMode is always a
		// definite true or false.
		boolean openMode = isScreenModeOpen();
		
		openRadio.setChecked(openMode);
		closeRadio.setChecked(!openMode);
		
		fleetTitle = (TextView)findViewById(R.id.txtCarConditionFleetTitle);
		paymentTitle = (TextView)findViewById(R.id.txtCarConditionPaymentTitle);
		carTypeTitle = (TextView)findViewById(R.id.txtCarConditionCarTypeTitle);
		noticeText = (TextView)findViewById(R.id.txtCarConditionNotice);
		serviceTitle = (TextView)findViewById(R.id.txtCarConditionServiceTitle);
		
		serviceText = (TextView)findViewById(R.id.txtCarConditionService);
		serviceSetupButton = (Button)findViewById(R.id.btnCarConditionServiceSetup);
		serviceSetupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        
		        // Builds a checkable list from the services listed in field 7 of the record for
		        // the selected car type, pre-checking the names already present in serviceText's
		        // semicolon list.
		        final List<SelectableItem> items = new ArrayList<SelectableItem>();
		        boolean found = false;
		        
		        // With no selected car type nothing is added, which ends in the "no options" toast
		        // below.
		        if (!selectedCarType.equals("")) {

			        for (String p : NetworkService.mtpInfoList) {
			        	
			        	// Each record is split on backticks: field 0 is the car type code and
			        	// field 7 a comma-separated service list; a record with fewer than eight
			        	// fields gives no services.
			        	String[] tt = p.split("\\`");
			        	found = tt[0].equals(selectedCarType);
			        	if (found) {
			        		
			        		for (String s : (tt.length > 7 ? tt[7] : "").split("\\,")) {
			        			if (s.equals("")) continue;
			        			
			        			boolean enabled = false;
			        			
			        			for (String x : serviceText.getText().toString().split(";")) {
			        				if (s.equals(x)) {
			        					enabled = true;
			        					break;
			        				}
			        			}
			        			
			        			SelectableItem i = new SelectableItem(s);
			        			i.setChecked(enabled);
			        			items.add(i);
			        		}
			        	}
			        }
		        }
		        
		        // Both no car type and a car type without services land here, so no empty dialog
		        // is shown.
		        if (items.size() == 0) {
		        	Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        
		        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        
		        LayoutInflater inflater = LayoutInflater.from(context);
		        View viewlayout = inflater.inflate(R.layout.servicelistlayout, null);
		        
		        final ListView view = (ListView)viewlayout.findViewById(R.id.servicelist);
		        
		        builder.setView(viewlayout);
		        builder.setTitle("請選擇服務類型");
		        
		        ServiceListAdapter adapter = new ServiceListAdapter(context, items);
				view.setAdapter(adapter);
				view.setBackgroundColor(Color.WHITE);
				view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// A row click flips the model item and the row's checkbox together, so the
						// OK handler can read the choices from items alone.
						ItemHolder itemHolder = (ItemHolder)view.getTag();
						CheckBox checkBox = itemHolder.getCheckBox();
						SelectableItem i = (SelectableItem)checkBox.getTag();
						boolean checked = !i.isChecked();
						checkBox.setChecked(checked);
						i.setChecked(checked);
					}
				});
				
				builder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    
	                    // Joins the checked names with ";", for example checked A and C give
	                    // "A;C"; with nothing checked the service text becomes empty, which is a
	                    // valid "no service" choice.
	                    String selvalue = "";
	                    
	                    for (SelectableItem i : items) {
	                    	
	                    	String value = i.getName().trim();
	                    	if (i.isChecked() && !value.equals("")) {
	                    		selvalue += i.getName() + ";";
	                    	}
	                    }

	                    if (selvalue.endsWith(";")) {
	                    	selvalue = selvalue.substring(0, selvalue.length() - 1);
	                    }
	                    
	                    serviceText.setText(selvalue);
					}
				});
				
				builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
					}
				});
				
				builder.show();
			}
		});
		
		memoLayout = (LinearLayout)findViewById(R.id.CarConditionMemoLinearLayout);
		memoEdit = (EditText)findViewById(R.id.editCarConditionMemo);
		enterButton = (Button)findViewById(R.id.btnCarConditionEnter);
		
		enterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				new ClickLogTask(v).start();

				// Collects every field and writes them in one editor, so the stored keys are read
				// back by bindViews on the next visit.
				SharedPreferences preferences = getSharedPreferences("SystemSetup", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				
				String carType = "";
				
				// Each CarPicture row is read at slots 0 to 2, and a slot counts as chosen when
				// its view tag is Boolean true; the break only leaves the row, so a checked slot
				// in a later row overrides an earlier one.
				for (CarPicture item : carTypeItems) {
					for (int i = 0; i < 3; i++) {
						View v1 = item.itemViews.get(i);
						Object tag = v1.getTag();
						boolean checked = (tag == null) ? false : (boolean) tag;
						if (checked) {
							carType = item.itemNames[i];
							break;
						}
					}
				}
				
				editor.putString("CarType", carType);
				editor.putString("Service", serviceText.getText().toString());
				
				// The same checked state is both stored and used after the commit to choose
				// between the ON and OFF broadcast.
				boolean lightMode = openRadio.isChecked();
				editor.putBoolean("ScreenMode", openRadio.isChecked());
				
				// Payment Method
				String newPaymentMethod = "";
				// Keeps only the button's semicolon-separated names that are still in
				// paymentMethods, so an "Android Pay" entry dropped after load is not saved.
				String[] itemArray = paymentButton.getText().toString().split(";");
				for (String item : itemArray) {
					
					if (item.equals("")) continue;
					
					if (paymentMethods.contains(item)) {
						
						if (!newPaymentMethod.equals("")) {
							newPaymentMethod += ";";
						}
						
						newPaymentMethod += item;
					}
				}
				editor.putString("PaymentMethod", newPaymentMethod);
				
				// Fleet
				String fleet = fleetButton.getText().toString();
				// Cuts the display name at fleetSeparator, keeping the plain fleet name; bindViews
				// later restores it by prefix match, and an empty name leaves the old DefaultFleet
				// in place.
				if (fleet.indexOf(fleetSeparator) != -1) {
					fleet = fleet.substring(0, fleet.indexOf(fleetSeparator));
				}
				if (!fleet.equals("")) {
					editor.putString("DefaultFleet", fleet);
				}
				
				// commit writes synchronously, so the values are stored before the broadcast goes
				// out and the screen finishes.
				editor.commit();
				
				// Screen mode
				if (lightMode) {
					// The broadcast action follows the radio: ACTION_SCREEN_MODE_ON when openRadio
					// is checked, otherwise ACTION_SCREEN_MODE_OFF.
					Intent intent = new Intent();
	   				intent.setAction(BaseActivity.ACTION_SCREEN_MODE_ON);
	   				sendBroadcast(intent);
				} else {
					Intent intent = new Intent();
   					intent.setAction(BaseActivity.ACTION_SCREEN_MODE_OFF);
   					sendBroadcast(intent);
				}
				
				// The activity is closed only from the dialog's confirm button, after the save has
				// already been committed.
				showDialog(R.drawable.icon_success, "儲存成功", "", new ConfirmClickListener() {
				    @Override
				    public void onClick(View v) {
				        super.onClick(v);

				        finish();
				    }
				});
			}
		});
		
		carFeeReadText = (TextView)findViewById(R.id.txtCarConditionCarFeeRead);

		for (String p : NetworkService.mtpInfoList) {
        	String[] tt = p.split("\\`");
        	if (tt.length <= 9) continue;
        	String ct = tt[0];
        	String fr = tt[9];
        	if (!fr.equals("")) {
        		break;
        	}
        }
		
		carFeeReadText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String msg = "";
				
				// Lists each car type whose record has a non-empty fee text in field 9, as type,
				// text and a blank line; records with ten or fewer fields are skipped.
				for (String p : NetworkService.mtpInfoList) {
					
		        	String[] tt = p.split("\\`");
		        	if (tt.length <= 9) continue;
		        	
		        	String ct = tt[0];
		        	String fr = tt[9];
		        	
		        	if (!fr.equals("")) {
		        		msg += ct + "\n";
		        		msg += fr + "\n";
		        		msg += "\n";
		        	}
		        }
				
				// If no record has fee text, the click does nothing rather than opening an empty
				// dialog.
				if (msg.trim().equals("")) return;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				
    	        LayoutInflater inflater = LayoutInflater.from(context);
    	        View layout = inflater.inflate(R.layout.mtpreadmelayout, null);
    	        
    	        TextView readmeText = (TextView)layout.findViewById(R.id.txtMTPReadme);
    	        
    	        builder.setView(layout);
    	        builder.setTitle("費率說明");
    	        
    	        readmeText.setText(msg.trim());
    	        
    	        builder.setNegativeButton("確定", null);
    	        
    	        builder.show();
			}
		});
		
		paymentLayout = (LinearLayout)findViewById(R.id.paymentmethodConditionLinearLayout);
		paymentButton = (Button)findViewById(R.id.btnConditionPaymentMethod);
		
		// Entries are split on "|" and each on backticks, keeping field 0 as the method name;
		// empty and repeated names are skipped, so the list keeps its first-seen order without
		// duplicates.
		if (!NetworkService.paymentMethodList.equals("")) {
			
			String[] tt = NetworkService.paymentMethodList.split("\\|");
			for (String s : tt) {
				
				String[] x = s.split("\\`");
				if (x[0].equals("")) continue;
				if (paymentMethods.contains(x[0])) continue;
				paymentMethods.add(x[0]);
			}
			
			// The section is shown only when at least one method exists; the first method is the
			// default until a saved value overrides it below.
			if (paymentMethods.size() > 0) {
				paymentLayout.setVisibility(View.VISIBLE);
				
				String payment = paymentMethods.get(0);
				paymentButton.setText(payment);
				paymentButton.setText(payment);
				
				paymentButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						new ClickLogTask(v).start();

						showPaymentDialog();
					}
				});
				
			} else {
				paymentLayout.setVisibility(View.GONE);
			}
		} else {
			paymentLayout.setVisibility(View.GONE);
		}

		fleetLayout = (LinearLayout)findViewById(R.id.fleetConditionLinearLayout);
		fleetButton = (Button)findViewById(R.id.btnConditionFleet);
		// When there is only one fleet its plain name is used, and with several each name is
		// suffixed with the separator and the first space-delimited word of its info; info without
		// a space adds no suffix.
		List<FleetInfo> stations = NetworkService.fleetList;
		fleetNames.clear();
		for (FleetInfo t : stations) {
			
			String name = t.getName();
			
			if (stations.size() > 1) {
				String id = t.getInfo();
				int k = id.indexOf(" ");
				if (k != -1) {
					id = id.substring(0, k);
					name += fleetSeparator + id;
				}
			}
			
			// Duplicate display names are dropped, so the chooser index maps straight onto
			// fleetNames.
			if (fleetNames.contains(name)) continue;
			fleetNames.add(name);
		}
		
		if (fleetNames.size() > 0) {
			fleetButton.setText(fleetNames.get(0));
			fleetButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					new ClickLogTask(v).start();

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, fleetNames);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setTitle("請選擇");
			        
			        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The chosen name always comes from fleetNames; the fallback to the
							// first entry or an empty text only applies to an empty name.
							String name = fleetNames.get(which);
							if (name.equals("") || !fleetNames.contains(name)) {
								if (fleetNames.size() > 0) {
									fleetButton.setText(fleetNames.get(0));
								} else {
									fleetButton.setText("");
								}
							} else {
								fleetButton.setText(name);
							}
						}
					});
			        
			        builder.show();
				}
			});
			
			// With a single fleet there is nothing to choose, so the row is hidden with INVISIBLE,
			// which still keeps its space in the layout.
			if (fleetNames.size() == 1) {
				fleetLayout.setVisibility(View.INVISIBLE);
			}
		} else {
			fleetLayout.setVisibility(View.INVISIBLE);
		}
		
		// Saved values are applied after the lists are built, so they can be checked against what
		// the server currently offers.
		SharedPreferences preferences = getSharedPreferences("SystemSetup", Context.MODE_PRIVATE);
		savedCarType = preferences.getString("CarType", "");
		savedService = preferences.getString("Service", "");
		savedPaymentMethod = preferences.getString("PaymentMethod", "");
		savedDefaultFleet = preferences.getString("DefaultFleet", "");
		
		// Drops saved methods no longer offered; for example a saved "A;X" with only A offered
		// shows "A". If none survive, the button text becomes empty.
		if (!savedPaymentMethod.equals("")) {
			
			String newPaymentMethod = "";
			
			String[] itemArray = savedPaymentMethod.split(";");
			for (String item : itemArray) {
				
				if (item.equals("")) continue;
				
				if (paymentMethods.contains(item)) {
					
					if (!newPaymentMethod.equals("")) {
						newPaymentMethod += ";";
					}
					
					newPaymentMethod += item;
				}
			}
			
			paymentButton.setText(newPaymentMethod);
			paymentButton.setTag(newPaymentMethod);
		}
		
		// This raw saved value is trimmed later by refreshServices, once selectedCarType is known.
		serviceText.setText(savedService);
		
		// The first fleet whose display name starts with the saved plain name is shown; with no
		// match the first fleet stays shown.
		if (!savedDefaultFleet.equals("")) {
			
			for (String name : fleetNames) {
				if (name.startsWith(savedDefaultFleet)) {
					fleetButton.setText(name);
					break;
				}
			}
		}

		// Android Pay stays offered only when the wallet package is installed and the asynchronous
		// isReadyToPay check succeeds with true; the saved text above was filtered before this, so
		// it may still show the name until the check or a save removes it.
		if (paymentMethods.contains("Android Pay")) {

			boolean foundPkg = isPackageInstalled(context, "com.google.android.apps.walletnfcrel");
			if (!foundPkg) {

				paymentMethods.remove("Android Pay");

			} else {

				// enableAutoManage ties the client's connection to this activity's lifecycle and
				// routes connection failures to onConnectionFailed.
				apiClient = new GoogleApiClient.Builder(this)
						.enableAutoManage(this, this)
						.addApi(Wallet.API, new Wallet.WalletOptions.Builder()
								.setEnvironment(3)
								.setTheme(1)
								.build())
						.build();

				IsReadyToPayRequest.Builder req = IsReadyToPayRequest.newBuilder();
				req.addAllowedCardNetwork(5);
				req.addAllowedCardNetwork(4);
				final IsReadyToPayRequest request = req.build();
				PendingResult<BooleanResult> task = Wallet.Payments.isReadyToPay(apiClient, request);
				// The callback arrives after bindViews has returned, so it edits paymentMethods
				// and the button text after the screen is already shown.
				task.setResultCallback(new ResultCallback() {

					void handleReadyResult(final BooleanResult result) {

						// A successful status with value true keeps Android Pay; a false value
						// removes it.
						if (result.getStatus().isSuccess()) {

							if (result.getValue()) {

							} else {

								if (paymentMethods.contains("Android Pay")) {
									paymentMethods.remove("Android Pay");

									String selected = paymentButton.getText().toString();
									// Only when the button shows exactly "Android Pay" is it
									// replaced by the first remaining method and the user told to
									// bind a card; inside a combined list the name stays until
									// save filters it.
									if (selected.equals("Android Pay")) {

										if (paymentMethods.size() > 0) {

											paymentButton.setText(paymentMethods.get(0));

											AlertDialog.Builder builder = new AlertDialog.Builder(context);
											builder.setTitle("訊息");
											builder.setMessage("無法使用 Android Pay，請先綁定信用卡！");
											builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											builder.show();

										} else {
											paymentButton.setText("");
										}
									}
								}
							}
						} else {

							// A failed check also removes the method, and when it was the sole
							// shown choice the status is shown in a toast and the button falls
							// back to the first remaining method.
							if (paymentMethods.contains("Android Pay")) {
								paymentMethods.remove("Android Pay");

								String selected = paymentButton.getText().toString();
								if (selected.equals("Android Pay")) {

									String err = "錯誤訊息，isReadyToPay：" + result.getStatus();
									Toast.makeText(context, err, Toast.LENGTH_LONG).show();

									if (paymentMethods.size() > 0) {
										paymentButton.setText(paymentMethods.get(0));
									} else {
										paymentButton.setText("");
									}
								}
							}
						}
					}

					@Override
					public void onResult(Result result) {
						handleReadyResult((BooleanResult) result);
					}
				});
			}
		}

		paymentTitle.setText("預設付款方式");
		fleetTitle.setText("預設車隊");
		carTypeTitle.setText("指定預設車型");
		serviceTitle.setText("指定預設服務(可複選)");
		
		noticeText.setVisibility(View.GONE);
		memoLayout.setVisibility(View.GONE);
		
		enterButton.setText("儲存");
	}
	
	private void showPaymentDialog() {
		
        // Builds the checkable list from paymentMethods, pre-checking names already in the
        // button's semicolon text.
        final List<SelectableItem> items = new ArrayList<SelectableItem>();
        for (String item : paymentMethods) {
        	
        	if(item.equals("")) continue;
        	
        	boolean enabled = false;
        	
        	for (String x : paymentButton.getText().toString().split(";")) {
        		if (item.equals(x)) {
        			enabled = true;
        			break;
        		}
        	}
        	
        	SelectableItem i = new SelectableItem(item);
        	i.setChecked(enabled);
        	items.add(i);
        }
        
        // An empty list shows a toast instead of an empty dialog.
        if (items.size() == 0) {
        	Toast.makeText(context, "本欄位無選項可選。", Toast.LENGTH_SHORT).show();
        	return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        View viewlayout = inflater.inflate(R.layout.servicelistlayout, null);
        
        final ListView view = (ListView)viewlayout.findViewById(R.id.servicelist);
        
        builder.setView(viewlayout);
        builder.setTitle("請選擇付款方式");
        
        ServiceListAdapter adapter = new ServiceListAdapter(context, items);
		view.setAdapter(adapter);
		view.setBackgroundColor(Color.WHITE);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				ItemHolder itemHolder = (ItemHolder)view.getTag();
				CheckBox checkBox = itemHolder.getCheckBox();
				SelectableItem i = (SelectableItem)checkBox.getTag();
				boolean checked = !i.isChecked();
				checkBox.setChecked(checked);
				i.setChecked(checked);
			}
		});
		
		builder.setPositiveButton(R.string.Enter, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
                String selvalue = "";
                
                for (SelectableItem i : items) {
                	
                	String value = i.getName().trim();
                	if (i.isChecked() && !value.equals("")) {
                		selvalue += i.getName() + ";";
                	}
                }

                if (selvalue.endsWith(";")) {
                	selvalue = selvalue.substring(0, selvalue.length() - 1);
                }
                
                // Unlike services, at least one method is always kept: with nothing checked the
                // first listed method is used.
                if (selvalue.equals("")) {
                    selvalue = items.get(0).getName();
                }
                
                String ecp = "企業電子簽單";
                // The ecp method may only be chosen alone: for example "A;ecp" contains it but is
                // longer than it, so a message is shown and the button is left unchanged.
                if (selvalue.indexOf(ecp) != -1 && selvalue.length() != ecp.length()) {
                	showMessageDialog("企業電子簽單 僅可單選", "", new ConfirmClickListener() {
					    @Override
					    public void onClick(View v) {
					        super.onClick(v);

							// Reopens the chooser after the message, pre-checked from the button
							// text, which still holds the previous choice.
							showPaymentDialog();

					    }
					});
                	
                	return;
                }
                
                // The tag mirrors the text, as in bindViews's saved-value branch.
                paymentButton.setText(selvalue);
                paymentButton.setTag(selvalue);
			}
		});
		
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Fills rows of up to three car pictures, one per car type code whose PNG file exists in the
	 * "Car" folder under the app's external files directory, then selects the saved car type or
	 * falls back to the first picture.
	 */
	private void loadCarPictures() {
		
		carTypeItems.clear();
		
		carPictureLayout = (LinearLayout)findViewById(R.id.CarConditionCarPictureLinearLayout);
		// Car type codes are field 0 of each backtick record; empty codes are skipped.
		List<String> codes = NetworkService.mtpInfoList;
		List<String> carTypes = new ArrayList<String>();
		for (String p : codes) {
			String code = p.split("\\`")[0];
			if (!code.equals("")) {
				carTypes.add(code);
			}
		}
		
		File dir = context.getExternalFilesDir(null);
		
		if (!"/Car".equals("")) {
            dir = new File(dir.getAbsolutePath() + "/Car");
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Each picture is decoded to a third of the screen width, for example 360 pixels on a
		// 1080-pixel screen, matching three per row.
		int itemWidth = dm.widthPixels / 3;
		
		CarPicture item = null;
		int count = 0;
		
		for (String fn : carTypes) {
			
			if (fn.equals("")) continue;
			
			// A code without the .png suffix gets it appended, so "A" is looked up as "A.png"; a
			// missing file is skipped, so rows only hold types that have pictures.
			if (!fn.endsWith(".png")) {
				fn += ".png";
			}
			
			File f = new File(dir.getAbsolutePath() + "/" + fn);
			if (!f.exists()) continue;

			try
			{
				FileInputStream in = new FileInputStream(f);
				ByteCollector c = new ByteCollector(0);
				// Reads the file in 1024-byte chunks until read returns zero or less; any read or
				// decode error skips just that file.
				for (;;) {
					byte[] data = new byte[1024];
					int n = in.read(data);
					if (n <= 0) break;
					c.write(data, 0, n);
				}
				
				in.close();
				
				byte[] data = c.toByteArray();
				if (data.length > 0) {
					
					// A new row is started when none is open; after its third picture it is closed
					// so the next picture starts another row.
					if (item == null) {
						item = new CarPicture(this);
						item.setSingleChoice(true);
						carPictureLayout.addView(item.getView());
						carTypeItems.add(item);
					}

					Bitmap image = decodeBitmap(data, itemWidth, itemWidth);
					item.setItem(count, fn, image);
					
					// each row holds three pictures
					if (++count == 3) {
						item = null;
						count = 0;
					}
				}
			}
			catch (Exception ex)
			{
				
			}
		}

		// Every row gets the whole list as its group, which lets the single-choice selection span
		// rows.
		for (CarPicture i : carTypeItems) {
			i.setGroup(carTypeItems);
		}
		
		boolean found = false;
		
		// select is called on every row with the saved type; found keeps the result of the first
		// row and selectedCarType takes the saved type on that first pass.
		for (CarPicture i : carTypeItems) {
			
			boolean f = i.select(savedCarType);
			if (!found) {
				found = f;
				selectedCarType = savedCarType;
			}
		}
		
		// Without a saved match, slot 0 of the first row is selected and selectedCarType becomes
		// the first non-empty code from the records.
		if (!found) {
			
			if (carTypeItems.size() > 0) {
				carTypeItems.get(0).setSelected(0, true);
			}
			
			if (carTypes.size() > 0) {
				selectedCarType = carTypes.get(0);
			}
		}
	}
	
	/**
	 * Sets the new car type, remembers the names selected in the service rows, rebuilds the
	 * service list for that type, then calls select with each remembered name on every row in
	 * serviceItems.
	 */
	public void selectCarType(String carType) {
		
		this.selectedCarType = carType;
		
		List<String> temp = new ArrayList<String>();
		
		for (CarPicture items : serviceItems) {
			
			for (String s : items.getSelectedNames()) {
				
				if (!s.equals("") && !temp.contains(s)) {
					temp.add(s);
				}
			}
		}
		
		// refreshServices clears serviceItems and removes the service views, which is why the
		// selections are collected before this call.
		refreshServices();
		
		for (String s : temp) {
			
			if (s.equals("")) continue;

			NetworkService.logError("Service", s);
			
			for (CarPicture i : serviceItems) {
				
				i.select(s);
			}
		}
	}
	
	/**
	 * Works out which service names the selected car type allows and removes from serviceText
	 * every name not among them.
	 */
	private void refreshServices() {
		
		serviceItems.clear();
		
		servicePictureLayout = (LinearLayout)findViewById(R.id.CarConditionServicePictureLinearLayout);
		servicePictureLayout.removeAllViews();

		List<String> codes = new ArrayList<String>();
		boolean found = false;
		String orderServiceOfferedText = NetworkService.servicePictureList;
		
		// Uses field 7 of the first record whose field 0 matches selectedCarType; a match with no
		// services leaves the list empty, which clears serviceText below.
		if (!selectedCarType.equals("")) {
			
			for (String p : NetworkService.mtpInfoList) {
				
				String[] tt = p.split("\\`");
				found = tt[0].equals(selectedCarType);
				if (found) {
					
					NetworkService.logError("MTP CarType", selectedCarType);
					
					for (String s : (tt.length > 7 ? tt[7] : "").split("\\,")) {
						if (s.equals("")) continue;
						
						NetworkService.logError("MTP Service", s);
						
						codes.add(s);
					}
					
					break;
				}
			}
		}
		
		// With no selected type or no matching record, the names come from
		// NetworkService.servicePictureList, whose "|" entries count only when both backtick
		// fields are non-empty.
		if (!found) {
			
			codes.clear();
			
			for (String p : orderServiceOfferedText.split("\\|")) {
				
				if (p.equals("")) continue;
				String[] tt = p.split("`");
				if (tt.length >= 2) {
					
					String text = tt[0];
					String value = tt[1];
					if (!text.equals("") && !value.equals("")) {
						
						codes.add(text);
					}
				}
			}
		}
		
		// Keeps the current order of the shown names, for example "A;B;C" with allowed A and C
		// becomes "A;C".
		String newValue = "";
		String[] added = serviceText.getText().toString().split(";");
		for (String item : added) {
			if (codes.contains(item)) {
				if (!newValue.equals("")) {
					newValue += ";";
				}
				newValue += item;
			}
		}
		serviceText.setText(newValue);
	}

	/**
	 * Called through enableAutoManage when the Google API client cannot connect; nothing is done
	 * here, so the payment list is left as it is.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}
}
