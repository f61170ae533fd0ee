/*
 * Builds a control screen in code, placing every button, toggle, text box and progress bar by
 * pixel margins computed from the display size, and routes every click through one onClick switch
 * on view ids. A lock time is chosen in one of two ways: a count from the number picker times the
 * checked unit toggle, or a calendar date. The dateTimerSelected flag decides which one
 * engageTimer uses. engageTimer writes the end and start times into the shared setting object, and
 * startCountdown saves it, reports it to the server and runs a one-second CountDownTimer that
 * redraws the progress bar and the elapsed and countdown texts. onCreateView runs before
 * onActivityCreated, so the views exist before the saved setting can start a countdown that draws
 * on them.
 */
package com.quavidor.dl2000;

import static android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_PARENT_LEFT;
import static android.widget.RelativeLayout.ALIGN_PARENT_TOP;
import static android.widget.RelativeLayout.CENTER_HORIZONTAL;
import static android.widget.RelativeLayout.CENTER_IN_PARENT;
import static android.widget.RelativeLayout.CENTER_VERTICAL;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.quavidor.dl2000.db.ChronovaultSetting;
import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.util.ServerComm;
import com.quavidor.dl2000.util.USBComm;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.Calendar;

/**
 * The fragment is its own click listener, date listener, number-picker handler and simple-dialog
 * listener, so every button press and every dialog result comes back into this one object and its
 * shared fields.
 */
public class ChronovaultSettingsFragment extends Fragment implements View.OnClickListener, CalendarDatePickerDialog.OnDateSetListener, NumberPickerDialogFragment.NumberPickerDialogHandler, ISimpleDialogListener {

	/**
	 * The one countdown in flight, or null until startCountdown first runs; startCountdown
	 * replaces it and cancelTimer stops it.
	 */
	private CountDownTimer mTimer;
	/**
	 * Shared lock state loaded in onActivityCreated; start and end times are epoch milliseconds,
	 * since they are compared with System.currentTimeMillis(). An end time of 0 means no timer:
	 * clear writes 0 and add-day refuses to act on it.
	 */
	private ChronovaultSetting setting;
	
	private RelativeLayout btnSettings;
	private RelativeLayout btnClose;
	private RelativeLayout btnOpen;
	private RelativeLayout btnClearTimer;
	private RelativeLayout btnOwnerLockout;
	private RelativeLayout btnAddDay;
	private RelativeLayout btnRemDay;
	private RelativeLayout btnCalendar;
	private RelativeLayout btnEngageTimer;
	private RelativeLayout btnWidget;
	private RelativeLayout btnLogo;
	/**
	 * Fed whole percentages by onTick (elapsed over total, times 100) and reset to 0 by the
	 * clear-timer button.
	 */
	private TextProgressBar TimeProgressBar;
	
	/**
	 * Count of the checked unit used in unit mode. The default 5 matches the "Open after: 5" label
	 * and the Sec toggle that starts checked, so engaging without changes locks for 5 s;
	 * onDialogNumberSet replaces it, with the picker capped at 9999.
	 */
	private int openAfterAmount = 5;
	/**
	 * Local midnight of the date chosen in onDateSet, in epoch ms; engageTimer reads it only while
	 * dateTimerSelected is true, and it stays 0 until a date is picked.
	 */
	private long lockedUntilDate;
	/**
	 * Refers to the same container as btnNumberPicker in onCreateView.
	 */
	private RelativeLayout daysInputField;
	
	/**
	 * Container for the two text boxes below; onTick and the clear button rewrite their text
	 * directly.
	 */
	private RelativeLayout elapsedLayout;
	private AutoResizeTextView elapsedTextBox;
	private AutoResizeTextView countdownTextBox;
	
	/**
	 * The six unit toggles act as one radio group through selectTimeAmountById, and engageTimer
	 * tests them in order from seconds to months.
	 */
	private ToggleButton btnSec;
	private ToggleButton btnMin;
	private ToggleButton btnHour;
	private ToggleButton btnDay;
	private ToggleButton btnWeek;
	private ToggleButton btnMonth;
	
	/**
	 * Unit lengths in ms. They are long, so an int count times a unit is worked out in long
	 * arithmetic: 9999 months is 9999 × 2,592,000,000 ≈ 2.6 × 10^13 ms, which still fits.
	 */
	private static final long MILLIS_IN_SECOND = 1000;
	private static final long MILLIS_IN_MINUTE = 60000;
	private static final long MILLIS_IN_HOUR = 3600000;
	private static final long MILLIS_IN_DAY = 86400000;
	/**
	 * 7 × 86,400,000 = 604,800,000 ms.
	 */
	private static final long MILLIS_IN_WEEK = MILLIS_IN_DAY * 7;
	/**
	 * A month is always counted as 30 days.
	 */
	private static final long MILLIS_IN_MONTH = MILLIS_IN_DAY * 30;
	
	/**
	 * Decides the mode engageTimer uses. It is set to true when the date picker is opened and to
	 * false when the number picker is opened or any unit toggle is clicked, so the most recent of
	 * those actions wins even if its dialog is dismissed.
	 */
	private boolean dateTimerSelected;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        DatabaseHandler db = new DatabaseHandler(getActivity());
        setting = db.getChronovaultSettings();
        
        MyApplication.getUSBComm().getOrbSettings(setting);
        
