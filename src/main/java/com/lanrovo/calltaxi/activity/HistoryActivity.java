/*
 * Shows the passenger's call history from a local table named "CallHistory" plus
 * NetworkService.pnrPhone, and lets each record be called again, traced, deleted or rated.
 * onCreate shows the cached rows at once and sends a GetAllMyOrders request. handleResponse parses
 * each protocol reply by its act key, writes returned jobs or score changes into the table, posts
 * hints, and then reloads. loadHistory reads the table on a worker thread and posts the rows back
 * through uiHandler. The loads counter makes sure only the newest load reaches the list.
 */
package com.lanrovo.calltaxi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.lanrovo.calltaxi.R;
import com.lanrovo.calltaxi.adapter.BundleListAdapter;
import com.lanrovo.calltaxi.util.AddrMemoWatcher;
import com.lanrovo.calltaxi.util.ClickLogTask;
import com.lanrovo.calltaxi.util.ConfirmClickListener;
import com.lanrovo.calltaxi.util.MessageCodes;
import com.lanrovo.calltaxi.util.ResponseDecoder;
import com.lanrovo.calltaxi.ui.HintRunnable;
import com.lanrovo.calltaxi.database.AddressDatabase;
import com.lanrovo.calltaxi.database.DatabaseHelper;
import com.lanrovo.calltaxi.service.NetworkService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Relies on BaseActivity for context, handler, RequestThread, the packet markers, parseCommand and
 * the dialog helpers. Its fields are shared between the UI thread and the history loader thread.
 */
