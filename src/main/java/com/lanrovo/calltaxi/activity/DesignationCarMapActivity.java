/*
 * Shows a map on which a rider picks one nearby taxi and sends an assign request for that car.
 * When the map is ready, onMapReady reads the pickup address and options from the intent extras
 * and searchCars sends a GetNearByCar query. handleResponse decodes the reply into one Bundle per
 * car, fills the side list and draws markers titled by VehicleID, or by Fleet-CallNo when
 * NetworkService.showFleet is nonzero. Tapping a list row or a marker's info window leads to
 * showCarDetail, whose call button builds a DispatchAssign command, hands it to
 * MapsActivity.uiHandler and finishes the activity. A search clears carBundles and markers, and a
 * reply refills them and sets dispatchTime to the end of a 180-second window, after which the call
 * button asks for a new search.
 */
package com.lanrovo.calltaxi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.CarListAdapter;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.MessageCodes;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.service.NetworkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate delivers the map to onMapReady;
 * until that happens googleMap stays null and searchCars returns without doing anything.
 */
public class DesignationCarMapActivity extends BaseActivity implements OnMapReadyCallback
{
    /**
     * Null until onMapReady runs; every map call in this class depends on it being set first.
     */
    private GoogleMap googleMap = null;
    LinearLayout searchLayout = null;
    Button searchButton = null;
    TextView dateTimeText = null;
    ListView carListView = null;
    /**
     * Launch extras, read in onMapReady for the pickup data and again in the call button for an
     * optional "Send" command that replaces the built one.
     */
    Bundle intentExtras = null;
    /**
     * The seven address parts come from AddrArray indices 0 to 6 in this order, and are copied
     * into both the GetNearByCar and the DispatchAssign commands.
     */
    String county = "";
    String town = "";
    String street = "";
    String pSection = "";
    String lane = "";
    String alley = "";
    String roadNo = "";
    String address = "";
    String destAddr = "";
    String addrMemo = "";
    /**
     * Kept as text and parsed with Double.parseDouble in searchCars and onMapReady, so both must
     * hold numbers before either method runs; the empty default would throw NumberFormatException.
     */
    String lat = "";
    String lon = "";
    String fleet = "";
    String subFleet = "";
    String taxiService = "";
    String notice = "";
    String extraNote = "";
    String paymentMethod = "";
    /**
     * When non-empty, DispatchAssign gets SubFleet set to this value plus MTP=1; the subFleet
     * field above only goes into the search request.
     */
    String mtpCarGrade = "";
    String meterFactor = "";
    LatLng defaultLocation = null;
    /**
     * Null until the first car reply; from then on it holds the moment the call window ends (reply
     * time plus dispatchWaitSeconds), not the time the search was made.
     */
    Calendar dispatchTime = null;
    /**
     * Length of the call window in seconds: 180 gives three minutes between a reply and the time
     * the call button refuses to assign a car.
     */
    int dispatchWaitSeconds = 180;
    /**
     * Fixed-width "yyyy/MM/dd HH:mm:ss" text. When empty, isDispatchExpired always returns false;
     * when set, it also replaces the computed time in the on-screen prompt.
     */
    String dispatchDeadline = "";

    /**
     * One entry per car marker drawn by the last reply, each tagged with its car Bundle; the list
     * click handler scans it to open the matching info window.
     */
    List<Marker> markers = new ArrayList<Marker>();
    /**
     * Every car parsed since the last search, in reply order and duplicates included; the list
     * adapter and the list click handler both index it by position.
     */
    List<Bundle> carBundles = new ArrayList<Bundle>();

    /**
     * The detail dialog now showing. Every path that dismisses it also sets it to null, so a later
     * check never dismisses the same dialog twice.
     */
    AlertDialog activeDialog = null;
    DrawerLayout drawerLayout = null;
    /**
     * Pixel width and height of each square thumbnail slot in the detail dialog.
     */
    int imageLayoutSize = 200;

    /**
     * Builds info window contents for a car marker by looking up the marker title in the
     * title-to-Bundle map that handleResponse builds for the same reply.
     */
    class CarInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
    {
        /**
         * Keys follow the same title scheme as the markers (VehicleID, or Fleet-CallNo), so a
         * marker title finds its own car.
         */
        HashMap<String, Bundle> carsByTitle = null;

        public CarInfoWindowAdapter(HashMap<String, Bundle> carsByTitle)
        {
            this.carsByTitle = carsByTitle;
        }

        @Override
        public View getInfoWindow(Marker marker)
        {
            // Returning null keeps the default window frame, so the map then asks getInfoContents
            // for the inner view.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker)
        {
            // Stays null for a title not in the map or when anything below throws; a null result
            // makes the map fall back to its default title and snippet display.
            View view = null;
            try
            {
                String title = marker.getTitle();
                if (carsByTitle.containsKey(title))
                {
                    // 60dp converted to pixels, for example 120 px at density 2.0.
                    final int defaultHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                    byte[] imgBytes = null;

                    view = getLayoutInflater().inflate(R.layout.mywindow_layout, null);
                    ImageView imgView = (ImageView)view.findViewById(R.id.imgWindow);
                    TextView titleText = (TextView)view.findViewById(R.id.txtWindowTitle);
                    TextView snippetText = (TextView)view.findViewById(R.id.txtWindowSnippet);
                    RatingBar ratingBar = (RatingBar)view.findViewById(R.id.ratingBarWindowScore);

                    Bundle bundle = carsByTitle.get(title);

                    Drawable originalImg = null;

                    if (bundle.containsKey("Driver1PicURL"))
                    {
                        imgBytes = bundle.getByteArray("Driver1PicURL");
                        // Decoded here to read the picture's size and to check that the bytes form
                        // an image; null bytes or data that can't be decoded leave the image view
                        // empty.
                        Bitmap originalBitmap = imgBytes == null ? null : BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                        if (originalBitmap != null)
                        {
                            originalImg = bytesToDrawable(imgBytes, -1, -1);

                            // Scales the width so the picture keeps its aspect ratio at the fixed
                            // height: a 300x200 picture at 120 px high gets 120 / 200 * 300 = 180
                            // px wide. Dividing as a double keeps the ratio from being truncated
                            // to zero.
                            int width = (int)((double)defaultHeight / originalBitmap.getHeight() * originalBitmap.getWidth());
                            originalImg = resizeDrawable(originalImg, width, defaultHeight);
                            imgView.setImageDrawable(originalImg);
                        }

                    }

                    titleText.setText("");
                    snippetText.setText("");

                    titleText.setText(marker.getTitle());
                    // Year and model are joined with no separator, and whichever key is missing is
                    // skipped; for example, year "2018" and model "X" give "2018X".
                    String snippet = "";
                    if (bundle.containsKey("ManufactureYear"))
                    {
                        snippet += bundle.getString("ManufactureYear");
                    }
                    if (bundle.containsKey("CarModel"))
                    {
                        snippet += bundle.getString("CarModel");
                    }
                    snippetText.setText(snippet);

                    String score = "";
                    if (bundle.containsKey("Score"))
                    {
                        score = bundle.getString("Score");
                    }

                    // The bar is hidden when Score is missing, empty or not a number; otherwise
                    // the parsed value goes to setRating unchanged.
                    if (score.equals(""))
                    {
                        ratingBar.setVisibility(View.GONE);
                    }
                    else
                    {
                        try
                        {
                            double scoreValue = Double.parseDouble(score);
                            ratingBar.setRating((float)scoreValue);
                            ratingBar.setVisibility(View.VISIBLE);
                        }
                        catch (Exception ext)
                        {
                            ratingBar.setVisibility(View.GONE);
                        }
                    }

                    ColorStateList textColor = null;
                    // The getColorStateList overload that takes a Theme exists only from API 23
                    // (M); older devices use the one-argument form.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    {
                        textColor = getResources().getColorStateList(R.color.black, context.getTheme());
                    }
                    else
                    {
                        textColor = getResources().getColorStateList(R.color.black);
                    }
                    titleText.setTextColor(textColor);
                    snippetText.setTextColor(textColor);
                }
            }
            catch (Exception ext)
            {
            }
            return view;
        }
    }

