/*
 * Turns a free-text address into a GeoPoint in microdegrees, or returns null when nothing is
 * found. getGeoPoint first asks the platform Geocoder up to two times, 500 ms apart, sending only
 * the text before the first "(". If both tries fail, it fetches the Google Geocoding XML endpoint
 * with the full address and keeps the first non-zero lat and lng it reads. The network calls and
 * the sleep all block the calling thread.
 */
package com.lanrovo.obj;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.maps.GeoPoint;
import com.lanrovo.calltaxi.NetworkService;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AddressToLocation
{
	String strAddress = "";
	Context context 	= null;
	
	public AddressToLocation(Context context, String strAddress)
	{
		this.context	= context;
		this.strAddress = strAddress;
	}
	
	/**
	 * 由專屬的Google Geocode API要求後回傳GeoPoint
	 * */
	public GeoPoint getGeoPoint()
	{
		GeoPoint gp = null;
		
		// Counts Geocoder attempts; the loop ends on the first hit or after the second attempt.
		int intTry = 0;
		
		while(true)
		{
			intTry++;
			
			try
			{
					String strSelectAddr = "";
					
					// 如果有括號則只取括號前的文字，回傳給Google
					if(strAddress.indexOf("(")!=-1)
					{
						// Example: "台北車站(東三門)" is sent as "台北車站". A "(" at index 0 sends an empty
						// query.
						strSelectAddr = strAddress.substring(0,strAddress.indexOf("("));
					}
					else
					{
						strSelectAddr = strAddress;
					}
					
					Geocoder coder = new Geocoder(context, Locale.getDefault());
					List<Address> listAddress = coder.getFromLocationName(strSelectAddr, 1);

					if(listAddress != null && !listAddress.isEmpty())
					{
						Address PnrAddr = listAddress.get(0); 

						// Scaling to integer microdegrees truncates rather than rounds: 25.5
						// becomes 25500000.
						double lat = PnrAddr.getLatitude()  *1000000;
						double lon = PnrAddr.getLongitude() *1000000;

						gp =new GeoPoint((int)lat, (int)lon);

					}
			}
			catch (IOException e)
			{}
		
			// An IOException leaves gp null, so a failed call is retried just like an empty
			// result.
			if( gp != null || intTry>=2)
				break;
			else
			{
				try
				{
					Thread.sleep(500);
				}
				catch(Exception ex)
				{}
			}
		}
		
		/**
		 * 如果Google無回傳則直接向Google透過XML要求資料
		 * */
		if(gp==null)
		{
			String strUrl = "http://maps.googleapis.com/maps/api/geocode/xml?address=";
			// Unlike the Geocoder query, the fallback sends the whole address, parenthesised part
			// included.
			strUrl += NetworkService.URLEncoding(strAddress);
			strUrl += "&sensor=false&language=zh-TW";
			
			NetworkService.Log("Url", strUrl);
			String strRead = NetworkService.getHttp(strUrl,(20*1000),(20*1000));
			
			if(!strRead.equals(""))
			{
				try
				{
		            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		            factory.setNamespaceAware(true);
		            XmlPullParser xpp = factory.newPullParser();
		            
		            xpp.setInput(new StringReader( strRead) );
		            int eventType = xpp.getEventType();
		            // Zero means "not seen yet", so only the first non-empty lat and lng texts in
		            // document order are kept. A real coordinate of exactly 0 would keep the loop
		            // reading.
		            double lat = 0;
		            double lon = 0;
		            String Tag = "";
		            
		            do 
		            {
				
		            	// next() runs before any check, so the initial START_DOCUMENT event is
		            	// skipped.
		            	eventType = xpp.next();
		   
		                if(eventType == xpp.START_TAG )
		                {
		               	 // Tag holds the last start tag seen, so text is matched to its enclosing
		               	 // element name; whitespace-only text is dropped below.
		               	 Tag = xpp.getName();
		                }
		                else if (eventType == xpp.TEXT )
		                {
		               	 String strTemp = xpp.getText();
		               	 
		               	 if( !strTemp.trim().equals("") )
		               	 {
		               		 if(Tag.trim().equals("lat") && lat==0)
		               		 {
		               			 lat = Double.parseDouble(strTemp);
		               			 NetworkService.Log(Tag, strTemp);
		               		 }
		               		 else if(Tag.trim().equals("lng") && lon == 0)
		               		 {
		               			 lon = Double.parseDouble(strTemp);
		               			 NetworkService.Log(Tag, strTemp);
		               		 }

		               	 }
		                }
		                else if(eventType == xpp.END_DOCUMENT )
		               	 return gp;
		            	
			        }while(lat == 0 || lon == 0 );
		            // Converts the parsed degrees to microdegrees. Parse errors and bad numbers
		            // fall into the empty catch and leave gp null.
		            gp =new GeoPoint((int)(lat*1E6), (int)(lon*1E6));
			}
			catch (Exception e)
			{}
			}
		}

		return gp;
	}
}
