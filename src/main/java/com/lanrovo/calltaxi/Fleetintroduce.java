/*
 * Lists the fleets from NetworkService.listFleet that have a non-empty phone, through a
 * FleetAdapter switched into calling mode by SetCall(true). The cancel button finishes the
 * activity, and the title comes from the launching intent's extras.
 */
package com.lanrovo.calltaxi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lanrovo.adapter.FleetAdapter;
import com.lanrovo.obj.FleetInformation;

import java.util.ArrayList;
import java.util.List;

public class Fleetintroduce extends BaseActivity
{
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        List<FleetInformation> listFleet = new ArrayList<FleetInformation>();
        
        for (FleetInformation fleetInfo : NetworkService.listFleet) {
		    String phone = fleetInfo.getPhone();
		    // Entries whose phone is an empty string are left out, so only fleets with a number
		    // reach the adapter.
		    if (!phone.equals("")) {
		    	listFleet.add(fleetInfo);
		    }
		}
		
        setContentView(R.layout.fleetlistlayout);
        
        ListView lstFleet = (ListView)findViewById(R.id.lstFleet);
        FleetAdapter adapter = new FleetAdapter(this, listFleet);
        adapter.SetCall(true);
        lstFleet.setAdapter(adapter);
        
        Button btnFleetCancel = (Button)findViewById(R.id.btnFleetCancel);
        btnFleetCancel.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				finish();
			}
		});
        
        //取出資料
		Bundle bundle = getIntent().getExtras();
		// If extras exist but lack a Title key, the title stays as it is; the default title is set
		// only when there are no extras at all.
		if (bundle != null) {
			if (bundle.containsKey("Title")) {
				String strTitle = bundle.getString("Title");
				setTitle(strTitle);
		    }
		} else {
			setTitle("車隊");
		}
    }
}
