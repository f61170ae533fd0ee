/*
 * Fetches one URL with an HTTP GET on a background thread and hands the reply text to a
 * ServerCallback on the UI thread. doInBackground calls downloadUrl, which sends and stores
 * cookies through the CookieManager and reads the body with readIt; an IOException becomes a plain
 * error sentence returned as the result. onPostExecute chooses a path by the listener's callback
 * interface, mostly testing the reply for an <ERRORCODE>0</ERRORCODE> tag and cutting a value from
 * between marker tags. As with any AsyncTask, each instance can be executed once.
 */
package com.quavidor.dl2000.util;

import android.os.AsyncTask;
import android.util.Log;

import com.quavidor.dl2000.util.ServerComm.AppStartCallback;
import com.quavidor.dl2000.util.ServerComm.DLError;
import com.quavidor.dl2000.util.ServerComm.FetchDrillsCallback;
import com.quavidor.dl2000.util.ServerComm.LoginCallback;
import com.quavidor.dl2000.util.ServerComm.LogoutCallback;
import com.quavidor.dl2000.util.ServerComm.OrbWidgetCallback;
import com.quavidor.dl2000.util.ServerComm.OwnerLoginCallback;
import com.quavidor.dl2000.util.ServerComm.PingCallBack;
import com.quavidor.dl2000.util.ServerComm.ReportDrillFinishedCallback;
import com.quavidor.dl2000.util.ServerComm.ServerCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class FetchPageAsyncTask extends AsyncTask<String, Void, String>  {
	private static final String TAG = "FetchPageAsyncTask";
    /**
     * The instanceof checks in onPostExecute run in order, so a listener implementing several
     * callback interfaces gets only the first match.
     */
    private ServerCallback mListener = null;
    
    /**
     * Sends stored cookies on each request and keeps any new ones from the reply, so the same
     * manager carries a session across tasks.
     */
    CookieManager mCookieManager; // for passing jsessionid
 
    public interface iCallBack {
        public void callBack(Object result);
    }

    public FetchPageAsyncTask(ServerCallback listener, CookieManager cm) {
        mListener = listener;
        mCookieManager = cm;
    }
    
    @Override
    protected String doInBackground(String... urls) {
        // urls comes from the execute() call: urls[0] is the url.
        try {
            // Only the first URL is fetched; further arguments are ignored.
            return downloadUrl(urls[0]);
        } catch (IOException e) {
            // This sentence lacks the success tag, so callbacks that test for it treat it as a
            // failure, while Ping, AppStart and OrbWidget listeners receive it as a reply.
            return "Unable to retrieve web page. URL may be invalid. " + urls[0];
        }
    }
    
    private String downloadUrl(String myurl) throws IOException {
         InputStream is = null;
         // len sizes the read buffer in chars; it does not limit the body length.
         int len = 65536;
         
         try {
             URL url = new URL(myurl);
             HttpURLConnection conn = (HttpURLConnection) url.openConnection();
             conn.setReadTimeout(15555 /* milliseconds */);
             conn.setConnectTimeout(18888 /* milliseconds */);
             conn.setRequestMethod("GET");
             conn.setDoInput(true);
             // No body is sent; output on would turn the GET into a POST on the platform's client.
             conn.setDoOutput(false);
             // Set the cookie
             mCookieManager.setCookies(conn);
             
             conn.connect();
             // New cookies are captured right after connect, before the body is read.
             mCookieManager.storeCookies(conn); //grab any new things
             // An error status makes getInputStream throw an IOException, which doInBackground
             // turns into the error sentence.
             conn.getResponseCode();
             is = conn.getInputStream();
 
             // Convert the InputStream into a string
             return readIt(is, len);
             
         // Makes sure that the InputStream is closed after the app is
         // finished using it.
         } finally {
             if (is != null) {
                 is.close();
             } 
         }
     }
    
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        // InputStreamReader without a charset uses the platform default, which is UTF-8 on
        // Android.
        Reader reader = new InputStreamReader(stream);
        String whole = "";
        char[] buffer = new char[len];
        int read;
        // only the chars that each read fills are appended
        while ((read = reader.read(buffer)) > -1) {
            whole += new String(buffer, 0, read);
        }
        return whole;
    }

    // onPostExecute displays the results of the AsyncTask.
    @Override
    protected void onPostExecute(String result) {
    	// result is never null here, since both paths of doInBackground return a string.
    	Log.i("DL2000", result.trim());
    	// With no listener the reply is only logged.
    	if (mListener == null) return;
    	
    	if (mListener instanceof LoginCallback) {
    		// Success means only that the tag appears somewhere; any other reply, the network
    		// error sentence included, is reported as invalid credentials.
    		if (result.indexOf("<ERRORCODE>0</ERRORCODE>") > -1 )
    			((LoginCallback)mListener).onLoginSuccess(result);
    		else
    			((LoginCallback)mListener).onLoginFailure(DLError.INVALID_CREDENTIALS);
    	}
    	else if (mListener instanceof LogoutCallback) {
    		((LogoutCallback)mListener).onLogoutSuccess();
    	}
    	else if (mListener instanceof FetchDrillsCallback) {
    		// A reply without the success tag produces no callback at all.
    		if (result.indexOf("<ERRORCODE>0</ERRORCODE>") > -1)
    			((FetchDrillsCallback)mListener).onFetchDrillsSuccess(result);
    	}
    	
    	else if (mListener instanceof ReportDrillFinishedCallback) {
    		if (result.indexOf("<ERRORCODE>0</ERRORCODE>") > -1) {
    			// Takes the text between the tags, e.g. "<STUB>abc</STUB>" gives start 0, begin 6,
    			// end 9 and so "abc"; a missing tag makes substring throw.
    			int start = result.indexOf("<STUB>");
    			int end = result.indexOf("</STUB>");
    			
    			String mid = result.substring(start+ "<STUB>".length(),end);
    			Log.d("ReportDrillFin",mid);
    			((ReportDrillFinishedCallback)mListener).onReportSuccess(mid);
    		} else {
    			Log.d("ReportDrillFin","Failure");
    			((ReportDrillFinishedCallback)mListener).onReportFailure();
    		}
    	}
    	else if (mListener instanceof PingCallBack) {
    		((PingCallBack)mListener).onPingResponse(result);
    	}
    	else if (mListener instanceof OwnerLoginCallback) {
    		if (result.indexOf("<ERRORCODE>0</ERRORCODE>") > -1 ) {
    			// The flavor is "pro" only when the text between <FL> and </FL> equals that exact
    			// string, otherwise "lite"; a missing tag makes substring throw.
    			int start = result.indexOf("<FL>");
    			int end = result.indexOf("</FL>");
   			
    			String mid = result.substring(start+ "<FL>".length(),end);
    			String flavor = "lite";
    			if (mid.equals("0000070000031")) flavor = "pro"; 
    			    			
    			((OwnerLoginCallback)mListener).onOwnerLoginSuccess(flavor);
    		}
    		else {
    			// A failure reply without both ERROR tags, such as the network error sentence, is
    			// passed on whole.
    			int start = result.indexOf("<ERROR>");
    			int end = result.indexOf("</ERROR>");
   			
    			// With both tags present, "<ERROR>Bad PIN</ERROR>" passes on "Bad PIN".
    			String mid = start < 0 || end < 0 ? result : result.substring(start+ "<ERROR>".length(),end);
    			
    			((OwnerLoginCallback)mListener).onOwnerLoginFailure(mid);
    			
    		}
    	}
    	else if (mListener instanceof AppStartCallback) {
    		((AppStartCallback)mListener).onSuccess(result);
    	}
    	else if (mListener instanceof OrbWidgetCallback) {
    		((OrbWidgetCallback)mListener).onSuccess(result);
    	}
    }
}
