/*
 * Connects the app to a USB-attached DL2000 or ChronoVault and turns incoming messages into device
 * commands. openDevice finds a device by vendor id, sets the device type from its product id and
 * asks for permission. usbReceiver then opens the connection, claims interface 0 and, for a
 * DL2000, runs RF setup and applies country transmit limits before calling the DeviceListener.
 * forwardSingleMessage maps each DLMessage action onto either a framed radio burst for the DL2000
 * (through ByteBurst) or a short direct write for the ChronoVault. All bulk transfers share one
 * connection guarded by mLocker, and demo mode skips every USB transfer.
 */
package com.quavidor.dl2000.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.quavidor.dl2000.MainActivity;
import com.quavidor.dl2000.MyApplication;
import com.quavidor.dl2000.db.ArousalSetting;
import com.quavidor.dl2000.db.ChronovaultSetting;
import com.quavidor.dl2000.db.DatabaseHandler;
import com.quavidor.dl2000.db.LEDSetting;
import com.quavidor.dl2000.db.LeashSetting;
import com.quavidor.dl2000.db.PulseSetting;
import com.quavidor.dl2000.db.PulseTimerSetting;
import com.quavidor.dl2000.db.SilentCommandSetting;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * @file	USBComm.java
 * @brief	Handles communications w/ physical DL2000 over usb.
 */

public class USBComm {
	
	// Product and vendor ID's for all devices
	private static final int DL2K_PRODUCT_ID = 0x1207;
	private static final int CHRONOVAULT_PRODUCT_ID = 0x1210;
	private static final int VENDOR_ID = 0x04B4;
	private static final long MILLIS_IN_SECOND = 1000;
	private static final long MILLIS_IN_MINUTE = MILLIS_IN_SECOND * 60;
	private static final long MILLIS_IN_HOUR = MILLIS_IN_MINUTE * 60;
	private static final long MILLIS_IN_DAY = MILLIS_IN_HOUR * 24;
	private static final long MILLIS_IN_WEEK = MILLIS_IN_DAY * 7;
	/**
	 * A month is fixed at 30 days, so it is always exactly 2,592,000,000 ms; setOrbTimer and
	 * getOrbSettings both use these constants, which keeps their conversions consistent with each
	 * other.
	 */
	private static final long MILLIS_IN_MONTH = MILLIS_IN_DAY * 30;

	// Hex values for dl2000 commands
	public static byte RESETDEVICE = (byte) Integer.parseInt("0000000", 2);
	/**
	 * Pulse levels sit in the low two bits (LEVELMASK), values 1 to 3. SingleByteBurst adds
	 * MANNERMODE (4) for the manner variants, so LEVEL_HIGH in manner mode goes out as 3 + 4 = 7.
	 */
	public static byte LEVEL_LOW = (byte) Integer.parseInt("00000001", 2);
	public static byte LEVEL_MED = (byte) Integer.parseInt("00000010", 2);
	public static byte LEVEL_HIGH = (byte) Integer.parseInt("00000011", 2);
	public static byte MANNERMODE = (byte) Integer.parseInt("00000100", 2);
	public static byte BIT_MANNERMODE = (byte) 0x02;
	public static byte LEVELMASK = (byte) Integer.parseInt("00000011", 2);
	/**
	 * Holds the same value, 4, as MANNERMODE; the two are separate fields, so changing one does
	 * not change the other.
	 */
	public static byte PAGERBELL = (byte) Integer.parseInt("00000100", 2);
	public static byte AROUSE = (byte) Integer.parseInt("00001000", 2);
	public static byte COLORTEST = (byte) Integer.parseInt("00001000", 2);
	public static byte DORAINBOW = (byte) Integer.parseInt("00001100", 2);
	public static byte TIMER = (byte) Integer.parseInt("00010000", 2);
	public static byte TIMER_OFF = (byte) Integer.parseInt("00010000", 2);
	/**
	 * The vibration timer bytes are 9 to 11 and the pulse timer bytes are 17 to 19, so their low
	 * two bits carry the same 1 to 3 level as LEVEL_LOW to LEVEL_HIGH.
	 */
	public static byte TIMER_VIB_LOW = (byte) Integer.parseInt("00001001", 2);
	public static byte TIMER_VIB_MED = (byte) Integer.parseInt("00001010", 2);
	public static byte TIMER_VIB_HIGH = (byte) Integer.parseInt("00001011", 2);
	public static byte TIMER_PULSE_LOW = (byte) Integer.parseInt("00010001", 2);
	public static byte TIMER_PULSE_MED = (byte) Integer.parseInt("00010010", 2);
	public static byte TIMER_PULSE_HIGH = (byte) Integer.parseInt("00010011", 2);
	public static byte DOGMODE_ON = (byte) Integer.parseInt("00010100", 2);
	public static byte DOGMODE_OFF = (byte) Integer.parseInt("00011000", 2);
	public static byte PSA_ON = (byte) Integer.parseInt("00011001", 2);
	public static byte PSA_OFF = (byte) Integer.parseInt("00011010", 2);
	public static byte PLAYPATTERN = (byte) Integer.parseInt("00011011", 2);
	public static byte STOREPATTERN = (byte) Integer.parseInt("00011100", 2);
	public static byte SENDDATAEPROM = (byte) Integer.parseInt("00011101", 2);
	public static byte STOREDATAEEPROM = (byte) Integer.parseInt("00011110", 2);
	/**
	 * setTxStrength ORs this value into the level before writing register 0x03, so level 5 is
	 * written as 0x28 | 5 = 0x2D.
	 */
	public static byte TX_CFG_ADR_DATAMODE = 0x28;
	public static byte LEASHMODE_ON = (byte) Integer.parseInt("00011111", 2);
	public static byte LEASHMODE_OFF = (byte) Integer.parseInt("00100000", 2);
	public static byte LEASHPING = (byte) Integer.parseInt("00100001", 2);
	public static byte NOP = (byte) Integer.parseInt("00100010", 2);
	public static byte RECLOCK = (byte) Integer.parseInt("00100011", 2);
	public static byte RECUNLOCK = (byte) Integer.parseInt("00100100", 2);
	/**
	 * These 8-digit strings parse to values above 127, so the byte cast makes them negative in
	 * Java; for example 11111011 is 251, which is stored as -5.
	 */
	public static byte STEALTHPULSE = (byte) Integer.parseInt("11111011", 2);
	public static byte KILL_DEVICE = (byte) Integer.parseInt("11111000", 2);
	public static byte GET_PULSEDETECTCOUNTER = (byte) Integer.parseInt("11111001", 2);
	public static byte SET_UIDS = (byte) Integer.parseInt("11111010", 2);
	public static byte REMOTEREPCCOMMAND = (byte) Integer.parseInt("11111100", 2);
	public static byte REMOTERESET = (byte) Integer.parseInt("11111101", 2);
	public static byte REMOTESETUID = (byte) Integer.parseInt("11111110", 2);
	public static byte REMOTESTOREDATAEPROM = (byte) Integer.parseInt("11111111", 2);
	/**
	 * ByteBurst ORs 0x80 into both framing bytes; since both already have that bit set, they go
	 * out unchanged as 0x87 and 0x92.
	 */
	public static byte CMND_RADIO_8B_SEND_BEGIN = (byte) 0x87;
	public static byte CMND_RADIO_8B_SEND_END = (byte) (0x92 & 0xff);
	/**
	 * Each OFFSET_ value is the third byte of a STOREDATAEEPROM payload, laid out as [command,
	 * data count, offset, data...]. For example, the LED colours are written at 83 and at 83 + 6 =
	 * 89.
	 */
	public static byte OFFSET_PULSES_DATA = (byte) 20; // Offset EEPROM data in command
	public static byte OFFSET_PULSETIMER_DATA = (byte) 8; // Offset EEPROM data in command
	public static byte OFFSET_VIBTIMER_DATA = (byte) 60; // Offset EEPROM data in command
	public static byte OFFSET_SILENTCOMMANDS_DATA = (byte) 29; // Offset EEPROM data in command
	public static byte OFFSET_COLORS = (byte) 83; // Offset EEPROM data in command
	public static byte OFFSET_TEMPO = (byte) 59; // Offset EEPROM data in command
	public static byte OFFSET_REMOTE_RFCH = (byte) 9; // Offset in command
	public static byte OFFSET_REMOTE_LEASH = (byte) 10; // Offset in command
	
