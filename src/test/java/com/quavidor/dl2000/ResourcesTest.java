/*
 * Uses reflection to compare every field of R's nested classes, styleable excepted, with the id
 * the built resources give for the same name and type. Names that resolve to 0 are skipped, and
 * the built > 900 check keeps the test from passing when the lookup finds almost nothing.
 */
package com.quavidor.dl2000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** The code was compiled against R.java's numbers, so each built resource must carry its number. */
	@Test
	public void everyBuiltResourceHasItsRNumber() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int built = 0;
		for (Class<?> type : R.class.getClasses()) {
			// styleable holds attribute arrays and indexes, which are not resource names
			// getIdentifier can resolve.
			if (type.getSimpleName().equals("styleable")) continue;
			for (Field field : type.getFields()) {
				int id = res.getIdentifier(field.getName(), type.getSimpleName(), "com.quavidor.dl2000");
				if (id == 0) continue;
				built++;
				assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), id);
			}
		}
		assertTrue(built > 900);
	}
}
