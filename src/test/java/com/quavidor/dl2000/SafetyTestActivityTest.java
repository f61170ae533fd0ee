/*
 * Drives SafetyTestActivity under Robolectric through a whole quiz and checks both the result
 * dialog and the stored preference. run sets up the activity and calls answer once per given
 * answer. It then reads the message from the SimpleDialogFragment found through Harness.dialog and
 * confirms it, which must finish the activity. With rotate set, the activity is recreated partway
 * through, so answers given before the recreate must carry over into the result.
 */
package com.quavidor.dl2000;

import static com.quavidor.dl2000.Harness.dialog;
import static com.quavidor.dl2000.Harness.idle;
import static com.quavidor.dl2000.Harness.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SafetyTestActivityTest {

	/** Answers the current page, as shown in the pager, then presses Next. */
	private static void answer(SafetyTestActivity test, int answer) {
		ViewPager pager = (ViewPager) test.findViewById(R.id.pager);
		// The question at the pager's current index identifies the visible page; pages are matched
		// by their question text because a pager child's index need not equal its item index.
		String question = test.mData.get(pager.getCurrentItem()).getQuestion();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (question.equals(((TextView) page.findViewById(R.id.safety_test_question)).getText().toString())) {
				int[] ids = { R.id.safety_test_answer_1, R.id.safety_test_answer_2, R.id.safety_test_answer_3,
						R.id.safety_test_answer_4 };
				// answer is 1-based: answer 4 clicks ids[3], safety_test_answer_4, and a value
				// outside 1..4 throws ArrayIndexOutOfBoundsException.
				page.findViewById(ids[answer - 1]).performClick();
			}
		}
		Button next = (Button) test.findViewById(R.id.safety_test_next);
		// Next must become enabled once an answer is chosen; run checks that it is disabled before
		// each answer.
		assertTrue(next.isEnabled());
		next.performClick();
		// Lets work posted by the click run, so the next call reads the new current item.
		idle();
	}

	/** Runs the quiz; with rotate, the screen turns after the third answer. */
	private static String run(boolean rotate, int... answers) {
		ActivityController<SafetyTestActivity> controller = Robolectric.buildActivity(SafetyTestActivity.class).setup();
		SafetyTestActivity test = controller.get();
		Button next = (Button) test.findViewById(R.id.safety_test_next);
		for (int i = 0; i < answers.length; i++) {
			// Recreates before index 3, that is after three answers; the old activity and button
			// are stale afterwards, so both are fetched again.
			if (rotate && i == 3) {
				test = controller.recreate().get();
				next = (Button) test.findViewById(R.id.safety_test_next);
			}
			assertFalse(next.isEnabled());
			answer(test, answers[i]);
			// After the fifth answer (index 4) the button must read Finish; these runs pass six
			// answers.
			if (i == 4) assertEquals("Finish", next.getText().toString());
		}
		DialogFragment result = dialog(test, "SimpleDialogFragment");
		String message = ((TextView) result.getView().findViewById(R.id.sdl__message)).getText().toString();
		press(result, R.id.sdl__positive_button);
		assertTrue(test.isFinishing());
		return message;
	}

	@Test
	public void allRightAnswersPassAndUnlockCustomization() {
		// 4, 4, 2, 4, 2, 3 is the passing set; passing must also store safetyTestCompleted = true
		// in the default preferences.
		assertTrue(run(true, 4, 4, 2, 4, 2, 3).startsWith("Congratulations"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("safetyTestCompleted", false));
	}

	@Test
	public void oneWrongAnswerFails() {
		// Differs from the passing set only in the fifth answer (3 instead of 2); one miss gives
		// the Unfortunately message and leaves the flag at its default false.
		assertTrue(run(false, 4, 4, 2, 4, 3, 3).startsWith("Unfortunately"));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("safetyTestCompleted", false));
	}
}