	// ChronoVault Commands
	public static byte ORB_OPEN = (byte) 0x83;
	/**
	 * ChronoVault commands go straight through write as raw bytes, without the register setup and
	 * framing that ByteBurst adds for the DL2000.
	 */
	public static byte ORB_CLOSE = (byte) 0x80;
	public static byte ORB_ADD_DAY = (byte) 0x86;
	public static byte ORB_SUB_DAY = (byte) 0x87;
	public static byte ORB_SETTIMER = (byte) 0x84;
	
	// Device type will be either DL2000 or ChronoVault
	private int deviceType;
	/**
	 * Only usbReceiver sets this, once permission is granted; the detach branch does nothing while
	 * it is false.
	 */
	private boolean permissionGranted = false;
	/**
	 * The same string is used for the PendingIntent and for the IntentFilter, and the two must
	 * match for the permission broadcast to reach usbReceiver.
	 */
	final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private UsbDevice mUsbDevice;
	private Context mContext;
	private UsbInterface usbInterface;
	private UsbEndpoint readEndpoint;
	private UsbEndpoint writeEndpoint;
	private UsbDeviceConnection usbConnection;
	private UsbManager mUsbManager;
	private DeviceListener mDeviceListener;
	/**
	 * Cached id shared by getDL2000UniqueId and getOrbUniqueId. The detach handler sets it back to
	 * null, so the next device gets read again.
	 */
	private String pluggedInUniqueId;
	private boolean ORB_TIMER_ALREADY_READ = false;
	/**
	 * Set true by enableLeashMode and false by disableLeashMode, so it mirrors whether leash pings
	 * are being scheduled.
	 */
	public boolean leashModeActive = false;
	private Handler leashHandler;
	/**
	 * Grace ticks from the leash setting. The delay between pings is ticks × 380 ms, so 10 ticks
	 * gives 3,800 ms.
	 */
	private int leashGracePeriod;
	private int leashTxStrength;
	/**
	 * Stays 0 until enforceCountryLimitations assigns it. A country that matches neither branch
	 * leaves whatever value was there before.
	 */
	private int defaultTxStrength;
	private int minTxChannel;
	private int maxTxChannel;
	/**
	 * When true, write returns false and read returns null without touching USB, and ByteBurst and
	 * getOrbSettings return early.
	 */
	private boolean demoMode;
	
	// Used to indicate a change in state of USB connectivity.
	protected boolean pluggedInStatusChanged;
	
	// synchronization lock object
	private Object mLocker = new Object();
	
	/**
	 * Create a new USBComm object with the provided context.
	 * 
	 * @param context The context to associate this USBComm with (required
	 * by some of the USB framework)
	 */
	public USBComm(Context context) {
		// Initialize local fields
		mUsbDevice = null;
		// Device type codes are 0 for none, 0x01 for a DL2000 and 0x0A (10) for a ChronoVault; the
		// two unique-id getters compare against 1 and 10.
		deviceType = 0x00;
		mContext = context;
		// A Handler built with no Looper argument binds to the current thread's Looper, so leash
		// pings run on the thread that constructs this object.
		leashHandler = new Handler();
	}
	
	/**
	 * Find the physical device attached and attempt to establish a USB connection
	 * to it.
	 * 
	 * @return	Boolean value reflecting the success of connecting to device.
	 */
	public boolean openDevice() {		
		// Only the vendor id is matched, and each match overwrites the previous one, so the last
		// match in iteration order wins. The product id then decides the type, and 0x1208 is also
		// treated as a DL2000.
		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		HashMap<String,UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice dlDevice;
        mUsbDevice = null;
        while (deviceIterator.hasNext()) {
        	dlDevice = deviceIterator.next();
        	if (dlDevice.getVendorId() == VENDOR_ID){
        		mUsbDevice = dlDevice;
        	}
        }
        if(mUsbDevice == null) {
        	Log.i("DL2000", "Device not found");
        	deviceType = 0x00;
        	return false;
        }else if(mUsbDevice.getProductId() == DL2K_PRODUCT_ID || mUsbDevice.getProductId() == 0x1208){
            deviceType = 0x01;
        } else if(mUsbDevice.getProductId() == CHRONOVAULT_PRODUCT_ID) {
            deviceType = 0x0A;
        }else{
            // An unknown product id from this vendor returns false while mUsbDevice stays set and
            // deviceType keeps its earlier value.
            return false;
        }
        // Returning true only means permission was requested; the connection is opened later, in
        // usbReceiver, when the permission broadcast arrives.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // A new registration happens on every call. This filter holds only the permission action,
        // so the detached branch of usbReceiver runs only if that action is delivered to the
        // receiver.
        mContext.registerReceiver(usbReceiver, filter);
        mUsbManager.requestPermission(mUsbDevice, permissionIntent);
        Log.i("DL2000", "Found the device: "+mUsbDevice.getDeviceName());
		return true;
	}
	
