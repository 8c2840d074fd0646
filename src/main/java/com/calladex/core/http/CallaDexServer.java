package com.calladex.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.calladex.core.CallaDexApplication;
import com.calladex.core.R;
import com.calladex.core.state.AccountPreferences;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP helpers; call off the UI thread.
 */
public class CallaDexServer 
{
	/**
	 * 30,000 ms is 30 seconds. It is used as both the connect and the read timeout.
	 */
	public static final int TIMEOUT = 30000;
	
	/**
	 * This method does the ping query to the Haunted Planet server. It will guess
	 * whether the server can be reached by querying the active network as well as
	 * pinging the server on the predefined PING URL. It is a blocking task.
	 * 
	 * @return True if we can reach the Haunted Planet server
	 */
	public static boolean checkInternet()
	{
		ConnectivityManager manager = (ConnectivityManager) CallaDexApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (manager.getActiveNetworkInfo() != null)
		{
			try 
			{
				// A null object sends an empty POST body with Content-Length 0.
				String result = postJSON(null,   new URL(CallaDexApplication.getApplication().getString(R.string.ping)));
				if (result != null)
				{
					try 
					{
						// Keeps only the text from the first "{" to the last "}". With no braces,
						// substring throws and the check returns false.
						JSONObject response = new JSONObject(result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1));
						
						// A missing "status" or "data" key throws JSONException, which also ends
						// in false.
						if (response.getString("status").equals("success"))
						{
							if (response.getString("data").equals("pong"))
							{
								return true;
							}
						}
					} 
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					catch (StringIndexOutOfBoundsException sib)
					{
						sib.printStackTrace();
					}
				}
			} 
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Returns null when the response is not HTTP 200 or an IOException occurs.
	 */
	public static String postJSON(JSONObject json, URL url)
	{
		String result = null;
		
		HttpURLConnection connection = null;
		
		BufferedReader reader = null;
		
		try
		{
			// create connection
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestProperty("User-Agent", AccountPreferences.getAccountPreferences().getDeviceInfo());
			// writeBytes sends one byte per char, so the char count equals the bytes sent.
			connection.setRequestProperty("Content-Length", "" + (json==null?0:json.toString().length()));
			connection.setRequestProperty("Connection", "close");		
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Redirects are not followed; a 3xx response is not HTTP_OK, so no body is read.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			
			// write string (NOTE: only write if the string is not null)
			if (json != null)
			{
				DataOutputStream dout = new DataOutputStream(connection.getOutputStream());
				dout.writeBytes(json.toString());
				dout.flush();
				dout.close();
			}
			
			// get server response
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				String line = "";
				result = "";
				
				// buffered reader
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				
				// read line by line
				while((line = reader.readLine()) != null)
				{
					// readLine drops line terminators, so lines are joined with no separator.
					result += line;
				}
			}
		}
		catch (IOException io)
		{
			Log.e("TAG", "exception: " + io);
			io.printStackTrace();
		}
		finally
		{
			try
			{				
				if (reader != null)
				{
					reader.close();
				}
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (connection != null)
			{
				connection.disconnect();
			}
		}// try - catch
		
		Log.i("TAG","result: " + result);
		return result;
		
	} // postJSON()

	/**
	 * Same as postJSON but posts a ready-made string; null sends an empty body.
	 */
	public static String postString(String json, URL url)
	{
		String result = null;
		
		HttpURLConnection connection = null;
		
		BufferedReader reader = null;
		
		try
		{
			// create connection
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestProperty("User-Agent", AccountPreferences.getAccountPreferences().getDeviceInfo());
			connection.setRequestProperty("Content-Length", "" + (json==null?0:json.length()));
			connection.setRequestProperty("Connection", "close");		
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			
			// write string (NOTE: only write if the string is not null)
			if (json != null)
			{
				DataOutputStream dout = new DataOutputStream(connection.getOutputStream());
				dout.writeBytes(json);
				dout.flush();
				dout.close();
			}
			
			// get server response
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				String line = "";
				result = "";
				
				// buffered reader
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				
				// read line by line
				while((line = reader.readLine()) != null)
				{
					result += line;
				}
			}
		}
		catch (IOException io)
		{
			io.printStackTrace();
		}
		finally
		{
			try
			{				
				if (reader != null)
				{
					reader.close();
				}
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (connection != null)
			{
				connection.disconnect();
			}
		}// try - catch
		
		return result;
		
	} // postString()
}
