/*
 * Runs a spoken-repetition drill. It fetches the user's scheduled drill assignments from the
 * server and lists them. When one is tapped, it shows the drill's sentences one at a time over a
 * downloaded background while a SpeechRecognizer listens for the user to say the shown sentence.
 * Each case-insensitive match counts one repetition, plays a sound and fades the background out,
 * and the next unfinished sentence with the fewest repetitions is then shown. When every sentence
 * reaches its target, completion is reported to the server and, if a number is set, by SMS. The
 * static fields current_drill, current_sentence and drill_assignments keep drill progress across
 * activity instances, and a repeating 6-second timer restarts listening when no speech begins.
 */
package com.quavidor.dl2000;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidor.dl2000.util.ServerComm;
import com.quavidor.dl2000.util.USBComm;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConditioningActivity extends Activity implements RecognitionListener 
{ 
	
	/**
	 * Index into drill_assignments of the running drill. The value -1 means no drill is in
	 * progress, which onCreate, onResume and onBackPressed check. Being static, it outlives a
	 * single activity instance.
	 */
	private static int current_drill = -1;
	/**
	 * Filled by parseDrills in the server's order and cleared at the start of each parse; the
	 * tapped list position is used directly as an index into it.
	 */
	static List<DrillAssignment> drill_assignments = new ArrayList<DrillAssignment>();
	/**
	 * Index into the current drill's sentences list of the sentence now shown and expected.
	 */
	static int current_sentence = 0;
	private static ServerComm serverComm;
	public static SharedPreferences sharedPref;
	SimpleAdapter adapter;
	TextView et;
	TextView hint;
	TextView instr;
	LinearLayout ll;
	ImageView theback;
	/**
	 * Non-null only while a timeout schedule exists; cancelTimer nulls it so startTimer can create
	 * a new one.
	 */
	Timer timeoutTimer;
	/**
	 * The fade currently running on theback; it is cancelled before any new fade replaces it.
	 */
	Animation backgroundAnim=null; 	
	private AudioManager audioManager;
	protected SpeechRecognizer sr=null; 
	/**
	 * True while startSR has muted the five audio streams; it is cleared once they are unmuted in
	 * onReadyForSpeech or cancelSR.
	 */
	boolean mute=false;
	boolean mute_recsound = true;
	/**
	 * Set when a sentence is recognized and cleared when the fade-out ends; while true,
	 * myStartListening does nothing, so no listening round starts mid-fade.
	 */
	boolean fading_out = false;
	/**
	 * Created with the activity on the main thread; TimeoutTask uses it to move restarts off the
	 * Timer thread.
	 */
	private final Handler mHandler = new Handler(); 
	
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	
	ListView thelist;	
	/**
	 * Rows for the drill list; each map holds keys text1 and text2, which the adapter binds to the
	 * row's two text views.
	 */
	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
	
		 	
	  @Override
	    public void onDestroy()
	  {
	        super.onDestroy();
	        // Releases the focus requested in onCreate.
	        audioManager.abandonAudioFocus(focusChangeListener);
	    }

	  /**
	   * Set on the first-time path of onCreate; together with current_drill it decides whether
	   * onCreate restores the drill screen or builds the chooser.
	   */
	  boolean started=false;
	  
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    { 
	        super.onCreate(savedInstanceState);  
	        
	        // Request audio focus for playback
            audioManager =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	        // The focus listener ignores every change, so the request only claims focus on the
	        // music stream.
	        audioManager.requestAudioFocus(focusChangeListener,
	                                                    // Use the music stream.
	                                                    AudioManager.STREAM_MUSIC,
	                                                    // Request permanent focus.
	                                                    AudioManager.AUDIOFOCUS_GAIN);
	        
	        // With a drill already running, the drill layout is rebuilt and the current sentence
	        // redisplayed instead of loading the chooser again.
	        if (started && current_drill>-1)
	        {
	        	setDrillContent();
	        	ShowSentence(current_sentence);
	        }
	        else
	        {
		        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // keep the screen on
		        
		        started=true;
		    	sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    	serverComm = MyApplication.getServerComm();
		    	
		        setContentView(R.layout.activity_conditioningchooser);
		        
		        
				// Binds each map's text1 and text2 values to R.id.text1 and R.id.text2 in
				// custom_list_item; parseDrills fills data and notifies this adapter.
				adapter = new SimpleAdapter(
						this,
						data,
						R.layout.custom_list_item,
						new String[] { "text1", "text2" },
						new int[] { R.id.text1, R.id.text2 });		
				
		        
		        thelist = (ListView) findViewById(R.id.listView1);
		        thelist.setBackgroundColor(Color.BLACK);
		        thelist.setAdapter(adapter);	        
		 	    thelist.setBackgroundResource(R.drawable.gradient_drawable); 
		 	    thelist.setClickable(true);
		 	    
		 	    
		 	   // Order matters: setDrillContent must swap in the drill layout first, because
		 	   // startDrill, through ShowSentence, writes to hint, et and instr. Listening starts
		 	   // only after the first sentence is shown.
		 	   thelist.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		 	   {	 	       
			 	    @Override
			 	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			 	    {
			 	          setDrillContent();
			 	          startDrill(position);			 	      			        	    	
			 	      	    myStartListening();
			 	    	  
			 	    }
		 	     });
		 	   
		 	   
		 	   
		 	  // The request is asynchronous; the list is filled later by FetchDrillsListener.
		 	  refreshScheduledDrills(); 
              
	    }//end else not started
    }
	    
	    /**
	     * If either stored credential is empty, the server is never contacted: a message is shown
	     * and the activity closes.
	     */
	    private void refreshScheduledDrills()
	    {
	        String username = sharedPref.getString("username","");
	        String password = sharedPref.getString("password","");        
	        
	        if (!"".equals(username) && !"".equals(password))
	        	serverComm.getScheduledDrills (username, password, new FetchDrillsListener());
	    	else
	    	{
	    		showError("Please configure your username and password in the settings.");
	    		finish();
	    	}
		}
	    
	    /**
	     * The JSON sits between <DRILLS> and </DRILLS>; adding 8, the opening tag's length, skips
	     * past it. For example, in "x<DRILLS>{…}</DRILLS>" the tag is at 1, so the JSON starts at
	     * 9. A missing closing tag gives b = -1, and substring then throws, which is reported as
	     * server unavailable.
	     */
	    class FetchDrillsListener implements ServerComm.FetchDrillsCallback {
	    	@Override
	    	public void onFetchDrillsSuccess(String result) {
	    		Log.d("onFetchDrillsSuccess",result.trim());
	    		int a = result.indexOf("<DRILLS>");
	    		int b = result.indexOf("</DRILLS>");
	    		a += 8;
	    		try {
	    			String drills_json = result.substring(a, b);    				
	    			parseDrills(drills_json);
	    			
	    			// A successful parse with no assignments leaves nothing to drill, so the
	    			// activity closes.
	    			if (drill_assignments.size()==0)
	    			{
	    				showError("No drills are scheduled. Please click Drill Definition from the menu.");
	    				finish();
	    			}
	    		} catch (StringIndexOutOfBoundsException e) {
	    			showError("It seems the server is currently unavailable. 2");
	    		}
	    	}
	    }	
	    
	    
	    @Override
	    protected void onResume() 
	    {
	        super.onResume();
	        // onPause and onStop destroy the recognizer and timer, so a running drill gets its
	        // layout rebuilt, its sentence redisplayed and listening restarted here.
	        if (current_drill > -1)
	        {
	        	setDrillContent();
	        	ShowSentence(current_sentence);
	        	myStartListening();
	        }
	    }
	    
	    @Override
		protected void onPause() 
		{
			super.onPause();			
			
			// The timer is stopped before the recognizer, so no pending timeout can start a new
			// listening round after the activity leaves the screen.
			cancelTimer();
			cancelSR();
		}
	    @Override
		protected void onStop() 
		{
			super.onStop();
			cancelTimer();
			cancelSR();
		}
	    
		/**
		 * Replaces the content view with the drill layout and rebinds the view fields; it must run
		 * before ShowSentence, onResults or FinishDrill touch those views.
		 */
		private void setDrillContent()
		{
			setContentView(R.layout.activity_conditioning);
			ll = (LinearLayout)findViewById(R.id.linearLayout);

			et = (TextView) findViewById(R.id.textView1);

			theback = (ImageView) findViewById(R.id.ImageView01);

			hint = (TextView) findViewById(R.id.textHint);
			instr = (TextView) findViewById(R.id.textView2);
		}
    
    
	/**
	 * Expects an object with an "assignments" array. Each entry's "sentences" field is itself a
	 * JSON string holding the parallel arrays aftext, afimg and afreps, read at the same index.
	 * Each assignment also appends one row to data for the list. A JSONException stops the loop,
	 * shows the exception text and keeps the assignments already added.
	 */
	private void parseDrills (String json)
	{		
		try 
		{
			JSONObject o = new JSONObject(json);
			
			drill_assignments.clear();
			JSONArray ja = o.optJSONArray("assignments");
			
			for (int i = 0; i < ja.length(); i++) 
			{				
		        JSONObject jo = ja.getJSONObject(i);
		        
		        DrillAssignment da = new DrillAssignment(); 		        
		        da.assignment_id = jo.getInt("asid");
		        da.creator_id = jo.getInt("creator_id");
		        da.drill_id = jo.getInt("drill_id");		        		        
		        da.assigned_date = jo.getString("assigned_date");
		        da.scheduling = jo.getString("scheduling");
		        da.progress = jo.getString("progress");
		        da.name = jo.getString("name");
		        da.creation_date = jo.getString("creation_date");
		        da.image_url = jo.getString("image_url");
		        da.type = jo.getString("type");
		        
		        da.report_sms = jo.getString("report_sms");
		        da.report_email = jo.getString("report_email");
		        da.creator_username = jo.getString("creator_username");
		        
		        // This field holds JSON as a string, so it is parsed a second time.
		        String sentences = jo.getString("sentences");
        		JSONObject ja2 = new JSONObject(sentences); 
        		if (ja2 != null)
        		{
        			JSONArray aftext = ja2.optJSONArray("aftext");
        			JSONArray afimg = ja2.optJSONArray("afimg");
        			JSONArray reps = ja2.optJSONArray("afreps");
        			
        			//same length with three arrays
	        		for (int j = 0; j < aftext.length(); j++) 
	        		{
	        			String text = aftext.getString(j);
	        			String img = afimg.getString(j);	
	        			
	        			// Empty texts are skipped, so sentence indexes need not match array
	        			// positions. For example, aftext ["a","","b"] yields two sentences, taking
	        			// their reps from afreps[0] and afreps[2].
	        			if (text.length()>0)
	        			{
		        			int rep = reps.getInt(j);
		        			
		        			DrillSentence ds = new DrillSentence();
		        			ds.reps = rep;
		        			ds.text = text;
		        			ds.image_url = img;
		        			da.sentences.add(ds);
	        			}
	        		}
        		}
        		
		        //SHOW DRILL LIST
				Map<String, String> datum = new HashMap<String, String>(2);

				// Codes "0" to "5" map to a label; any other code leaves the label empty.
				String scheduling_explan = "";
				if (da.scheduling.equals("0"))
					scheduling_explan = "No schedule";
				if (da.scheduling.equals("1"))
					scheduling_explan = "Daily";				
				if (da.scheduling.equals("2"))
					scheduling_explan = "Twice daily";
				if (da.scheduling.equals("3"))
					scheduling_explan = "3 times daily";
				if (da.scheduling.equals("4"))
					scheduling_explan = "4 times daily";
				if (da.scheduling.equals("5"))
					scheduling_explan = "5 times daily";
				
				// The first row line reads progress/scheduling: name, for example "1/2:
				// Greetings".
				datum.put("text1", da.progress + "/" + da.scheduling + ": " + da.name);
				datum.put("text2", "Assigned by " + da.creator_username + "\r\n(" + scheduling_explan + ")");
				
		 	    data.add(datum);
		 	    // Notified after each row so the list redraws as assignments are added.
		 	    adapter.notifyDataSetChanged(); 
		        
        		drill_assignments.add(da);
		        
        		
				// Only an assignment with exactly this name triggers the dialog. "Yes" opens a web
				// page in the browser, and "Not now" just dismisses.
				if (da.name.equals("Test drill (unregistered)"))
		        {
        			AlertDialog.Builder builder = new AlertDialog.Builder(this);
					 builder.setTitle("Unregistered version")
					        .setMessage("Would you like to visit the website to purchase the full app?")
					        .setIcon(android.R.drawable.ic_dialog_alert)
					        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) { 					               
					               Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/dl2000-mobileapp.php"));
					               startActivity(browserIntent);
					            }
					         })
					        .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) { 
					                
					            }
					         });
					 AlertDialog alert = builder.create();
					 alert.show();
		        }
			}				
			
		} catch (JSONException e) {
			showError(e.toString());
			e.printStackTrace();
		}		
	}
	    
	    
		/**
		 * Selects the drill and always begins at sentence 0, but only if any assignments were
		 * loaded.
		 */
		private void startDrill(int drilln)
		{
			current_drill = drilln;	
			
			if (drill_assignments.size()>0)
			{
				current_sentence = 0;
				ShowSentence(current_sentence);
				
			}
		}
			
		
		//This function is called by both started drill and by return to activity
		private void ShowSentence(int s)
		{
			// Looked up again because the content view may have been replaced since instr was last
			// bound.
			instr = (TextView) findViewById(R.id.textView2);
											
			if (drill_assignments.size()>0)
			{
				DrillAssignment da = drill_assignments.get(current_drill);
				// An out-of-range sentence index leaves the screen unchanged.
				if (da.sentences.size()>s)
				{
					DrillSentence ds = da.sentences.get(s);
					
					String decoded_text="";
					try {
						// Sentence text arrives URL-encoded. If decoding throws, decoded_text
						// stays empty and an empty hint is shown.
						decoded_text = URLDecoder.decode(ds.text, "UTF-8");
					} catch (UnsupportedEncodingException e) {						
						e.printStackTrace();
					}					
					
					// The hint's text is also what onResults compares the recognized speech
					// against.
					hint.setText(decoded_text);					
					// Shows the number of the repetition now due. For example, reps_done 2 with
					// reps 5 gives "Repeat (3/5):".
					instr.setText("Repeat (" + Integer.toString(ds.reps_done+1) + "/" + Integer.toString(ds.reps) + "):");
					et.setText("");
					
					// The background comes from the sentence's image if set, otherwise the drill's
					// image, otherwise a fixed default image.
					if (ds.image_url!=null && ds.image_url.compareTo("")!=0)
					{
						ImageDownloader id = new ImageDownloader();
						id.execute(ds.image_url); 
					}
					else if (da.image_url!=null && da.image_url.compareTo("")!=0)
					{
						ImageDownloader id = new ImageDownloader();
						id.execute(da.image_url); 
					}
					else
					{
						ImageDownloader id = new ImageDownloader();
						id.execute("http://www.app-vendor.example/drills_default_background.png"); 
					}
				}
			}
		}
		
		/**
		 * Downloads one image on a background thread and fades it into theback on the UI thread.
		 * Each sentence display starts a new task.
		 */
		private class ImageDownloader extends AsyncTask<String, Integer, Bitmap> 
		{
			@Override
	        protected void onPreExecute() 
			{
	        };  
			
			@Override
	        protected Bitmap doInBackground(String... params) 
			{
				Bitmap bitmap = null;
				Integer rcode=0;	
				
				try 
				{
					URL url = new URL(params[0]);
		          
					HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
					// A 5-second connect timeout. Any status other than 200, or any exception,
					// ends in a null bitmap, with the status logged; 0 is logged if no response
					// was read.
					httpCon.setConnectTimeout(5000);
					rcode = httpCon.getResponseCode();
					if (rcode!=200)
					{
						throw new Exception("Failed to connect");
					}
					InputStream is = httpCon.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
					httpCon.disconnect();
												 
			     } 
				 catch (Exception e) 
				 {
					 Log.e("Image", "Failed to load image", e);
					 Log.e("Image", "Response code: " + rcode.toString());
				 }				
				
			return bitmap;
	  
			}
			
			@Override
	        protected void onProgressUpdate(Integer... params) 
			{				
			}
			
			@Override
	        protected void onPostExecute(Bitmap bitmap) 
			{						
				// A failed download leaves the current background as it is.
				if (theback != null && bitmap!=null) 
				{
					theback.setImageBitmap(bitmap);
					
					if (backgroundAnim!=null)
						backgroundAnim.cancel();					
					// Fades the new image in from transparent to opaque over one second.
					backgroundAnim=new AlphaAnimation (0,1);
					backgroundAnim.setDuration(1000);							        	
					theback.startAnimation(backgroundAnim);
				}
	        }
			
			@Override
	        protected void onCancelled()
	        {	        	
	        }
	 
		 }
		
	    
	    @Override
	    public void onBackPressed() {
	        // During a drill, Back asks for confirmation; only "Quit" abandons it, and "Continue
	        // drill" just dismisses the dialog.
	        if (current_drill > -1)
	        {
	        	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
				 builder.setTitle("Drills cannot be interrupted")
				        .setMessage("Progress will be lost!")
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) { 
				                QuitToMainActivity(); 
				            }
				         })
				        .setNegativeButton("Continue drill", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) { 
				                
				            }
				         });
			 AlertDialog alert = builder.create();
				alert.show();
	        }
	        else
	        	QuitToMainActivity();
	    }
	    
	    
	    /**
	     * Clearing current_drill first keeps onResume and onCreate from resuming the abandoned
	     * drill.
	     */
	    private void QuitToMainActivity()
	    {
	    	current_drill = -1;
	    	cancelTimer();
	    	cancelSR();
	    	finish();
	    }
	    
	    
	    /**
	     * Destroys the recognizer and nulls it so startSR will create a fresh one. If the streams
	     * are still muted because onReadyForSpeech never ran, they are unmuted here.
	     */
	    private void cancelSR()
	    {
	    	if (sr != null) 
	        {
	            sr.stopListening();
	            sr.cancel();
	            sr.destroy();
	            sr = null;
	        }
	    	if (mute)
	    	{
	    		for (int stream : new int[] { AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM,
	    				AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM })
	    			audioManager.setStreamMute(stream, false);
	    		mute = false;
	    	}	   	   
	    }
	    
	    /**
	     * Exists only to satisfy requestAudioFocus; every focus change is ignored.
	     */
	    private AudioManager.OnAudioFocusChangeListener focusChangeListener =
	            new AudioManager.OnAudioFocusChangeListener() {
	                public void onAudioFocusChange(int focusChange) {
	                    switch (focusChange) {

	                    case AudioManager.AUDIOFOCUS_GAIN:
	                        break;

	                    case AudioManager.AUDIOFOCUS_LOSS:
	                        break;

	                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	                        break;

	                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	                        break;
	                    }
	                }
	            };
	    
	    
	  /**
	   * A long toast used for all user messages, not only errors.
	   */
	  private void showError (String s)
	  {	  		  
		  Toast.makeText(ConditioningActivity.this, s, Toast.LENGTH_LONG).show();
	   }  
	  	    
	 /**
	  * Runs on the Timer's own thread, so it posts the restart to mHandler, 100 ms later, to run
	  * myStartListening on the main thread.
	  */
	 class TimeoutTask extends TimerTask
	 {
	 	@Override
		public void run() 
		{
	 		Log.d("Speech","TimeoutTask");
	 		mHandler.postDelayed(new Runnable()
	 		{
	 			@Override
	 			public void run()
	 			{						
	 				myStartListening();
	 			}
			  }, 100);		    	
		}				
	   };				
	 
	 /**
	  * Parses a server reply the same way as FetchDrillsListener, differing only in the number in
	  * its unavailable message; the reply arrives as an Object and is cast to String.
	  */
	 public class callback_get_scheduled_drills implements ServerComm.ServerCallback 
       {
       	public void callBack(Object result) 
       	{
       		String r = (String) result;
       		
       		int a = r.indexOf("<DRILLS>");
       		int b = r.indexOf("</DRILLS>");
       		a+=8;
       		try
       		{
       			String drills_json = r.substring(a,b);    				
       			ConditioningActivity.this.parseDrills(drills_json);    			
       			
       			if (drill_assignments.size()==0)
       			{
       				showError("No drills are scheduled. Please click Drill Definition from the menu.");
       				finish();
       			}
       		}
       		catch (StringIndexOutOfBoundsException e)
       		{
       			showError("It seems the server is currently unavailable. 1");
       		}
       	}
        }	
	 
	 
	   
	   /**
	    * purge drops the cancelled tasks; nulling the field lets startTimer schedule anew.
	    */
	   private void cancelTimer()
	   {
		   if (timeoutTimer!=null)
		   {
			   timeoutTimer.cancel();
			   timeoutTimer.purge();
			   timeoutTimer=null;
		   }
	   }
	    
	   
	   private void startTimer()
	   {
		   if (timeoutTimer==null)
		   {
			   timeoutTimer = new Timer(); 
			   TimeoutTask tot = new TimeoutTask();				 	   
			   // First fires 6 s after starting, then every 6 s until cancelled. Because
			   // onBeginningOfSpeech cancels it, it fires only while no speech has begun.
			   timeoutTimer.schedule( tot, 6000, 6000); 
			   Log.d("Speech","StartTimer");
		   }		  
	   }
	  
	   
	   /**  Listener functions. **/

	    private void myStartListening()
	    {
	    	if (fading_out==false)
	    	{
		    	// Plays a beep to cue the user; releaseWhenDone frees the player when it finishes.
		    	MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.beep);
		    	mp.setOnCompletionListener(releaseWhenDone);
			    mp.start();
		    	
		    	// The old timer and recognizer are torn down before new ones start, so only one
		    	// recognizer and one timer ever exist at a time.
		    	cancelTimer();
	    		cancelSR();	    		
	    		startSR();		    	
	    		startTimer();	    		
	    	}
	    }
		
	    // each sound's player is released once it has played
	    private final MediaPlayer.OnCompletionListener releaseWhenDone = new MediaPlayer.OnCompletionListener() {
	        public void onCompletion(MediaPlayer player) {
	            player.release();
	        }
	    };

	    /**
	     * Starts a new recognition session only when none exists, with this activity receiving
	     * every callback.
	     */
	    private void startSR()
	    {
	    	if (sr == null) 
            {            			    	
            	sr = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
                sr.setRecognitionListener(this);
                Log.d("Speech",Integer.toString(android.os.Build.VERSION.SDK_INT));
                // silence the recognizer start sound; streams are unmuted again in onReadyForSpeech,
                // or in cancelSR when the recognizer goes before it was ready

                if (android.os.Build.VERSION.SDK_INT>=16 && mute==false && mute_recsound)
                {
                	Log.d ("Speech","Muting phone");
                	audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                	audioManager.setStreamMute(AudioManager.STREAM_ALARM, true);
                	audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                	audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                	audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
	   				mute=true;
                }
	    		    		    		
	    		Intent ri = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	            // Asks for 5 s of silence to end input, at least 1 s of input, and 500 ms of
	            // silence for possibly complete input.
	            ri.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(5000));
	            ri.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, new Long(1000));
	            ri.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(500));
	            sr.startListening(ri);
            }
	    }
	    
	
	  @Override
	   public void onBeginningOfSpeech() 
	   {
	       Log.d("Speech","onBeginningOfSpeech");
	       // Speech has begun, so the timeout restart is dropped; the session now ends through
	       // onResults or onError.
	       cancelTimer();
	   }
	  
	  @Override
	   public void onBufferReceived(byte[] buffer) 
	   {
		 Log.d("Speech","onBufferReceived");
	   }
	  
	  @Override
	   public void onEndOfSpeech() 
	   {
		 Log.d("Speech","onEndOfSpeech");
	   }
	  
	  @Override
	   public void onEvent(int eventType, Bundle params) 
	   {
		 Log.d("Speech","onEvent");
	   }
	  
	  @Override
	   public void onPartialResults(Bundle partialResults) 
	   {
		 Log.d("Speech","onPartialResults");
	   }
	  
	  @Override
	   public void onReadyForSpeech(Bundle params) 
	   {
		Log.d("Speech","onReadyForSpeech");
		// Unmutes only streams that startSR muted, then clears the flag so cancelSR won't unmute
		// them a second time.
		if (android.os.Build.VERSION.SDK_INT>=16 && mute && mute_recsound)
        {
					Log.d ("Speech","Unmuting phone");
					audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
					audioManager.setStreamMute(AudioManager.STREAM_ALARM, false);
					audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
					audioManager.setStreamMute(AudioManager.STREAM_RING, false);
					audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
					mute=false;
        }
	   }
	  
	  @Override
	   public void onRmsChanged(float rmsdB) 
	   {
		  // Maps the input level to a purple shade behind the instruction. For example, rmsdB 6
		  // gives (6+4)*3+30 = 60, or rgb(60,0,60); rmsdB -4 gives 30.
		  int color = (int) ((rmsdB + 4) * 3 + 30);
		  if (instr!=null)
		     instr.setBackgroundColor(Color.rgb(color, 0, color));
		 
	   }

	   @Override
	   public void onError(int errorCode) 
	   {
		   	// Each listed error code shows its own message; any other code shows nothing.
		   	if (errorCode == SpeechRecognizer.ERROR_AUDIO)
		   		showError("Audio recording error");
	        
		   	if (errorCode == SpeechRecognizer.ERROR_CLIENT)
	        	showError("Unknown client side error"); 
		   	
	        if (errorCode == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
	        	showError("Insufficient permissions");
		        
	        if (errorCode == SpeechRecognizer.ERROR_NETWORK)
	        	showError("Network error");
	        
	        if (errorCode == SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
	        	showError("Network operation timed out");
	            
	        if (errorCode == SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
	        	showError("RecognitionService busy.");
	            
	        if (errorCode == SpeechRecognizer.ERROR_SERVER)
	        	showError("Server sent error status.");
	            
	        // No match or no speech at all: listening restarts at once, with a new beep.
	        if (errorCode == SpeechRecognizer.ERROR_NO_MATCH || errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
	        {
	        	Log.d("Speech","didn't recognize anything");
	        	myStartListening();
	        }
	        else
	        {
	        	Log.d("Speech","FAILED ");
	        	// other errors are not retried at once but by the timeout timer
	        	startTimer();
	        }
	   }
        
	   @Override
	   public void onResults(Bundle results) 
	   {
		   Log.d("Speech","onResults");
		   // The recognizer's candidate transcriptions. The first one equal to the hint, ignoring
		   // case, counts as one repetition; any later matches are ignored.
		   ArrayList<String> strlist = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);	   
		   if (strlist!=null)
		   {
			   et.setText("");
		       boolean found=false;
		       int i;
		       for (i=0;i<strlist.size();i++)
		       {
		    	   	Log.d("Speech","result="+strlist.get(i));		    	   	
		       		String text = strlist.get(i);
		       
		    	   	if (found==false)
		        	{
		        		if (text.equalsIgnoreCase(hint.getText().toString()))
		        		{
		        			SentenceRecognized(text);   
		        			found=true;
		        		}      		
		        	}
		       }
		       // When nothing matched, every candidate is listed to the user and a medium-level
		       // single burst is sent through the USB link.
		       if (found==false)
		       {
		    	   String s = "Please speak more clearly. Did you mean... \n\n";
		    	   
		    	   for (i=0;i<strlist.size();i++)
						s +=strlist.get(i)+"\n";
		    	   
		            showError(s);
		            MyApplication.getUSBComm().SingleByteBurst(USBComm.LEVEL_MED, false);
		       }
		   } 	 
		   // Listening is always requested again here. After a match, fading_out is true, so this
		   // call does nothing and listening resumes only when the fade ends.
		   myStartListening();
	   }
	   
	   
	  
	  /**
	   * Sets fading_out before anything else, so restarts are ignored until the next sentence is
	   * chosen. It then counts the repetition, stops recognition, plays the success sound, shows
	   * what was heard and starts the fade-out.
	   */
	  private void SentenceRecognized(String text)
	  {
		  fading_out=true;
      	  DrillAssignment da = drill_assignments.get(current_drill);
      	  DrillSentence dss = da.sentences.get(current_sentence);
      	  dss.reps_done++;
                	                  cancelTimer();
                	                  cancelSR();	   	       
                	                  MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.magicshort);
                	                  mp.setOnCompletionListener(releaseWhenDone);
                	                  mp.start();		    
                
                et.setText(text);		                	                
                FadeOut_LoadNext();
                
	  }
	  
	  
	  
	  /**
	   * Fades the background from opaque to transparent over one second; the next sentence is
	   * chosen only when that animation ends.
	   */
	  private void FadeOut_LoadNext()
	   {
		   if (backgroundAnim!=null)
		   		backgroundAnim.cancel();			

		   		backgroundAnim=new AlphaAnimation (1,0); 
		   		backgroundAnim.setDuration(1000); 
		   		
		   		backgroundAnim.setAnimationListener(new Animation.AnimationListener()
				{
						@Override
						public void onAnimationEnd(Animation animation)
						{		
							fading_out = false;
							theback.setImageBitmap(null);
							DrillAssignment d = drill_assignments.get(current_drill);
							// pick the unfinished sentence with the fewest repetitions done
							int best=1000;
							for (int i=0;i<d.sentences.size();i++)
							{								
								DrillSentence s = d.sentences.get(i);
								
								// Strict < keeps the lowest index on ties, and finished sentences
								// are skipped. Example: reps {3,2,3} with done {1,2,0} selects
								// index 2. If none is unfinished, best stays 1000 and the drill
								// finishes.
								if (s.reps_done < best && s.reps > s.reps_done)
								{
									best = s.reps_done;
									current_sentence = i;
								}
							}
							
							if (best < 1000)
							{
								// Listening restarts before the chosen sentence is shown.
								myStartListening();
								ShowSentence(current_sentence);								
							}
							else FinishDrill();
							
						}
														
						@Override public void onAnimationRepeat(Animation animation)
						{
						}

						@Override public void onAnimationStart(Animation animation)
						{							
							
						}});
			       	   theback.startAnimation(backgroundAnim);			       	  	       	  
	       }
	  
	    /**
	     * Reports completion with the assignment id, the stored credentials and the local time
	     * formatted as yyyy-MM-dd HH:mm:ss. The outcome arrives in ReportDrillFinishedListener.
	     */
	    public void FinishDrill()
	    {	
	    	instr.setText("Drill completed! Now reporting, please wait...");
	    	hint.setText("");
	    	 et.setText("");
	    	 
	    	 DrillAssignment d = drill_assignments.get(current_drill);

			String username = sharedPref.getString("username","");
			String password = sharedPref.getString("password","");					
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String currentDateandTime = sdf.format(new Date());
			
	    	serverComm.reportDrillFinished (d.assignment_id, username, password, currentDateandTime, new ReportDrillFinishedListener());
	    }
	    
	    /**
	     * Both outcomes clear current_drill and close the activity. Only success can send the SMS,
	     * and the server's result string becomes the id in its verification link.
	     */
	    class ReportDrillFinishedListener implements ServerComm.ReportDrillFinishedCallback {
	    	@Override
	    	public void onReportSuccess(String result) {
	    		DrillAssignment d = drill_assignments.get(current_drill);
	    		
	    		if (d.report_sms!=null
	    		 && d.report_sms.compareTo("")!=0)
	    		{    		
	    			try
	    			{
		    	        SmsManager sms = SmsManager.getDefault();
	
		    	        // Sends the SMS through the default SmsManager, with no sent or delivery
		    	        // notifications requested.
		    	        sms.sendTextMessage(d.report_sms, null, "DL Uplink - Drill Assignment '" + d.name + "' completed. Verification link:\n\nhttp://www.app-vendor.example/link/verify_drill.php?id=" + result, null, null);
	    			}
	    			catch (NullPointerException e)
	    			{
	    				showError("SMS error: cannot send notification.\n");
	    			}
	    		}	   
	    		
	    		showError("Congratulations! Completion of this drill has been reported to the assignor.");
	    		// Resetting here keeps a later onCreate or onResume from reopening the finished
	    		// drill.
	    		current_drill = -1;
	    		finish();
	    	}
	    	
	    	@Override
	    	public void onReportFailure() {
	    		showError("Error reporting drill completion to server.");
	    		current_drill = -1;
	    		finish();
	    	}
	    }
}