	/**
	 * Forwards a DLMessage object to the device after parsing the action and
	 * parameters
	 * 
	 */
	public String forwardSingleMessage(DLMessage dlMessage) {
		// action, param and param2 are lowercased just below, so all three must be non-null or
		// toLowerCase throws a NullPointerException.
		Log.i("DL2000", "Sender: " + dlMessage.sender + "\n"
				+ "SenderID: " + dlMessage.sender_id + "\n"
				+ "Action: " + dlMessage.action + "\n"
				+ "Date: " + dlMessage.date + "\n"
				+ "Comment: " + dlMessage.comment + "\n"
				+ "Param: " + dlMessage.param + "\n"
				+ "Param2: " + dlMessage.param2);
		
		String returnString;
		// When the speed flag is set, nothing is sent and the 1.7 s wait further down is skipped.
		if(MainActivity.isOverSafetySpeedLimit) {
			returnString = "Message ignored - over safety speed limit!";
        }else{
        	String displayaction = "";
        	String action = dlMessage.action.toLowerCase();
        	String param = dlMessage.param.toLowerCase();
        	String param2 = dlMessage.param2.toLowerCase();
        	boolean bValidCommand = false;
        	boolean commandSent = false;
        	// Matching is on the lowercased action. These first two branches only send server
        	// reports, and they count as sent without touching USB.
        	if(action.compareTo("getlocalsettings") == 0){
        		MyApplication.getServerComm().sendReport(dlMessage.sender_id, ServerComm.REPORT_GETLOCALSETTINGS);
				displayaction="Entered management session";
				bValidCommand = true;
				commandSent = true;
        	}else if(action.compareTo("setknown") == 0){
        		MyApplication.getServerComm().sendReport(dlMessage.sender_id, ServerComm.REPORT_SETTOKNOWNSTATE);
				displayaction="Set to known settings query";		
				bValidCommand = true;
				commandSent = true;
			}else if(action.compareTo("silentcmd") == 0){
				// param is a 1-based index: "3" plays pattern 3 and takes its title from list
				// element 2. A non-numeric param throws NumberFormatException.
				commandSent = sendSilentCommand(Integer.parseInt(param));
				displayaction="Silent command #"+param;
				DatabaseHandler db = new DatabaseHandler( mContext );
		    	List<SilentCommandSetting> silcom = db.getSilentCommandSettings();
				displayaction+=" ["+silcom.get(Integer.parseInt(param)-1).getTitle()+"]";
				bValidCommand = true;
			}else if(action.compareTo("call") == 0){
				// The manner variants below use the same display text as the plain levels; only
				// the byte they send differs.
				commandSent = SingleByteBurst(PAGERBELL,false);
				displayaction="Pager (summon)";		
				bValidCommand = true;
			}else if(action.compareTo("shock_1") == 0){
				commandSent = SingleByteBurst(LEVEL_LOW,false);
				displayaction="Pulse level 1 (low)";
				bValidCommand = true;
			}else if(action.compareTo("shock_2") == 0){
				commandSent = SingleByteBurst(LEVEL_MED,false);		
				displayaction="Pulse level 2 (medium)";
				bValidCommand = true;
			}else if(action.compareTo("shock_3") == 0){
				commandSent = SingleByteBurst(LEVEL_HIGH,false);	
				displayaction="Pulse level 3 (high)";
				bValidCommand = true;
			}else if(action.compareTo("shock_1_manner") == 0){
				commandSent = SingleByteBurst(LEVEL_LOW,true);
				displayaction="Pulse level 1 (low)";
				bValidCommand = true;
			}else if(action.compareTo("shock_2_manner") == 0){
				commandSent = SingleByteBurst(LEVEL_MED,true);		
				displayaction="Pulse level 2 (medium)";
				bValidCommand = true;
			}else if(action.compareTo("shock_3_manner") == 0){
				commandSent = SingleByteBurst(LEVEL_HIGH,true);	
				displayaction="Pulse level 3 (high)";
				bValidCommand = true;
			}else if(action.compareTo("timer_1") == 0){
				commandSent = SingleByteBurst(TIMER_PULSE_LOW,false);
				displayaction="Pulse timer pattern 1";
				bValidCommand = true;
			}else if(action.compareTo("timer_2") == 0){
				commandSent = SingleByteBurst(TIMER_PULSE_MED,false);
				displayaction="Pulse timer pattern 2";
				bValidCommand = true;
			}else if(action.compareTo("timer_3") == 0){
				commandSent = SingleByteBurst(TIMER_PULSE_HIGH,false);
				displayaction="Pulse timer pattern 3";
				bValidCommand = true;
			}else if(action.compareTo("timer_off") == 0){
				commandSent = SingleByteBurst(TIMER_OFF,false);		
				displayaction="Deactivate pulse timer";
				bValidCommand = true;
			}else if(action.compareTo("arousal_1") == 0){
				commandSent = SingleByteBurst(TIMER_VIB_LOW,false);
				displayaction="Arousal inducer pattern 1";
				bValidCommand = true;
			}else if(action.compareTo("arousal_2") == 0){
				commandSent = SingleByteBurst(TIMER_VIB_MED,false);
				displayaction="Arousal inducer pattern 2";
				bValidCommand = true;
			}else if(action.compareTo("arousal_3") == 0){
				commandSent = SingleByteBurst(TIMER_VIB_HIGH,false);
				displayaction="Arousal inducer pattern 3";
				bValidCommand = true;
			}else if(action.compareTo("arousal_off") == 0){
				commandSent = SingleByteBurst(TIMER_OFF,false);
				displayaction="Deactivate arousal inducer";
				bValidCommand = true;
			}else if(action.compareTo("leash_off") == 0){
				commandSent = disableLeashMode();	
				displayaction="Deactivate leash mode";
				bValidCommand = true;
			}else if(action.compareTo("psa") == 0){
				commandSent = SingleByteBurst(PSA_ON,false);
				displayaction="Activate PSA";
				bValidCommand = true;
			}else if(action.compareTo("psa_off") == 0){
				commandSent = SingleByteBurst(PSA_OFF,false);
				displayaction="Deactivate PSA";	
				bValidCommand = true;
			}else if(action.compareTo("dog") == 0){
				commandSent = SingleByteBurst(DOGMODE_ON,false);
				displayaction="Activate canine mode";
				bValidCommand = true;
			}else if(action.compareTo("dog_off") == 0){
				commandSent = SingleByteBurst(DOGMODE_OFF,false);		
				displayaction="Deactivate canine mode";
				bValidCommand = true;
			}else if(action.compareTo("open")==0){
				commandSent = sendOrbCommand(ORB_OPEN);
				if(commandSent){
					// The open and close reports go out only when the write succeeded.
					MyApplication.getServerComm().reportChronoVaultOpenClose(null,true);
				}
				displayaction="Open ChronoVault";
				bValidCommand = true;
			}else if(action.compareTo("close")==0){
				commandSent = sendOrbCommand(ORB_CLOSE);
				if(commandSent){
					MyApplication.getServerComm().reportChronoVaultOpenClose(null,false);
				}
				displayaction="Close ChronoVault";
				bValidCommand = true;
			}else if(action.compareTo("plusoneday") == 0) {
				ChronovaultSetting settings = new ChronovaultSetting("", "");
				// The current timer is read first. Adding a day is allowed only when a timer is
				// running (end time > 0); otherwise bValidCommand stays false and the result is
				// "Invalid command". The second getOrbSettings reads the timer again so the report
				// carries the new end.
				getOrbSettings(settings);
				if (settings.getEndTime() > 0) {
					commandSent = sendOrbCommand(ORB_ADD_DAY);
					displayaction = "+ 1 day";
					bValidCommand = true;
					getOrbSettings(settings);
					MyApplication.getServerComm().reportChronoVaultTimer(null, true, settings);
				}
			}else if(action.compareTo("minusoneday") == 0) {
				ChronovaultSetting settings = new ChronovaultSetting("", "");
				getOrbSettings(settings);
				// More than one day must remain. With 30 hours left, 30 h − 24 h > 0 and the
				// command is sent; with 20 hours left the action ends as "Invalid command".
				if (settings.getEndTime() - System.currentTimeMillis() - MILLIS_IN_DAY > 0) {
					commandSent = sendOrbCommand(ORB_SUB_DAY);
					displayaction = "- 1 day";
					bValidCommand = true;
					getOrbSettings(settings);
					MyApplication.getServerComm().reportChronoVaultTimer(null, true, settings);
				}
			}else if(action.compareTo("boxstoptimer") == 0){
				// A duration of 0 writes an enable flag of 0 with all time fields at zero.
				commandSent = setOrbTimer((long) 0);
				bValidCommand = true;
				displayaction="Deactivate ChronoVault timer (does not automatically open the ChronoVault)";	
				ChronovaultSetting settings = new ChronovaultSetting("", "");
				getOrbSettings(settings);
				MyApplication.getServerComm().reportChronoVaultTimer(null, false, settings);
			}else if(action.compareTo("boxtimer") == 0){
				// The slots hold seconds, minutes, hours, days, weeks, then the months low and
				// high bytes, and only the unit named by param gets a value. Byte.parseByte limits
				// those units to -128..127. For months, 300 becomes low 300 & 0xFF = 44 and high
				// floor(300 / 256) = 1. An unknown unit still sends an all-zero timer with its
				// enable byte set to 1.
				byte[] param3 = {0x00,0x00,0x00,0x00,0x00,0x00,0x00};
				String periodname = "";
				if(param.compareTo("s") == 0){param3[0]=Byte.parseByte(param2);periodname=" second(s)";}
				if(param.compareTo("m") == 0){param3[1]=Byte.parseByte(param2);periodname=" minute(s)";}
				if(param.compareTo("h") == 0){param3[2]=Byte.parseByte(param2);periodname=" hour(s)";}
				if(param.compareTo("d") == 0){param3[3]=Byte.parseByte(param2);periodname=" day(s)";}
				if(param.compareTo("w") == 0){param3[4]=Byte.parseByte(param2);periodname=" week(s)";}
				if(param.compareTo("mm") == 0){
					int intmonth = Integer.parseInt(param2);
					param3[5] = (byte) (intmonth & 0xFF);
					param3[6] = (byte) Math.floor(intmonth/256.0);
					periodname=" month(s)";	
				}
				commandSent = setOrbTimer(param3[0], param3[1], param3[2], param3[3], param3[4], param3[5], param3[6]);
				displayaction="Set ChronoVault timer to "+param2+" "+periodname;
				bValidCommand = true;
				ChronovaultSetting settings = new ChronovaultSetting("", "");
				getOrbSettings(settings);
				MyApplication.getServerComm().reportChronoVaultTimer(null, false, settings);
			}
				
			// wait a sec for the message to be sent
			try {
				// This runs after every action, valid or not, so each message blocks for at least
				// 1.7 s, and forwardMessages over n messages blocks for about n × 1.7 s.
				Thread.sleep(1700);
			} catch (InterruptedException e) {e.printStackTrace();}
			if(!bValidCommand){
				returnString = "Invalid command";
			}else if(!commandSent){
				returnString = "Command not sent";
			}else{
				// The sender name is wrapped in an underline tag, so this result is markup text
				// rather than plain text.
				returnString = "From <u>"+dlMessage.sender+"</u> : " + displayaction;
			}
        }
		
		return returnString;
	}
	
