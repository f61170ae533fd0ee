/*
 * A test screen with ten buttons, each of which writes a fixed message into one text view. The
 * activity itself is the click listener for all ten buttons, and onClick picks the message by the
 * id of the clicked view.
 */
package com.quavidor.dl2000;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

public class DebugActivity extends FragmentActivity implements View.OnClickListener{

	private TextView debugTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_debug);
		
		// Looked up before the listeners are attached, because every click writes to this view.
		debugTextView = (TextView) findViewById(R.id.debug_textview);
		
		findViewById(R.id.btn_debug_1).setOnClickListener(this);
		findViewById(R.id.btn_debug_2).setOnClickListener(this);
		findViewById(R.id.btn_debug_3).setOnClickListener(this);
		findViewById(R.id.btn_debug_4).setOnClickListener(this);
		findViewById(R.id.btn_debug_5).setOnClickListener(this);
		findViewById(R.id.btn_debug_6).setOnClickListener(this);
		findViewById(R.id.btn_debug_7).setOnClickListener(this);
		findViewById(R.id.btn_debug_8).setOnClickListener(this);
		findViewById(R.id.btn_debug_9).setOnClickListener(this);
		findViewById(R.id.btn_debug_10).setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		// An id outside the ten buttons falls to the default case and leaves the text as it was.
		switch (v.getId()) {
		case R.id.btn_debug_1:
			debugTextView.setText("First button clicked");
			break;
		case R.id.btn_debug_2:
			debugTextView.setText("Second button clicked");
			break;
		case R.id.btn_debug_3:
			debugTextView.setText("Third button clicked");
			break;
		case R.id.btn_debug_4:
			debugTextView.setText("Fourth button clicked");
			break;
		case R.id.btn_debug_5:
			debugTextView.setText("Fifth button clicked");
			break;
		case R.id.btn_debug_6:
			debugTextView.setText("Sixth button clicked");
			break;
		case R.id.btn_debug_7:
			debugTextView.setText("Seventh button clicked");
			break;
		case R.id.btn_debug_8:
			debugTextView.setText("Eigth button clicked");
			break;
		case R.id.btn_debug_9:
			debugTextView.setText("Ninth button clicked");
			break;
		case R.id.btn_debug_10:
			debugTextView.setText("Tenth button clicked");
			break;

		default:
			break;
		}
	}
	
}
