/*
 * Resolves a free-text address to a GeoPoint in microdegrees, first through the platform Geocoder
 * and, if that yields nothing, through Google's XML geocoding web service. The call blocks its
 * thread for at most one 500 ms pause plus the network reads, and returns null when neither source
 * gives a position.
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

public class AddressToGeopoint {
	Context context=null;
	String strAddress="";
	
	public AddressToGeopoint(Context context,String strAddress) {
		this.context = context;
		this.strAddress = strAddress;
	}

	public GeoPoint getGeoPoint() {
        GeoPoint gp=null;
        
        // i counts Geocoder attempts: after the first miss the loop sleeps 500 ms and retries
        // once, then gives up at i=2.
        int i=0;
        do
		{                        	        	
        	i++;
        	try
    		{
            	String strSelectAddr="";
            	// Text from the first '(' on is dropped for the Geocoder, e.g. 'Main St 5 (lobby)'
            	// becomes 'Main St 5 '; the web fallback below sends the full string.
            	if(strAddress.indexOf("(")!=-1)
    				strSelectAddr = strAddress.substring(0,strAddress.indexOf("("));
    			else
    				strSelectAddr = strAddress;   
            	
    			List<Address> lislistAddress= new Geocoder(context, Locale.getDefault()).getFromLocationName(strSelectAddr, 1);
    			if (lislistAddress != null && !lislistAddress.isEmpty())
    			{
    				Address PnrAddr = lislistAddress.get(0);
    				// Degrees are multiplied by a million and truncated by the int cast, e.g. a
    				// longitude of 121.5 becomes 121500000.
    				double lat = (PnrAddr.getLatitude()*1E6);
    				double lng = (PnrAddr.getLongitude()*1E6);
    				gp = new GeoPoint((int)lat, (int)lng);
    			}
    		} 
    		catch (IOException e){}  
        	
        	if(gp != null)
        		break;
        	else if(i >= 2)
        		break;
        	else
        	{        		
        		try
        		{
        			Thread.sleep(500);
        		}
        		catch(Exception e){}
        	}
		} while (true);
        
        if(gp == null)
        {
	        //Google
	        String IE = "http://maps.googleapis.com/maps/api/geocode/xml?address=";
			IE+=NetworkService.URLEncoding(strAddress)+ "&sensor=false&language=zh-TW";

			NetworkService.Log("Url",IE);
			
			String strRead = NetworkService.getHttp(IE, 20000, 20000);		
			
			if(strRead.equals("")==false)
			{
				try
				{				
					double lat=0,lon=0;
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(new StringReader(strRead));
				
					int eventType = xpp.getEventType();
	
					String Tag="";
					// Tag remembers the latest start tag, so each text node is read as lat or lng
					// by the element it sits in; only the first nonblank value of each is kept,
					// and the loop stops once both are nonzero.
					while (eventType != XmlPullParser.END_DOCUMENT) 
					{
						eventType = xpp.next();
						if(eventType == XmlPullParser.END_DOCUMENT)
						{
							// A document that ends before both values are found returns gp, which
							// is still null at this point.
							return gp;
						}
						else if (eventType == XmlPullParser.START_TAG) 
						{
							Tag = xpp.getName();
						} 
						else if (eventType == XmlPullParser.TEXT)
						{
							String strTemp= xpp.getText();
							if(strTemp.trim().equals("")==false)
							{
								if(Tag.trim().equals("lat") && lat == 0)
								{
									lat = Double.parseDouble(strTemp);
									NetworkService.Log(Tag,strTemp);
								}
								else if(Tag.trim().equals("lng") && lon == 0)
								{
									lon = Double.parseDouble(strTemp);
									NetworkService.Log(Tag,strTemp);
								}
							}
						}
						if(lat != 0 && lon != 0)
							break;
					}	   
					gp = new GeoPoint((int)(lat * 1E6),(int)(lon * 1E6));	
				}	   
				catch(Exception e){}	        
			}	        
        }     
        		
		return gp;
		
	}
}