	/**
	 * Sets the active DeviceListener for this USBComm object
	 * 
	 * @param listener the DeivceListener to set active
	 */
	public void setDeviceListener(DeviceListener listener){
		// usbReceiver calls onAttach and onDetach with no null check, so a listener must be set
		// before any permission or detach broadcast arrives.
		mDeviceListener = listener;
	}
		
	/**
	 * DeviceListener interface for listening to USB event
	 */
	public interface DeviceListener{
		public void onAttach();
		public void onDetach();
	}
	
	/**************************************
	 * 		Private implementations		  *
	 **************************************/
	
	/**
	 * Reads a byte array from the connected usb device
	 * ChronoVault Specific
	 * @return an byte array of the data returned by the device
	 */
	private byte[] readFromOrb() {
        // Holds mLocker across both the 0x38 request and its reply, so no other transfer can slip
        // in between. The read uses a fixed 64-byte buffer and timeout 0, which waits with no
        // limit. The buffer is returned even when the read reports -1, and only a
        // NullPointerException makes the result null.
        byte[] response;
        try{
            synchronized (mLocker) {
                response = new byte[64];
                byte[] command = {0x38};
                if(write(command)) {
                    int responsecode = usbConnection.bulkTransfer(readEndpoint, response, response.length, 0);
                    if (responsecode != -1) {
                        Log.i("DL2000", "Read bytes:\n" + Arrays.toString(response));
                    } else {
                        Log.i("DL2000", "Error happened while reading data.");
                    }
                }
            }
        }catch(NullPointerException e){
            response = null;
        }
        return response;
    }
	
	/**
	 * Writes a byte array to the connected usb endpoint
	 * @param command, the command to be send to the device
	 * @return indicating success/failure
	 */
	private boolean write(byte[] command) {
		// ok starts false, so demo mode and any NullPointerException (no device or no connection)
		// both report failure.
		boolean ok = false;
		if(!demoMode) {
			try {
				synchronized (mLocker) {
					// Opens the connection lazily when usbReceiver has not done so or a detach has
					// cleared it. Endpoint 1 writes and endpoint 0 reads, as in usbReceiver, and
					// clearInEndPoint drains stale input first.
					if (usbConnection == null) {
						usbInterface = mUsbDevice.getInterface(0);
						writeEndpoint = usbInterface.getEndpoint(1);
						readEndpoint = usbInterface.getEndpoint(0);
						usbConnection = mUsbManager.openDevice(mUsbDevice);
						usbConnection.claimInterface(usbInterface, true);
						clearInEndPoint();
					}
					Log.i("DL2000", "Attempting to write bytes: " + Arrays.toString(command));
					// Timeout 0 waits with no limit. Only -1 counts as failure; any other byte
					// count counts as success.
					int responsecode = usbConnection.bulkTransfer(writeEndpoint, command, command.length, 0);
					if (responsecode != -1) {
						Log.i("DL2000", "Wrote bytes: " + Arrays.toString(command));
					} else {
						Log.i("DL2000", "Error happened while writing data.");
					}
					ok = responsecode != -1;
				}
			}catch(NullPointerException e){

			}
		}
		return ok;
	}

	/**
	 * listens for data coming from the usbEndpoint
	 * @return a byte array with the data from the connected device
	 */
	private byte[] read() {
		byte[] response;
		if(demoMode) {
			response = null;
		} else {
			try {
				synchronized (mLocker) {
					// The buffer is the read endpoint's max packet size. Each call takes the lock
					// on its own, so a request sent by write and its reply read here are two
					// separate locked steps.
					response = new byte[readEndpoint.getMaxPacketSize()];
					int responsecode = usbConnection.bulkTransfer(readEndpoint, response, response.length, 0);
					if (responsecode != -1) {
						Log.i("DL2000", "Read bytes:\n" + Arrays.toString(response));
					} else {
						Log.i("DL2000", "Error happened while reading data.");
						response = null;
					}
				}
			} catch(NullPointerException e){
				response = null;
			}
		}
		return response;
	}

	/**
	 * get device type (ChronoVault or DL2000)
	 */
	public int getDeviceType() {
		return deviceType;
	}
	
	/**
	 * write single byte to DL2000 register
	 * (DO NOT USE ON CHRONOVAULT)
	 */
	private boolean writeToDL2000(byte register, byte value) {
		// Every register write is one three-byte frame: the fixed lead byte 0x82, then the
		// register, then the value.
		byte[] cmndBytes = { (byte) 0x82, register, value };
		return write(cmndBytes);
	}

	/**
	 * Initialize the RF of the DL2000 for communication with external devices
	 */
	private void initRF() {
		Log.d("initRF", "initRF");
		// The register writes go out in this fixed order and none of their results are checked.
		// Register 0x24 is written three times in a row and 0x05 twice, so the order is part of
		// the sequence.
		writeToDL2000((byte) 0x00, (byte) 0x30);
		writeToDL2000((byte) 0x05, (byte) 0x82);
		writeToDL2000((byte) 0x10, (byte) 0xEE);
		writeToDL2000((byte) 0x06, (byte) 0x48);
		writeToDL2000((byte) 0x0f, (byte) 0x28);
		writeToDL2000((byte) 0x26, (byte) 0x08);
		writeToDL2000((byte) 0x14, (byte) 0xA4);
		writeToDL2000((byte) 0x15, (byte) 0x01);
		writeToDL2000((byte) 0x16, (byte) 0x01);
		writeToDL2000((byte) 0x1c, (byte) 0x05);
		writeToDL2000((byte) 0x24, (byte) 0x18);
		writeToDL2000((byte) 0x24, (byte) 0x2A);
		writeToDL2000((byte) 0x24, (byte) 0x20);
		writeToDL2000((byte) 0x05, (byte) 0x82);
		// Drains any input that built up during the register writes.
		clearInEndPoint();
		Log.d("initRF", "initRF end");
	}

	public boolean SingleByteBurst(byte command, boolean manner){
		byte[] commandtosend;
		// Manner mode adds 4 to the byte, so LEVEL_MED (2) becomes 6.
		if(manner) {
			commandtosend = new byte[] {(byte) (command + MANNERMODE)};
		}else{
			commandtosend = new byte[] {command};
		}
		return ByteBurst(commandtosend, true);
	}
	
