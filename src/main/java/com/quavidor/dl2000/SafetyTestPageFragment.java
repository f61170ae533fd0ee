/*
 * Builds one quiz page that shows a question and its four options and forwards radio selections to
 * the hosting activity. The data comes from the SafetyTestData stored in the fragment's arguments.
 * It travels as a parcelable, so the page can be rebuilt from its arguments when the pager
 * recreates it.
 */
package com.quavidor.dl2000;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavidor.dl2000.db.SafetyTestData;

public class SafetyTestPageFragment extends Fragment {
	private SafetyTestData mData;
	private RadioGroup.OnCheckedChangeListener mListener;

	/**
	 * Use this factory instead of the constructor so that onCreate finds the data under
	 * "safetyTestData".
	 */
	public static SafetyTestPageFragment create(SafetyTestData data) {
		SafetyTestPageFragment fragment = new SafetyTestPageFragment();
		Bundle args = new Bundle();
		args.putParcelable("safetyTestData", data);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mData = getArguments().getParcelable("safetyTestData");
		// The host activity must implement OnCheckedChangeListener, otherwise this cast throws.
		mListener = (RadioGroup.OnCheckedChangeListener) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The answers array needs at least four entries; they map in order to buttons 1 to 4,
		// which the activity records as 1 to 4.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_safety_test_page, container, false);

		((TextView) rootView.findViewById(R.id.safety_test_question)).setText(mData.getQuestion());

		((RadioGroup) rootView.findViewById(R.id.safety_test_answer_group)).setOnCheckedChangeListener(mListener);
		((RadioButton) rootView.findViewById(R.id.safety_test_answer_1)).setText(mData.getAnswers()[0]);
		((RadioButton) rootView.findViewById(R.id.safety_test_answer_2)).setText(mData.getAnswers()[1]);
		((RadioButton) rootView.findViewById(R.id.safety_test_answer_3)).setText(mData.getAnswers()[2]);
		((RadioButton) rootView.findViewById(R.id.safety_test_answer_4)).setText(mData.getAnswers()[3]);

		return rootView;
	}
}