        if(setting.getEndTime() > System.currentTimeMillis())
        	startCountdown();
	}




	/**
	 * Returns the inflated layout with every control added in code. Each control sits in relLayout
	 * at a left and top margin; rows are stacked by adding gutter plus the previous row's height
	 * to buttonrowoffset, and only then are that row's sizes recomputed.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

		Activity activity = getActivity();
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		// Pixel size of the default display, the base for every size below.
		int screen_width = size.x;
		int screen_height = size.y;
		
		//Layout dimensions
			int gutter;
			// These sizes are reassigned row by row, so each value holds only until the next row
			// recomputes it.
			int buttonwidth;
			int buttonheight;
			int textsize;
			int textpadding;
			int textheight;
			int imagewidth;
			int imageheight;
			int imagexmargins;
			int imageymargins;
			int buttonrowoffset; 
			
		View view = inflater.inflate(R.layout.fragment_basic_functions2,container, false);
		RelativeLayout rlo = (RelativeLayout) view.findViewById(R.id.relLayout);
		ImageView img;
		RelativeLayout.LayoutParams lp;
			
			// Worked for 1080×1920: gutter 14, buttonwidth (1080−56)/3 = 341, buttonheight 345,
			// textsize 48, textpadding 36, textheight 132, imagewidth 138, imagexmargins 101,
			// imageymargins (345−138−88)/2 = 59.
			gutter = screen_width / 75;
			buttonwidth = (screen_width -gutter*4)/3;
			buttonheight = (int) (screen_height*0.18);
			textsize = buttonwidth / 7;
			textpadding = screen_width / 30;
			textheight = textsize * 2 + textpadding;
			imagewidth = (int) (buttonheight / 2.5);
			imageheight = imagewidth;
			imagexmargins = (buttonwidth - imagewidth)/2;
			imageymargins = (buttonheight - imageheight - textheight*2/3)/2;

			//Row template
				buttonrowoffset = gutter;

			//Row - OPEN/CLOSE btns - Dimensions
				//OPEN button background
					btnOpen = new RelativeLayout(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
					// Three-column rule: left margin = gutter + column × (buttonwidth + gutter).
					// For 1080 px wide that gives 14, 369 and 724, and the last column ends at
					// 1065, leaving about one gutter on the right.
					lp.setMargins(gutter, buttonrowoffset, 0, 0);
					btnOpen.setPadding(0, 0, 0, 0);
					btnOpen.setLayoutParams(lp);
					btnOpen.setBackgroundResource(R.drawable.selector_pulse1);
					// The container, not its icon or label, takes focus, so the whole tile acts as
					// one button with one listener.
					btnOpen.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					rlo.addView(btnOpen);
	
				//Open button icon
					img = new ImageView(activity);
					lp = new RelativeLayout.LayoutParams(imagewidth, imagewidth);
					lp.setMargins(imagexmargins, imageymargins, 0, 0);
					img.setLayoutParams(lp);
	
				//OPEN button text
					final AutoResizeTextView text_open = new AutoResizeTextView(activity);
					// The label is pinned to the tile's bottom-left corner, with textpadding kept
					// clear on its left and bottom.
					lp = new RelativeLayout.LayoutParams(buttonwidth + textpadding, textheight);
					lp.alignWithParent = true;
					text_open.setGravity(Gravity.BOTTOM|Gravity.LEFT);
					lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					text_open.setLayoutParams(lp);
					text_open.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
					text_open.setText("Open");
					text_open.setTextColor(Color.WHITE);
					text_open.setPadding(textpadding,0,0,textpadding);
			
				img.setImageResource(R.drawable.ic_lock_open);
		                		
				// onClick dispatches on this id, so it must match a case there or the tap does
				// nothing.
				btnOpen.setId(R.id.btn_chronovault_open);
				btnOpen.addView(img);
				btnOpen.addView(text_open);
				btnOpen.setOnClickListener(this);
			
			//CLOSE button background
				btnClose = new RelativeLayout(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
				// Second column: buttonwidth + 2 gutters, e.g. 341 + 28 = 369.
				lp.setMargins(buttonwidth + 2*gutter, buttonrowoffset, 0, 0);
				btnClose.setPadding(0, 0, 0, 0);
				btnClose.setLayoutParams(lp);
				btnClose.setBackgroundResource(R.drawable.selector_pulse1);
				btnClose.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rlo.addView(btnClose);
	
				//Close button icon
					img = new ImageView(activity);
					lp = new RelativeLayout.LayoutParams(imagewidth, imagewidth);
					lp.setMargins(imagexmargins, imageymargins, 0, 0);
					img.setLayoutParams(lp);
	
				//CLOSE button text
					final AutoResizeTextView text_close = new AutoResizeTextView(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth + textpadding, textheight);
					lp.alignWithParent = true;
					text_close.setGravity(Gravity.BOTTOM|Gravity.LEFT);
					lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					text_close.setLayoutParams(lp);
					text_close.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
					text_close.setText("Close");
					text_close.setTextColor(Color.WHITE);
					text_close.setPadding(textpadding,0,0,textpadding);
			
				img.setImageResource(R.drawable.ic_lock_close);
		                		
				btnClose.setId(R.id.btn_chronovault_close);
				btnClose.addView(img);
				btnClose.addView(text_close);
				btnClose.setOnClickListener(this);
				
			//Clear timer button - Dimensions
				btnClearTimer = new RelativeLayout(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
				// Third column: 2 × buttonwidth + 3 gutters, e.g. 682 + 42 = 724.
				lp.setMargins(buttonwidth*2 + 3*gutter, buttonrowoffset, 0, 0);
				btnClearTimer.setPadding(0, 0, 0, 0);
				btnClearTimer.setLayoutParams(lp);
				btnClearTimer.setBackgroundResource(R.drawable.selector_pulse1);
				btnClearTimer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rlo.addView(btnClearTimer);
	
				//Clear timer button icon
					img = new ImageView(activity);
					lp = new RelativeLayout.LayoutParams(imagewidth, imagewidth);
					lp.setMargins(imagexmargins, imageymargins, 0, 0);
					img.setLayoutParams(lp);
	
				// Clear timer text
					final AutoResizeTextView text_cleartimer = new AutoResizeTextView(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth + textpadding, textheight);
					lp.alignWithParent = true;
					text_cleartimer.setGravity(Gravity.BOTTOM|Gravity.LEFT);
					lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					text_cleartimer.setLayoutParams(lp);
					text_cleartimer.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
					text_cleartimer.setText("Clear Timer");
					text_cleartimer.setTextColor(Color.WHITE);
					text_cleartimer.setPadding(textpadding,0,0,textpadding);
			
				img.setImageResource(R.drawable.ic_clear_timer);
		                		
				btnClearTimer.setId(R.id.btn_chronovault_clear_timer);
				btnClearTimer.addView(img);
				btnClearTimer.addView(text_cleartimer);
				btnClearTimer.setOnClickListener(this);

			//Row - ADD/REMOVE DAY btns - Dimensions
				buttonrowoffset += gutter +buttonheight;
				
			//ADD DAY button background
				btnAddDay = new RelativeLayout(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
				// This row's top is the first row's offset plus a gutter and a tile height, e.g.
				// 14 + 14 + 345 = 373.
				lp.setMargins(gutter, buttonrowoffset, 0, 0);
				btnAddDay.setPadding(0, 0, 0, 0);
				btnAddDay.setLayoutParams(lp);
				btnAddDay.setBackgroundResource(R.drawable.selector_add_sub_day);
				btnAddDay.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rlo.addView(btnAddDay);
	
				//AddDay button icon
					img = new ImageView(activity);
					lp = new RelativeLayout.LayoutParams(imagewidth, imagewidth);
					lp.setMargins(imagexmargins, imageymargins, 0, 0);
					img.setLayoutParams(lp);
	
				// AddDay timer text
					final AutoResizeTextView text_add = new AutoResizeTextView(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth + textpadding, textheight);
					lp.alignWithParent = true;
					text_add.setGravity(Gravity.BOTTOM|Gravity.LEFT);
					lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					text_add.setLayoutParams(lp);
					text_add.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
					text_add.setText("+1 Day");
					text_add.setTextColor(Color.WHITE);
					text_add.setPadding(textpadding,0,0,textpadding);
			
				img.setImageResource(R.drawable.ic_add_day);
		                		
				btnAddDay.setId(R.id.btn_chronovault_add_day);
				btnAddDay.addView(img);
				btnAddDay.addView(text_add);
				btnAddDay.setOnClickListener(this);
			
			//REMOVE DAY button background
				btnRemDay = new RelativeLayout(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
				lp.setMargins(buttonwidth + 2*gutter, buttonrowoffset, 0, 0);
				btnRemDay.setPadding(0, 0, 0, 0);
				btnRemDay.setLayoutParams(lp);
				btnRemDay.setBackgroundResource(R.drawable.selector_add_sub_day);
				btnRemDay.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rlo.addView(btnRemDay);
	
				//RemoveDay button icon
					img = new ImageView(activity);
					lp = new RelativeLayout.LayoutParams(imagewidth, imagewidth);
					lp.setMargins(imagexmargins, imageymargins, 0, 0);
					img.setLayoutParams(lp);
	
				// RemoveDay timer text
					final AutoResizeTextView text_rem = new AutoResizeTextView(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth + textpadding, textheight);
					lp.alignWithParent = true;
					text_rem.setGravity(Gravity.BOTTOM|Gravity.LEFT);
					lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					text_rem.setLayoutParams(lp);
					text_rem.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
					text_rem.setText("-1 Day");
					text_rem.setTextColor(Color.WHITE);
					text_rem.setPadding(textpadding,0,0,textpadding);
			
				img.setImageResource(R.drawable.ic_sub_day);
		                		
				btnRemDay.setId(R.id.btn_chronovault_sub_day);
				btnRemDay.addView(img);
				btnRemDay.addView(text_rem);
				btnRemDay.setOnClickListener(this);
				
			//OWNER LOCKOUT button background
				btnOwnerLockout = new RelativeLayout(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
				lp.setMargins(buttonwidth*2 + 3*gutter, buttonrowoffset, 0, 0);
				btnOwnerLockout.setPadding(0, 0, 0, 0);
				btnOwnerLockout.setLayoutParams(lp);
				btnOwnerLockout.setBackgroundResource(R.drawable.selector_owner_lockout);
				btnOwnerLockout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rlo.addView(btnOwnerLockout);
	
				//OwnerLockout button icon
					img = new ImageView(activity);
					lp = new RelativeLayout.LayoutParams(imagewidth, imagewidth);
					lp.setMargins(imagexmargins, imageymargins, 0, 0);
					img.setLayoutParams(lp);
	
				// OwnerLockout timer text
					final AutoResizeTextView text_ownerlockout = new AutoResizeTextView(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth + textpadding, textheight);
					lp.alignWithParent = true;
					text_ownerlockout.setGravity(Gravity.BOTTOM|Gravity.LEFT);
					lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					text_ownerlockout.setLayoutParams(lp);
					// Scaled to 0.8 of the normal size for the longer label, e.g. 48 → 38 px.
					text_ownerlockout.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)(textsize*0.8));
					text_ownerlockout.setText("Owner Lockout");
					text_ownerlockout.setTextColor(Color.WHITE);
					text_ownerlockout.setPadding(textpadding,0,0,textpadding);
			
				img.setImageResource(R.drawable.ic_owner_lockout);
		                		
				btnOwnerLockout.setId(R.id.btn_chronovault_owner_lockout);
				btnOwnerLockout.addView(img);
				btnOwnerLockout.addView(text_ownerlockout);
				btnOwnerLockout.setOnClickListener(this);
				
				
			//Row -COUNTDOWN INPUT - Dimensions
				buttonrowoffset += gutter + buttonheight;
				
				// Input row tiles are 7 % of screen height, e.g. 134 px, with an icon 60 % of that
				// (80 px). The row top was advanced by the previous 345 px row first, giving 373 +
				// 14 + 345 = 732.
				buttonheight = (int) (screen_height*0.07);
				imageheight = (int) (buttonheight*0.60);
				imagewidth = imageheight;
				imagexmargins = (buttonwidth - imagewidth)/2;
				imageymargins = (buttonheight - imageheight)/2;
				
				final RelativeLayout btnNumberPicker = new RelativeLayout(activity);
				// Keeps the picker tile in a field as well as in the local used by this block.
				daysInputField = btnNumberPicker;
				btnNumberPicker.setId(R.id.btn_chronovault_open_after);
				
				// Spans two columns plus the gutter between them (2 × 341 + 14 = 696 px), so the
				// calendar tile lines up with the third column.
				lp = new RelativeLayout.LayoutParams(buttonwidth*2 + gutter, buttonheight);
				lp.setMargins(gutter, buttonrowoffset, 0, 0);
				btnNumberPicker.setPadding(0, 0, 0, 0);
				btnNumberPicker.setLayoutParams(lp);
				btnNumberPicker.setBackgroundResource(R.drawable.selector_timer);
				btnNumberPicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rlo.addView(btnNumberPicker);
				
				//Input field text
				final AutoResizeTextView text_daysinput = new AutoResizeTextView(activity);
				text_daysinput.setSingleLine();
				// This label's id is how onDialogNumberSet finds it again to show the newly picked
				// count.
				lp = new RelativeLayout.LayoutParams(buttonwidth*2 + gutter, textheight);
				lp.alignWithParent = true;
				text_daysinput.setGravity(Gravity.CENTER);
				lp.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
				lp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
				text_daysinput.setLayoutParams(lp);
				text_daysinput.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
				// Matches the default openAfterAmount of 5.
				text_daysinput.setText("Open after: 5");
				text_daysinput.setTextColor(Color.WHITE);
				text_daysinput.setId(R.id.chronovault_open_after_spinner);
				text_daysinput.setPadding(0,0,0,0);
				btnNumberPicker.addView(text_daysinput);
	
				btnNumberPicker.setOnClickListener(this);
				
				//Pick date button background
					btnCalendar = new RelativeLayout(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
					lp.setMargins(buttonwidth*2 + 3*gutter, buttonrowoffset, 0, 0);
					btnCalendar.setPadding(0, 0, 0, 0);
					btnCalendar.setLayoutParams(lp);
					btnCalendar.setBackgroundResource(R.drawable.selector_timer);
					btnCalendar.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					rlo.addView(btnCalendar);
	
					//Calendar icon
						img = new ImageView(activity);
						lp = new RelativeLayout.LayoutParams(imagewidth, imagewidth);
						lp.setMargins(imagexmargins, imageymargins, 0, 0);
						img.setLayoutParams(lp);
	
						img.setImageResource(R.drawable.ic_date);
			                		
				btnCalendar.setId(R.id.btn_chronovault_pick_date);
				btnCalendar.addView(img);
				btnCalendar.setOnClickListener(this);
				
				
				
			//Row - DATE UNITS - Dimensions
				buttonrowoffset += gutter + buttonheight;
				// Unit row: the top is 732 + 14 + 134 = 880 and six columns share the width, (1080
				// − 98)/6 = 163 px each, placed at gutter + column × (buttonwidth + gutter).
				buttonheight = (int) (screen_height*0.07);
				buttonwidth = (screen_width -gutter*7)/6;
				
				
				//Second button
					btnSec = new ToggleButton(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
					lp.setMargins(gutter, buttonrowoffset, 0, 0);
					btnSec.setPadding(0, 0, 0, 0);
					btnSec.setLayoutParams(lp);
					btnSec.setBackgroundResource(R.drawable.selector_chronovault_toggle);
					btnSec.setId(R.id.toggle_chronovault_second);
					btnSec.setTextOn("Sec");
					// The label is the same on and off, so only the checked state changes when the
					// toggle flips.
					btnSec.setTextOff("Sec");
					
				rlo.addView(btnSec);
	
				btnSec.setOnClickListener(this);
					
				//Minute button
					btnMin = new ToggleButton(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
					lp.setMargins(buttonwidth + gutter*2, buttonrowoffset, 0, 0);
					btnMin.setPadding(0, 0, 0, 0);
					btnMin.setLayoutParams(lp);
					btnMin.setBackgroundResource(R.drawable.selector_chronovault_toggle);
					btnMin.setId(R.id.toggle_chronovault_minute);
					btnMin.setTextOn("Min");
					btnMin.setTextOff("Min");
					

				rlo.addView(btnMin);

				btnMin.setOnClickListener(this);
					
				//Hour button
					btnHour = new ToggleButton(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
					lp.setMargins(buttonwidth*2 + gutter*3, buttonrowoffset, 0, 0);
					btnHour.setPadding(0, 0, 0, 0);
					btnHour.setLayoutParams(lp);
					btnHour.setBackgroundResource(R.drawable.selector_chronovault_toggle);
					btnHour.setId(R.id.toggle_chronovault_hour);
					btnHour.setTextOn("Hour");
					btnHour.setTextOff("Hour");
					

				rlo.addView(btnHour);

				btnHour.setOnClickListener(this);
				
				//Day button
					btnDay = new ToggleButton(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
					lp.setMargins(buttonwidth*3 + gutter*4, buttonrowoffset, 0, 0);
					btnDay.setPadding(0, 0, 0, 0);
					btnDay.setLayoutParams(lp);
					btnDay.setBackgroundResource(R.drawable.selector_chronovault_toggle);
					btnDay.setId(R.id.toggle_chronovault_day);
					btnDay.setTextOn("Day");
					btnDay.setTextOff("Day");
					

				rlo.addView(btnDay);

				btnDay.setOnClickListener(this);
				
				//Week button
					btnWeek = new ToggleButton(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
					lp.setMargins(buttonwidth*4 + gutter*5, buttonrowoffset, 0, 0);
					btnWeek.setPadding(0, 0, 0, 0);
					btnWeek.setLayoutParams(lp);
					btnWeek.setBackgroundResource(R.drawable.selector_chronovault_toggle);
					btnWeek.setId(R.id.toggle_chronovault_week);
					btnWeek.setTextOn("Week");
					btnWeek.setTextOff("Week");
					

				rlo.addView(btnWeek);

				btnWeek.setOnClickListener(this);
				
				//MOnth button
					btnMonth = new ToggleButton(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
					lp.setMargins(buttonwidth*5 + gutter*6, buttonrowoffset, 0, 0);
					btnMonth.setPadding(0, 0, 0, 0);
					btnMonth.setLayoutParams(lp);
					btnMonth.setBackgroundResource(R.drawable.selector_chronovault_toggle);
					btnMonth.setId(R.id.toggle_chronovault_month);
					btnMonth.setTextOn("Month");
					btnMonth.setTextOff("Month");
					

				rlo.addView(btnMonth);

				btnMonth.setOnClickListener(this);
				
				// Seconds starts as the one checked unit, matching the default count of 5 and its
				// label.
				btnSec.setChecked(true);
				btnMin.setChecked(false);
				btnHour.setChecked(false);
				btnDay.setChecked(false);
				btnWeek.setChecked(false);
				btnMonth.setChecked(false);
				
				
				//Row - Start Timer button - Dimensions

					buttonrowoffset += gutter + buttonheight;
					buttonheight = (int) (screen_height*0.07);
					// Full-width row: 1080 − 28 = 1052 px wide and 134 px tall, with text a third
					// of the height (44 px); the top is 880 + 14 + 134 = 1028.
					buttonwidth = screen_width - gutter*2;
					textsize = buttonheight / 3;
					textpadding = screen_width / 60;
					textheight = textsize * 2 + textpadding;
					imagewidth = buttonheight * 5;
					imageheight = imagewidth;
					imagexmargins = (buttonwidth - imagewidth)/2;
					imageymargins = (buttonheight - imageheight - textheight*2/3)/2;
					
					//Engage timer button background and dimensions
					btnEngageTimer = new RelativeLayout(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
					lp.setMargins(gutter, buttonrowoffset, 0, 0);
					btnEngageTimer.setPadding(0 , 0, 0, 0);
					btnEngageTimer.setLayoutParams(lp);
					btnEngageTimer.setBackgroundResource(R.drawable.selector_engage_timer);
					btnEngageTimer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
					rlo.addView(btnEngageTimer);
		
					// Big timer icon (prepared but not attached to the button)
					img = new ImageView(activity);
					img.setAlpha(0.25f);
					lp = new RelativeLayout.LayoutParams(imagewidth, imageheight);
					lp.setMargins(buttonheight/5, 0, 0, 0);
					lp.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
					img.setLayoutParams(lp);
		
					//Engage timer text
					final AutoResizeTextView text_engage = new AutoResizeTextView(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth + textpadding, textheight);
					lp.alignWithParent = true;
					text_engage.setGravity(Gravity.CENTER);
					lp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
					text_engage.setLayoutParams(lp);
					text_engage.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
					text_engage.setText("> Engage timer <");
					text_engage.setTextColor(Color.WHITE);
					text_engage.setPadding(textpadding,0,0,textpadding);
			
					img.setImageResource(R.drawable.ic_timer);
		                		
					btnEngageTimer.setId(R.id.btn_chronovault_engage_timer);
					// Only the label is added to this tile.
					btnEngageTimer.addView(text_engage);
					btnEngageTimer.setOnClickListener(this);
				
					
			//Row - Countdown boxes - Dimensions
			buttonrowoffset += gutter + buttonheight;
			// Countdown row top is 1028 + 14 + 134 = 1176; text is a quarter of the row height,
			// e.g. 33 px, with 18 px padding.
			buttonheight = (int) (screen_height*0.07);
			buttonwidth = screen_width - gutter*2;
			textsize = buttonheight / 4;
			textpadding = screen_width / 60;
			textheight = textsize * 2 + textpadding;
			imagewidth = (int) (buttonheight / 2.5);
			imageheight = imagewidth;
			imagexmargins = (buttonwidth - imagewidth)/2;
			imageymargins = (buttonheight - imageheight - textheight*2/3)/2;
			imageheight = imagewidth;
			imagexmargins = (buttonwidth - imagewidth)/2;
			imageymargins = (buttonheight - imageheight - textheight*2/3)/2;
			imagewidth = (int) (buttonheight / 2.5);
			imageheight = imagewidth;
			imagexmargins = (buttonwidth - imagewidth)/2;
			imageymargins = (buttonheight - imageheight - textheight*2/3)/2;

			//Layout to hold two elapsed/countdown textviews
				elapsedLayout = new RelativeLayout(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
				lp.setMargins(gutter, buttonrowoffset, 0, 0);
				elapsedLayout.setPadding(0 , 0, 0, 0);
				elapsedLayout.setLayoutParams(lp);
				elapsedLayout.setBackgroundResource(R.drawable.selector_countdown);
				elapsedLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rlo.addView(elapsedLayout);

				//Elapsed time box
					elapsedTextBox = new AutoResizeTextView(activity);
					// Each box is textpadding × 2 + textsize tall (18 × 2 + 33 = 69 px) and sits
					// textpadding below the container's top.
					lp = new RelativeLayout.LayoutParams(buttonwidth - textpadding*2, textpadding*2 + textsize);
					lp.setMargins(gutter, textpadding, 0, 0);
					lp.alignWithParent = true;
					elapsedTextBox.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
					lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					elapsedTextBox.setLayoutParams(lp);
					elapsedTextBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
					elapsedTextBox.setText("Elapsed: 0m 0w 0d 0h 0m 0s");
					elapsedTextBox.setTextColor(Color.WHITE);
					elapsedTextBox.setPadding(textpadding, 0, 0, textpadding);
					elapsedTextBox.setId(R.id.textview_chronovault_elapsed);

				//Countdown time box
					countdownTextBox = new AutoResizeTextView(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth - textpadding*2, textpadding*2 + textsize);
					// The countdown box starts one box height down (69 px in the example), below
					// the elapsed box.
					lp.setMargins(gutter, textpadding*2+textsize, 0, 0);
					lp.alignWithParent = true;
					countdownTextBox.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
					lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					countdownTextBox.setLayoutParams(lp);
					countdownTextBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
					countdownTextBox.setText("Countdown: 0s");
					countdownTextBox.setTextColor(Color.WHITE);
					countdownTextBox.setPadding(textpadding, 0, 0, textpadding);
					countdownTextBox.setId(R.id.textview_chronovault_countdown);
					elapsedLayout.addView(elapsedTextBox);
					elapsedLayout.addView(countdownTextBox);
				
					
			//Row - Progress bar - Dimensions
   			buttonrowoffset += gutter + buttonheight;
			buttonheight = (int) (screen_height*0.07);
			buttonwidth = (screen_width - gutter*3)/2;
			textsize = buttonheight / 5;
			textpadding = screen_width / 60;
			textheight = textsize * 2 + textpadding;
			imagewidth = (int) (buttonheight / 2.5);
			imageheight = imagewidth;
			imagexmargins = (buttonwidth - imagewidth)/2;
			imageymargins = (buttonheight - imageheight - textheight*2/3)/2;
			imagewidth = (int) (buttonheight / 2.5);
			imageheight = imagewidth;
			imagexmargins = (buttonwidth - imagewidth)/2;
			imageymargins = (buttonheight - imageheight - textheight*2/3)/2;
			
			// Built with the platform horizontal bar style; the percentages from onTick drive it.
			TimeProgressBar = new TextProgressBar(activity, null,
					android.R.attr.progressBarStyleHorizontal);
			// Two half-width columns plus a gutter: 2 × 519 + 14 = 1052 px, the same as the
			// full-width rows above; the top is 1176 + 14 + 134 = 1324.
			lp = new RelativeLayout.LayoutParams(buttonwidth*2 + gutter, buttonheight);
			lp.setMargins(gutter, buttonrowoffset, 0, 0);
			TimeProgressBar.setPadding(0 , 0, 0, 0);
			TimeProgressBar.setLayoutParams(lp);
			TimeProgressBar.setBackgroundResource(R.drawable.selector_engage_timer);
			rlo.addView(TimeProgressBar);
			TimeProgressBar.setId(R.id.progress_timer);

			
			//Row - Embed widget button - Dimensions
    			buttonrowoffset += gutter + buttonheight;
				buttonheight = (int) (screen_height*0.07);
				// Widget row: full width and top 1324 + 14 + 134 = 1472, with text 134 / 3.5 = 38
				// px.
				buttonwidth = screen_width - gutter*2;
				textsize = (int) (buttonheight / 3.5f);
				textpadding = screen_width / 60;
				textheight = textsize * 2 + textpadding;
				imagewidth = (int) (buttonheight / 2.5);
				imageheight = imagewidth;
				imagexmargins = (buttonwidth - imagewidth)/2;
				imageymargins = (buttonheight - imageheight - textheight*2/3)/2;
				imagewidth = (int) (buttonheight / 2.5);
				imageheight = imagewidth;
				imagexmargins = (buttonwidth - imagewidth)/2;
				imageymargins = (buttonheight - imageheight - textheight*2/3)/2;
		
		
				//Embed widget button
				btnWidget = new RelativeLayout(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
				lp.setMargins(gutter, buttonrowoffset, 0, 0);
				btnWidget.setPadding(0, 0, 0, 0);
				btnWidget.setLayoutParams(lp);
				btnWidget.setBackgroundResource(R.drawable.selector_silent_command);
				btnWidget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rlo.addView(btnWidget);
		
				//Widget button icon
					img = new ImageView(activity);
					lp = new RelativeLayout.LayoutParams(imagewidth, imagewidth);
					lp.setMargins(imagexmargins, imageymargins, 0, 0);
					img.setLayoutParams(lp);
		
				// Widget text
					final AutoResizeTextView text_widget = new AutoResizeTextView(activity);
					lp = new RelativeLayout.LayoutParams(buttonwidth + textpadding, textheight);
					lp.alignWithParent = true;
					text_widget.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
					lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					text_widget.setLayoutParams(lp);
					text_widget.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
					text_widget.setText("Get HTML code to embed the widget on your blog");
					text_widget.setTextColor(Color.WHITE);
					text_widget.setPadding(textpadding,0,0,textpadding);
			
					img.setImageResource(R.drawable.ic_embed_widget);
		                		
					btnWidget.addView(img);
					btnWidget.addView(text_widget);
					btnWidget.setId(R.id.btn_chronovault_embed_widget);
					btnWidget.setOnClickListener(this);

			//Settings button background (built on the widget row dimensions, not attached to the layout)
				btnSettings = new RelativeLayout(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
				lp.setMargins(buttonwidth + 2*gutter, buttonrowoffset, 0, 0);
				btnSettings.setPadding(0, 0, 0, 0);
				btnSettings.setLayoutParams(lp);
				btnSettings.setBackgroundResource(R.drawable.selector_settings);
				btnSettings.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

				//Settings icon
				img = new ImageView(activity);
				lp = new RelativeLayout.LayoutParams(imagewidth, imagewidth);
				lp.setMargins(imagexmargins, imageymargins, 0, 0);
				img.setLayoutParams(lp);

				//SETTINGS button text
				final AutoResizeTextView text_settings = new AutoResizeTextView(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth + textpadding, textheight);
				lp.alignWithParent = true;
				text_settings.setGravity(Gravity.BOTTOM|Gravity.LEFT);
				lp.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				lp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				text_settings.setLayoutParams(lp);
				text_settings.setTextSize(TypedValue.COMPLEX_UNIT_PX,textsize);
				text_settings.setText("Settings");
				text_settings.setTextColor(Color.WHITE);
				text_settings.setPadding(textpadding,0,0,textpadding);
	
				img.setImageResource(R.drawable.ic_settings);
		                		
				btnSettings.addView(img);
				btnSettings.addView(text_settings);

			btnSettings.setId(R.id.btn_chronovault_settings);
			btnSettings.setOnClickListener(this);
			
		//Row - Bottom row for showing off the logo - Dimensions

				buttonrowoffset += gutter+buttonheight;
				// The logo row takes whatever height is left below the last row, e.g. 1920 − (1472
				// + 14 + 134) = 300 px.
				buttonheight = screen_height - buttonrowoffset;
				buttonwidth = screen_width - gutter*2;
				
				imageheight = (int) (buttonheight * 0.9);
				imagewidth = (int) (buttonwidth * 0.75);
				imagexmargins = (buttonwidth - imagewidth)/2;
				imageymargins = (buttonheight - imageheight)/2;

			//Logo container
				btnLogo = new RelativeLayout(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
				lp.setMargins(gutter, buttonrowoffset, 0, 0);
				btnLogo.setPadding(0, 0, 0, 0);
				btnLogo.setLayoutParams(lp);
				btnLogo.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				rlo.addView(btnLogo);

				//Logo image
				img = new ImageView(activity);
				lp = new RelativeLayout.LayoutParams(buttonwidth, buttonheight);
				lp.setMargins(0, 0, 0, 0);
				img.setLayoutParams(lp);
	
					img.setImageResource(R.drawable.ic_logo_chronovault);
		            // CENTER_INSIDE scales the logo down to fit inside the tile without cropping
		            // and keeps its aspect ratio.
		            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
					btnLogo.addView(img);

			btnLogo.setId(R.id.logo);
			
return view;

}
	@Override
    public void onClick(View v) {

        // Each case matches an id assigned in onCreateView; a view with any other id is ignored.
        switch (v.getId()) {  

        case R.id.btn_chronovault_open:
        	// Sends ORB_OPEN through the application's USBComm, then reports the open to the
        	// server.
        	MyApplication.getUSBComm().sendOrbCommand(USBComm.ORB_OPEN);
        	// The boolean is true when reporting open and false when reporting close.
        	MyApplication.getServerComm().reportChronoVaultOpenClose(null, true);
            break;
        case R.id.btn_chronovault_close:
        	MyApplication.getUSBComm().sendOrbCommand(USBComm.ORB_CLOSE);
        	MyApplication.getServerComm().reportChronoVaultOpenClose(null, false);
            break;
        case R.id.btn_chronovault_clear_timer:
        	// Clearing bypasses startCountdown, so this case resets the views, zeroes both times,
        	// saves the setting, zeroes the device timer and reports it to the server itself.
        	cancelTimer();
        	TimeProgressBar.setProgress(0);
			elapsedTextBox.setText("Elapsed: 0m 0w 0d 0h 0m 0s");
			countdownTextBox.setText("Countdown: 0s");

        	setting.setStartTime(0);
        	setting.setEndTime(0);

        	DatabaseHandler db = new DatabaseHandler(getActivity());
        	db.updateSetting(setting);
        	// A zero length is given to the device timer along with the zeroed times.
        	MyApplication.getUSBComm().setOrbTimer(0);
        	MyApplication.getServerComm().reportChronoVaultTimer(null, false, setting);
            break;
        case R.id.btn_chronovault_add_day:
        	// Adds a day only when an end time is set. For example an end of T becomes T +
        	// 86,400,000. startCountdown then saves and restarts with the start unchanged, so the
        	// progress percentage drops as the total grows.
        	long endTime = setting.getEndTime();
        	if(endTime > 0)
        	{
        		setting.setEndTime(endTime + MILLIS_IN_DAY);
        		startCountdown();
        		MyApplication.getUSBComm().sendOrbCommand(USBComm.ORB_ADD_DAY);
        	}
            break;
        case R.id.btn_chronovault_sub_day:
        	// Removes a day only if more than a day remains. With 30 h left, 30 − 24 = 6 h > 0, so
        	// the day is removed; with 20 h left the result is −4 h and the click is ignored. An
        	// unset end time of 0 is always ignored here.
        	long difference = setting.getEndTime() - System.currentTimeMillis() - MILLIS_IN_DAY;
        	if(difference > 0)
        	{
        		setting.setEndTime(setting.getEndTime() - MILLIS_IN_DAY);
        		startCountdown();
        		MyApplication.getUSBComm().sendOrbCommand(USBComm.ORB_SUB_DAY);
        	}
            break;
        case R.id.btn_chronovault_owner_lockout:
        	// The dialog reports back to this fragment; a confirmation reaches
        	// onPositiveButtonClicked.
        	OwnerLockoutDialogFragment.show(getActivity(), this);
            break;
        case R.id.btn_chronovault_open_after:
        	// Decimal point and sign are hidden and the maximum is 9999. Because this fragment is
        	// the target, the result arrives in onDialogNumberSet.
        	NumberPickerBuilder npb = new NumberPickerBuilder()
        				.setFragmentManager(getChildFragmentManager())
        				.setDecimalVisibility(View.INVISIBLE)
        				.setPlusMinusVisibility(View.INVISIBLE)
        				.setMaxNumber(9999)
        				.setStyleResId(R.style.BetterPickersDialogFragment)
        				.setTargetFragment(this);
        	npb.show();
        	// Opening the picker alone switches engageTimer back to unit mode.
        	dateTimerSelected = false;
            break;
        case R.id.btn_chronovault_pick_date:
        	// Select a date and set the date to the variable lockedUntilDate
        	Calendar c = Calendar.getInstance();
        	// The picker opens on today's date, and the chosen day is passed to onDateSet.
        	CalendarDatePickerDialog calendarDatePickerDialog = CalendarDatePickerDialog
        	        .newInstance(this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
        	                c.get(Calendar.DAY_OF_MONTH));
        	calendarDatePickerDialog.show(getChildFragmentManager(), null);
        	dateTimerSelected = true;
            break;

        case R.id.toggle_chronovault_second:
        	// The clicked unit becomes the only checked one and unit mode is chosen again.
        	selectTimeAmountById(R.id.toggle_chronovault_second);
        	dateTimerSelected = false;
            break;
        case R.id.toggle_chronovault_minute:
        	selectTimeAmountById(R.id.toggle_chronovault_minute);
        	dateTimerSelected = false;
            break;
        case R.id.toggle_chronovault_hour:
        	selectTimeAmountById(R.id.toggle_chronovault_hour);
        	dateTimerSelected = false;
            break;
        case R.id.toggle_chronovault_day:
        	selectTimeAmountById(R.id.toggle_chronovault_day);
        	dateTimerSelected = false;
            break;
        case R.id.toggle_chronovault_week:
        	selectTimeAmountById(R.id.toggle_chronovault_week);
        	dateTimerSelected = false;
            break;
        case R.id.toggle_chronovault_month:
        	selectTimeAmountById(R.id.toggle_chronovault_month);
        	dateTimerSelected = false;
            break;
        case R.id.btn_chronovault_engage_timer:
        	// Computes and starts a new lock from the current mode, count, unit or date.
        	engageTimer();
            break;
        case R.id.btn_chronovault_embed_widget:
        	// The reply is handled by OrbStartListener, which copies it to the clipboard.
        	MyApplication.getServerComm().getOrbWidgetURL(new OrbStartListener());
            break;
        }       
    }
	
	/**
	 * Sets the lock end from either the picked date or the count times the checked unit, passes
	 * the remaining length in ms to setOrbTimer, stamps the start as now and starts the countdown.
	 */
	private void engageTimer()
	{
		//Calculate timelocked amounts for dateTimerSelected == false
		if(dateTimerSelected)
		{
			// Date mode: the end is midnight of the picked day and the device gets that instant
			// minus now.
			setting.setEndTime(lockedUntilDate);
			MyApplication.getUSBComm().setOrbTimer(lockedUntilDate - System.currentTimeMillis());
		}
		else
		{
			// Stays 0 only if no toggle is checked, which cannot happen from the UI because
			// selectTimeAmountById always leaves one checked.
			long timeLocked = 0;

			if(((ToggleButton) getView().findViewById(R.id.toggle_chronovault_second)).isChecked())
				timeLocked = openAfterAmount * MILLIS_IN_SECOND;
			else if(((ToggleButton) getView().findViewById(R.id.toggle_chronovault_minute)).isChecked())
				timeLocked = openAfterAmount * MILLIS_IN_MINUTE;
			else if(((ToggleButton) getView().findViewById(R.id.toggle_chronovault_hour)).isChecked())
				timeLocked = openAfterAmount * MILLIS_IN_HOUR;
			else if(((ToggleButton) getView().findViewById(R.id.toggle_chronovault_day)).isChecked())
				timeLocked = openAfterAmount * MILLIS_IN_DAY;
			else if(((ToggleButton) getView().findViewById(R.id.toggle_chronovault_week)).isChecked())
				timeLocked = openAfterAmount * MILLIS_IN_WEEK;
			else if(((ToggleButton) getView().findViewById(R.id.toggle_chronovault_month)).isChecked())
				timeLocked = openAfterAmount * MILLIS_IN_MONTH;
						
			// Unit mode example: count 3 with Day checked gives 3 × 86,400,000 = 259,200,000 ms,
			// so the end is 72 h from now.
			setting.setEndTime(System.currentTimeMillis()+timeLocked);
			MyApplication.getUSBComm().setOrbTimer(timeLocked);
		}

		// The start is stamped after the end is set; startCountdown reads both, and progress is
		// measured between them.
		setting.setStartTime(System.currentTimeMillis());
		startCountdown();
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
		// Stops ticks while the fragment is not visible; onResume starts them again if the lock is
		// still running.
		cancelTimer();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A timer still running counts again; restarting the one already counting keeps it one.
		if (mTimer != null && setting.getEndTime() > System.currentTimeMillis())
		{
			// start() reruns the timer from its original full length, but every tick measures
			// against the saved end time, so the text stays correct, and a tick past the end
			// cancels it.
			cancelTimer();
			mTimer.start();
		}
	}
	
	private void cancelTimer()
	{
		// Guards the calls made before any countdown exists, such as a clear or a pause before the
		// first engage.
		if (mTimer != null)
			mTimer.cancel();
	}
	
	private void startCountdown()
	{
        // Every change to the times funnels through here, so each one is saved to the database and
        // reported to the server before the display restarts.
        DatabaseHandler db = new DatabaseHandler(getActivity());
    	db.updateSetting(setting);
    	MyApplication.getServerComm().reportChronoVaultTimer(null,false,setting);
		
    	final long startTime = setting.getStartTime();
    	final long endTime = setting.getEndTime();
    	
    	// The old timer is stopped before it is replaced, so two timers never write to the same
    	// views.
    	cancelTimer();
    	
    			Log.i("endTIme", endTime+"");
    			
    			// Runs 2 s longer than the time left and ticks every 1000 ms; for example an end
    			// 10 s away gives a 12,000 ms timer, so a tick still arrives at or after the end.
    			mTimer = new CountDownTimer(endTime - System.currentTimeMillis() + 2000, 1000) {
	
					@Override
					public void onFinish() {
					}
	
					@Override
					public void onTick(long timeUntilFinished)
					{
						// cancel() stops later ticks, but this tick still goes on to draw the
						// final values.
						if (System.currentTimeMillis() > endTime)
							cancel();
						
						long elapsedTime = System.currentTimeMillis() - startTime;
						long countdownTime = endTime - System.currentTimeMillis();
				
						long totalTime = endTime - startTime;
						
						// Prevents a divide by zero, and leaves the views untouched, when the end
						// is not after the start.
						if(totalTime > 0)
						{
							// Multiplying before dividing keeps precision in long math: start 0,
							// end 60,000 and now 15,000 give 100 × 15,000 / 60,000 = 25.
							int progress = (int)(100 * elapsedTime / totalTime);
					
							TimeProgressBar.setProgress(progress);
					
							elapsedTextBox.setText("Elapsed: " + getFormattedTimeString(elapsedTime));
							// Adding a second makes the display round up: with 4,500 ms left it
							// shows 5,500 → "5s", not "4s".
							countdownTextBox.setText("Countdown: " + getFormattedTimeString(countdownTime+1000));
						}
					}
    			};
	
    			mTimer.start();
	}
				
	/**
	 * Splits a length in ms greedily into 30-day months, weeks, days, hours and minutes, each
	 * followed by its letter, and always ends with whole seconds. A larger unit is written only
	 * when its count is non-zero; months and minutes share the letter "m". For example 90,061,000
	 * ms gives "1d 1h 1m 1s".
	 */
	private String getFormattedTimeString(long time)
	{
			String timeString = "";
			
			// The test is strict, so an exact unit falls to the next one: exactly 3,600,000 ms is
			// not over an hour and prints as "60m 0s".
			if(time > MILLIS_IN_MONTH)
			{
				int numMonths = (int) (time / MILLIS_IN_MONTH);
				timeString = timeString.concat(numMonths + "m ");
				time = time % MILLIS_IN_MONTH;
			}
			
			if(time > MILLIS_IN_WEEK)
			{
				int numWeeks = (int) (time / MILLIS_IN_WEEK);
				timeString = timeString.concat(numWeeks + "w ");
				time = time % MILLIS_IN_WEEK;
			}
			
			if(time > MILLIS_IN_DAY)
			{
				int numDays = (int) (time / MILLIS_IN_DAY);
				timeString = timeString.concat(numDays + "d ");
				time = time % MILLIS_IN_DAY;
			}
			
			if(time > MILLIS_IN_HOUR)
			{
				int numHours = (int) (time / MILLIS_IN_HOUR);
				timeString = timeString.concat(numHours + "h ");
				time = time % MILLIS_IN_HOUR;
			}
			
			if(time > MILLIS_IN_MINUTE)
			{
				int numMinutes = (int) (time / MILLIS_IN_MINUTE);
				timeString = timeString.concat(numMinutes + "m ");
				time = time % MILLIS_IN_MINUTE;
			}
			
			// The remaining sub-second part is dropped by integer division; a negative length such
			// as −500 prints as "0s".
			int numSeconds = (int) (time / MILLIS_IN_SECOND);
			timeString = timeString.concat(numSeconds + "s");
			
			return timeString;
	}
	
	/**
	 * Unchecks all six toggles, then checks the given one. A ToggleButton flips itself before
	 * onClick runs, so tapping the already-checked unit still leaves it checked.
	 */
	private void selectTimeAmountById(int id)
	{
		((ToggleButton) getView().findViewById(R.id.toggle_chronovault_second)).setChecked(false);
		((ToggleButton) getView().findViewById(R.id.toggle_chronovault_minute)).setChecked(false);
		((ToggleButton) getView().findViewById(R.id.toggle_chronovault_hour)).setChecked(false);
		((ToggleButton) getView().findViewById(R.id.toggle_chronovault_day)).setChecked(false);
		((ToggleButton) getView().findViewById(R.id.toggle_chronovault_week)).setChecked(false);
		((ToggleButton) getView().findViewById(R.id.toggle_chronovault_month)).setChecked(false);
		((ToggleButton) getView().findViewById(id)).setChecked(true);
	}
	
	/**
	 * Stores the chosen day as an instant but does not switch modes; dateTimerSelected was already
	 * set when the picker opened.
	 */
	@Override
	public void onDateSet(CalendarDatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {

		//Select the date, time, and store in lockedUntilDate variable
		Calendar c = Calendar.getInstance();
		// monthOfYear is passed straight to Calendar.MONTH, which counts January as 0.
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, monthOfYear);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		
		// Clearing the time fields puts the lock at the start of that day in the device's default
		// time zone.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND, 0);
		
		Log.i("onDateSet","Year = " + year + " Month = " + monthOfYear + " Day = " + dayOfMonth);
		lockedUntilDate = c.getTimeInMillis();
		Log.i("LockedUntilDate",lockedUntilDate+"");
	}
	
	/**
	 * Only the integer part is used, since the decimal point and sign are hidden in the picker;
	 * the label and the count are updated together so they match.
	 */
	@Override
	public void onDialogNumberSet(int reference, int number, double decimal, boolean isNegative, double fullNumber) {
		TextView tv = (TextView) getView().findViewById(R.id.chronovault_open_after_spinner);
		tv.setText("Open after: " + number);
		openAfterAmount = number;
	}




	/**
	 * Re-reads the settings through getOrbSettings before checking, then asks for owner lockout
	 * only if more than 10 s remain. For example, an end 8 s away gives 8,000 − 10,000 < 0, so a
	 * message is shown instead.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		MyApplication.getUSBComm().getOrbSettings(setting);
		if(setting.getEndTime() - System.currentTimeMillis() - 10000 > 0)
		{
			MyApplication.getUSBComm().setOwnerLockout();
		}
		else
		{
			Toast.makeText(getActivity(), "Countdown time not sufficient to enable owner lock-out mode. Please use at least 10 seconds.", Toast.LENGTH_LONG).show();
		}
	}




	/**
	 * Declining the lockout dialog needs no action.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}




	/**
	 * The lockout dialog's neutral button needs no action either.
	 */
	@Override
	public void onNeutralButtonClicked(int requestCode) {
	}




	/**
	 * As an inner class it reaches the fragment's activity; on success the reply text is put on
	 * the clipboard as plain text and a message confirms it.
	 */
	private class OrbStartListener implements ServerComm.OrbWidgetCallback
	{
		@Override
		public void onSuccess(String response)
		{
			Log.d("OrbStartListener", "onSuccess()");
			// A reply that comes after the screen was left has no activity to copy or show it with.
			if (getActivity() == null) return;
			ClipboardManager clipboard = (ClipboardManager) ChronovaultSettingsFragment.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			// The reply is copied as it comes back, with the clip labelled "Widget text".
			ClipData clip = ClipData.newPlainText("Widget text", response);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(ChronovaultSettingsFragment.this.getActivity(), "HTML code was copied to your clipboard!", Toast.LENGTH_LONG).show();
		}
	}

}