	/**
	 * Method that assembles and sends a shorcut command to the dl2000
	 * @param desiredCommand
	 * @return boolean: tells whether the write was success on the usb
	 */
	private boolean ByteBurst(byte[] desiredCommand, boolean longDelay) {
		// Only the last write decides the result; the setup register writes are not checked. Demo
		// mode returns false without sending anything.
		boolean commandSent = false;

		if(!demoMode) {
			// Register setup before the burst
			writeToDL2000((byte) 0x0f, (byte) 0x27);

			// make sure the number of bytes to be send matches
			writeToDL2000((byte) 0x01, (byte) (desiredCommand.length + 2));

			writeToDL2000((byte) 0x02, (byte) 0x40);

			// The setup writes above can open the connection lazily through write, which sets
			// writeEndpoint. If no connection could be opened it stays null and nothing more is
			// sent.
			if (writeEndpoint != null) {

				int maxPacketSize = writeEndpoint.getMaxPacketSize();

				byte burstLength = 14;

				// Payloads over 5 bytes are streamed unless the endpoint's packet size is 41. A
				// 12-byte pulse-settings payload is streamed on a 64-byte endpoint but goes as one
				// frame on a 41-byte one.
				if (desiredCommand.length > 5 && maxPacketSize != 41) {
					// Longer commands are streamed byte by byte between a begin and an end command
					byte[] beginCommand = { (byte) (CMND_RADIO_8B_SEND_BEGIN | 0x80) };
					write(beginCommand);

					byte[] commandToSend;
					commandToSend = new byte[3 + desiredCommand.length];
					commandToSend[0] = (byte) 0x86;
					commandToSend[1] = (byte) (desiredCommand.length + 2);
					commandToSend[2] = burstLength;

					for (int i = 0; i < desiredCommand.length; i++) {
						commandToSend[i + 3] = desiredCommand[i];
					}

					// Only the payload bytes, from index 3 on, are written, each as a separate
					// write to register 0x20; the three header bytes built above are not sent on
					// this path.
					for (int i = 3; i < commandToSend.length; i++) {
						writeToDL2000((byte) 0x20, commandToSend[i]);
					}

					// Send STOP
					byte[] endCommand;
					// The result of the end frame alone becomes commandSent; the begin frame and
					// the per-byte writes are not checked.
					endCommand = new byte[] {(byte) (CMND_RADIO_8B_SEND_END | 0x80), (byte) 0xff, burstLength };
					commandSent = write(endCommand);
				}else {
					// Short commands are sent in one go
					byte[] commandToSend;
					// For example, LEVEL_LOW alone becomes {0x86, 3, 14, 1}: lead byte, payload
					// length + 2, burst length, payload.
					commandToSend = new byte[3 + desiredCommand.length];
					commandToSend[0] = (byte) 0x86;
					commandToSend[1] = (byte) (desiredCommand.length + 2);
					commandToSend[2] = burstLength;

					for (int i = 0; i < desiredCommand.length; i++) {
						commandToSend[i + 3] = desiredCommand[i];
					}
					commandSent = write(commandToSend);
				}
			}
		}
		return commandSent;
	}

	public boolean transmitPulseSettings(PulseSetting lowSetting, PulseSetting medSetting, PulseSetting highSetting){
		// A 12-byte payload: command, data count 9, offset 20, then on time, off time and
		// repetitions for low, medium and high. Each value is cast to byte, so anything above 255
		// wraps.
		byte[] commandToSend = new byte[]{
			STOREDATAEEPROM, 9, //command + bytes to be send
			OFFSET_PULSES_DATA,
			(byte) lowSetting.getOnTime(),
			(byte) lowSetting.getOffTime(),
			(byte) lowSetting.getReps(),
			(byte) medSetting.getOnTime(),
			(byte) medSetting.getOffTime(),
			(byte) medSetting.getReps(),
			(byte) highSetting.getOnTime(),
			(byte) highSetting.getOffTime(),
			(byte) highSetting.getReps()
		};
		return ByteBurst(commandToSend, true);
	}

	public boolean transmitPulseTimerSettings(PulseTimerSetting pulsetimer, int buttoncount){
		// The interval is doubled and sent as a 16-bit big-endian value, so 300 becomes 600 =
		// 0x02, 0x58. Slots are 4 bytes from offset 8, so button index 2 writes at 8 + 2 × 4 = 16.
		int IntervalTimeEncode = pulsetimer.getInterval() *2;
		
		byte[] timercommandtosend = new byte[]
		{
			STOREDATAEEPROM,
			4,
			(byte) (OFFSET_PULSETIMER_DATA + (buttoncount * 4)),
			(byte) pulsetimer.getPulseLevel(),
			(byte) pulsetimer.getActivations(),
			(byte) (IntervalTimeEncode >> 8),
			(byte) (IntervalTimeEncode & 0xFF)	
		};
		
		return ByteBurst(timercommandtosend, true);
	}
	
	public boolean transmitArousalSettings(ArousalSetting arousal, int buttoncount){
		// Slots are 6 bytes from offset 60, so button index 1 writes at 66. The interval is
		// doubled before the int cast, which then drops any fraction.
		int IntervalTimeEncode = (int)(2 * arousal.getInterval());
		
		byte[] timercommandtosend = new byte[]
		{
			STOREDATAEEPROM,
			6,
			(byte) (OFFSET_VIBTIMER_DATA + (buttoncount * 6)),
			(byte) arousal.getOnTime(),
			(byte) arousal.getOffTime(),
			(byte) arousal.getReps(),
			(byte) arousal.getCount(),
			(byte) (IntervalTimeEncode >> 8),
			(byte) (IntervalTimeEncode & 0xFF)	
		};
		
		return ByteBurst(timercommandtosend, true);
	}

	public boolean transmitSilentCommandSettings(List<SilentCommandSetting> commands){
		boolean success;
		// The 30 pattern bytes go out as three writes: 11 bytes at offset 29, 11 at 40 and 8 at
		// 51. The last write also carries the tempo at 51 + 8 = 59 (OFFSET_TEMPO), which is why
		// its count is 9.
		byte[] patternBytes = getSilentCommandBytes(commands);
		byte[] par;

        par = new byte[14];
        par[0] = STOREDATAEEPROM;
        par[1] = (byte) 11;
        par[2] = OFFSET_SILENTCOMMANDS_DATA;
        for(int i=0; i<11; i++){
            par[i+3] = patternBytes[i];
        }
        success = ByteBurst(par, false);
        // Pauses 300 ms between writes. Because &= does not short-circuit, all three writes are
        // still attempted after a failure, and the result is true only if all succeed.
        SystemClock.sleep(300);
        par = new byte[14];
        par[0] = STOREDATAEEPROM;
        par[1] = (byte) 11;
        par[2] = (byte) (OFFSET_SILENTCOMMANDS_DATA+11);
        for(int i=11; i<22; i++){
            par[i+3-11] = patternBytes[i];
        }
        success &= ByteBurst(par, false);
        SystemClock.sleep(300);
        par = new byte[12];
        par[0] = STOREDATAEEPROM;
        par[1] = (byte) 9;
        par[2] = (byte) (OFFSET_SILENTCOMMANDS_DATA+22);
        for(int i=22; i<30; i++){
            par[i+3-22] = patternBytes[i];
        }
        // The tempo comes from the first command, so the list must not be empty.
        par[11] = (byte) commands.get(0).getTempo();
        success &= ByteBurst(par, false);
		return success;
	}
	