    /**
     * Shows the detail dialog for one car Bundle and stores it in activeDialog. Each text row is
     * set from its key or hidden with GONE when the key is missing, and the buttons close the
     * dialog, open the driver's introduction, dial the driver or assign the car.
     */
    private void showCarDetail(final Bundle bundle)
    {
        // Closes any earlier detail dialog so that only one is open and tracked at a time.
        if (activeDialog != null)
        {
            activeDialog.dismiss();
            activeDialog = null;
        }

        View reqView = LayoutInflater.from(context).inflate(R.layout.designation_ability_layout, null);
        LinearLayout imgLinearlayout = (LinearLayout)reqView.findViewById(R.id.imgDriverLinearlayout);
        final TextView txtIntroduce = (TextView)reqView.findViewById(R.id.txtDriverIntroduce);
        final TextView txtMobile = (TextView)reqView.findViewById(R.id.txtDriverMobileTEL11);
        final TextView txtCarModel = (TextView)reqView.findViewById(R.id.txtDriverCarModel);
        final TextView txtCarID = (TextView)reqView.findViewById(R.id.txtDriverVehicleID);
        final TextView txtDistance = (TextView)reqView.findViewById(R.id.txtDriverDistance);
        final TextView txtScore = (TextView)reqView.findViewById(R.id.txtDriverScore);
        RatingBar scoreBar = (RatingBar)reqView.findViewById(R.id.ratingBar);
        Button msgButton = (Button)reqView.findViewById(R.id.btnDesignMsg);
        Button phoneButton = (Button)reqView.findViewById(R.id.btnDesignCallPhone);
        Button callCarButton = (Button)reqView.findViewById(R.id.btnDesignCallCar);
        Button closeButton = (Button)reqView.findViewById(R.id.btnDesignAbilityClose);

        imgLinearlayout.setClickable(false);
        // All thumbnails share one square LayoutParams of imageLayoutSize pixels with 5 px margins
        // on every side.
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(imageLayoutSize, imageLayoutSize);
        imgParams.leftMargin = 5;
        imgParams.topMargin = 5;
        imgParams.rightMargin = 5;
        imgParams.bottomMargin = 5;

        // Thumbnails are first scaled to a height of 60dp with their aspect ratio kept, as in the
        // info window, and then placed into the fixed square slots.
        int defaultHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        // Driver, car and license pictures are added in that fixed order. Each sits in its own try
        // block, so a picture that fails (for example bytes that don't decode, leaving
        // originalBitmap null) is skipped without affecting the others.
        if (bundle.containsKey("Driver1PicURL"))
        {
            try
            {
                byte[] imgBytes = bundle.getByteArray("Driver1PicURL");
                if (imgBytes != null)
                {
                    Bitmap originalBitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                    Drawable originalImg = bytesToDrawable(imgBytes, -1, -1);

                    int width = (int)((double)defaultHeight / originalBitmap.getHeight() * originalBitmap.getWidth());
                    originalImg = resizeDrawable(originalImg, width, defaultHeight);
                    if (originalImg != null)
                    {
                        ImageView img = new ImageView(context);
                        // The raw bytes go into the tag so that carImageClickListener can decode
                        // the picture again at screen width instead of enlarging the thumbnail.
                        img.setTag(imgBytes);
                        img.setLayoutParams(imgParams);
                        img.setImageDrawable(originalImg);
                        imgLinearlayout.addView(img);
                        img.setOnClickListener(carImageClickListener);
                    }
                }
            }
            catch (Exception ext)
            {
            }
        }

        // Same steps as the driver picture, for the car picture.
        if (bundle.containsKey("CarPicURL"))
        {
            try
            {
                byte[] imgBytes = bundle.getByteArray("CarPicURL");
                if (imgBytes != null)
                {
                    Bitmap originalBitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                    Drawable originalImg = bytesToDrawable(imgBytes, -1, -1);

                    int width = (int)((double)defaultHeight / originalBitmap.getHeight() * originalBitmap.getWidth());
                    originalImg = resizeDrawable(originalImg, width, defaultHeight);
                    if (originalImg != null)
                    {
                        ImageView img = new ImageView(context);
                        img.setTag(imgBytes);
                        img.setLayoutParams(imgParams);
                        img.setImageDrawable(originalImg);
                        imgLinearlayout.addView(img);
                        img.setOnClickListener(carImageClickListener);
                    }
                }
            }
            catch (Exception ext)
            {
            }
        }

        // Same steps again, for the license picture.
        if (bundle.containsKey("License1PicURL"))
        {
            try
            {
                byte[] imgBytes = bundle.getByteArray("License1PicURL");
                if (imgBytes != null)
                {
                    Bitmap originalBitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                    Drawable originalImg = bytesToDrawable(imgBytes, -1, -1);

                    int width = (int)((double)defaultHeight / originalBitmap.getHeight() * originalBitmap.getWidth());
                    originalImg = resizeDrawable(originalImg, width, defaultHeight);
                    if (originalImg != null)
                    {
                        ImageView img = new ImageView(context);
                        img.setTag(imgBytes);
                        img.setLayoutParams(imgParams);
                        img.setImageDrawable(originalImg);
                        imgLinearlayout.addView(img);
                        img.setOnClickListener(carImageClickListener);
                    }
                }
            }
            catch (Exception ext)
            {
            }
        }

        // This local shadows the fleet field and is used only to build the dialog title below.
        String fleet = "";
        if (bundle.containsKey("Fleet"))
        {
            fleet = bundle.getString("Fleet");
        }

        String callNo = "";
        if (bundle.containsKey("CallNo"))
        {
            callNo = bundle.getString("CallNo");
        }

        String introduce = "";
        if (bundle.containsKey("DriverIntroduce"))
        {
            introduce = bundle.getString("DriverIntroduce");
            txtIntroduce.setText(introduce);
        }
        else
        {
            txtIntroduce.setVisibility(View.GONE);
        }

        // The year is put in front of the model only when CarModel exists; a car with only
        // ManufactureYear shows no model row at all.
        if (bundle.containsKey("CarModel"))
        {
            String carModel = "";
            carModel += bundle.getString("CarModel");
            if (bundle.containsKey("ManufactureYear"))
            {
                carModel = bundle.getString("ManufactureYear") + carModel;
            }

            txtCarModel.setText("車型 : " + carModel);
        }
        else
        {
            txtCarModel.setVisibility(View.GONE);
        }

        if (bundle.containsKey("VehicleID"))
        {
            String vehicleID = bundle.getString("VehicleID");
            txtCarID.setText("車牌" + " : " + vehicleID);
        }
        else
        {
            txtCarID.setVisibility(View.GONE);
        }

        String mobileTel = "";
        if (bundle.containsKey("DriverMobileTEL11"))
        {
            mobileTel = bundle.getString("DriverMobileTEL11");
            txtMobile.setText("電話" + " : " + mobileTel);
        }
        else
        {
            txtMobile.setVisibility(View.GONE);
        }

        // The expected minutes are appended only when Distance is also present, separated from it
        // by a comma.
        if (bundle.containsKey("Distance"))
        {
            String distance = bundle.getString("Distance");
            distance = "約 " + distance + " 公尺";
            if (bundle.containsKey("ExpectMins"))
            {
                String expectMins = bundle.getString("ExpectMins");
                distance += "," + expectMins + " 分鐘";
            }
            txtDistance.setText(distance);
        }
        else
        {
            txtDistance.setVisibility(View.GONE);
        }

        // The text row shows the raw Score string, while the bar is hidden only when that string
        // doesn't parse as a number.
        if (bundle.containsKey("Score"))
        {
            String score = bundle.getString("Score");
            txtScore.setText("評分" + " : " + score);
            if (scoreBar != null)
            {
                try
                {
                    double scoreValue = Double.parseDouble(score);
                    scoreBar.setRating((float)scoreValue);
                }
                catch (Exception ext)
                {
                    scoreBar.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            txtScore.setVisibility(View.GONE);
            if (scoreBar != null)
            {
                scoreBar.setVisibility(View.GONE);
            }
        }

        // With neither an introduction nor a phone number, both buttons are removed with GONE.
        // With only one of them, the other button is made INVISIBLE so that it keeps its space in
        // the layout.
        if (introduce.equals("") && mobileTel.equals(""))
        {
            msgButton.setVisibility(View.GONE);
            phoneButton.setVisibility(View.GONE);
        }
        else
        {
            if (!introduce.equals(""))
            {
                final String description = introduce;
                msgButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Each button handler in this dialog starts a ClickLogTask for the clicked
                        // view before doing its own work.
                        new ClickLogTask(v).start();
                        AlertDialog.Builder msgAlert = new AlertDialog.Builder(context);
                        msgAlert.setTitle("駕駛簡介");
                        msgAlert.setMessage(description);
                        msgAlert.setNegativeButton("關閉", null);
                        msgAlert.show();
                    }
                });
            }
            else
            {
                msgButton.setVisibility(View.INVISIBLE);
            }

            if (!mobileTel.equals(""))
            {
                final String phoneNumber = mobileTel;
                phoneButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        new ClickLogTask(v).start();

                        // The detail dialog is dismissed before dialing so it isn't left open
                        // behind the call screen.
                        if (activeDialog != null)
                        {
                            activeDialog.dismiss();
                            activeDialog = null;
                        }
                        Uri uri = Uri.parse("tel:" + phoneNumber);
                        Intent intent = new Intent(Intent.ACTION_CALL, (uri));
                        // ACTION_CALL dials straight away and needs the CALL_PHONE permission.
                        // Without it the handler returns silently, with the dialog already closed
                        // and no permission prompt shown.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                        {
                            return;
                        }
                        startActivity(intent);
                    }
                });
            }
            else
            {
                phoneButton.setVisibility(View.INVISIBLE);
            }
        }

        callCarButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new ClickLogTask(v).start();
                // First gate: the hard deadline. isDispatchExpired shows its own dialog, which
                // finishes the activity.
                if(isDispatchExpired())
                {
                    return;
                }

                // Starts equal to the window, so that before any reply (dispatchTime still null)
                // the check below always counts the call as timed out.
                long totalSeconds = dispatchWaitSeconds;
                if (dispatchTime != null)
                {
                    //預設重撥時間為三分鐘，如果等候時間大於三分鐘，則重新撥叫
                    //dispatchTime already holds the deadline, so add the wait back to get the seconds since the search
                    Calendar currentTime = Calendar.getInstance();
                    // Example: with a search reply at 12:00:00, dispatchTime is 12:03:00. A tap at
                    // 12:01:00 gives 180 + (-120) = 60 and goes ahead; a tap at 12:03:30 gives 180
                    // + 30 = 210 and is refused.
                    totalSeconds = dispatchWaitSeconds + (currentTime.getTimeInMillis() - dispatchTime.getTimeInMillis()) / 1000;
                }

                // Reaching the deadline exactly already counts as timed out, because the
                // comparison uses >=.
                if (totalSeconds >= dispatchWaitSeconds)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("通知");
                    builder.setMessage("叫車時間逾時,請重新搜尋附近車輛");
                    builder.setPositiveButton("重新搜車", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // searchCars clears the list and the markers and asks again; its reply
                            // resets dispatchTime and starts a new window.
                            searchCars();
                        }
                    });
                    builder.setNegativeButton("關閉", null);
                    builder.show();
                }
                else if (bundle.containsKey("IMEI"))
                {
                    String callFleet = "";
                    if (bundle.containsKey("Fleet"))
                    {
                        callFleet = bundle.getString("Fleet");
                    }
                    String imei = bundle.getString("IMEI");

                    // Order ID is the device imeiCode followed by a timestamp down to the
                    // millisecond, built anew on every tap.
                    String orderID = NetworkService.imeiCode;
                    SimpleDateFormat sdFormat = new SimpleDateFormat("yyMMddHHmmssSS");
                    Date currentTime = new Date();
                    orderID += sdFormat.format(currentTime);

                    // Command format: a leading %, then key=value fields separated by ^, and a
                    // closing $. InLineNo, IsReserve and NeedCars have fixed values, and Fleet
                    // comes from the chosen car rather than from the fleet field.
                    String msg = "%Act=DispatchAssign^ClientOrderID=" + orderID + "^IMEI=" + imei + "^PnrID=" + NetworkService.pnrId + "^PnrPhone=" + NetworkService.pnrPhone + "^County=" + county + "^Town=" + town + "^Street=" + street + "^PSection=" + pSection + "^Lane=" + lane + "^Alley=" + alley + "^RoadNo=" + roadNo + "^DestAddr=" + destAddr + "^Lon=" + lon + "^Lat=" + lat + "^InLineNo=0" + "^IsReserve=No" + "^AddrMemo=" + addrMemo + "^NeedCars=1" + "^Fleet=" + callFleet;

                    msg += "^TaxiService=" + taxiService;

                    msg += "^MeterFactor=" + meterFactor;

                    // SubFleet here carries mtpCarGrade and is added only when that value is
                    // non-empty.
                    if (!mtpCarGrade.equals(""))
                    {
                        msg += "^SubFleet=" + mtpCarGrade;
                        msg += "^MTP=1";
                    }
                    msg += "$";

                    // When the launch intent carries a "Send" command, that text replaces msg
                    // completely. Only its ClientOrderID and Act are rewritten and an IMEI field
                    // is added, so the fields built above are not sent.
                    if (intentExtras.containsKey("Send"))
                    {
                        String s_Value = intentExtras.getString("Send");
                        Bundle originalBundle = parseCommand(s_Value);
                        if (originalBundle.containsKey("ClientOrderID"))
                        {
                            String originalOrderID = originalBundle.getString("ClientOrderID");
                            if (!originalOrderID.equals(""))
                            {
                                // A new order ID is built the same way as above, so a resent
                                // command never reuses the old ID.
                                orderID = NetworkService.imeiCode;

                                sdFormat = new SimpleDateFormat("yyMMddHHmmssSS");
                                currentTime = new Date();
                                orderID += sdFormat.format(currentTime);
                                originalOrderID = "ClientOrderID=" + originalOrderID;
                                String newOrderID = "ClientOrderID=" + orderID;
                                // Every occurrence of the old "ClientOrderID=<id>" text is swapped
                                // for the new one.
                                s_Value = s_Value.replaceAll(originalOrderID, newOrderID);
                            }
                        }

                        if (originalBundle.containsKey("Act"))
                        {
                            String originalAct = originalBundle.getString("Act");
                            if (!originalAct.equals(""))
                            {
                                String currentAct = "Act=DispatchAssign";
                                originalAct = "Act=" + originalAct;
                                s_Value = s_Value.replaceAll(originalAct, currentAct);
                            }
                        }

                        // The closing $ is removed so the IMEI field can be appended, and then the
                        // $ is put back.
                        if (s_Value.endsWith("$"))
                        {
                            s_Value = s_Value.substring(0, s_Value.length() - 1);
                        }

                        s_Value += "^IMEI=" + imei + "$";

                        msg = s_Value;
                    }

                    // uiHandler is a static field on MapsActivity. When it is null no message is
                    // posted, and finish() below still closes this screen.
                    if (MapsActivity.uiHandler != null)
                    {
                        try
                        {
                            // The full command text travels in obj, tagged with what =
                            // SEND_COMMAND, for the handler to act on.
                            Message newMsg = new Message();
                            newMsg.what = MessageCodes.SEND_COMMAND;
                            newMsg.obj = msg;
                            MapsActivity.uiHandler.sendMessage(newMsg);
                        }
                        catch (Exception ext)
                        {

                        }
                    }
                    // Runs after the post attempt even if sendMessage threw, since that exception
                    // is caught and ignored.
                    finish();
                }

                // Reached on every path after the expiry check: the timeout dialog, a car without
                // IMEI, and a sent assignment.
                if (activeDialog != null)
                {
                    activeDialog.dismiss();
                    activeDialog = null;
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new ClickLogTask(v).start();
                if (activeDialog != null)
                {
                    activeDialog.dismiss();
                    activeDialog = null;
                }
            }
        });

        // With showFleet == 0 the title is CallNo alone; otherwise it is Fleet-CallNo. Both fall
        // back to a fixed label when a needed part is empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(reqView);
        String title = "";
        if (NetworkService.showFleet == 0)
        {
            title = callNo;
            if (title.equals(""))
            {
                title = "資訊";
            }
        }
        else
        {
            if (fleet.equals("") || callNo.equals(""))
            {
                title = "資訊";
            }
            else
            {
                title = fleet + "-" + callNo;
            }
        }
        builder.setTitle(title);
        // show() returns the dialog, which is kept so the buttons and the next showCarDetail call
        // can dismiss it.
        activeDialog = builder.show();
    }

    /**
     * Opens a picture from the detail dialog at close to full screen width, decoding it from the
     * bytes stored in the view's tag.
     */
    View.OnClickListener carImageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            new ClickLogTask(v).start();

            // Target width is the screen width minus 20dp; for example 1080 - 60 = 1020 px at
            // density 3.0.
            final int defaultWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            DisplayMetrics res = getResources().getDisplayMetrics();
            int W = res.widthPixels;
            int w = W - defaultWidth;

            // Views other than ImageView, and tags that aren't byte arrays, are ignored.
            if (v instanceof ImageView)
            {
                ImageView img = (ImageView)v;
                Object tag = img.getTag();
                if (tag instanceof byte[])
                {
                    byte[] imgBytes = (byte[])tag;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                    Drawable originalImg = bytesToDrawable(imgBytes, -1, -1);
                    // Height keeps the aspect ratio at width w: a 400x300 picture at w = 1020
                    // gives 1020 / 400 * 300 = 765 px.
                    int height = (int)((double)w / bitmap.getWidth() * bitmap.getHeight());
                    originalImg = resizeDrawable(originalImg, w, height);
                    if (originalImg != null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        ImageView imgView = new ImageView(context);
                        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res);
                        imgView.setPadding(padding, padding, padding, padding);
                        imgView.setImageDrawable(originalImg);
                        builder.setView(imgView);
                        builder.setNegativeButton("關閉", null);
                        builder.show();
                    }
                }
            }
        }
    };

    /**
     * Resets the map and the car list, centers on the pickup point, checks the hard deadline and
     * then sends a GetNearByCar query.
     */
    private void searchCars()
    {
        if (googleMap == null) return; // onMapReady searches once the map is there
        // clear() removes every marker, including the pickup marker, so the markers list is
        // emptied to match.
        googleMap.clear();
        dateTimeText.setText("");
        carListView.setAdapter(null);
        carListView.invalidate();
        carBundles.clear();
        markers.clear();


        // Throws NumberFormatException if lat or lon isn't numeric; the pickup marker is placed
        // before any request goes out.
        double selectedLat = Double.parseDouble(lat);
        double selectedLon = Double.parseDouble(lon);
        LatLng latlng = new LatLng(selectedLat, selectedLon);
        MarkerOptions markerOption = new MarkerOptions().position(latlng);
        markerOption.draggable(false);
        googleMap.addMarker(markerOption);

        // moveCamera first jumps to the pickup at the current zoom, then animateCamera eases to
        // the saved zoom.
        CameraUpdate updater = CameraUpdateFactory.newLatLng(latlng);
        googleMap.moveCamera(updater);

        SharedPreferences pref = getSharedPreferences("GoogleMap", 0);
        // The zoom is saved by the camera-move listener in onMapReady; 15 is used when none has
        // been stored yet.
        float zoom = pref.getFloat("zoom", 15);
        CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
        cameraBuilder.target(latlng);
        cameraBuilder.zoom(zoom);
        CameraPosition cameraPosition = cameraBuilder.build();

        updater = CameraUpdateFactory.newCameraPosition(cameraPosition);
        googleMap.animateCamera(updater);

        // Checked after the map reset, so the pickup is already shown when the expiry dialog
        // appears; an expired deadline sends no request.
        if(isDispatchExpired())
        {
            return;
        }

        // Same %, ^ and $ framing as DispatchAssign. The action name GetNearByCar is the one
        // handleResponse looks for before it draws cars.
        String request = "%Act=GetNearByCar^County=" + county + "^Town=" + town + "^Street=" + street + "^PSection=" + pSection + "^Lane=" + lane + "^Alley=" + alley + "^RoadNo=" + roadNo + "^Lon=" + lon + "^Lat=" + lat + "^Fleet=" + fleet + "^SubFleet=" + subFleet + "^TaxiService=" + taxiService + "^PaymentMethod=" + paymentMethod + "$";
        // The query runs on a separate Thread started here, and searchCars returns right away.
        Thread thread = new RequestThread(context, request, getString(R.string.waiting), "與中心連線查詢資料中，請稍後...");
        thread.start();
    }

    /**
     * Returns true and shows a dialog that finishes the activity once the current time is past
     * dispatchDeadline. Both sides use the same zero-padded fixed-width pattern, so text order
     * matches time order; for example "09:59:59" sorts before "10:00:00".
     */
    private boolean isDispatchExpired()
    {
        if(!dispatchDeadline.equals(""))
        {
            try
            {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date currentTime = new Date();
                String currentTimeStr = dateFormat.format(currentTime);
                if (currentTimeStr.compareTo(dispatchDeadline) > 0)
                {
                    ConfirmClickListener listener = new ConfirmClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            super.onClick(v);
                            finish();
                        }
                    };

                    showDialog(R.drawable.icon_notice, "", "叫車時間已超過\n" + dispatchDeadline + "\n" + "請重新操作。", listener);
                    return true;
                }
            }
            catch (Exception ext)
            {
            }
        }
        return false;
    }

    /**
     * Returning false keeps the map's default behaviour, which centers on the marker and opens its
     * info window.
     */
    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener()
    {
        @Override
        public boolean onMarkerClick(Marker marker)
        {
            return false;
        }
    };

    /**
     * Finds the car behind a tapped info window by rebuilding each Bundle's title under the
     * current showFleet scheme. The first match in carBundles order wins, the same car that
     * carsByTitle keeps for a shared title.
     */
    GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener()
    {
        @Override
        public void onInfoWindowClick(Marker marker)
        {
            String title = marker.getTitle();
            for (Bundle bundle : carBundles)
            {
                if (NetworkService.showFleet == 0)
                {
                    if (bundle.containsKey("VehicleID"))
                    {
                        String vehicleID = bundle.getString("VehicleID");
                        if (title.equals(vehicleID))
                        {
                            showCarDetail(bundle);
                            break;
                        }
                    }
                }
                else
                {
                    if (bundle.containsKey("Fleet") && bundle.containsKey("CallNo"))
                    {
                        String fleet = bundle.getString("Fleet");
                        String callNo = bundle.getString("CallNo");
                        String vehicleID = fleet + "-" + callNo;
                        if (title.equals(vehicleID))
                        {
                            showCarDetail(bundle);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Back first closes whichever drawer is open and only leaves the activity when neither is
     * open.
     */
    @Override
    public void onBackPressed()
    {
        if (drawerLayout != null)
        {
            if (drawerLayout.isDrawerOpen(Gravity.START))
            {
                drawerLayout.closeDrawer(Gravity.START);
                return;
            }
            else if (drawerLayout.isDrawerOpen(Gravity.END))
            {
                drawerLayout.closeDrawer(Gravity.END);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_designationcar);
        initToolbar();
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        searchLayout = (LinearLayout)findViewById(R.id.designationCarSearchLinearLayout);
        searchButton = (Button)findViewById(R.id.btnDesigationSearchCar);
        dateTimeText = (TextView)findViewById(R.id.txtDesignationCarSearchDateTime);
        carListView = (ListView)findViewById(R.id.ListViewDesignationCar);

        // position indexes carBundles directly, which works because the adapter is built from the
        // same list in the same order.
        carListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Bundle bundle = carBundles.get(position);
                if (drawerLayout.isDrawerOpen(Gravity.END))
                {
                    drawerLayout.closeDrawer(Gravity.END);
                }

                // The camera moves only when the car has coordinates, animating to the saved zoom
                // like searchCars.
                if (bundle.containsKey("Lat") && bundle.containsKey("Lon"))
                {
                    String latStr = bundle.getString("Lat");
                    String lonStr = bundle.getString("Lon");
                    double lat_Value = Double.parseDouble(latStr);
                    double lon_Value = Double.parseDouble(lonStr);

                    SharedPreferences pref = getSharedPreferences("GoogleMap", 0);
                    float zoom = pref.getFloat("zoom", 15);
                    LatLng latlng = new LatLng(lat_Value, lon_Value);

                    CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
                    cameraBuilder.target(latlng);
                    cameraBuilder.zoom(zoom);
                    CameraPosition cameraPosition = cameraBuilder.build();

                    CameraUpdate updater = CameraUpdateFactory.newCameraPosition(cameraPosition);
                    googleMap.animateCamera(updater);
                }

                // Looks for the car's marker first by tag: Bundle doesn't override equals, so this
                // matches only the same object that handleResponse tagged. A fallback compares the
                // marker title with Fleet-CallNo, and checkFlag stops the scan after the first
                // info window is opened.
                boolean checkFlag = false;
                for (Marker marker : markers)
                {
                    if (checkFlag == true)
                    {
                        break;
                    }

                    String title = marker.getTitle();
                    Bundle markerBundle = null;
                    Object object = marker.getTag();
                    if (object instanceof Bundle)
                    {
                        markerBundle = (Bundle)object;
                    }

                    if (markerBundle != null)
                    {
                        if (markerBundle.equals(bundle))
                        {
                            if(!checkFlag)
                            {
                                marker.showInfoWindow();
                                NetworkService.logError("bundle", "OK");
                                checkFlag = true;
                            }
                        }
                    }

                    // The fallback always builds the title from Fleet and CallNo, whatever
                    // showFleet is.
                    if (bundle.containsKey("Fleet") && bundle.containsKey("CallNo"))
                    {
                        String fleet = bundle.getString("Fleet");
                        String callNo = bundle.getString("CallNo");
                        String name = fleet + "-" + callNo;
                        if(!checkFlag && title.equals(name))
                        {
                            marker.showInfoWindow();
                            NetworkService.logError("Title", "OK");
                            checkFlag = true;
                        }
                    }
                }

            }
        });

        // Alpha 160 out of 255 makes the search button background partly transparent.
        searchButton.getBackground().setAlpha(160);
        searchButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                new ClickLogTask(v).start();
                searchCars();
            }
        });

        // Each extra is only logged here; the values are copied into fields later in onMapReady.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null)
        {
            Object[] array = intentExtras.keySet().toArray();
            for (Object temp : array)
            {
                String key = String.valueOf(temp);
                NetworkService.logError(key, intentExtras.getString(key));
            }
        }

        // The map arrives asynchronously in onMapReady; a searchCars call before then returns
        // early.
        FragmentManager fm = getSupportFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment)fm.findFragmentById(R.id.mapDesignationCar);
        mapFragment.getMapAsync(this);

        // The toolbar's right icon opens and closes the end drawer that holds the car list.
        ImageView carImage = (ImageView)findViewById(R.id.imgToolbarRight);
        carImage.setBackgroundResource(R.drawable.icon_car);
        carImage.setVisibility(View.VISIBLE);
        carImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (drawerLayout.isDrawerOpen(Gravity.END))
                {
                    drawerLayout.closeDrawer(Gravity.END);
                }
                else
                {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });

        //Padding status bar
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            // 24dp top padding on Lollipop and later, applied to the search bar.
            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            searchLayout.setPadding(0, padding, 0 , 0);
        }
    }

    /**
     * Stores the map before anything else, so the googleMap guard in searchCars passes for the
     * search started below.
     */
    @Override
    public void onMapReady(GoogleMap map)
    {
        googleMap = map;
        // Fixed fallback position, replaced by the intent's coordinates whenever extras are
        // present.
        defaultLocation = new LatLng(25.041568, 121.544030);

        if (intentExtras != null)
        {
            if (intentExtras.containsKey("AddrArray"))
            {
                // AddrArray needs at least seven entries in the order county, town, street,
                // section, lane, alley, number; a shorter array throws
                // ArrayIndexOutOfBoundsException.
                String[] array = intentExtras.getStringArray("AddrArray");
                county = array[0];
                town = array[1];
                street = array[2];
                pSection = array[3];
                lane = array[4];
                alley = array[5];
                roadNo = array[6];
            }

            if (intentExtras.containsKey("Address"))
            {
                address = intentExtras.getString("Address");
            }

            if (intentExtras.containsKey("DestAddr"))
            {
                destAddr = intentExtras.getString("DestAddr");
            }

            if (intentExtras.containsKey("AddrMemo"))
            {
                addrMemo = intentExtras.getString("AddrMemo");
            }

            if (intentExtras.containsKey("Lat"))
            {
                lat = intentExtras.getString("Lat");
            }

            if (intentExtras.containsKey("Lon"))
            {
                lon = intentExtras.getString("Lon");
            }

            if (intentExtras.containsKey("Fleet"))
            {
                fleet = intentExtras.getString("Fleet");
            }

            if (intentExtras.containsKey("SubFleet"))
            {
                subFleet = intentExtras.getString("SubFleet");
            }

            // The extra named "Service" fills taxiService, which is sent as TaxiService in both
            // commands.
            if (intentExtras.containsKey("Service"))
            {
                taxiService = intentExtras.getString("Service");
            }

            if (intentExtras.containsKey("Notice"))
            {
                notice = intentExtras.getString("Notice");
            }

            if (intentExtras.containsKey("PaymentMethod"))
            {
                paymentMethod = intentExtras.getString("PaymentMethod");
            }

            if (intentExtras.containsKey("MTPCarGrade"))
            {
                mtpCarGrade = intentExtras.getString("MTPCarGrade");
            }

            if (intentExtras.containsKey("MeterFactor"))
            {
                meterFactor = intentExtras.getString("MeterFactor");
            }

            // Needs the Lat and Lon extras; without them lat and lon stay empty and parsing
            // throws.
            double lat_Value = Double.parseDouble(lat);
            double lon_Value = Double.parseDouble(lon);
            defaultLocation = new LatLng(lat_Value, lon_Value);

            // The first search runs automatically once the map exists, before the UI settings and
            // listeners below are installed.
            searchCars();
        }

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings uiSettings_Map = googleMap.getUiSettings();
        uiSettings_Map.setCompassEnabled(true);
        uiSettings_Map.setRotateGesturesEnabled(false);
        uiSettings_Map.setTiltGesturesEnabled(false);
        uiSettings_Map.setScrollGesturesEnabled(true);
        uiSettings_Map.setZoomGesturesEnabled(true);
        uiSettings_Map.setMyLocationButtonEnabled(false);
        uiSettings_Map.setZoomControlsEnabled(true);
        uiSettings_Map.setMapToolbarEnabled(false);

        // Saves the zoom on every camera move with a synchronous commit; searchCars and the list
        // click read it back.
        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener()
        {
            @Override
            public void onCameraMove()
            {
                SharedPreferences pref = getSharedPreferences("GoogleMap", 0);
                SharedPreferences.Editor editor = pref.edit();
                float zoom = googleMap.getCameraPosition().zoom;
                editor.putFloat("zoom", zoom);
                editor.commit();
            }
        });

        googleMap.setOnMarkerClickListener(markerClickListener);
        googleMap.setOnInfoWindowClickListener(infoWindowClickListener);
    }

    /**
     * Splits the reply into packets and decodes each into ^-separated key=value fields. It
     * collects cars from CarList fields into carBundles and, once a packet's Act equals action,
     * draws GetNearByCar results and returns a Bundle with isBreak set to true.
     */
    @Override
    public Bundle handleResponse(String response, String action, String request, boolean isBreak)
    {
        Bundle res = new Bundle();
        String rows = "";
        String act = "";
        // packetEnd and packetStart are delimiters from the base class; packets are split on the
        // end marker and then stripped of the start marker.
        String[] array = response.split(packetEnd);
        for (String value : array)
        {
            // Once the wanted action has been seen, the next loop pass stops before decoding any
            // further packets.
            if (act.equals(action))
            {
                break;
            }

            value = value.replaceAll(packetStart, "");

            String decrypt = null;
            decrypt = ResponseDecoder.decode(value, decrypt);

            NetworkService.logError("Read", decrypt);

            // Decoded packets without a ^ contribute nothing.
            if (decrypt.indexOf("^") != -1)
            {
                String[] mOutput = decrypt.split("\\^");
                for (String m : mOutput)
                {
                    if (m.indexOf("=") != -1)
                    {
                        // Splitting only at the first = lets a value contain = itself.
                        int equalIndex = m.indexOf("=");
                        String[] pair = {m.substring(0, equalIndex), m.substring(equalIndex + 1)};
                        if (pair.length >= 2)
                        {
                            String key = pair[0];
                            String keyValue = pair[1];
                            if (key.equals("Act"))
                            {
                                act = keyValue;
                            }
                            else if (key.equals("Rows"))
                            {
                                rows = keyValue;
                            }
                            else if (key.equals("CarList"))
                            {
                                // Rows must appear before CarList in the same or an earlier
                                // packet, since it is parsed here; an empty value throws, and a
                                // count below 1 skips the list.
                                int row = Integer.parseInt(rows);
                                if (row >= 1)
                                {
                                    // Cars are separated by *, fields by |, and key from value by
                                    // a backtick; for example "a`1|b`2*a`3|b`4" gives two Bundles,
                                    // {a=1, b=2} and {a=3, b=4}.
                                    String[] carArray = keyValue.split("\\*");
                                    for (String carInfo : carArray)
                                    {
                                        Bundle carBundle = new Bundle();

                                        String[] carContent = carInfo.split("\\|");
                                        for (String item : carContent)
                                        {
                                            // A field with no backtick, or with an empty value
                                            // (split drops trailing empty parts), yields fewer
                                            // than two parts and is ignored.
                                            String[] array_2 = item.split("\\`");
                                            if (array_2.length >= 2)
                                            {
                                                String key_2 = array_2[0];
                                                String keyValue_2 = array_2[1];
                                                // The five picture keys are turned into bytes with
                                                // getImageBytes. A null result or an exception
                                                // leaves the key absent, which is why readers check
                                                // containsKey and then null.
                                                if (key_2.equals("Driver1PicURL") || key_2.equals("Driver2PicURL") || key_2.equals("CarPicURL") || key_2.equals("License1PicURL") || key_2.equals("License2PicURL"))
                                                {
                                                    try
                                                    {
                                                        byte[] imgBytes = getImageBytes(keyValue_2);
                                                        if (imgBytes != null)
                                                        {
                                                            carBundle.putByteArray(key_2, imgBytes);
                                                        }
                                                    }
                                                    catch (Exception ext)
                                                    {

                                                    }
                                                }
                                                else
                                                {
                                                    carBundle.putString(key_2, keyValue_2);
                                                }
                                            }
                                        }
                                        // Cars accumulate across packets and replies; only
                                        // searchCars empties carBundles.
                                        carBundles.add(carBundle);
                                    }
                                }
                            }
                        }
                    }
                }

                // For any matched action other than GetNearByCar, no UI is built, but isBreak is
                // still set.
                if (act.equals(action))
                {
                    // Indexes cars by marker title and keeps the first car for each title. Markers
                    // are drawn from this map, so cars sharing a title get one marker while the
                    // list still shows them all.
                    HashMap<String, Bundle> carsByTitle = new HashMap<String, Bundle>();
                    if (act.equals("GetNearByCar"))
                    {
                        for (Bundle bundle : carBundles)
                        {
                            if (NetworkService.showFleet == 0)
                            {
                                if (bundle.containsKey("VehicleID"))
                                {
                                    String vehicleID = bundle.getString("VehicleID");
                                    if (!carsByTitle.containsKey(vehicleID))
                                    {
                                        carsByTitle.put(vehicleID, bundle);
                                    }
                                }
                            }
                            else
                            {
                                if (bundle.containsKey("Fleet") && bundle.containsKey("CallNo"))
                                {
                                    String fleet = bundle.getString("Fleet");
                                    String callNo = bundle.getString("CallNo");
                                    String vehicleID = fleet + "-" + callNo;
                                    if (!carsByTitle.containsKey(vehicleID))
                                    {
                                        carsByTitle.put(vehicleID, bundle);
                                    }
                                }
                            }
                        }

                        // Final copies let the Runnable below read this reply's map and row count.
                        final HashMap<String, Bundle> temp = carsByTitle;
                        final String row = rows;
                        // All view and map work is posted to the UI thread through runOnUiThread.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                CarListAdapter adapter = new CarListAdapter(context, carBundles);
                                carListView.setAdapter(adapter);
                                carListView.invalidate();

                                // Calendar.add changes the instance in place, so dispatchTime ends
                                // up as the reply time plus dispatchWaitSeconds; for example a
                                // reply at 12:00:00 gives 12:03:00.
                                Calendar currentTime = Calendar.getInstance();
                                dispatchTime = currentTime;
                                dispatchTime.add(Calendar.SECOND, dispatchWaitSeconds);
                                Date dispatchExpireTime = dispatchTime.getTime();
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                String expiredTimeStr = dateFormat.format(dispatchExpireTime);

                                String msg = "請在 " + expiredTimeStr + " 前叫車";
                                // A hard deadline, when present, replaces the computed time in the
                                // prompt.
                                if(!dispatchDeadline.equals(""))
                                {
                                    msg = "請在 " + dispatchDeadline + " 前叫車";
                                }

                                dateTimeText.setText(msg);


                                if (!drawerLayout.isDrawerOpen(Gravity.END))
                                {
                                    drawerLayout.openDrawer(Gravity.END);
                                }

                                // A new adapter is set on each reply, so info windows look cars up
                                // in this reply's map.
                                CarInfoWindowAdapter ma = new CarInfoWindowAdapter(temp);
                                googleMap.setInfoWindowAdapter(ma);

                                // The count shown comes from the Rows field, not from the number
                                // of markers drawn.
                                String message = "共找到" + row + "輛車";
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                                // The bounds cover only the cars drawn here; the pickup point is
                                // not included.
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (Bundle element : temp.values())
                                {
                                    if (element.containsKey("Lat") && element.containsKey("Lon"))
                                    {
                                        String latValue = element.getString("Lat");
                                        String lonValue = element.getString("Lon");
                                        double lat = Double.parseDouble(latValue);
                                        double lon = Double.parseDouble(lonValue);
                                        LatLng latlng = new LatLng(lat, lon);
                                        builder.include(latlng);

                                        MarkerOptions markerOptions = new MarkerOptions().position(latlng);
                                        markerOptions.draggable(false);

                                        // The default icon is cast to BitmapDrawable further down,
                                        // so the drawable resource has to be a bitmap.
                                        Drawable icon = ContextCompat.getDrawable(context, R.drawable.icon_car);
                                        if (element.containsKey("CarPicURL"))
                                        {
                                            // Car pictures become 40dp-high icons with their
                                            // aspect ratio kept; a 300x200 picture at density 2.0
                                            // gives 80 px high and 120 px wide.
                                            int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

                                            byte[] imgBytes = element.getByteArray("CarPicURL");
                                            Bitmap originalBitmap = imgBytes == null ? null : BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                                            if (originalBitmap != null)
                                            {
                                                icon = bytesToDrawable(imgBytes, -1, -1);
                                                int width = (int)((double)height / originalBitmap.getHeight() * originalBitmap.getWidth());
                                                icon = resizeDrawable(icon, width, height);
                                            }
                                        }

                                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)icon).getBitmap()));

                                        String snippet = "";
                                        if (NetworkService.showFleet == 0)
                                        {
                                            String vehicleID = "";
                                            if (element.containsKey("VehicleID"))
                                            {
                                                vehicleID = element.getString("VehicleID");
                                            }

                                            if (!vehicleID.equals(""))
                                            {
                                                // With showFleet == 0 and an empty VehicleID, the
                                                // marker gets no title, so the title lookups
                                                // elsewhere can't find it.
                                                markerOptions.title(vehicleID);
                                            }
                                        }
                                        else
                                        {
                                            if (element.containsKey("Fleet") && element.containsKey("CallNo"))
                                            {
                                                String fleet = element.getString("Fleet");
                                                String callNo = element.getString("CallNo");
                                                String vehicleID = fleet + "-" + callNo;
                                                markerOptions.title(vehicleID);
                                            }
                                        }

                                        if (element.containsKey("Score"))
                                        {
                                            String score = element.getString("Score");
                                            // The snippet is set only when Score exists.
                                            snippet += "評分:" + score;
                                            markerOptions.snippet(snippet);
                                        }

                                        Marker marker = googleMap.addMarker(markerOptions);
                                        // The tag is the very Bundle object held in carBundles,
                                        // which is what the list click's identity match relies on.
                                        marker.setTag(element);
                                        markers.add(marker);
                                    }
                                }

                                // The camera is fitted only with three or more cars; with fewer,
                                // the pickup view set by searchCars stays. Padding is 20% of the
                                // screen width, for example 216 px on a 1080 px screen, and
                                // passing the width and height lets newLatLngBounds work before
                                // the map view is laid out.
                                if (temp.size() >= 3)
                                {
                                    LatLngBounds bounds = builder.build();
                                    int width = getResources().getDisplayMetrics().widthPixels;
                                    int height = getResources().getDisplayMetrics().heightPixels;
                                    int padding = (int)(width * 0.2);

                                    CameraUpdate updater = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
                                    googleMap.animateCamera(updater);
                                }
                            }
                        });
                    }
                    // The returned Bundle carries isBreak only when the expected action was found;
                    // otherwise it comes back empty.
                    res.putBoolean("isBreak", true);
                    break;
                }
            }
        }
        return res;
    }
}
