/*
 * Plain holder grouping one report's setting lists, a leash-mode flag and a single
 * ChronovaultSetting, all as public fields.
 */
package com.quavidor.dl2000.db;

import java.util.List;

public class report {
	public int reporttype = -1;
	
	public List<PulseSetting> pulses;
	public List<SilentCommandSetting> silentcom;
	public List<ArousalSetting> arousal;
	public boolean leashModeActive;
	public List<LeashSetting> leashpresets;
	public List<PulseTimerSetting> pulsetimers;
	public ChronovaultSetting orbsettings; 
}