	public boolean transmitLedColors(List<LEDSetting> ledsettings) {
		// The list must hold at least four entries, in the order low, medium, high, pager; fewer
		// throws IndexOutOfBoundsException.
		int lowcolor = ledsettings.get(0).getColor();
		int medcolor = ledsettings.get(1).getColor();
		int highcolor = ledsettings.get(2).getColor();
		int pagerbellcolor = ledsettings.get(3).getColor();
		
		// Each colour channel, 0 to 255, is cast to one byte, and the four colours fill 12 bytes
		// starting at offset 83.
		byte[] settings1 = new byte[] {
			STOREDATAEEPROM,
			6,  // Length
			OFFSET_COLORS,
			
			(byte) android.graphics.Color.red( lowcolor ),
			(byte) android.graphics.Color.green( lowcolor ),
			(byte) android.graphics.Color.blue( lowcolor ),
			(byte) android.graphics.Color.red( medcolor ),
			(byte) android.graphics.Color.green( medcolor ),
			(byte) android.graphics.Color.blue( medcolor )
		};
		
		byte[] settings2 = new byte[] {
			STOREDATAEEPROM,
			6,  // Length
			(byte) (OFFSET_COLORS + 6),
			
			(byte) android.graphics.Color.red( highcolor ),
			(byte) android.graphics.Color.green( highcolor ),
			(byte) android.graphics.Color.blue( highcolor ),
			(byte) android.graphics.Color.red( pagerbellcolor ),
			(byte) android.graphics.Color.green( pagerbellcolor ),
			(byte) android.graphics.Color.blue( pagerbellcolor )
		};
		
		// The second write is sent even if the first fails, and the result is true only when both
		// succeed.
		boolean first = ByteBurst(settings1, false);
		return ByteBurst(settings2, false) && first;
	}
	
	public void setDemoMode(boolean demoModeSetting) {
		demoMode = demoModeSetting;
	}
	
	/**
	 * Take a list of silentcommands and convert it into a byte[] object
	 * which is easier to send to the DL2000 via the ByteBurst() method
	 * 
	 * @param commands
	 * @return the patterns of all commands, 3 bytes each
	 */
	private byte[] getSilentCommandBytes(List<SilentCommandSetting> commands){
		// 30 bytes hold 10 commands of 3 bytes each. An eleventh command overruns the array, fewer
		// commands leave trailing zeros, and each pattern must decode to at least 3 bytes.
		byte[] rval = new byte[30];
		String pattern = "";
		byte[] patternBytes;
		int idx = 0;
		
		// Iterate through commands and assemble full byte array to send in one set
		for(SilentCommandSetting command : commands) {
			pattern = command.getPattern();
			patternBytes = binaryToBytes(pattern);
			Log.d("silentCommandPattern", "pattern = " + pattern);
			Log.d("silentCommandBytes", "patternBytes = " + bytesToBinary(patternBytes));
			// A silent command pattern consists of 3 bytes (24 digits)
			for(int i=0; i<3; i++){
				rval[idx] = patternBytes[i];
				idx++;
			}
		}
		return rval;
	}
	
	/**
	 * Convert binary pattern string to byte array
	 * 
	 * @param s	The binary string to be converted
	 * @return	The byte[] representation which is easier to send to the DL2000
	 */
	private byte[] binaryToBytes(String s) {
		 int sLen = s.length();
		 // The byte count rounds up, so 24 characters give 3 bytes and 10 give 2. Bits fill from
		 // the most significant end, so "1" followed by zeros gives 0x80. Any character other than
		 // '0' or '1' throws IllegalArgumentException.
		 byte[] toReturn = new byte[(sLen + Byte.SIZE - 1) / Byte.SIZE];
		 char c;
		 for( int i = 0; i < sLen; i++ )
		      if( (c = s.charAt(i)) == '1' )
		         toReturn[i / Byte.SIZE] = (byte) (toReturn[i / Byte.SIZE] | (0x80 >>> (i % Byte.SIZE)));
		      else if ( c != '0' )
		         throw new IllegalArgumentException();
		 return toReturn;
	}
	
	/**
	 * Convert a byte[] array into a binary string
	 * 
	 * @param b	byte array to be converted to binary
	 * @return	String containing binary representation of b
	 */
	private String bytesToBinary(byte[] b) {
	    // Used only for the debug log above. Line breaks and spaces are inserted after bit indexes
	    // that are multiples of 24 and 8, starting with index 0.
	    StringBuilder binary = new StringBuilder(b.length * Byte.SIZE);
	    for( int i = 0; i < Byte.SIZE * b.length; i++ ){
	        binary.append((b[i / Byte.SIZE] << i % Byte.SIZE & 0x80) == 0 ? '0' : '1');
	        if(i % 24 == 0){
	        	binary.append("\n");
	        }
	        if(i % 8 == 0){
	        	binary.append(" ");
	        }
	    }
	    return binary.toString();
	}
	
	public boolean sendSilentCommand(int index){
		byte[] codetosend = new byte[]
			{PLAYPATTERN, (byte) index};
		return ByteBurst(codetosend, true);
	}
	
	public boolean setSilentCommandTempo(int tempo){
		// Writes one byte at offset 59, the same place the third write in
		// transmitSilentCommandSettings fills with the tempo.
		byte[] commandtosend = new byte[]{
			STOREDATAEEPROM,
			1,
			OFFSET_TEMPO,
			(byte)tempo
		};
		return ByteBurst(commandtosend, true);
	}
	
	/**
	 * Pull the UID out of the connected device.
	 * 
	 * @return the UID from the connected DL2000, formatted xx-xx-xx-xx-xx-xx
	 */
	public String getDL2000UniqueId() {
		// This default is returned for any device that is not a DL2000, and it also marks the id
		// as not yet read.
		String s = "00-00-00-00-00-00"; // default to null ID
		
		if (deviceType != 01) {
			//Device is not a dl2000, don't bother
			return s;
		}
		// it hasn't been gotten yet, or the id was a default one
		if(pluggedInUniqueId == null || pluggedInUniqueId.equals(s)){
			// Writes 1 to register 0x25, then sends six (0x81, 0x25) requests and keeps byte 1 of
			// each reply, then writes 0 back to the register. A failed request leaves that byte at
			// 0.
			writeToDL2000((byte) 0x25, (byte) 0x01);

			byte[] returnByte = new byte[6];

			for (int i = 0; i < returnByte.length; i++) {
				byte[] command1 = { (byte) 0x81, (byte) 0x25 };
				byte[] response;
				if(write(command1) && (response = read()) != null){
					returnByte[i] = response[1];
				}
			}
			writeToDL2000((byte) 0x25, (byte) 0x00);
			// The id stays cached until detach. An all-zero result equals the default string, so
			// the next call reads it again.
			pluggedInUniqueId = convertByteToString(returnByte);
		}
		s = pluggedInUniqueId;
		return s;
	}
	
	/**
	 * Formats the byte[] object into a human readable string
	 * 
	 * @param input	byte[] object containing MAC address bytes
	 * @return 		String formatted xx-xx-xx-xx-xx-xx
	 */
	String convertByteToString(byte[] input) {
		// %02X formats a negative Byte as its unsigned value, so -1 prints as FF and {0x12, 0xAB}
		// becomes "12-AB". An empty array would make substring(0, -1) throw.
		StringBuilder sb = new StringBuilder();
		for (byte s : input) {
			sb.append(String.format("%02X-", s));
		}
		// chop off trailing delimeter
		String rval = sb.toString();
		rval = rval.substring(0, rval.length()-1);
        Log.d("Unqique ID parser",rval);
		return rval;
	}
	
	/**
	 * Converts a byte[] into its hex representation in a String
	 * 
	 * @param bytes	the byte array to be converted
	 * @return		the hex String representation of bytes
	 */
	String byteArrayToHex(byte[] bytes) {
	    StringBuilder sb = new StringBuilder();
	    for (byte b : bytes) {
	        // Masking with 0xff gives each byte as two lowercase hex digits with no separators, so
	        // {-1, 10} becomes "ff0a".
	        sb.append(String.format("%02x", b&0xff));
	    }
	    return sb.toString();
	}
	
