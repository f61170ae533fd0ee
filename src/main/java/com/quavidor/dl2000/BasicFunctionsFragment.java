/*
 * Builds a control panel of tiles, sized in pixels from the display, whose taps send single-byte
 * commands to a USB-attached device through the application's shared USBComm. onCreateView lays
 * out every tile and registers this fragment as click and long-click handler. onActivityCreated
 * must run before any tap, since it loads the saved flags, fetches USBComm and fills the silent
 * command titles. Five mode flags and a freeze flag live in static fields and are mirrored into
 * default SharedPreferences by small setters. Long presses open confirmation dialogs whose request
 * code picks a settings fragment that the host activity shows.
 */
package com.quavidor.dl2000;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.db.LeashSetting;
import com.quavidor.dl2000.db.SilentCommandSetting;
import com.quavidor.dl2000.util.USBComm;

import eu.inmite.android.lib.dialogs.IListDialogListener;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.ListDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.List;

/**
 * Acts as its own handler for tile clicks, long clicks and the dialog library's button and list
 * callbacks. Every tile event and dialog answer therefore arrives at a method of this class and is
 * told apart by view id or request code.
 */
public class BasicFunctionsFragment extends Fragment implements
		OnClickListener, OnLongClickListener, ISimpleDialogListener,
		IListDialogListener {
	private static final String TAG = "BasicFunctionsFragment";

	/**
	 * Implemented by the host activity, which onAttach checks. Every settings screen opened from
	 * this panel is created here and passed through onEditSettingsSelected for the activity to
	 * display.
	 */
	public interface OnEditSettingsSelectedListener {
		public void onEditSettingsSelected(Fragment f);
	}

	/**
	 * Set in onAttach to the host activity. The settings tile and the positive dialog answers use
	 * it, so they rely on the fragment being attached.
	 */
	private OnEditSettingsSelectedListener mListener;

	// Global UI Elements
	private RelativeLayout btnLogo;

	/**
	 * Label of the timer-off tile. It is kept as a field so pulseTimerEngaged can switch it
	 * between Timer and Disable.
	 */
	private AutoResizeTextView timerToggle;
	/**
	 * Label of the arousal-off tile. arousalTimerEngaged switches it between Arousal and Disable.
	 */
	private AutoResizeTextView arousalToggle;

	/**
	 * Mode tiles whose checked state mirrors the static flags below. While frozen, setFrozen
	 * clears the checks of all but the manner tile.
	 */
	private CheckableRelativeLayout btnLeash;
	private CheckableRelativeLayout btnPSA;
	private CheckableRelativeLayout btnCanine;
	private CheckableRelativeLayout btnMannerMode;
	private CheckableRelativeLayout btnShakePulse;

	private RelativeLayout btnReset, btnFreeze;
	private RelativeLayout btnPager;
	private RelativeLayout btnPulse1, btnPulse2, btnPulse3;
	private RelativeLayout btnSilentCommand;
	private RelativeLayout btnSettings;

	/**
	 * Numbered timer and arousal tiles start a timer at a level; the unnumbered Timer and Arousal
	 * tiles send TIMER_OFF.
	 */
	private RelativeLayout btnTimer, btnTimer1, btnTimer2, btnTimer3, btnArousal, btnArousal1,
			btnArousal2, btnArousal3;

	/**
	 * Counts logo taps and is not cleared anywhere here. Taps one to four raise it from 0 to 4,
	 * and the fifth and every later tap open the debug screen.
	 */
	private int debugClickCount;

	/**
	 * Request codes given to confirmation dialogs via setTargetFragment and matched in
	 * onPositiveButtonClicked, so each must stay distinct. The silent command list dialog uses 0.
	 */
	private static final int PULSE_CODE = 1;
	private static final int TIMER_CODE = 2;
	private static final int AROUSAL_CODE = 3;
	private static final int SILENT_COMMAND_CODE = 4;
	private static final int LEASH_CODE = 5;

	/**
	 * Static, so the values outlive a recreated fragment and are shared by all instances. Each is
	 * also persisted under a preference key of the same name and reloaded in onActivityCreated.
	 */
	private static boolean leashModeEnabled, psaModeEnabled, canineModeEnabled,
			shakePulseEnabled, mannerModeEnabled;
	/**
	 * Persisted under isFrozen. While it is set, mode check marks are hidden and the shake sensor
	 * service is not run, but the mode flags keep their values.
	 */
	private static boolean isFrozen;

	private static long lastCommandSentAt;

	/**
	 * Default preferences, assigned in onActivityCreated and read again when the leash tile is
	 * tapped.
	 */
	private SharedPreferences sharedPrefs;

	// Private Core Objects
	private USBComm usbComm;

	/**
	 * Titles of the stored silent commands in database order. The position picked in the list
	 * dialog is passed unchanged to sendSilentCommand.
	 */
	String[] silentCommandTitles;

	/**
	 * Builds the whole tile grid in code. Each row recomputes sizes from the display, places tiles
	 * inside the inflated RelativeLayout by left and top margins, and gives each tile an id that
	 * onClick and onLongClick switch on. Rows run top to bottom: three command tiles, three pulse
	 * levels, two four-column timer and arousal rows, four mode toggles, three utility tiles, then
	 * a logo that fills whatever height is left.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// All sizes are in pixels. The variables are reassigned row by row, so each row's values
		// depend on what earlier rows left behind. In particular, the last utility row inherits
		// textsize from the four-column rows.
		int margins = 0, imagewidth = 0, imageheight = 0, textsize = 0, imagexmargins, imageymargins, imageymargins_notext, buttonrowoffset = 0;

		int logoWidthScaled, logoImageYMargin, textpadding, textheight;

		Activity act = getActivity();

		int buttonheight, buttonwidth;

		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		Point screen_size = new Point();
		// Fills screen_size with the display size in pixels; every dimension below is derived from
		// these two numbers.
		d.getSize(screen_size);

		int screen_width = screen_size.x;
		int screen_height = screen_size.y;

		View rootview = inflater.inflate(R.layout.fragment_basic_functions2,
				container, false);

		// Container that receives every tile. Tiles are positioned by margins from its top-left
		// corner rather than by rules relative to each other.
		RelativeLayout rlo = (RelativeLayout) rootview
				.findViewById(R.id.relLayout);

		// Top row of buttons
		margins = screen_width / 75;

		// Assume a maximum of 3 buttons for 3 columns
		buttonwidth = ((screen_width - 4 * margins) / 3);
		// On a 1080x1920 display: margins is 14, buttonwidth is (1080-56)/3 = 341 and buttonheight
		// is 345. Three tiles plus four gaps span 3*341+56 = 1079 px.
		buttonheight = (int) (screen_height * 0.18);

		// Continuing the 1080x1920 example: textsize is 341/7 = 48, textpadding is 36, and
		// textheight is 48*2+36 = 132 px, room for two lines of label plus padding.
		textsize = buttonwidth / 7;
		textpadding = screen_width / 30;
		textheight = textsize * 2 + textpadding;
		// The icon is square, 345/2.5 = 138 px; imageheight only feeds the vertical margin below.
		imagewidth = (int) (buttonheight / 2.5);
		imageheight = imagewidth;
		// Centers the icon horizontally: (341-138)/2 = 101 px.
		imagexmargins = (buttonwidth - imagewidth) / 2;
		// Centers the icon in the height left above two thirds of the label box: (345-138-88)/2 =
		// 59 px from the top.
		imageymargins = (buttonheight - imageheight - (textheight * 2) / 3) / 2;

		// left/reset button
		btnReset = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_reset = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		// Left and top margins alone fix the tile's position, since no alignment rules are added
		// to the tile itself.
		lp_reset.setMargins(margins, margins, 0, 0);
		btnReset.setPadding(0, 0, 0, 0);
		btnReset.setLayoutParams(lp_reset);
		btnReset.setBackgroundResource(R.drawable.selector_reset);
		// Keeps focus on the tile itself, so its image and label are never focused in its place.
		btnReset.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnReset);

		ImageView img_reset = new ImageView(act);
		RelativeLayout.LayoutParams lp_reset_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_reset_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_reset.setLayoutParams(lp_reset_img);

		AutoResizeTextView text_reset = new AutoResizeTextView(act);
		// The label box is textpadding wider than the tile. With its left padding of textpadding,
		// the text area still spans a full tile width.
		RelativeLayout.LayoutParams lp_text_reset = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_reset.alignWithParent = true;
		text_reset.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		// -1 is RelativeLayout.TRUE. Together with ALIGN_PARENT_BOTTOM it pins the label to the
		// tile's bottom-left corner.
		lp_text_reset.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_reset.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_reset.setLayoutParams(lp_text_reset);
		// Uses the pixel unit because textsize was computed in pixels. The default scaled-pixel
		// unit would enlarge it again by the display density.
		text_reset.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_reset.setText("Reset");
		text_reset.setTextColor(Color.WHITE);
		// Left and bottom padding inset the text from the tile's corner by textpadding, 36 px in
		// the example.
		text_reset.setPadding(textpadding, 0, 0, textpadding);

		img_reset.setImageResource(R.drawable.ic_reset);

		// onClick and onLongClick dispatch on this id, so each tile needs its own.
		btnReset.setId(R.id.btn_reset);
		btnReset.addView(img_reset);
		btnReset.addView(text_reset);

		// Reset, freeze and pager get no long-click handler. Holding one of them and releasing
		// still ends in an ordinary onClick, which sends its command.
		btnReset.setOnClickListener(this);

		// center/freeze button
		btnFreeze = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_freeze = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		// Second column: 2*14+341 = 369 px from the left in the 1080 example.
		lp_freeze.setMargins(2 * margins + buttonwidth, margins, 0, 0);
		btnFreeze.setPadding(0, 0, 0, 0);
		btnFreeze.setLayoutParams(lp_freeze);
		btnFreeze.setBackgroundResource(R.drawable.selector_freeze);
		btnFreeze.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnFreeze);

		ImageView img_freeze = new ImageView(act);
		RelativeLayout.LayoutParams lp_freeze_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_freeze_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_freeze.setLayoutParams(lp_freeze_img);

		AutoResizeTextView text_freeze = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_freeze = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_freeze.alignWithParent = true;
		text_freeze.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_freeze.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_freeze.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_freeze.setLayoutParams(lp_text_freeze);
		text_freeze.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_freeze.setText("Freeze");
		text_freeze.setTextColor(Color.WHITE);
		text_freeze.setPadding(textpadding, 0, 0, textpadding);

		img_freeze.setImageResource(R.drawable.ic_freeze);

		btnFreeze.setId(R.id.btn_freeze);
		btnFreeze.addView(img_freeze);
		btnFreeze.addView(text_freeze);

		btnFreeze.setOnClickListener(this);

		// right button
		btnPager = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_pager = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		// Third column: 3*14+2*341 = 724 px, ending at 1065 px.
		lp_pager.setMargins(3 * margins + 2 * buttonwidth, margins, 0, 0);
		btnPager.setPadding(0, 0, 0, 0);
		btnPager.setLayoutParams(lp_pager);
		btnPager.setBackgroundResource(R.drawable.selector_pager);
		btnPager.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnPager);

		ImageView img_pager = new ImageView(act);
		RelativeLayout.LayoutParams lp_pager_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_pager_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_pager.setLayoutParams(lp_pager_img);

		AutoResizeTextView text_pager = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_pager = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_pager.alignWithParent = true;
		text_pager.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_pager.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_pager.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_pager.setLayoutParams(lp_text_pager);
		text_pager.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_pager.setText("Pager");
		text_pager.setTextColor(Color.WHITE);
		text_pager.setPadding(textpadding, 0, 0, textpadding);

		img_pager.setImageResource(R.drawable.ic_pager);

		btnPager.setId(R.id.btn_pager);
		btnPager.addView(img_pager);
		btnPager.addView(text_pager);

		btnPager.setOnClickListener(this);

		// Top of the next row is one gap above this row, plus its height, plus one gap: 2*14+345 =
		// 373 in the example.
		buttonrowoffset = margins * 2 + buttonheight;

		// Middle row of buttons -- pulse
		buttonheight = (int) (screen_height * 0.15);
		// The pulse row is 1920*0.15 = 288 px tall with a 115 px icon. Width, textsize and
		// textpadding carry over from the top row, so only the icon margins are recomputed for the
		// new height.
		imagewidth = (int) (buttonheight / 2.5);
		imageheight = imagewidth;
		imagexmargins = (buttonwidth - imagewidth) / 2;
		imageymargins = (buttonheight - imageheight - (textheight * 2) / 3) / 2;

		// left/pulse1 button
		btnPulse1 = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_pulse1 = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		// Uses the same column x positions as the top row, shifted down to buttonrowoffset.
		lp_pulse1.setMargins(margins, buttonrowoffset, 0, 0);
		btnPulse1.setPadding(0, 0, 0, 0);
		btnPulse1.setLayoutParams(lp_pulse1);
		btnPulse1.setBackgroundResource(R.drawable.selector_pulse1);
		btnPulse1.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnPulse1);

		ImageView img_pulse1 = new ImageView(act);
		RelativeLayout.LayoutParams lp_pulse1_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_pulse1_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_pulse1.setLayoutParams(lp_pulse1_img);

		AutoResizeTextView text_pulse1 = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_pulse1 = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_pulse1.alignWithParent = true;
		text_pulse1.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_pulse1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_pulse1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_pulse1.setLayoutParams(lp_text_pulse1);
		text_pulse1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_pulse1.setText("Pulse 1");
		text_pulse1.setTextColor(Color.WHITE);
		text_pulse1.setPadding(textpadding, 0, 0, textpadding);

		img_pulse1.setImageResource(R.drawable.ic_pulse1);

		btnPulse1.setId(R.id.btn_pulse1);
		btnPulse1.addView(img_pulse1);
		btnPulse1.addView(text_pulse1);

		btnPulse1.setOnClickListener(this);
		// A long press on any pulse tile offers the pulse settings screen instead of sending a
		// level.
		btnPulse1.setOnLongClickListener(this);

		// middle/pulse2 button
		btnPulse2 = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_pulse2 = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_pulse2.setMargins(2 * margins + buttonwidth, buttonrowoffset, 0, 0);
		btnPulse2.setPadding(0, 0, 0, 0);
		btnPulse2.setLayoutParams(lp_pulse2);
		btnPulse2.setBackgroundResource(R.drawable.selector_pulse2);
		btnPulse2.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnPulse2);

		ImageView img_pulse2 = new ImageView(act);
		RelativeLayout.LayoutParams lp_pulse2_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_pulse2_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_pulse2.setLayoutParams(lp_pulse2_img);

		AutoResizeTextView text_pulse2 = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_pulse2 = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_pulse2.alignWithParent = true;
		text_pulse2.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_pulse2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_pulse2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_pulse2.setLayoutParams(lp_text_pulse2);
		text_pulse2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_pulse2.setText("Pulse 2");
		text_pulse2.setTextColor(Color.WHITE);
		text_pulse2.setPadding(textpadding, 0, 0, textpadding);

		img_pulse2.setImageResource(R.drawable.ic_pulse2);

		btnPulse2.setId(R.id.btn_pulse2);
		btnPulse2.addView(img_pulse2);
		btnPulse2.addView(text_pulse2);

		btnPulse2.setOnClickListener(this);
		btnPulse2.setOnLongClickListener(this);

		// right/pulse3 button
		btnPulse3 = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_pulse3 = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_pulse3.setMargins(3 * margins + 2 * buttonwidth, buttonrowoffset, 0,
				0);
		btnPulse3.setPadding(0, 0, 0, 0);
		btnPulse3.setLayoutParams(lp_pulse3);
		btnPulse3.setBackgroundResource(R.drawable.selector_pulse3);
		btnPulse3.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnPulse3);

		ImageView img_pulse3 = new ImageView(act);
		RelativeLayout.LayoutParams lp_pulse3_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_pulse3_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_pulse3.setLayoutParams(lp_pulse3_img);

		AutoResizeTextView text_pulse3 = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_pulse3 = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_pulse3.alignWithParent = true;
		text_pulse3.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_pulse3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_pulse3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_pulse3.setLayoutParams(lp_text_pulse3);
		text_pulse3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_pulse3.setText("Pulse 3");
		text_pulse3.setTextColor(Color.WHITE);
		text_pulse3.setPadding(textpadding, 0, 0, textpadding);

		img_pulse3.setImageResource(R.drawable.ic_pulse3);

		btnPulse3.setId(R.id.btn_pulse3);
		btnPulse3.addView(img_pulse3);
		btnPulse3.addView(text_pulse3);

		btnPulse3.setOnClickListener(this);
		btnPulse3.setOnLongClickListener(this);

		// middle rows of buttons
		buttonrowoffset = buttonrowoffset + margins + buttonheight;
		// Rows with four columns: the offset becomes 373+14+288 = 675, and tiles are 1920*0.12 =
		// 230 px tall.
		buttonheight = (int) (screen_height * 0.12);
		// assume 4 buttons across an large screen, but if screen too small run
		// out of space
		buttonwidth = (screen_width - (5 * margins)) / 4;
		// With a width of (1080-70)/4 = 252: textsize is 36, textpadding 18, textheight 90, and
		// the icon 92 px.
		textsize = buttonwidth / 7;
		textpadding = screen_width / 60;
		textheight = textsize * 2 + textpadding;
		imagewidth = (int) (buttonheight / 2.5);
		imageheight = imagewidth;
		imagexmargins = (buttonwidth - imagewidth) / 2;
		imageymargins = (buttonheight - imageheight - (textheight * 2) / 3) / 2;
		// Numbered tiles carry no label, so their icon is centered on the full height: (230-92)/2
		// = 69 px.
		imageymargins_notext = (buttonheight - imageheight) / 2;

		// Timer 1 button
		btnTimer1 = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_timer1 = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		// Timer 1 and 2 fill columns one and two of this row, and arousal 1 and 2 fill three and
		// four. The row below puts the Timer and Arousal off tiles under them, alongside timer 3
		// and arousal 3.
		lp_timer1.setMargins(margins, buttonrowoffset, 0, 0);
		btnTimer1.setPadding(0, 0, 0, 0);
		btnTimer1.setLayoutParams(lp_timer1);
		btnTimer1.setBackgroundResource(R.drawable.selector_timer);
		btnTimer1.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnTimer1);

		ImageView img_timer1 = new ImageView(act);
		RelativeLayout.LayoutParams lp_timer1_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_timer1_img.setMargins(imagexmargins, imageymargins_notext, 0, 0);
		img_timer1.setLayoutParams(lp_timer1_img);

		// The numbered icons are shared by timer and arousal tiles; only the background selector
		// and the id tell the two groups apart.
		img_timer1.setImageResource(R.drawable.ic_1);

		btnTimer1.setId(R.id.btn_timer1);
		btnTimer1.addView(img_timer1);

		btnTimer1.setOnClickListener(this);
		btnTimer1.setOnLongClickListener(this);

		// Timer 2 button
		btnTimer2 = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_timer2 = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_timer2.setMargins(2 * margins + buttonwidth, buttonrowoffset, 0, 0);
		btnTimer2.setPadding(0, 0, 0, 0);
		btnTimer2.setLayoutParams(lp_timer2);
		btnTimer2.setBackgroundResource(R.drawable.selector_timer);
		btnTimer2.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnTimer2);

		ImageView img_timer2 = new ImageView(act);
		RelativeLayout.LayoutParams lp_timer2_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_timer2_img.setMargins(imagexmargins, imageymargins_notext, 0, 0);
		img_timer2.setLayoutParams(lp_timer2_img);

		img_timer2.setImageResource(R.drawable.ic_2);

		btnTimer2.setId(R.id.btn_timer2);
		btnTimer2.addView(img_timer2);

		btnTimer2.setOnClickListener(this);
		btnTimer2.setOnLongClickListener(this);

		// arousal1

		btnArousal1 = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_arousal1 = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		// Third of four columns: 3*14+2*252 = 546 px.
		lp_arousal1.setMargins(3 * margins + 2 * buttonwidth, buttonrowoffset,
				0, 0);
		btnArousal1.setPadding(0, 0, 0, 0);
		btnArousal1.setLayoutParams(lp_arousal1);
		btnArousal1.setBackgroundResource(R.drawable.selector_arousal);
		btnArousal1.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnArousal1);

		ImageView img_arousal1 = new ImageView(act);
		RelativeLayout.LayoutParams lp_arousal1_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_arousal1_img.setMargins(imagexmargins, imageymargins_notext, 0, 0);
		img_arousal1.setLayoutParams(lp_arousal1_img);

		img_arousal1.setImageResource(R.drawable.ic_1);
		btnArousal1.addView(img_arousal1);

		btnArousal1.setId(R.id.btn_arousal1);

		btnArousal1.setOnClickListener(this);
		btnArousal1.setOnLongClickListener(this);

		// arousal2

		btnArousal2 = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_arousal2 = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		// Fourth column: 4*14+3*252 = 812 px, ending at 1064 px.
		lp_arousal2.setMargins(4 * margins + 3 * buttonwidth, buttonrowoffset,
				0, 0);
		btnArousal2.setPadding(0, 0, 0, 0);
		btnArousal2.setLayoutParams(lp_arousal2);
		btnArousal2.setBackgroundResource(R.drawable.selector_arousal);
		btnArousal2.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnArousal2);

		ImageView img_arousal2 = new ImageView(act);
		RelativeLayout.LayoutParams lp_arousal2_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_arousal2_img.setMargins(imagexmargins, imageymargins_notext, 0, 0);
		img_arousal2.setLayoutParams(lp_arousal2_img);

		img_arousal2.setImageResource(R.drawable.ic_2);
		btnArousal2.addView(img_arousal2);

		btnArousal2.setId(R.id.btn_arousal2);

		btnArousal2.setOnClickListener(this);
		btnArousal2.setOnLongClickListener(this);

		// second row

		buttonrowoffset = buttonrowoffset + margins + buttonheight;

		// Timer button
		btnTimer = new RelativeLayout(act);
		// The offset is now 675+14+230 = 919 in the example.
		RelativeLayout.LayoutParams lp_timer = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_timer.setMargins(margins, buttonrowoffset, 0, 0);
		btnTimer.setPadding(0, 0, 0, 0);
		btnTimer.setLayoutParams(lp_timer);
		btnTimer.setBackgroundResource(R.drawable.selector_timer);
		btnTimer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnTimer);

		ImageView img_timer = new ImageView(act);
		RelativeLayout.LayoutParams lp_timer_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		// Uses the labelled margin, since this tile carries the Timer/Disable text, unlike the
		// numbered tiles.
		lp_timer_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_timer.setLayoutParams(lp_timer_img);

		timerToggle = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_timer = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_timer.alignWithParent = true;
		timerToggle.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		timerToggle.setLayoutParams(lp_text_timer);
		timerToggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		timerToggle.setText("Timer");
		timerToggle.setTextColor(Color.WHITE);
		timerToggle.setPadding(textpadding, 0, 0, textpadding);
		// The rules are added after setLayoutParams, but to the same params object, so they still
		// take effect at layout.
		lp_text_timer.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_timer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

		timerToggle.setId(R.id.tv_timer_toggle);

		img_timer.setImageResource(R.drawable.ic_timer);

		btnTimer.addView(img_timer);
		btnTimer.addView(timerToggle);

		btnTimer.setId(R.id.btn_timer);

		btnTimer.setOnClickListener(this);
		// A tap stops the timer; a long press offers timer settings, as on the numbered timer
		// tiles.
		btnTimer.setOnLongClickListener(this);

		// timer 3 button
		btnTimer3 = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_timer3 = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_timer3.setMargins(2 * margins + buttonwidth, buttonrowoffset, 0, 0);
		btnTimer3.setPadding(0, 0, 0, 0);
		btnTimer3.setLayoutParams(lp_timer3);
		btnTimer3.setBackgroundResource(R.drawable.selector_timer);
		btnTimer3.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnTimer3);

		ImageView img_timer3 = new ImageView(act);
		RelativeLayout.LayoutParams lp_timer3_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_timer3_img.setMargins(imagexmargins, imageymargins_notext, 0, 0);
		img_timer3.setLayoutParams(lp_timer3_img);

		img_timer3.setImageResource(R.drawable.ic_3);
		btnTimer3.addView(img_timer3);

		btnTimer3.setId(R.id.btn_timer3);

		btnTimer3.setOnClickListener(this);
		btnTimer3.setOnLongClickListener(this);

		// Arousal button
		btnArousal = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_arousal = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_arousal.setMargins(3 * margins + 2 * buttonwidth, buttonrowoffset,
				0, 0);
		btnArousal.setPadding(0, 0, 0, 0);
		btnArousal.setLayoutParams(lp_arousal);
		btnArousal.setBackgroundResource(R.drawable.selector_arousal);
		btnArousal.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnArousal);

		ImageView img_arousal = new ImageView(act);
		RelativeLayout.LayoutParams lp_arousal_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_arousal_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_arousal.setLayoutParams(lp_arousal_img);

		arousalToggle = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_arousal = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_arousal.alignWithParent = true;
		arousalToggle.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		arousalToggle.setLayoutParams(lp_text_arousal);
		arousalToggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		arousalToggle.setText("Arousal");
		arousalToggle.setTextColor(Color.WHITE);
		arousalToggle.setPadding(textpadding, 0, 0, textpadding);
		lp_text_arousal.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_arousal.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

		arousalToggle.setId(R.id.tv_arousal_toggle);

		img_arousal.setImageResource(R.drawable.ic_arousal);
		btnArousal.addView(img_arousal);
		btnArousal.addView(arousalToggle);

		btnArousal.setId(R.id.btn_arousal);

		btnArousal.setOnClickListener(this);
		btnArousal.setOnLongClickListener(this);

		// Arousal 3

		btnArousal3 = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_arousal3 = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_arousal3.setMargins(4 * margins + 3 * buttonwidth, buttonrowoffset,
				0, 0);
		btnArousal3.setPadding(0, 0, 0, 0);
		btnArousal3.setLayoutParams(lp_arousal3);
		btnArousal3.setBackgroundResource(R.drawable.selector_arousal);
		btnArousal3.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnArousal3);

		ImageView img_arousal3 = new ImageView(act);
		RelativeLayout.LayoutParams lp_arousal3_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_arousal3_img.setMargins(imagexmargins, imageymargins_notext, 0, 0);
		img_arousal3.setLayoutParams(lp_arousal3_img);
		img_arousal3.setImageResource(R.drawable.ic_3);
		btnArousal3.addView(img_arousal3);

		btnArousal3.setId(R.id.btn_arousal3);

		btnArousal3.setOnClickListener(this);
		btnArousal3.setOnLongClickListener(this);

		// mode toggle row of buttons
		buttonrowoffset = buttonrowoffset + margins + buttonheight;
		// Mode row: the offset is 919+14+230 = 1163 and the height 1920*0.1 = 192 px. Width and
		// text sizes stay at the four-column values.
		buttonheight = (int) (screen_height * 0.1);
		imagewidth = (int) (buttonheight / 2.5);
		// Subtracts the colour bar height, 192/15 = 12 px, so the icon is centered below the bar.
		// imageheight is 76-12 = 64 and imageymargins is (192-64-60)/2 = 34, while the image view
		// itself stays 76 px square.
		imageheight = imagewidth - buttonheight / 15;
		imagexmargins = (buttonwidth - imagewidth) / 2;
		imageymargins = (buttonheight - imageheight - (textheight * 2) / 3) / 2;

		// left/leash button
		btnLeash = new CheckableRelativeLayout(act);
		RelativeLayout.LayoutParams lp_leash = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_leash.setMargins(margins, buttonrowoffset, 0, 0);
		btnLeash.setPadding(0, 0, 0, 0);
		btnLeash.setLayoutParams(lp_leash);
		btnLeash.setBackgroundResource(R.drawable.selector_leash);
		btnLeash.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnLeash);

		ImageView img_leash = new ImageView(act);
		RelativeLayout.LayoutParams lp_leash_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_leash_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_leash.setLayoutParams(lp_leash_img);

		AutoResizeTextView text_leash = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_leash = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_leash.alignWithParent = true;
		text_leash.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_leash.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_leash.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_leash.setLayoutParams(lp_text_leash);
		text_leash.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_leash.setText("Leash");
		text_leash.setTextColor(Color.WHITE);
		text_leash.setPadding(textpadding, 0, 0, textpadding);

		img_leash.setImageResource(R.drawable.ic_leash);

		// Create an "active" bar that will go on the top of the button when
		// enabled
		View TopColorBar = new View(act);
		// No rules or margins are set, so the bar sits along the tile's top edge, buttonwidth wide
		// and 12 px tall in the example. It is added first, so the icon and label draw over it.
		TopColorBar.setBackgroundColor(getResources().getColor(R.color.purple_4));
		RelativeLayout.LayoutParams rp_params_topbar = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight / 15);
		TopColorBar.setLayoutParams(rp_params_topbar);

		btnLeash.addView(TopColorBar);
		btnLeash.addView(img_leash);
		btnLeash.addView(text_leash);

		btnLeash.setId(R.id.btn_leash);

		// A tap toggles leash mode; a long press offers leash settings.
		btnLeash.setOnClickListener(this);
		btnLeash.setOnLongClickListener(this);

		// middle/PSA button
		btnPSA = new CheckableRelativeLayout(act);
		RelativeLayout.LayoutParams lp_PSA = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_PSA.setMargins(2 * margins + buttonwidth, buttonrowoffset, 0, 0);
		btnPSA.setPadding(0, 0, 0, 0);
		btnPSA.setLayoutParams(lp_PSA);
		btnPSA.setBackgroundResource(R.drawable.selector_psa);
		btnPSA.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnPSA);

		ImageView img_psa = new ImageView(act);
		RelativeLayout.LayoutParams lp_psa_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_psa_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_psa.setLayoutParams(lp_psa_img);

		AutoResizeTextView text_psa = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_psa = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_psa.alignWithParent = true;
		text_psa.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_psa.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_psa.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_psa.setLayoutParams(lp_text_psa);
		text_psa.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_psa.setText("PSA");
		text_psa.setTextColor(Color.WHITE);
		text_psa.setPadding(textpadding, 0, 0, textpadding);

		img_psa.setImageResource(R.drawable.ic_psa);

		// Create an "active" bar that will go on the top of the button when
		// enabled
		View TopColorBar_psa = new View(act);
		TopColorBar_psa.setBackgroundColor(getResources().getColor(R.color.green));
		RelativeLayout.LayoutParams rp_params_topbar_psa = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight / 15);
		TopColorBar_psa.setLayoutParams(rp_params_topbar_psa);

		btnPSA.addView(TopColorBar_psa);
		btnPSA.addView(img_psa);
		btnPSA.addView(text_psa);

		btnPSA.setId(R.id.btn_psa);

		btnPSA.setOnClickListener(this);
		// The PSA, canine and manner tiles have no case in onLongClick, so a long press on them is
		// consumed and does nothing.
		btnPSA.setOnLongClickListener(this);

		// right/canine button
		btnCanine = new CheckableRelativeLayout(act);
		RelativeLayout.LayoutParams lp_canine = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_canine.setMargins(3 * margins + 2 * buttonwidth, buttonrowoffset, 0,
				0);
		btnCanine.setPadding(0, 0, 0, 0);
		btnCanine.setLayoutParams(lp_canine);
		btnCanine.setBackgroundResource(R.drawable.selector_canine);
		btnCanine.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnCanine);

		ImageView img_canine = new ImageView(act);
		RelativeLayout.LayoutParams lp_canine_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_canine_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_canine.setLayoutParams(lp_canine_img);

		AutoResizeTextView text_canine = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_canine = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_canine.alignWithParent = true;
		text_canine.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_canine.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_canine.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_canine.setLayoutParams(lp_text_canine);
		text_canine.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_canine.setText("Canine");
		text_canine.setTextColor(Color.WHITE);
		text_canine.setPadding(textpadding, 0, 0, textpadding);

		img_canine.setImageResource(R.drawable.ic_canine);

		// Create an "active" bar that will go on the top of the button when
		// enabled
		View TopColorBar_canine = new View(act);
		TopColorBar_canine.setBackgroundColor(getResources().getColor(R.color.teal));
		RelativeLayout.LayoutParams rp_params_topbar_canine = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight / 15);
		TopColorBar_canine.setLayoutParams(rp_params_topbar_canine);

		btnCanine.addView(TopColorBar_canine);
		btnCanine.addView(img_canine);
		btnCanine.addView(text_canine);

		btnCanine.setId(R.id.btn_canine);

		btnCanine.setOnClickListener(this);
		btnCanine.setOnLongClickListener(this);

		// manner mode button
		btnMannerMode = new CheckableRelativeLayout(act);
		RelativeLayout.LayoutParams lp_mannermode = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		// Fourth column. Manner mode is the one checked state that freezing leaves alone.
		lp_mannermode.setMargins(4 * margins + 3 * buttonwidth, buttonrowoffset,
				0, 0);
		btnMannerMode.setPadding(0, 0, 0, 0);
		btnMannerMode.setLayoutParams(lp_mannermode);
		btnMannerMode.setBackgroundResource(R.drawable.selector_manner_mode);
		btnMannerMode.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnMannerMode);

		ImageView img_mannermode = new ImageView(act);
		RelativeLayout.LayoutParams lp_mannermode_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_mannermode_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_mannermode.setLayoutParams(lp_mannermode_img);

		AutoResizeTextView text_mannermode = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_mannermode = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_mannermode.alignWithParent = true;
		text_mannermode.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_mannermode.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_mannermode.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_mannermode.setLayoutParams(lp_text_mannermode);
		text_mannermode.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_mannermode.setText("Manner");
		text_mannermode.setTextColor(Color.WHITE);
		text_mannermode.setPadding(textpadding, 0, 0, textpadding);

		img_mannermode.setImageResource(R.drawable.ic_manner_mode);

		// Create an "active" bar that will go on the top of the button when
		// enabled
		View TopColorBar_mannermode = new View(act);
		TopColorBar_mannermode.setBackgroundColor(getResources()
				.getColor(R.color.brown));
		RelativeLayout.LayoutParams rp_params_topbar_mannermode = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight / 15);
		TopColorBar_mannermode
				.setLayoutParams(rp_params_topbar_mannermode);

		btnMannerMode.addView(TopColorBar_mannermode);
		btnMannerMode.addView(img_mannermode);
		btnMannerMode.addView(text_mannermode);

		btnMannerMode.setId(R.id.btn_manner_mode);

		// A tap only flips the manner flag, which later pulse and timer taps pass to
		// SingleByteBurst.
		btnMannerMode.setOnClickListener(this);
		btnMannerMode.setOnLongClickListener(this);

		// end rows of buttons
		buttonrowoffset = buttonrowoffset + margins + buttonheight;
		// Utility row: the offset is 1163+14+192 = 1369, and tiles are 192 px tall.
		buttonheight = (int) (screen_height * 0.1);
		// Back to three columns of 341 px. textsize is not recomputed here and keeps the
		// four-column 36 px.
		buttonwidth = (screen_width - (4 * margins)) / 3;
		textpadding = screen_width / 60;
		// textheight is 36*2+18 = 90 and the icon 76 px, so imageymargins is (192-76-60)/2 = 28.
		textheight = textsize * 2 + textpadding;
		imagewidth = (int) (buttonheight / 2.5);
		imageheight = imagewidth;
		imagexmargins = (buttonwidth - imagewidth) / 2;
		imageymargins = (buttonheight - imageheight - (textheight * 2) / 3) / 2;

		// left/SilentCommand button
		btnSilentCommand = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_silentcommand = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_silentcommand.setMargins(margins, buttonrowoffset, 0, 0);
		btnSilentCommand.setPadding(0, 0, 0, 0);
		btnSilentCommand.setLayoutParams(lp_silentcommand);
		btnSilentCommand.setBackgroundResource(R.drawable.selector_silent_command);
		btnSilentCommand.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnSilentCommand);

		ImageView img_silentcommand = new ImageView(act);
		RelativeLayout.LayoutParams lp_silentcommand_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_silentcommand_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_silentcommand.setLayoutParams(lp_silentcommand_img);

		AutoResizeTextView text_silentcommand = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_silentcommand = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_silentcommand.alignWithParent = true;
		text_silentcommand.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_silentcommand.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_silentcommand
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_silentcommand.setLayoutParams(lp_text_silentcommand);
		text_silentcommand.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_silentcommand.setText("Silent command");
		text_silentcommand.setTextColor(Color.WHITE);
		text_silentcommand.setPadding(textpadding, 0, 0, textpadding);

		img_silentcommand.setImageResource(R.drawable.ic_silent_command);

		btnSilentCommand.addView(img_silentcommand);
		btnSilentCommand.addView(text_silentcommand);

		btnSilentCommand.setId(R.id.btn_silent_command);

		btnSilentCommand.setOnClickListener(this);
		// A long press offers the silent command settings; a tap opens the list of stored
		// commands.
		btnSilentCommand.setOnLongClickListener(this);

		// middle/settings button
		btnSettings = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_settings = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_settings.setMargins(2 * margins + buttonwidth, buttonrowoffset, 0, 0);
		btnSettings.setPadding(0, 0, 0, 0);
		btnSettings.setLayoutParams(lp_settings);
		btnSettings.setBackgroundResource(R.drawable.selector_settings);
		btnSettings.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnSettings);

		ImageView img_settings = new ImageView(act);
		RelativeLayout.LayoutParams lp_settings_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_settings_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_settings.setLayoutParams(lp_settings_img);

		AutoResizeTextView text_settings = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_settings = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_settings.alignWithParent = true;
		text_settings.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_settings.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_settings.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_settings.setLayoutParams(lp_text_settings);
		text_settings.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_settings.setText("Settings");
		text_settings.setTextColor(Color.WHITE);
		text_settings.setPadding(textpadding, 0, 0, textpadding);

		img_settings.setImageResource(R.drawable.ic_settings);

		btnSettings.addView(img_settings);
		btnSettings.addView(text_settings);

		btnSettings.setId(R.id.btn_settings);

		btnSettings.setOnClickListener(this);
		// The settings tile has a long-click handler but no case in onLongClick, so a long press
		// on it is consumed without any action.
		btnSettings.setOnLongClickListener(this);

		// right/shake pulse button
		btnShakePulse = new CheckableRelativeLayout(act);
		RelativeLayout.LayoutParams lp_shakepulse = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_shakepulse.setMargins(3 * margins + 2 * buttonwidth, buttonrowoffset,
				0, 0);
		btnShakePulse.setPadding(0, 0, 0, 0);
		btnShakePulse.setLayoutParams(lp_shakepulse);
		btnShakePulse.setBackgroundResource(R.drawable.selector_shake_pulse);
		btnShakePulse.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnShakePulse);

		ImageView img_shakeshock = new ImageView(act);
		RelativeLayout.LayoutParams lp_shakeshock_img = new RelativeLayout.LayoutParams(
				imagewidth, imagewidth);
		lp_shakeshock_img.setMargins(imagexmargins, imageymargins, 0, 0);
		img_shakeshock.setLayoutParams(lp_shakeshock_img);

		AutoResizeTextView text_shakeshock = new AutoResizeTextView(act);
		RelativeLayout.LayoutParams lp_text_shakeshock = new RelativeLayout.LayoutParams(
				buttonwidth + textpadding, textheight);
		lp_text_shakeshock.alignWithParent = true;
		text_shakeshock.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		lp_text_shakeshock.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
		lp_text_shakeshock.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		text_shakeshock.setLayoutParams(lp_text_shakeshock);
		text_shakeshock.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
		text_shakeshock.setText("Shake Shock");
		text_shakeshock.setTextColor(Color.WHITE);
		text_shakeshock.setPadding(textpadding, 0, 0, textpadding);

		img_shakeshock.setImageResource(R.drawable.ic_shake_pulse);
		// Create an "active" bar that will go on the top of the button when
		// enabled
		View TopColorBar_ssp = new View(act);
		TopColorBar_ssp.setBackgroundColor(getResources().getColor(
				R.color.hot_pink));
		RelativeLayout.LayoutParams rp_params_topbar_ssp = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight / 15);
		TopColorBar_ssp.setLayoutParams(rp_params_topbar_ssp);

		btnShakePulse.addView(TopColorBar_ssp);
		btnShakePulse.addView(img_shakeshock);
		btnShakePulse.addView(text_shakeshock);

		btnShakePulse.setId(R.id.btn_shake_pulse);

		btnShakePulse.setOnClickListener(this);
		// A long press is likewise consumed with no dialog. A tap toggles the shake flag and the
		// sensor service.
		btnShakePulse.setOnLongClickListener(this);

		// bottom button
		buttonrowoffset = buttonrowoffset + margins + buttonheight;
		// The logo takes the rest of the height, 1920-(1369+14+192) = 345 px, and the full width
		// less two margins, 1052 px.
		buttonheight = screen_height - buttonrowoffset;
		buttonwidth = screen_width - (2 * margins);
		imageheight = (int) (buttonheight * 0.90);
		logoWidthScaled = (int) (buttonwidth * 0.75);
		logoImageYMargin = (buttonheight - imageheight) / 2;

		btnLogo = new RelativeLayout(act);
		RelativeLayout.LayoutParams lp_logo = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_logo.setMargins(margins, buttonrowoffset, 0, 0);
		btnLogo.setPadding(0, 0, 0, 0);
		btnLogo.setLayoutParams(lp_logo);
		btnLogo.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		rlo.addView(btnLogo);

		ImageView img_logo = new ImageView(act);

		RelativeLayout.LayoutParams lp_logo_img = new RelativeLayout.LayoutParams(
				buttonwidth, buttonheight);
		lp_logo_img.setMargins(0, 0, 0, 0);
		img_logo.setLayoutParams(lp_logo_img);

		img_logo.setImageResource(R.drawable.ic_logo);
		// Scales the logo down to fit inside the tile without cropping and keeps it centered.
		img_logo.setScaleType(ScaleType.CENTER_INSIDE);

		btnLogo.addView(img_logo);

		btnLogo.setId(R.id.logo);

		// Has only a click handler; each tap feeds debugClickCount.
		btnLogo.setOnClickListener(this);

		return rootview;
	}

	/**
	 * Runs after onCreateView, so every tile exists when the saved flags are applied to it. It
	 * loads flags, USBComm, country limits and silent command titles, and onClick depends on
	 * usbComm and sharedPrefs being set here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept in a field so the leash tap can later read the default leash name.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Missing keys read as false, so a first launch shows every mode off and the panel
		// unfrozen.
		leashModeEnabled = sharedPrefs.getBoolean("leashModeEnabled", false);
		psaModeEnabled = sharedPrefs.getBoolean("psaModeEnabled", false);
		canineModeEnabled = sharedPrefs.getBoolean("canineModeEnabled", false);
		mannerModeEnabled = sharedPrefs.getBoolean("mannerModeEnabled", false);
		shakePulseEnabled = sharedPrefs.getBoolean("shakePulseEnabled", false);
		isFrozen = sharedPrefs.getBoolean("isFrozen", false);

		// While frozen, the leash, PSA, canine and shake tiles show unchecked even if their flags
		// are set; manner mode is shown as stored.
		btnLeash.setChecked(leashModeEnabled && !isFrozen);
		btnPSA.setChecked(psaModeEnabled && !isFrozen);
		btnCanine.setChecked(canineModeEnabled && !isFrozen);
		btnMannerMode.setChecked((mannerModeEnabled));
		btnShakePulse.setChecked(shakePulseEnabled && !isFrozen);

		// Retrieve the shared USBComm instance
		usbComm = MyApplication.getUSBComm();

		// Passes the stored country abbreviation and flavor, defaulting to USA and lite when
		// unset, each time this method runs.
		usbComm.enforceCountryLimitations(sharedPrefs.getString("countryAbbr",
				"USA"), sharedPrefs.getString("flavor", "lite"));

		// Titles are loaded only here, so edits to stored commands reach the list dialog the next
		// time this method runs.
		DatabaseHandler db = new DatabaseHandler(getActivity());

		List<SilentCommandSetting> settings = db.getSilentCommandSettings();

		// Sized to the list. With no stored commands the array is empty and the list dialog shows
		// no items.
		silentCommandTitles = new String[settings.size()];

		for (int i = 0; i < settings.size(); i++) {
			silentCommandTitles[i] = settings.get(i).getTitle();
		}

		// Shown on every run of this method.
		Toast.makeText(getActivity(),
				"You can long press some buttons to customize functions",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a long-pressed tile to a yes/cancel dialog. Its request code tells
	 * onPositiveButtonClicked which settings screen to open, and tiles that have a handler but no
	 * case here get nothing.
	 */
	@Override
	public boolean onLongClick(View v) {

		// Switches on the ids assigned in onCreateView.
		switch (v.getId()) {
		case R.id.btn_pulse1:
		case R.id.btn_pulse2:
		case R.id.btn_pulse3:

			// setTargetFragment makes the dialog report its buttons back to this fragment's
			// ISimpleDialogListener methods with PULSE_CODE. All three pulse tiles share one
			// settings screen.
			SimpleDialogFragment.createBuilder(getActivity(),
					getFragmentManager())
					.setMessage("Customize Pulse Settings?")
					.setPositiveButtonText("Yes").setNegativeButtonText("Cancel")
					.setTargetFragment(this, PULSE_CODE).show();

			break;

		// Both numbered timer tiles, the Timer off tile and timer 3 share TIMER_CODE and one
		// settings screen.
		case R.id.btn_timer1:
		case R.id.btn_timer2:
		case R.id.btn_timer:
		case R.id.btn_timer3:

			SimpleDialogFragment.createBuilder(getActivity(),
					getFragmentManager())
					.setMessage("Customize Timer Settings?")
					.setPositiveButtonText("Yes").setNegativeButtonText("Cancel")
					.setTargetFragment(this, TIMER_CODE).show();
			break;

		case R.id.btn_arousal1:
		case R.id.btn_arousal2:
		case R.id.btn_arousal:
		case R.id.btn_arousal3:
			SimpleDialogFragment.createBuilder(getActivity(),
					getFragmentManager())
					.setMessage("Customize Arousal Settings?")
					.setPositiveButtonText("Yes").setNegativeButtonText("Cancel")
					.setTargetFragment(this, AROUSAL_CODE).show();
			break;

		case R.id.btn_leash:
			SimpleDialogFragment.createBuilder(getActivity(),
					getFragmentManager())
					.setMessage("Customize Leash Settings?")
					.setPositiveButtonText("Yes").setNegativeButtonText("Cancel")
					.setTargetFragment(this, LEASH_CODE).show();
			break;

		case R.id.btn_silent_command:
			SimpleDialogFragment.createBuilder(getActivity(),
					getFragmentManager())
					.setMessage("Customize Silent Commands?")
					.setPositiveButtonText("Yes").setNegativeButtonText("Cancel")
					.setTargetFragment(this, SILENT_COMMAND_CODE).show();
			break;

		}

		// Returning true consumes the long press, so no onClick follows when the finger lifts and
		// the button's own command is not sent.
		return true;
	}

	/**
	 * Dispatches a tile tap. Most tiles send one command byte via SingleByteBurst and then update
	 * local state and labels, and the mode toggles pick the on or off byte from the flag's value
	 * before flipping it. The second SingleByteBurst argument is mannerModeEnabled for pulse and
	 * timer-start commands and false for every other command.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// Hidden debug screen after repeated logo taps
		case R.id.logo:
			// The test is strictly greater than 3, so the counter must already be 4, reached after
			// four taps, before a tap launches DebugActivity.
			if (debugClickCount > 3) {
				Intent startDebug = new Intent(getActivity(),
						DebugActivity.class);
				startActivity(startDebug);
			} else {
				debugClickCount++;
			}

			break;

		// Top row of buttons
		case R.id.btn_reset:
			// Sends the device reset first, then reset() clears the local toggles and the freeze
			// to match.
			usbComm.SingleByteBurst(USBComm.RESETDEVICE, false);

			reset();
			break;

		case R.id.btn_freeze:
			// Picks lock or unlock from the state before the tap, then setFrozen flips it.
			// setFrozen's change check passes here because it receives the negation of the current
			// value.
			if (!isFrozen) {
				usbComm.SingleByteBurst(USBComm.RECLOCK, false);
			} else {
				usbComm.SingleByteBurst(USBComm.RECUNLOCK, false);
			}

			setFrozen(!isFrozen);
			break;

		// Sends one byte and changes no local state.
		case R.id.btn_pager:
			usbComm.SingleByteBurst(USBComm.PAGERBELL, false);
			break;

		// Middle row of buttons
		case R.id.btn_pulse1:
			// Pulse levels pass the manner flag along with the command byte; nothing local
			// changes.
			usbComm.SingleByteBurst(USBComm.LEVEL_LOW, mannerModeEnabled);
			break;
		case R.id.btn_pulse2:
			usbComm.SingleByteBurst(USBComm.LEVEL_MED, mannerModeEnabled);
			break;
		case R.id.btn_pulse3:
			usbComm.SingleByteBurst(USBComm.LEVEL_HIGH, mannerModeEnabled);
			break;

		case R.id.btn_timer1:
			usbComm.SingleByteBurst(USBComm.TIMER_PULSE_LOW, mannerModeEnabled);
			// After a pulse timer starts, the Timer tile reads Disable, marking it as the way to
			// stop the timer.
			pulseTimerEngaged(true);
			break;

		case R.id.btn_timer2:
			usbComm.SingleByteBurst(USBComm.TIMER_PULSE_MED, mannerModeEnabled);
			pulseTimerEngaged(true);
			break;

		case R.id.btn_arousal1:
			usbComm.SingleByteBurst(USBComm.TIMER_VIB_LOW, mannerModeEnabled);
			arousalTimerEngaged(true);
			break;

		case R.id.btn_arousal2:
			usbComm.SingleByteBurst(USBComm.TIMER_VIB_MED, mannerModeEnabled);
			arousalTimerEngaged(true);
			break;

		case R.id.btn_timer:
			// Sends the same TIMER_OFF byte as the Arousal tile but resets only the Timer label;
			// the Arousal label keeps whatever it last showed.
			usbComm.SingleByteBurst(USBComm.TIMER_OFF, false);
			pulseTimerEngaged(false);
			break;

		case R.id.btn_timer3:
			usbComm.SingleByteBurst(USBComm.TIMER_PULSE_HIGH, mannerModeEnabled);
			pulseTimerEngaged(true);
			break;

		case R.id.btn_arousal:
			// Sends the same TIMER_OFF byte as the Timer tile; only the Arousal label is reset.
			usbComm.SingleByteBurst(USBComm.TIMER_OFF, false);
			arousalTimerEngaged(false);
			break;

		case R.id.btn_arousal3:
			usbComm.SingleByteBurst(USBComm.TIMER_VIB_HIGH, mannerModeEnabled);
			arousalTimerEngaged(true);
			break;

		// Mode toggle buttons
		case R.id.btn_leash:
			// Enabling needs a default leash name from preferences. When that name is empty, a
			// notice is shown and neither the device nor leashModeEnabled changes.
			if (!leashModeEnabled) {
				String leashName = sharedPrefs.getString(
						"defaultLeash", "");
				if (leashName.equals("")) {
					SimpleDialogFragment
							.createBuilder(getActivity(),
									getFragmentManager())
							.setTitle("No leash selected")
							.setMessage(
									"Please set select a default leash within the leash settings page.")
							.setPositiveButtonText("Ok").show();
				} else {
					DatabaseHandler db = new DatabaseHandler(getActivity());
					// The stored leash settings for that name are handed to enableLeashMode before
					// the flag and check mark are set.
					LeashSetting setting = db.getLeashSetting(leashName);

					usbComm.enableLeashMode(setting, false);
					setLeashModeEnabled(true);

				}
			} else {
				// Disabling needs no stored setting; the flag is cleared right after
				// disableLeashMode.
				usbComm.disableLeashMode();
				setLeashModeEnabled(false);
			}
			break;

		case R.id.btn_psa:
			if (!psaModeEnabled) {
				usbComm.SingleByteBurst(USBComm.PSA_ON, false);
			} else {
				usbComm.SingleByteBurst(USBComm.PSA_OFF, false);
			}
			// The check mark is set from the new flag whether or not the panel is frozen.
			setPSAModeEnabled(!psaModeEnabled);
			break;

		case R.id.btn_canine:
			// Same pattern as PSA: DOGMODE_ON or DOGMODE_OFF is chosen from the flag before it is
			// flipped.
			if (!canineModeEnabled) {
				usbComm.SingleByteBurst(USBComm.DOGMODE_ON, false);
			} else {
				usbComm.SingleByteBurst(USBComm.DOGMODE_OFF, false);
			}
			setCanineModeEnabled(!canineModeEnabled);
			break;

		case R.id.btn_manner_mode:
			// Sends nothing; the flag only changes what later pulse and timer taps pass to
			// SingleByteBurst.
			setMannerModeEnabled(!mannerModeEnabled);
			break;

		case R.id.btn_silent_command:
			// Lists the titles loaded in onActivityCreated with request code 0; the picked
			// position arrives in onListItemSelected.
			ListDialogFragment
					.createBuilder(getActivity(), getFragmentManager())
					.setTitle("Select to send")
					.setItems(silentCommandTitles)
					.setTargetFragment(BasicFunctionsFragment.this, 0).show();
			break;

		case R.id.btn_settings:
			// A new OtherSettingsFragment is built on each tap and handed to the host activity to
			// show.
			mListener.onEditSettingsSelected(new OtherSettingsFragment());
			break;

		case R.id.btn_shake_pulse:
			// Sends no command byte; the setter persists the flag and starts or stops
			// ShakeSensorService.
			setShakePulseEnabled(!shakePulseEnabled);
			break;
		}

	}

	/**
	 * Updates the static flag, the tile's check mark and the stored preference, in that order.
	 * commit writes synchronously before returning, so the value is stored before the click
	 * handler finishes. It sends nothing to the device; callers decide the state first.
	 */
	private void setLeashModeEnabled(boolean enabled) {
		leashModeEnabled = enabled;
		btnLeash.setChecked(leashModeEnabled);

		// Fetches the default preferences again and writes the same key that onActivityCreated
		// reads.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("leashModeEnabled", enabled);
		editor.commit();

	}

	/**
	 * Same pattern as setLeashModeEnabled, for the psaModeEnabled key.
	 */
	private void setPSAModeEnabled(boolean enabled) {
		psaModeEnabled = enabled;
		btnPSA.setChecked(psaModeEnabled);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("psaModeEnabled", enabled);
		editor.commit();
	}

	/**
	 * Same pattern, for the canineModeEnabled key.
	 */
	private void setCanineModeEnabled(boolean enabled) {
		canineModeEnabled = enabled;
		btnCanine.setChecked(canineModeEnabled);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("canineModeEnabled", enabled);
		editor.commit();
	}

	/**
	 * Same pattern, for the mannerModeEnabled key. This flag is read by onClick on each pulse and
	 * timer tap.
	 */
	private void setMannerModeEnabled(boolean enabled) {
		mannerModeEnabled = enabled;
		btnMannerMode.setChecked(mannerModeEnabled);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("mannerModeEnabled", enabled);
		editor.commit();
	}

	/**
	 * Besides persisting the flag, runs ShakeSensorService only when the flag is set and the panel
	 * is not frozen, and stops it in every other case. Turning shake on while frozen therefore
	 * leaves the service stopped until setFrozen(false).
	 */
	private void setShakePulseEnabled(boolean enabled) {
		shakePulseEnabled = enabled;
		btnShakePulse.setChecked(shakePulseEnabled);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("shakePulseEnabled", enabled);
		editor.commit();

		if (enabled && !isFrozen) {
			getActivity().startService(
					new Intent(getActivity(), ShakeSensorService.class));
		} else {
			getActivity().stopService(
					new Intent(getActivity(), ShakeSensorService.class));
		}
	}

	/**
	 * Applies a freeze change only when frozen differs from the current state, so a repeated call
	 * with the same value does nothing beyond the log line. Freezing clears four check marks and
	 * stops the sensor service but keeps the flags. Unfreezing restores the check marks from those
	 * flags and restarts the service when shake is on.
	 */
	private void setFrozen(boolean frozen) {
		Log.w(TAG, "frozen = " + frozen);
		// frozen == !isFrozen is true exactly when the value changes. For example, frozen=false
		// while isFrozen is false skips everything.
		if (frozen == !isFrozen) {
			isFrozen = frozen;

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isFrozen", frozen);
			editor.commit();

			if (frozen) {
				// Manner mode's check mark is left as it is.
				btnLeash.setChecked(false);
				btnPSA.setChecked(false);
				btnCanine.setChecked(false);
				btnShakePulse.setChecked(false);
				getActivity().stopService(
						new Intent(getActivity(), ShakeSensorService.class));
			} else {
				btnLeash.setChecked(leashModeEnabled);
				btnPSA.setChecked(psaModeEnabled);
				btnCanine.setChecked(canineModeEnabled);
				btnShakePulse.setChecked(shakePulseEnabled);
				if (shakePulseEnabled) {
					getActivity().startService(
							new Intent(getActivity(), ShakeSensorService.class));
				}
			}
		}
	}

	/**
	 * Clears the four toggle flags, their stored values and check marks, stops the shake service,
	 * and lifts any freeze; manner mode and the timer labels are not touched. setFrozen(false)
	 * runs after the flags are cleared, so if it unfreezes it restores unchecked marks and does
	 * not restart the service.
	 */
	private void reset() {
		setLeashModeEnabled(false);
		setPSAModeEnabled(false);
		setCanineModeEnabled(false);
		setShakePulseEnabled(false);
		setFrozen(false);

		// Sets the marks unchecked once more, so the tiles end unchecked whichever branch
		// setFrozen took.
		btnLeash.setChecked(false);
		btnPSA.setChecked(false);
		btnCanine.setChecked(false);
		btnShakePulse.setChecked(false);
	}

	/**
	 * Casts the host to OnEditSettingsSelectedListener and replaces a failed cast with one that
	 * names the activity. A host that does not implement the interface thus fails at attach time,
	 * not on the first settings tap.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (OnEditSettingsSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnEditSettingsSelectedListener");
		}
	}

	/**
	 * Reached when the user answers Yes in a confirmation dialog; the request code set in
	 * onLongClick selects which new settings fragment the host shows. Codes with no case do
	 * nothing.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		switch (requestCode) {
		case PULSE_CODE:
			// Builds a fresh fragment for each answer; the host decides how it is displayed.
			mListener.onEditSettingsSelected(new PulseSettingsFragment());

			break;
		case TIMER_CODE:
			mListener.onEditSettingsSelected(new PulseTimerSettingsFragment());

			break;
		case AROUSAL_CODE:
			mListener.onEditSettingsSelected(new ArousalSettingsFragment());

			break;
		case SILENT_COMMAND_CODE:
			mListener
					.onEditSettingsSelected(new SilentCommandSettingsFragment());
			break;
		case LEASH_CODE:
			mListener.onEditSettingsSelected(new LeashSettingsFragment());
			break;
		}
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// nothing to do
	}

	@Override
	public void onNeutralButtonClicked(int requestCode) {
		// nothing to do
	}

	/**
	 * number is the picked position in silentCommandTitles and is passed to sendSilentCommand as
	 * is; value is the title and only goes to the log.
	 */
	@Override
	public void onListItemSelected(String value, int number) {
		usbComm.sendSilentCommand(number);
		Log.i("BFF", value + " -- " + number);
	}

	/**
	 * When this page becomes visible, locks the activity to portrait, the orientation the pixel
	 * layout above is computed for. The hint can arrive before the fragment is attached, when
	 * getActivity() returns null, hence the check.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			Activity act = this.getActivity();
			if (act != null)
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Switches the Timer tile label to Disable after a timer start and back to Timer after
	 * TIMER_OFF; no device command is sent here.
	 */
	private void pulseTimerEngaged(boolean engaged) {
		if (engaged)
			timerToggle.setText("Disable");
		else
			timerToggle.setText("Timer");
	}

	/**
	 * Same as pulseTimerEngaged for the Arousal tile label, which the arousal start tiles and the
	 * Arousal off tile drive.
	 */
	private void arousalTimerEngaged(boolean engaged) {
		if (engaged)
			arousalToggle.setText("Disable");
		else
			arousalToggle.setText("Arousal");
	}
}
