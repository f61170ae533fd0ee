package com.quavidor.dl2000.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
	private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

	@Test
	public void aNewDatabaseIsSeededWithEverySetting() {
		assertEquals(3, db.getPulseSettings().size());
		assertEquals(3, db.getPulseTimerSettings().size());
		assertEquals(3, db.getArousalSettings().size());
		assertEquals(3, db.getLeashSettings().size());
		assertEquals(10, db.getSilentCommandSettings().size());
		assertEquals(100, db.getSilentCommandSettings().get(9).getTempo());
		assertEquals("Enter Canine Mode", db.getSilentCommandSettings().get(9).getTitle());
		assertEquals(-49345, db.getLEDSettings().get(2).getColor());
		assertEquals("chronovault", db.getChronovaultSettings().getDescription());
		assertEquals("House", db.getLeashSetting("leash_preset3").getTitle());
	}

	@Test
	public void updateChangesOnlyTheNamedRow() {
		db.update("silent_command_tempo", "120");
		db.update("no_such_setting", "1");
		assertEquals(120, db.getSilentCommandSettings().get(0).getTempo());
		assertEquals(3, db.getPulseSettings().size());
	}

	@Test
	public void newLeashesTakeTheLowestFreeNumberAndDeletedOnesDisappear() {
		LeashSetting first = db.createLeash();
		assertEquals("leash_custom_1", first.getDescription());
		assertEquals("Untitled", db.getLeashSetting("leash_custom_1").getTitle());
		db.update("leash_list", "leash_preset1,leash_custom_1,leash_custom_3");
		assertEquals("leash_custom_2", db.createLeash().getDescription());

		db.deleteLeash(first);
		assertEquals(2, db.getLeashSettings().size());
		assertTrue(db.getLeashSettings().get(1).getDescription().equals("leash_custom_2"));
	}
}