	public boolean enableLeashMode(LeashSetting setting, boolean demoMode){
		// The last byte comes from the demoMode parameter, not the field; the field still decides
		// whether ByteBurst sends anything at all.
		byte[] length1to5 = new byte[] {
			LEASHMODE_ON,
			(byte) setting.getSignalLevel1(),
			(byte) setting.getSignalLevel2(),
			(byte) setting.getSignalLevel3(),
			(byte) setting.getGraceTicks(),
			(byte) (demoMode ? 0x01 : 0x00)
		};
		boolean rval = ByteBurst(length1to5,false);
		
		// periodically send leash pings at the leash tx strength
		leashGracePeriod = setting.getGraceTicks();
		leashTxStrength = setting.getTxStrength();
		// The first ping fires after grace ticks × 380 ms. Each call posts another chain, and
		// removeCallbacks in disableLeashMode drops every pending post of this Runnable.
		leashHandler.postDelayed(leashPing,leashGracePeriod*380);
		
		leashModeActive = true;
		
		return rval;
	}
	
	private Runnable leashPing = new Runnable() {
		@Override
		public void run() {
			// Raises the transmit level only for the ping, restores the default level, then
			// schedules itself again with the same delay.
			setTxStrength(leashTxStrength);
			SingleByteBurst(LEASHPING, false);
			setTxStrength(defaultTxStrength);
			leashHandler.postDelayed(leashPing,leashGracePeriod*380);
		}
	};
	
	public boolean disableLeashMode(){
		// stop sending leashpings
		leashHandler.removeCallbacks(leashPing);
		leashModeActive = false;
		return SingleByteBurst(LEASHMODE_OFF, false);
	}

	/**
	 * Set the device's active Tx level to the desired value in range 0-7
	 * @param desiredLevel The desired Tx level
	 * @return	boolean indicating operation success/failure
	 */
	private boolean setTxStrength(int desiredLevel) {
		// Only values above 7 are clamped: 9 becomes 7, which is written as 0x2F.
		byte valueRegPA = (byte) (desiredLevel > 7 ? 7 : desiredLevel);	// Max value is 7
		valueRegPA |= TX_CFG_ADR_DATAMODE;
		return writeToDL2000((byte) 0x03, valueRegPA);
	}

	public void clearInEndPoint() {
		// readEndpoint and usbConnection must already be set. A single packet is drained, and only
		// when the packet size is 64 or 41.
		int maxPacketSize = readEndpoint.getMaxPacketSize();
		if (maxPacketSize == 64 || maxPacketSize == 41) {
			byte[] responseData = new byte[maxPacketSize];
			usbConnection.bulkTransfer(readEndpoint,
					responseData, responseData.length, 50); // 50ms wait
		}
	}
	
	
	
	/**
	 * Gets the UID from the ChronoVault without doing any additional work such
	 * as setting settings
	 * ChronoVault Specific
	 */
	public String getOrbUniqueId(){
		String s = "00-00-00-00-00-00";
		
		if (deviceType != 10) {
			//Device is not a Chronovault, don't bother
			return s;
		}

		// it hasn't been gotten yet, or the id was a default one
		if(pluggedInUniqueId == null || pluggedInUniqueId.equals(s)){
			// The id is bytes 1 to 6 of the reply to 0x40. If bytes 0, 1 and 5 of that id are
			// equal, a new random id is generated and written instead.
			byte[] command  = {(byte) 0x40};
			write(command);
			byte[] response = read();
			// A null read returns the default without caching it, so the next call tries again.
			if (response == null) return s;
            response = Arrays.copyOfRange(response, 1, 7);
			if(response[0] == response[1] && response[0] == response[5]){
				pluggedInUniqueId = setNewOrbUniqueId();
			} else {
				pluggedInUniqueId = convertByteToString(response);
			}
		}
		Log.i("USBComm", "Chronovault Unique ID: " + pluggedInUniqueId);
		s = pluggedInUniqueId;
		return s;
	}
	
	/**
	 * Generate a random number and use that as the UID for the ChronoVault so that
	 * you can set the owner lockout
	 * 
	 * @return String containing the formatted new UID
	 */
	public String setNewOrbUniqueId() {
		// Generate new Unique ID for device
		Random rand = new SecureRandom();
		// Byte 0 of the 7 random bytes is replaced by the write command, and the other 6 form the
		// id. The id string is built before writing and is returned even if the write fails.
		byte[] response = new byte[7];
		rand.nextBytes(response);
		response[0] = (byte) 0x85;									// Write Command
		String uid = convertByteToString(Arrays.copyOfRange(response,1,7));
		write(response);
		return uid;
	}
	
	/**
	 * ChronoVault Specific
	 * Sends a single byte command to the connected Orb
	 * @return boolean indicating success/failure
	 */
	public boolean sendOrbCommand(byte command) {
        byte[] commandCode = { command };
        // Sends the one byte as-is, with no framing and no reply read.
        return write(commandCode);
    }
	
	/**
	 * Sets the timer with the specified lengths of time
	 * ChronoVault Specific
	 * @param seconds, minuters, hours, days, weeks, months (x2 for 16 bit value)
	 * @return boolean indicating success/failure
	 */
	public boolean setOrbTimer(byte seconds, byte minutes, byte hours, byte days, byte weeks, byte months, byte months_hi) {
		// The enable byte is always 1 here; months take two bytes, low then high.
		byte[] data = new byte[]{ORB_SETTIMER, 0x01, seconds, minutes, hours, days, weeks, months, months_hi};
		return write(data);
	}


	/**
	 * ChronoVault Specific
	 * 
	 * @param duration timer length in milliseconds, 0 stops the timer
	 * @return boolean indicating success/failure
	 */
	public boolean setOrbTimer(long duration){
		byte[] data = new byte[9];
		data[0] = ORB_SETTIMER;
		// The enable byte is 1 only for positive durations. For example, 90,061,000 ms breaks down
		// into 1 day, 1 hour, 1 minute and 1 second. Any sub-second remainder is dropped, the
		// months high byte is always 0, and a month count above 127 wraps in the byte cast.
		data[1] = (duration > 0 ? (byte) 1 : (byte) 0);
		// Break down long into bytes
		byte months = (byte) (duration / MILLIS_IN_MONTH);
		duration %= MILLIS_IN_MONTH;
		byte weeks = (byte) (duration / MILLIS_IN_WEEK);
		duration %= MILLIS_IN_WEEK;
		byte days = (byte) (duration / MILLIS_IN_DAY);
		duration %= MILLIS_IN_DAY;
		byte hours = (byte) (duration / MILLIS_IN_HOUR);
		duration %= MILLIS_IN_HOUR;
		byte minutes = (byte) (duration / MILLIS_IN_MINUTE);
		duration %= MILLIS_IN_MINUTE;
		byte seconds = (byte) (duration / MILLIS_IN_SECOND);
		data[2] = seconds;
		data[3] = minutes;
		data[4] = hours;
		data[5] = days;
		data[6] = weeks;
		data[7] = months;
		data[8] = 0;
		Log.i("DL2000", "Trying to start timer:\n" + Arrays.toString(data));
		
		return write(data);
	}
	
	/**
	 * ChronoVault Specifc
	 * @return boolean indicating success/failure
	 */
	public boolean setOwnerLockout() {
		// Sends the single byte 0x89 and returns the write result; no reply is read.
		byte[] lockOut = {(byte) 0x89};
        return write(lockOut);
    }
	
