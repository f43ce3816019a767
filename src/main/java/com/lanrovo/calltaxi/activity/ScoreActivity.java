/*
 * Shows a driver-rating form for one job and, when the user confirms, builds a JobScore request
 * packet that is handed back to the caller as the "Send" extra of an OK result. onCreate reads the
 * Fleet, JobID, CallNo and AppointDT extras and passes them to showScoreForm with a notification
 * id of -1. If there are no extras, the screen closes instead. Both buttons log the click, update
 * the "LastJob" preferences when their stored JobID matches this job, clear the given notification
 * unless its id is -1, and finish.
 */
package com.lanrovo.calltaxi.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.util.AddrMemoWatcher;
import com.lanrovo.calltaxi.util.ClickLogTask;

/**
 * 司機評分畫面
 */
public class ScoreActivity extends BaseActivity {

    /**
     * Extras of the launching intent, captured in onCreate before the form is built.
     */
    Bundle intentExtras = null;

    /**
     * Looks up views from the current layout, so it must run after setContentView. Every listener
     * here captures the final parameters, so the buttons act on the job the form was opened for.
     */
    @Override
    public void showScoreForm (final String fleet, String callNo, final String jobId, String AppointDT, final int notificationId) {

        TextView txtDriverScore = (TextView) findViewById(R.id.txtDriverScore);
        final EditText editDriverComment = (EditText) findViewById(R.id.editDriverComment);
        final RatingBar driverRatingBar = (RatingBar) findViewById(R.id.driverRatingBar);

        editDriverComment.addTextChangedListener(new AddrMemoWatcher(context, editDriverComment));

        final Button btnDriverScoreCancel = (Button) findViewById(R.id.btnDriverScoreCancel);
        final Button btnDriverScoreEnter = (Button) findViewById(R.id.btnDriverScoreEnter);

        btnDriverScoreCancel.setText(getString(R.string.close));

        btnDriverScoreCancel.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {

                new ClickLogTask(v).start();

                // Closing without rating stores "-1" as the Score, but only when the last saved
                // job is this one; a different or missing JobID leaves the preferences untouched.
                SharedPreferences prefs = getSharedPreferences("LastJob", MODE_PRIVATE);
                if (prefs.contains("JobID") && prefs.getString("JobID", "").equals(jobId)) {
                    prefs.edit().putString("Score", "-1").apply();
                }

                // -1 means there is no notification to clear. onCreate always passes -1.
                if (notificationId != -1) {
                    NotificationManager notifyMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    notifyMgr.cancel(notificationId);
                }
                finish();
            }
        });

        btnDriverScoreEnter.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {

                new ClickLogTask(v).start();

                // An empty job id skips saving, building the packet and setResult, so the screen
                // closes without an OK result.
                if (!jobId.equals("")) {

                    // The cast drops any fraction, so a rating of 3.5 is sent as "3". With the
                    // listener below, the value stays between 1 and 5.
                    String score = String.valueOf((int)driverRatingBar.getRating());
                    SharedPreferences prefs = getSharedPreferences("LastJob", MODE_PRIVATE);
                    if (prefs.contains("JobID") && prefs.getString("JobID", "").equals(jobId)) {
                        prefs.edit().putString("Score", score).apply();
                    }

                    // For fleet A, job 9, four stars and an empty comment, the packet is
                    // "%Act=JobScore^Fleet=A^JobID=9^Score=4^Comment=$". The comment text is
                    // inserted as typed.
                    String act = "%Act=JobScore";
                    act += "^Fleet=" + fleet;
                    act += "^JobID=" + jobId;
                    act += "^Score=" + score;
                    act += "^Comment=" + editDriverComment.getText().toString();
                    act += "$";

                    if (notificationId != -1) {
                        NotificationManager notifyMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                        notifyMgr.cancel(notificationId);
                    }

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("Send", act);
                    intent.putExtras(bundle);
                    // The caller reads the finished packet from the "Send" key of the result
                    // extras.
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });

        txtDriverScore.setText("請幫 " + fleet + " 司機 " + callNo + " 評分");
        driverRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Clamps the rating so that zero stars cannot be submitted; dragging to 0 or 0.5
                // snaps back to 1.
                if (rating <= 1) {
                    ratingBar.setRating(1);
                }
            }
        });
        // The form opens at the full five stars. This happens after the listener is attached, but
        // 5 is above the clamp, so it stays 5.
        driverRatingBar.setNumStars(5);
        driverRatingBar.setRating(5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_score);

        intentExtras = getIntent().getExtras();
        String fleet = "";
        String jobId = "";
        String callNo = "";
        String appointDT = "";

        // Any missing key keeps its empty-string default. An empty JobID later makes the confirm
        // button close without a result.
        if (intentExtras != null) {

            if (intentExtras.containsKey("Fleet")) {
                fleet = intentExtras.getString("Fleet");
            }

            if (intentExtras.containsKey("JobID")) {
                jobId = intentExtras.getString("JobID");
            }

            if (intentExtras.containsKey("CallNo")) {
                callNo = intentExtras.getString("CallNo");
            }

            if (intentExtras.containsKey("AppointDT")) {
                appointDT = intentExtras.getString("AppointDT");
            }

            showScoreForm(fleet, callNo, jobId, appointDT, -1);

        } else {
            finish();
        }
    }
}
