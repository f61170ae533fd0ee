package com.quavidor.dl2000.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void everySettingReadsBackTheJsonItWrites() {
		PulseSetting pulse = new PulseSetting("p", "{\"onTime\": 3, \"offTime\": 4, \"reps\": 5}");
		pulse = new PulseSetting("p", pulse.toJson());
		assertEquals(3, pulse.getOnTime());
		assertEquals(4, pulse.getOffTime());
		assertEquals(5, pulse.getReps());

		PulseTimerSetting timer = new PulseTimerSetting("t", new PulseTimerSetting("t",
				"{\"pulseLevel\": 2, \"activations\": 7, \"interval\": 9}").toJson());
		assertEquals(2, timer.getPulseLevel());
		assertEquals(7, timer.getActivations());
		assertEquals(9, timer.getInterval());

		ArousalSetting arousal = new ArousalSetting("a", new ArousalSetting("a",
				"{\"onTime\": 70, \"offTime\": 2.5, \"reps\": 10, \"count\": 8, \"interval\": 1.5}").toJson());
		assertEquals(2.5, arousal.getOffTime(), 0);
		assertEquals(8, arousal.getCount());
		assertEquals(1.5, arousal.getInterval(), 0);

		LeashSetting leash = new LeashSetting("l", new LeashSetting("l", "{\"title\": \"Yard\", \"signal_level_1\": 1,"
				+ " \"signal_level_2\": 2, \"signal_level_3\": 3, \"grace_ticks\": 4, \"tx_strength\": 5}").toJson());
		assertEquals("Yard", leash.getTitle());
		assertEquals(3, leash.getSignalLevel3());
		assertEquals(5, leash.getTxStrength());

		SilentCommandSetting silent = new SilentCommandSetting("s", new SilentCommandSetting("s",
				"{\"title\": \"Sit\", \"pattern\": \"101\"}", 80).toJson(), 90);
		assertEquals("Sit", silent.getTitle());
		assertEquals("101", silent.getPattern());
		assertEquals(90, silent.getTempo());
	}

	@Test
	public void steppersStopAtTheirBounds() {
		PulseSetting pulse = new PulseSetting("p", "{\"onTime\": 100, \"offTime\": 1, \"reps\": 100}");
		pulse.incrementOnTime();
		pulse.decrementOffTime();
		pulse.incrementReps();
		assertEquals(100, pulse.getOnTime());
		assertEquals(1, pulse.getOffTime());
		assertEquals(100, pulse.getReps());

		PulseTimerSetting timer = new PulseTimerSetting("t", "{\"pulseLevel\": 1, \"activations\": 255, \"interval\": 1}");
		timer.incrementActivations();
		timer.decrementInterval();
		assertEquals(255, timer.getActivations());
		assertEquals(1, timer.getInterval());

		ArousalSetting arousal = new ArousalSetting("a",
				"{\"onTime\": 2550, \"offTime\": 0.5, \"reps\": 1, \"count\": 1, \"interval\": 0.5}");
		arousal.incrementOnTime();
		arousal.decrementOffTime();
		arousal.decrementReps();
		arousal.decrementCount();
		arousal.decrementInterval();
		assertEquals(2550, arousal.getOnTime());
		assertEquals(0.5, arousal.getOffTime(), 0);
		assertEquals(1, arousal.getReps());
		assertEquals(1, arousal.getCount());
		assertEquals(0.5, arousal.getInterval(), 0);

		LeashSetting leash = new LeashSetting("l", "{\"title\": \"x\", \"signal_level_1\": 31, \"signal_level_2\": 1,"
				+ " \"signal_level_3\": 31, \"grace_ticks\": 255, \"tx_strength\": 0}");
		leash.incrementSignalLevel1();
		leash.decrementSignalLevel2();
		leash.incrementSignalLevel3();
		leash.incrementGraceTicks();
		leash.decrementTxStrength();
		assertEquals(31, leash.getSignalLevel1());
		assertEquals(1, leash.getSignalLevel2());
		assertEquals(255, leash.getGraceTicks());
		assertEquals(0, leash.getTxStrength());
	}

	@Test
	public void vibratorPatternsStartWithADelayAndJoinRuns() {
		ArousalSetting arousal = new ArousalSetting("a",
				"{\"onTime\": 100, \"offTime\": 1.5, \"reps\": 2, \"count\": 2, \"interval\": 2}");
		assertArrayEquals(new long[] { 0, 100, 1500, 100, 3500, 100, 1500, 100, 3500 }, arousal.getVibratorPattern());
		assertArrayEquals(new long[] { 0 }, new ArousalSetting("a",
				"{\"onTime\": 100, \"offTime\": 1.5, \"reps\": 2, \"count\": 0, \"interval\": 2}").getVibratorPattern());

		assertArrayEquals(new long[] { 0, 200, 100, 100 },
				new SilentCommandSetting("s", "{\"title\": \"x\", \"pattern\": \"1101\"}", 100).getVibratorPattern());
		assertArrayEquals(new long[] { 0, 0, 100, 100 },
				new SilentCommandSetting("s", "{\"title\": \"x\", \"pattern\": \"01\"}", 100).getVibratorPattern());
	}
}