	/**
	 * ChronoVault Specific
	 * @param settings receives the start and end time of the timer
	 */
	public void getOrbSettings(ChronovaultSetting settings) {
		if(!demoMode) {
			// The reply is read by index: byte 1 is timer engaged, 2 to 7 are remaining seconds
			// through months, 9 to 14 are the full length, 15 is owner lockout and 16 is charging.
			// In demo mode or on a null read, settings is left unchanged.
			byte[] command = {0x38};
			boolean ownerLockout;
			boolean timerEngaged;
			boolean charging;

			write(command);
			byte[] response = read();
			if (response == null) return;

			timerEngaged = response[1] > 0;
			ownerLockout = response[15] == 1;
			charging = response[16] > 0;

			long remainingTimerLength = 0;
			// The reply bytes are signed, so a field value of 128 or more would count as negative
			// in these sums.
			remainingTimerLength += MILLIS_IN_SECOND * response[2];
			remainingTimerLength += MILLIS_IN_MINUTE * response[3];
			remainingTimerLength += MILLIS_IN_HOUR * response[4];
			remainingTimerLength += MILLIS_IN_DAY * response[5];
			remainingTimerLength += MILLIS_IN_WEEK * response[6];
			remainingTimerLength += MILLIS_IN_MONTH * response[7];

			long fullTimerLength = 0;
			fullTimerLength += MILLIS_IN_SECOND * response[9];
			fullTimerLength += MILLIS_IN_MINUTE * response[10];
			fullTimerLength += MILLIS_IN_HOUR * response[11];
			fullTimerLength += MILLIS_IN_DAY * response[12];
			fullTimerLength += MILLIS_IN_WEEK * response[13];
			fullTimerLength += MILLIS_IN_MONTH * response[14];

			// The start time is now minus the time already elapsed: a 2-day timer with 1.5 days
			// left gives a start 12 hours ago.
			settings.setStartTime(System.currentTimeMillis() - (fullTimerLength - remainingTimerLength));
			// An end time of 0 means no timer, as the callers read it.
			settings.setEndTime(timerEngaged ? System.currentTimeMillis() + remainingTimerLength : 0);
			Log.i("DL2000", "Orb Settings:\n"
					+ "Timer engaged: " + timerEngaged + "\n"
					+ "Ownerlockout: " + ownerLockout + "\n"
					+ "Battery charging: " + charging + "\n"
					+ "Remaining Millis: " + remainingTimerLength + "\n"
					+ "Total Millis: " + fullTimerLength);
			Log.i("DL2000", "Orb Settings, Raw\n" + Arrays.toString(response));
		}
	}
	
	public boolean isValidCommand(String inCommand){
		// Accepts every string; forwardSingleMessage does its own action matching.
		return true;
	}
	
	public String[] forwardMessages(List<DLMessage> dlMessages) {
		// Forwards in list order, one result string per message, and each message waits the 1.7 s
		// inside forwardSingleMessage.
		String[] rval = new String[dlMessages.size()];
		for(int i = 0; i < dlMessages.size(); i++) {
			rval[i] = forwardSingleMessage(dlMessages.get(i));
		}
		return rval;
	}
	
	/**
	 * Returns the maximum Tx strength allowed in the current context
	 * @return	Highest Tx gain allowed
	 */
	public int getMaxTxStrength() {
		// Returns 0 until enforceCountryLimitations has assigned a value.
		return defaultTxStrength;
	}
	
	public void enforceCountryLimitations(String lastLoginCountry, String flavor) {
		// "ZZZ" is listed first, so it gets the same limits as the listed European countries.
		final String[] EUCountries = {
				"ZZZ",	//Default
				"AUT",	//Austria
				"BEL",	//Belgium
				"BGR",	//Bulgaria
				"CYP",	//Cyprus
				"CZE",	//Czech Republic
				"DNK",	//Denmark
				"EST",	//Estonia 
				"FIN",	//Finland 
				"FRA",	//France 
				"DEU",	//Germany
				"GRC",	//Greece
				"HUN",	//Hungary 
				"IRL",	//Ireland
				"ITA",	//Italy
				"LVA",	//Latvia
				"LTU",	//Lithuania
				"LUX",	//Luxembourg
				"MLT",	//Malta
				"NLD",	//Netherlands
				"POL",	//Poland
				"PRT",	//Portugal
				"ROM",	//Romania
				"SVK",	//Slovakia
				"SVN",	//Slovenia
				"ESP",	//Spain
				"SWE",	//Sweden
				"GBR"	//United Kingdom
		};
		// There are three outcomes: USA or THA, a listed country, or neither, which changes
		// nothing, including when the country is null. For example, "DEU" with "pro" gives
		// strength 3 and channels 0 to 98.
		if(!"USA".equals(lastLoginCountry) && !"THA".equals(lastLoginCountry)) {
			if (Arrays.asList(EUCountries).contains(lastLoginCountry)) {
				// Implement EU limitations
				if ("pro".equals(flavor)) {
					defaultTxStrength = 3;
				} else {
					defaultTxStrength = 2;
				}
				minTxChannel = 0;
				maxTxChannel = 98;
			}
		} else if ("USA".equals(lastLoginCountry) || "THA".equals(lastLoginCountry)) {
			// Implement USA / THA limitations
			if ("pro".equals(flavor)) {
				// With "USA" and "lite" the limits are strength 5 and channels 5 to 65.
				defaultTxStrength = 7;
			} else {
				defaultTxStrength = 5;
			}

			minTxChannel = 5;
			maxTxChannel = 65;
		}
	}
	
	/**************************************
	 * 		USB Broadcast Receiver		  *
	 **************************************/
	
	public BroadcastReceiver usbReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                	if (device != null) {
                		Log.d("DL2000", "Permission granted");
                		permissionGranted = true;
	    				// The interface is opened on mUsbDevice from openDevice, not on the device
	    				// carried by the intent, using the same endpoint indexes as write.
	    				usbInterface = mUsbDevice.getInterface(0);
	    				writeEndpoint = usbInterface.getEndpoint(1);
	    				readEndpoint = usbInterface.getEndpoint(0);
	    				usbConnection = mUsbManager.openDevice(mUsbDevice);
	    				usbConnection.claimInterface(usbInterface, true); // Claim the interface so no other process can use it
	    				pluggedInStatusChanged = true;
                		// Only product 0x1207 gets RF setup and country limits here; 0x1208, which
                		// openDevice also types as a DL2000, skips this block.
                		if (device.getProductId() == DL2K_PRODUCT_ID){
	    					initRF();
                			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                			// Missing preferences fall back to "USA" and "lite", giving strength
                			// 5, and the transmit level is then set to that value right after
                			// initRF.
                			enforceCountryLimitations(prefs.getString("countryAbbr", "USA"), prefs.getString("flavor", "lite"));
                			setTxStrength(defaultTxStrength); //Start tx at the current limit for dl2000
                		}
	    				mDeviceListener.onAttach();
                	}
                }
                else {
                    Log.d("DL2000", "Permission denied.");
                }
	        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
	        	UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	            // Runs only after permission was granted. Under the lock it releases and closes
	            // the connection, clears the cached id and the device type, and nulls the
	            // connection so the next write reopens it lazily.
	            if (device != null && permissionGranted) {
	                synchronized (mLocker) {
	                    usbConnection.releaseInterface(usbInterface);
	                    usbConnection.close();
	                    pluggedInUniqueId = null;
	                    pluggedInStatusChanged = true;
	                    deviceType = 0x00;
	                    usbConnection = null;
	                }
					// The listener call and the toast happen outside the lock.
					mDeviceListener.onDetach();
					if(device.getProductId() == DL2K_PRODUCT_ID) {
						Toast.makeText(mContext, "DL2000 detached", Toast.LENGTH_LONG).show();
					} else if(device.getProductId() == CHRONOVAULT_PRODUCT_ID) {
                		Toast.makeText(mContext, "Chronovault detached", Toast.LENGTH_LONG).show();
	                }
	            }
	        }
	    }
	};

}