public class HistoryActivity
  extends BaseActivity
{
  /**
   * Created in onCreate before the first loadHistory. The worker thread posts the progress dialog,
   * the row list and the dismissal through it, in that order.
   */
  Handler uiHandler = null;
  ListView historyListView = null;
  /**
   * Suffix of the history table name, so "123" gives "CallHistory123". It is empty until onCreate
   * copies the phone value, which is why onCreate sets it before reloading.
   */
  String historyKey = "";
  /**
   * Worked case: three loads start and loads reaches 3. If load 2 finishes after load 3, its
   * posted check sees 2 != 3, so its rows are discarded.
   */
  volatile int loads = 0; // 第幾次載入紀錄: 較早開始的載入若較晚讀完, 不蓋過較新的結果
  /**
   * Holds the add-address dialog now on screen. It is dismissed and nulled before a new one opens
   * and when its confirm button is pressed, so at most one is kept.
   */
  AlertDialog addressDialog = null;
  /**
   * Records the list position of the item whose delete request was just sent, and stays -1 until a
   * delete is requested.
   */
  int removePosition = -1;

  /**
   * Builds a new adapter for each load and attaches a click listener that closes over that
   * adapter. Taps therefore always read items from the list currently shown. It must run on the UI
   * thread, which is why loadHistory posts it through uiHandler.
   */
  private void showHistoryList(final List<Bundle> historyList)
  {
    this.historyListView.setAdapter(null);
    final BundleListAdapter adapter = new BundleListAdapter(this.context, historyList);
    this.historyListView.setAdapter(adapter);
    this.historyListView.setOnItemClickListener(new ListView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id)
      {
        // Rows were filled by loadHistory, which skips NULL columns. Every field read below is
        // therefore checked with containsKey or given a default.
        final Bundle item = (Bundle)adapter.getItem(position);
        String status = "";
        if (item.containsKey("CurrStatus")) {
          status = item.getString("CurrStatus");
        }
        // All four options start in the menu. A record with a non-empty Score loses "評分", and a
        // CurrStatus containing "取消" then overrides both, leaving only "叫車" and "刪除". For example,
        // Score "5" with status "已取消" yields {"叫車","刪除"}.
        String[] options = new String[4];
        options[0] = "叫車";
        options[1] = "查詢";
        options[2] = "刪除";
        options[3] = "評分";
        if (!item.getString("Score", "").equals("")) {
          options = new String[]{"叫車", "查詢", "刪除"};
        }
        if (status.indexOf("取消") != -1) {
          options = new String[]{"叫車", "刪除"};
        }
        // The same array feeds the dialog list and the onClick lookup, so the clicked index maps
        // straight back to its label even though the length varies from 2 to 4.
        final String[] finalOptions = options;
        AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this.context);
        ArrayAdapter<String> optionAdapter = new ArrayAdapter<String>(HistoryActivity.this.context, android.R.layout.simple_dropdown_item_1line, finalOptions);
        DialogInterface.OnClickListener optionListener = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            // The branches match on the label text rather than the index, because the position of
            // each option shifts with the record's state.
            if (finalOptions[which].equals("叫車"))
            {
              // A last job that has not been scored counts as still running, so a second call is
              // refused.
              if (!getCurrentCall().equals("")) {
                showMessage("您已經有叫車了。");
                return;
              }

              String strN = NetworkService.favoriteTaxiTitle;

              String strCounty = "";
              if (item.containsKey("County")) {
                strCounty = item.getString("County");
              }
              String strTown = "";
              if (item.containsKey("Town")) {
                strTown = item.getString("Town");
              }
              String strStreet = "";
              if (item.containsKey("Street")) {
                strStreet = item.getString("Street");
              }
              // Each address part gets its unit only when present, so PSection "2" becomes "2段"
              // and a missing Lane stays "".
              String strSection = "";
              if (item.containsKey("PSection")) {
                strSection = item.getString("PSection") + "段";
              }
              String strLane = "";
              if (item.containsKey("Lane")) {
                strLane = item.getString("Lane") + "巷";
              }
              String strAlley = "";
              if (item.containsKey("Alley")) {
                strAlley = item.getString("Alley") + "弄";
              }
              String strNo = "";
              if (item.containsKey("RoadNo")) {
                strNo = item.getString("RoadNo") + "號";
              }
              String strLon = "";
              if (item.containsKey("Lon")) {
                strLon = item.getString("Lon");
              }
              String strLat = "";
              if (item.containsKey("Lat")) {
                strLat = item.getString("Lat");
              }
              String strAddrMemo = "";
              if (item.containsKey("AddrMemo")) {
                strAddrMemo = "(" + item.getString("AddrMemo") + ")";
              }
              // The whole record Bundle is handed to MapsActivity through its static handler with
              // RECALL_TAXI. If that handler is null nothing is sent, and a failure while sending
              // is swallowed. This screen closes either way.
              if (MapsActivity.uiHandler != null) {
                try {
                  Message message = new Message();
                  message.what = MessageCodes.RECALL_TAXI;
                  message.obj = item;
                  MapsActivity.uiHandler.sendMessage(message);
                }
                catch (Exception ex) {
                }
              }

              finish();
            }
            else if (finalOptions[which].equals("查詢"))
            {
              // Opens the trace screen with every field of the record as an extra, and waits for a
              // result under locusRequestCode.
              Intent intent = new Intent();
              intent.setClass(HistoryActivity.this.context, HistoryLocusActivity.class);
              intent.putExtras(item);
              HistoryActivity.this.startActivityForResult(intent, locusRequestCode);
              dialog.dismiss();
            }
            else if (finalOptions[which].equals("刪除"))
            {
              String jobId = "";
              if (item.containsKey("JobID")) {
                jobId = item.getString("JobID");
              }
              // Without a JobID no request is sent, but the dialog still closes. For JobID "A1"
              // the command is "%Act=RemoveHistoryLocus^JobID=A1$". The local row is deleted only
              // when the reply handled under RemoveHistoryLocus reports Result 0.
              if (!jobId.equals("")) {
                removePosition = position;
                String command = "%Act=RemoveHistoryLocus^" + "JobID=" + jobId + "$";
                new RequestThread(context, command, "請稍後", "正在刪除...").start();
              }
              dialog.dismiss();
            }
            else if (finalOptions[which].equals("新增黑名單"))
            {
              AlertDialog.Builder blackListBuilder = new AlertDialog.Builder(context);
              final EditText reasonText = new EditText(context);
              reasonText.setBackgroundResource(android.R.drawable.edit_text);
              // The length filter caps the reason at 50 characters, and the field is kept to one
              // line.
              reasonText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
              reasonText.setHint("請輸入原因");
              reasonText.setTextSize(20.0F);
              reasonText.setMaxLines(1);
              reasonText.addTextChangedListener(new AddrMemoWatcher(context, reasonText));
              blackListBuilder.setView(reasonText);
              blackListBuilder.setTitle("新增黑名單");
              blackListBuilder.setPositiveButton("新增", new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface blackListDialog, int blackListWhich)
                {
                  String reason = reasonText.getText().toString().trim();
                  String fleet = "";
                  if (item.containsKey("Fleet")) {
                    fleet = item.getString("Fleet");
                  }
                  String callNo = "";
                  if (item.containsKey("CallNo")) {
                    callNo = item.getString("CallNo");
                  }
                  String vehicleId = "";
                  if (item.containsKey("VehicleID")) {
                    vehicleId = item.getString("VehicleID");
                  }
                  // Missing fields go out as empty values, as in "Fleet=^CallNo=7^...". The
                  // trimmed reason is sent as ReasonType.
                  String command = "%Act=SetMyBlackList^" + "Fleet=" + fleet
                          + "^CallNo=" + callNo
                          + "^VehicleID=" + vehicleId
                          + "^ReasonType=" + reason + "$";
                  new RequestThread(context, command, "請稍後", "正在新增黑名單...").start();
                  blackListDialog.dismiss();
                }
              });
              blackListBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface blackListDialog, int blackListWhich)
                {
                  blackListDialog.dismiss();
                }
              });
              blackListBuilder.show();

            }
            else if (finalOptions[which].equals("評分"))
            {
              // Missing identifiers are passed as empty strings. After a successful JobScore reply
              // the Score column is filled, which removes this option from the menu on the next
              // load.
              String fleet = "";
              if (item.containsKey("Fleet")) {
                fleet = item.getString("Fleet");
              }
              String jobId = "";
              if (item.containsKey("JobID")) {
                jobId = item.getString("JobID");
              }
              String callNo = "";
              if (item.containsKey("CallNo")) {
                callNo = item.getString("CallNo");
              }
              String appointDT = "";
              if (item.containsKey("AppointDT")) {
                appointDT = item.getString("AppointDT");
              }
              showScoreForm(fleet, callNo, jobId, appointDT, -1);

            }
          }
        };
        builder.setAdapter(optionAdapter, optionListener);
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        };
        builder.setNegativeButton(R.string.cancel, cancelListener);
        builder.setTitle("請選擇");
        builder.show();
      }
    });
    // Forces the visible rows to redraw against the new adapter.
    this.historyListView.invalidateViews();
  }

  /**
   * Entries in recordList are separated by '*', and only non-empty entries with at least three '|'
   * fields are kept. For example, "a|b|c*x|y" keeps only "a|b|c". Nothing is shown when
   * this.handler is null. Otherwise the points open HistoryLocusActivity under "listPoint", and an
   * empty result shows a hint.
   */
  private void showLocus(String recordList)
  {
    ArrayList<String> points = new ArrayList<String>();
    for (String record : recordList.split("\\*"))
    {
      if ((record != null) && (!record.equals("")) && (record.split("\\|").length >= 3)) {
        points.add(record);
      }
    }
    NetworkService.logError("listSize", String.valueOf(points.size()));
    if (this.handler != null) {
      if (points.size() > 0)
      {
        final Bundle bundle = new Bundle();
        bundle.putStringArrayList("listPoint", points);
        this.handler.post(new Runnable()
        {
          public void run()
          {
            Intent intent = new Intent();
            intent.setClass(HistoryActivity.this.context, HistoryLocusActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 0);
          }
        });
      }
      else
      {
        HintRunnable hintRunnable = new HintRunnable(this.context, "查詢不到此次軌跡，請稍後再試。");
        this.handler.post(hintRunnable);
      }
    }
  }

  /*
   * 顯示客戶歷史叫車紀錄
   */
  private void loadHistory()
  {
    // The pre-increment claims this load's number on the calling thread, before the worker starts.
    // The later comparison therefore sees each load's own number.
    final int load = ++loads;
    new Thread(new Runnable()
    {
      public void run()
      {
        //10.顯示ProgressDialog
        BaseActivity.ProgressDialogRunnable pdr = new ProgressDialogRunnable(
                context
                , "請稍後", "處理中，請稍候。");
        // Posted before the query, so the dialog is up while the database is read. uiHandler runs
        // posts in order, so the dismissal posted last closes it after the list step.
        uiHandler.post(pdr);

        String sql = "SELECT * FROM " + "CallHistory" + historyKey
                + " ORDER BY AppointDT DESC";
        final List<Bundle> records = new ArrayList<Bundle>();

        Cursor cursor = DatabaseHelper.query(context, sql);
        // On an empty cursor moveToFirst leaves the position at 0, which equals the count, so the
        // loop never runs. After the last row, moveToNext moves the position to the count, which
        // ends the loop.
        Integer totalCount = cursor.getCount();
        cursor.moveToFirst();
        while (cursor.getPosition() != totalCount)
        {
          Bundle record = new Bundle();
          for (int i = 0; i < cursor.getColumnCount(); i++)
          {
            String key = cursor.getColumnName(i);
            int type = cursor.getType(i);
            String value = "";
            // Each column becomes a string. A NULL column hits continue, which moves to the next
            // column of the for loop, so its key is absent from the Bundle. Integers go through
            // getInt and floats through getFloat. Blobs are decoded with the default charset,
            // falling back to getString if that throws.
            switch (type)
            {
              default:
                value = String.valueOf(cursor.getString(i));
                break;
              case Cursor.FIELD_TYPE_NULL:
                continue;
              case Cursor.FIELD_TYPE_INTEGER:
                value = String.valueOf(cursor.getInt(i));
                break;
              case Cursor.FIELD_TYPE_FLOAT:
                value = String.valueOf(cursor.getFloat(i));
                break;
              case Cursor.FIELD_TYPE_BLOB:
                try
                {
                  byte[] buffer = cursor.getBlob(cursor.getColumnIndex(key));
                  value = new String(buffer, Charset.defaultCharset().displayName());
                }
                catch (Exception e)
                {
                  value = String.valueOf(cursor.getString(i));
                }
            }
            // Only the first row's non-empty values are logged.
            if (!value.equals("")
                    && cursor.getPosition() == 0)
              NetworkService.logError(key, value);
            record.putString(key, value);
          }
          records.add(record);
          cursor.moveToNext();
        }
        // Both the cursor and the helper are closed before results are posted, so the UI thread
        // never touches the cursor.
        cursor.close();
        DatabaseHelper.close();

        NetworkService.logError("History Count", String.valueOf(records.size()));
        uiHandler.post(new Runnable()
        {
          public void run()
          {
            // A load that is no longer the newest drops its rows here, but the progress dismissal
            // below is still posted.
            if (load == loads)
              showHistoryList(records);
          }
        });
        uiHandler.post(dismissProgressRunnable);
      }
    }).start();
  }

  private void reloadHistory()
  {
    loadHistory();
  }

  /**
   * Splits the reply at packetEnd, strips packetStart from each packet, decodes it and reads its
   * '^'-separated name=value pairs. It returns isBreak false when no packet carried Act equal to
   * actKey or when anything throws; otherwise it dispatches on actKey and returns true.
   */
  @Override
  public Bundle handleResponse(String response, String actKey,
                               String sentCommand, boolean isGetErrorCode)
  {
    NetworkService.logError("ActKey", actKey);
    Bundle response_bundle = new Bundle();
    try
    {
      String act = "";
      String result = "";
      String reason = "";
      String recordList = "";
      String jobID = "";
      String rows = "";
      List<Bundle> jobBundleList = new ArrayList<Bundle>();

      String[] respPart = response.split(packetEnd);
      int responseLength = respPart.length;
      for (int i = 0; i < responseLength; i++)
      {
        String resp = respPart[i];
        //檢查資訊是否為此次
        if (act.equals(actKey))
          break;
        resp = resp.replaceAll(packetStart, "");
        resp = ResponseDecoder.decode(resp, null);
        NetworkService.logError("Read", resp);

        String[] commandPart = resp.split("\\^");

        for (String command : commandPart)
        {
          // Only the first '=' splits a pair, so "Reason=a=b" gives name "Reason" and value "a=b".
          // Pairs without '=' are ignored.
          int separatorPosition = command.indexOf("=");
          if (separatorPosition == -1)
          {
            continue;
          }
          String[] pairData = new String[2];
          pairData[0] = command.substring(0, separatorPosition);
          pairData[1] = command.substring(separatorPosition + 1);

          if (pairData.length < 2)
          {
            continue;
          }

          String eventCommandName = pairData[0];
          String eventCommandValue = pairData[1];


          // Only Act, Result, Reason, JobID, Rows, JobList and RecordList are kept. The other
          // recognised names are passed over.
          if (eventCommandName.equals("Act"))
          {
            act = eventCommandValue;
            continue;
          }
          else if (eventCommandName.equals("Result"))
          {
            result = eventCommandValue;
          }
          else if (eventCommandName.equals("Reason"))
          {
            reason = eventCommandValue;
          }
          else if (eventCommandName.equals("Fleet")
                  || eventCommandName.equals("CallNo")
                  || eventCommandName.equals("VehicleID"))
          {
            continue;
          }
          else if (eventCommandName.equals("JobID"))
          {
            jobID = eventCommandValue;
          }
          else if (eventCommandName.equals("IsReserve"))
          {
            continue;
          }
          else if (eventCommandName.equals("Rows"))
          {
            rows = eventCommandValue;
          }
          else if (eventCommandName.equals("AppointDT")
                  || eventCommandName.equals("RspExpectMins")
                  || eventCommandName.equals("PnrName")
                  || eventCommandName.equals("PnrTitle")
                  || eventCommandName.equals("PnrCompany")

                  || eventCommandName.equals("Email"))
          {
            continue;
          }
          else if (eventCommandName.equals("JobList"))
          {
            // Rows must appear before JobList in the packet. An empty or non-numeric Rows makes
            // parseInt throw, and the catch below turns that into isBreak false. Jobs are
            // separated by '*', fields by '|', and names from values by '`'. For example,
            // "JobID`A1|Score`5*JobID`A2" gives two Bundles. A field such as "Score`" splits to
            // length 1 and is dropped.
            if (Integer.parseInt(rows) >= 1)
            {
              String[] list = eventCommandValue.split("\\*");
              for (String list_value : list)
              {
                Bundle jobBundle = new Bundle();
                String[] a_job = list_value.split("\\|");
                for (String a_job1 : a_job)
                {
                  String[] job_item = a_job1.split("\\`");
                  if (job_item.length >= 2)
                  {
                    jobBundle.putString(job_item[0], job_item[1]);
                  }
                }
                jobBundleList.add(jobBundle);
              }
            }
          }
          else if (eventCommandName.equals("BlackList"))
          {

          }
          else if (eventCommandName.equals("RecordList"))
          {
            recordList = eventCommandValue;
          }
          else if (eventCommandName.equals("Shuttle")
                  || eventCommandName.equals("ShuttleService")
                  || eventCommandName.equals("ShuttleSpecialNotice")
                  || eventCommandName.equals("MTPInfoList")
                  || eventCommandName.equals("CarColor")
                  || eventCommandName.equals("CarModel")
                  || eventCommandName.equals("CarBrand")
                  || eventCommandName.equals("Driver1PicURL")
                  || eventCommandName.equals("CarPicURL")
                  || eventCommandName.equals("License1PicURL"))
          {
            continue;
          }
        }
      }

      if (!act.equals(actKey))
      {
        response_bundle.putBoolean("isBreak", false);
        return response_bundle;
      }

      if (actKey.equals("Dispatch"))
      {

      }
      else if (actKey.equals("GetAllMyOrders"))
      {
        // The parsed jobs are written into this passenger's table, and the list is then re-read
        // from it.
        String tableName = "CallHistory" + historyKey;
        DatabaseHelper.insertAll(context, jobBundleList, tableName);
        DatabaseHelper.close();
        reloadHistory();
      }
      else if (actKey.equals("AllCarLocation"))
      {

      }
      else if (actKey.equals("CarLocation"))
      {

      }
      else if (actKey.equals("ChangePassword"))
      {

      }
      else if (actKey.equals("ChangePnrData"))
      {

      }
      else if (actKey.equals("GetPnrData"))
      {

      }
      else if (actKey.equals("GetMyBlackList"))
      {

      }
      else if (actKey.equals("SetMyBlackList"))
      {
        if (this.handler != null)
        {
          // A success with no reason text gets a default message. A failure shows whatever reason
          // the server sent.
          if (result.equals("0") && reason.equals(""))
          {
            reason = "黑名單新增成功。";
          }
          HintRunnable hintRunnable = new HintRunnable(this.context, reason);
          this.handler.post(hintRunnable);
        }
      }
      else if (actKey.equals("RemoveMyBlackList"))
      {
        if (this.handler != null)
        {
          if (result.equals("0") && reason.equals(""))
          {
            reason = "黑名單刪除成功。";
          }
          HintRunnable hintRunnable = new HintRunnable(this.context, reason);
          this.handler.post(hintRunnable);
        }
      }
      else if (actKey.equals("GetHistoryLocus"))
      {
        showLocus(recordList);
      }
      else if (actKey.equals("RemoveHistoryLocus"))
      {
        if (this.handler != null)
        {
          if (result.equals("0") && reason.equals(""))
          {
            reason = "紀錄刪除成功。";
          }
          HintRunnable hintRunnable = new HintRunnable(this.context, reason);
          this.handler.post(hintRunnable);
        }
        // The JobID is taken from the command that was sent, not from the reply. The list reloads
        // even when the delete failed.
        if (result.equals("0")) {
          DatabaseHelper.execute(context, "DELETE FROM CallHistory" + historyKey + " WHERE JobID='" + parseCommand(sentCommand).getString("JobID") + "'");
        }
        reloadHistory();
      }
      else if (actKey.equals("JobAccept") || actKey
              .equals("JobCancel"))
      {
        // On JobAccept the job's entry is removed from the "Job" preferences if present.
        if (actKey.equals("JobAccept"))
        {
          SharedPreferences jobSP = this.context.getSharedPreferences("Job",
                  Context.MODE_PRIVATE);
          if (jobSP.contains(jobID))
          {
            SharedPreferences.Editor jobSP_Editor = jobSP.edit();
            jobSP_Editor.remove(jobID);
            jobSP_Editor.commit();
          }
        }
        if (this.handler != null)
        {
          String showContent = "";
          if (actKey.equals("JobAccept"))
          {
            if (result.equals("0"))
            {
              showContent = "訂單確認成功。";
            }
            else
            {
              showContent = "訂單確認失敗。";
            }
          }
          else
          {
            if (result.equals("0"))
            {
              showContent = "訂單取消成功。";
            }
            else
            {
              showContent = "訂單取消失敗。";
            }
          }
          HintRunnable hintRunnable = new HintRunnable(this.context,
                  showContent);
          this.handler.post(hintRunnable);
        }
        // Returns early, after the reload is started, with isBreak true.
        response_bundle.putBoolean("isBreak", true);
        reloadHistory();
        return response_bundle;
      }
      else if (actKey.equals("JobScore"))
      {
        int iconType;
        if (result.equals("0"))
        {
          if (reason.equals(""))
          {
            reason = "評分成功";
          }
          iconType = R.drawable.icon_success;
          String jobid = "";
          String score = "";
          String comment = "";

          // The JobID, Score and Comment written back are read from the sent command, because
          // these values are not kept from the reply.
          Bundle sentData = parseCommand(sentCommand);
          Set<String> dataKey = sentData.keySet();
          for (String key : dataKey)
          {
            String value = sentData.getString(key);
            NetworkService.logError(key, sentData.getString(key));
            if (key.equals("JobID"))
            {
              jobid = sentData.getString("JobID");
            }
            else if (key.equals("Score"))
            {
              score = value;
            }
            else if (key.equals("Comment"))
            {
              comment = value;
            }
          }
          // The row is updated only when both JobID and Score were in the sent command. Either way
          // the notice shows and the list reloads.
          if (!jobid.equals("") && !score.equals(""))
          {
            String tableName = "CallHistory" + historyKey;
            // single quotes are doubled so the values stay inside their SQL literals
            String sql = "UPDATE " + tableName
                    + " SET Score = '" + score.replace("'", "''")
                    + "', PassengerComment = '" + String.valueOf(comment).replace("'", "''") + "' "
                    + "WHERE JobID='" + jobid.replace("'", "''") + "'";
            NetworkService.logError("UPDATE", sql);
            DatabaseHelper.execute(context, sql);
            DatabaseHelper.close();
          }
        }
        else
        {
          iconType = R.drawable.icon_notice;
        }
        showNotice(iconType, reason);
        reloadHistory();
      }
      else
      {
        // Any act key not listed above is treated as a transfer problem and reported to the user.
        this.showMessage("網路傳輸異常，請關開網路功能一次後再試。");
      }
      response_bundle.putBoolean("isBreak", true);
    }
    catch (Exception ex)
    {
      // Any parse or database error, including a bad Rows value, ends here and reports isBreak
      // false.
      NetworkService.logError("Ex", ex.getMessage());
      response_bundle.putBoolean("isBreak", false);
    }
    return response_bundle;
  }

  /**
   * Shows a form with the address fixed and the memo prefilled. Confirming with a non-empty title
   * saves the title, address, coordinates and memo into AddressDatabase. An empty title opens a
   * notice whose confirm reopens this form with the original arguments, so the title and memo
   * typed so far are lost.
   */
  public void showAddMyAddress(final String address, final LatLng latLng, final String memo)
  {
    if (addressDialog != null)
    {
      addressDialog.dismiss();
      addressDialog = null;
    }
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    //設定PopLayout
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    View view = layoutInflater.inflate(R.layout.add_myaddress_layout, null);

    //確定新增地址按鈕
    Button btnMyAddressAddEnter = (Button) view.findViewById(R.id.btnMyAddressAddEnter);

    //輸入地點名稱
    final EditText editMyAddressTitle = (EditText) view.findViewById(R.id.editMyAddressTitle);

    final EditText editMyAddressInput = (EditText) view.findViewById(R.id.editMyAddressInput);
    //設定內容為主要地址
    editMyAddressInput.setText(address);
    // The address is shown but cannot be edited, so the saved address is always the one passed in.
    editMyAddressInput.setEnabled(false);


    final EditText editMyAddressMemoInput = (EditText) view.findViewById(R.id.editMyAddressMemoInput);
    editMyAddressMemoInput.setText(memo);

    btnMyAddressAddEnter.setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View clickedView)
      {
        // The form is dismissed before validation, which is why the empty-title path must rebuild
        // it.
        if (addressDialog != null)
        {
          addressDialog.dismiss();
          addressDialog = null;
        }
        ClickLogTask clickLogTask = new ClickLogTask(clickedView);
        clickLogTask.start();
        String AddressTitle = editMyAddressTitle.getText().toString();//地址的名稱

        //地址名稱
        if (AddressTitle.length() > 0)
        {

          String address = editMyAddressInput.getText().toString();//地址
          // The table-creation statement runs before each insert, so the insert has a table to go
          // into.
          AddressDatabase.execute(context, AddressDatabase.CREATE_TABLE_SQL);
          // Coordinates are stored as decimal strings, as in 25.03 and 121.56.
          String lat = String.valueOf(latLng.latitude);
          String lon = String.valueOf(latLng.longitude);
          String addrmemo = editMyAddressMemoInput.getText().toString();
          AddressDatabase.insertAddress(context, AddressTitle, address, lat, lon, addrmemo);
          showNotice(R.drawable.icon_success, AddressTitle + "  新增成功");

        }

        else
        {

          showDialog(R.drawable.icon_notice, "", "請輸入地點名稱。", new ConfirmClickListener()
          {
            public void onClick(View confirmView)
            {
              super.onClick(confirmView);
              showAddMyAddress(address, latLng, memo);
            }
          });
        }
      }


    });

    alertDialogBuilder.setView(view);
    addressDialog = alertDialogBuilder.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // historyKey and uiHandler are set before reloadHistory, because the loader names its table
    // from one and posts through the other.
    setContentView(R.layout.activity_history);

    historyKey = NetworkService.pnrPhone;
    uiHandler = new Handler();

    initToolbar();

    historyListView = (ListView)findViewById(R.id.historyListView);
    // Cached rows appear at once. The GetAllMyOrders reply then stores the server's jobs and
    // triggers a second load, which replaces the first.
    reloadHistory();
    new RequestThread(context, "%Act=GetAllMyOrders$", "請稍後", "正在查詢...").start();
  }

  /** 尚未結束 (未評分) 的最後一次叫車 */
  String getCurrentCall()
  {
    // Returns "" when LastJob holds a Score or has no JobID. Otherwise it returns the stored
    // JobID, which blocks a new call.
    SharedPreferences lastJob = getSharedPreferences("LastJob", Context.MODE_PRIVATE);
    return lastJob.contains("Score") ? "" : lastJob.getString("JobID", "");
  }
}
