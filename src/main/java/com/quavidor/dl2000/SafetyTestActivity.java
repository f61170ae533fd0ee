/*
 * Runs a six-question multiple-choice quiz in a pager and, on a full pass, stores
 * "safetyTestCompleted" as true in the default shared preferences. onCreate builds the questions
 * into mData, and the adapter turns each question into a page fragment. Each page's radio group
 * reports choices back to onCheckedChanged, which records them in the answers array under the
 * pager's current page. The Next button moves forward one page; on the last page it instead
 * compares every recorded answer with the expected one. A dialog then reports the result, and its
 * OK button finishes the activity.
 */
package com.quavidor.dl2000;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.quavidor.dl2000.db.SafetyTestData;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SafetyTestActivity extends FragmentActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener, ISimpleDialogListener {

	private static final String TAG = "SafetyTestActivity";
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * Builds pages on demand from mData by position, so the page count is always the size of that
	 * list.
	 */
	private class SafetyTestPagerAdapter extends FragmentStatePagerAdapter {

		public SafetyTestPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return SafetyTestPageFragment.create(mData.get(position));
		}

		@Override
		public int getCount() {
			return mData.size();
		}
	}
	List<SafetyTestData> mData = new ArrayList<SafetyTestData>();
	Button nextButton;
	/**
	 * Holds one entry per question: the chosen option as 1 to 4, or 0 if nothing has been chosen
	 * yet. Each entry is compared with that question's 1-based answer index.
	 */
	int[] answers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safety_test);

		// Load up the data
		String question;
		// This local array shadows the answers field, which is why the field is reached as
		// this.answers further down.
		String[] answers;
		int correctAnswerIndex;

		question = "Contoso Devices assumes responsibility with regards to pulse customization...";
		answers = new String[] {"In case of proper use",
								"In case of improper use",
								"In case of errors in the safety information",
								"Under absolutely no circumstance"};
		// Answer indexes are 1-based to match the values 1 to 4 stored by onCheckedChanged, so 4
		// here means the fourth option.
		correctAnswerIndex = 4;
		mData.add(new SafetyTestData(question, answers, correctAnswerIndex));

		question = "Product use is forbidden under these circumstances:";
		answers = new String[] {"Operating a motorvehicle",
								"Operating machinery",
								"Conditions in which the wearer may be startled",
								"All of the above"};
		correctAnswerIndex = 4;
		mData.add(new SafetyTestData(question, answers, correctAnswerIndex));

		question = "When customizing pulse REPETITIONS...";
		answers = new String[] {"Keep the OFF time at zero",
								"Only increment reps by 1",
								"Only increment reps by 2",
								"Only increment ON time slowly"};
		correctAnswerIndex = 2;
		mData.add(new SafetyTestData(question, answers, correctAnswerIndex));

		question = "When customizing any pulse parameters it is wise to:";
		answers = new String[] {"Keep total pulse length below 1/4 of a second",
								"Let the wearer push the activation button",
								"Instruct the wearer to pull out quickly if the pulse is too strong",
								"All of the above"};
		correctAnswerIndex = 4;
		mData.add(new SafetyTestData(question, answers, correctAnswerIndex));

		question = "The DL2000 'high' pulse strength uses:";
		answers = new String[] {"1 rep",
								"2 reps",
								"3 reps",
								"None of the above"};
		correctAnswerIndex = 2;
		mData.add(new SafetyTestData(question, answers, correctAnswerIndex));

		question = "And knowing the default 'high' pulse reps is important, because...";
		answers = new String[] {"It is a valuable piece of information",
								"It illustrates that the off time doesn't matter",
								"It illustrates how quickly pulse intensity can change when adding even a single rep",
								"It illustrates how quickly pulse intensity can change when adding ON time"};
		correctAnswerIndex = 3;
		mData.add(new SafetyTestData(question, answers, correctAnswerIndex));

		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (NoSwipeViewPager) findViewById(R.id.pager);
		// Every page change disables the Next button until a choice is made on the new page.
		mPager.setOnPageChangeListener(this);
		mPagerAdapter = new SafetyTestPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		// Sized only after all questions have been added. The array starts zero-filled, so any
		// unanswered question fails the comparison.
		this.answers = new int[mData.size()];
		nextButton = (Button) findViewById(R.id.safety_test_next);
		nextButton.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the recorded choices so that onRestoreInstanceState can bring them back.
		outState.putIntArray("answers", answers);
	}

	/**
	 * After a rotation the answers given so far come back with the page the pager keeps. This runs
	 * after the pages have restored their checked buttons, whose change events are read against
	 * the pager's first page.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		answers = savedInstanceState.getIntArray("answers");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.safety_test_next:
				// On the last page, index 5 with six questions, Next grades the test instead of
				// advancing.
				if (mPager.getCurrentItem() == mData.size() - 1) {
					// Check if everything is right.
					if (didPassTest()) {
						SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage("Congratulations, it seems you have familiarized yourself with the basic pulse customization procedures. The customization functions have been unlocked!").setPositiveButtonText("Ok").show();
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("safetyTestCompleted", true);
						// commit writes synchronously, so the flag is stored before the dialog's
						// OK finishes the activity.
						editor.commit();
					} else {
						SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setMessage("Unfortunately it seems there are still some grey areas. Please take the time to read through the safety guide once more, and try again...").setPositiveButtonText("Ok").show();
					}
				} else {
					// Triggers onPageSelected, which greys out Next again until the new page is
					// answered.
					mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
				}
				break;
		}
	}

	/**
	 * Returns true only if every recorded answer equals its expected index, and stops at the first
	 * mismatch. For example, answers {4,4,2,4,2,3} pass, while any entry of 0 fails.
	 */
	private boolean didPassTest() {
		boolean passed = true;
		for (int i = 0; i < mData.size(); i++) {
			if (mData.get(i).getAnswerIndex() != answers[i]) {
				passed = false;
				break;
			}
		}
		return passed;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Disable the next button until an answer is selected on the new page.
		nextButton.setEnabled(false);
		nextButton.setTextColor(Color.GRAY);

		// Update the text of the next button if on the last page.
		if (position == mData.size() - 1) {
			nextButton.setText("Finish");
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The choice is stored under the page currently shown, because the radio group callback
		// carries no page index.
		int currentPage = mPager.getCurrentItem();

		// Enable the view when a selection is made
		nextButton.setEnabled(true);
		nextButton.setTextColor(0xFFFFFFFF);

		// An unrecognized id leaves the entry unchanged, even though Next has already been enabled
		// above.
		switch (checkedId) {

			case R.id.safety_test_answer_1:
				answers[currentPage] = 1;
				Log.i(TAG, "Page: " + currentPage + " ... answer: 1");
				break;
			case R.id.safety_test_answer_2:
				Log.i(TAG, "Page: " + currentPage + " ... answer: 2");
				answers[currentPage] = 2;
				break;
			case R.id.safety_test_answer_3:
				Log.i(TAG, "Page: " + currentPage + " ... answer: 3");
				answers[currentPage] = 3;
				break;
			case R.id.safety_test_answer_4:
				Log.i(TAG, "Page: " + currentPage + " ... answer: 4");
				answers[currentPage] = 4;
				break;
		}
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// The same listener serves both result dialogs, so OK closes the quiz whether or not the
		// test was passed.
		finish();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}

	@Override
	public void onNeutralButtonClicked(int requestCode) {
	}
}
