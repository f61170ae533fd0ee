/*
 * Shows a row of 24 checkboxes whose checked states are read and written as a string of '1' and
 * '0' characters, one per box in order. Each click on a box sends the whole current pattern, with
 * the position stored by setOnPatternChangedListener, to the registered listener.
 */
package com.quavidor.dl2000;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

class CommandPatternLayout extends LinearLayout implements
        View.OnClickListener {

    interface OnPatternChangedListener {
        void onPatternChanged(String pattern, int position);
    }

    private OnPatternChangedListener mListener;
    private int position;

    CheckBox[] checkBoxes = new CheckBox[24];

    public CommandPatternLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float scale = getResources().getDisplayMetrics().density;

        // Width 0 with weight 1 splits the row width equally among the boxes.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        // Converts 30 dp to pixels, e.g. density 2 gives 60 px.
        params.height = (int) (30 * scale);
        params.setMargins(0, 0, 2, 0);

        for (int i = 0; i < checkBoxes.length; i++) {
            checkBoxes[i] = new CheckBox(context);
            checkBoxes[i]
                    .setBackgroundResource(R.drawable.selector_silent_command_pattern);

            // Hides the default check mark, so only the background selector shows the state.
            checkBoxes[i].setButtonDrawable(android.R.color.transparent);
            checkBoxes[i].setOnClickListener(this);
            addView(checkBoxes[i], params);

        }

    }

    public void setCheckable(boolean isCheckable) {
        for (CheckBox checkBox : checkBoxes) {
            checkBox.setEnabled(isCheckable);
        }
    }

    public void setOnPatternChangedListener(OnPatternChangedListener listener,
            int position) {
        this.mListener = listener;
        this.position = position;
    }

    public String getPattern() {
        String pattern = "";
        for (CheckBox checkBox : checkBoxes) {
            // E.g. only the first two boxes checked gives "11" followed by 22 zeros.
            pattern += checkBox.isChecked() ? "1" : "0";
        }
        return pattern;
    }

    public void setPattern(String pattern) {
        // A string of any other length leaves every box unchanged; any character except '1'
        // unchecks its box.
        if (pattern.length() == checkBoxes.length) {
            for (int i = 0; i < pattern.length(); i++) {
                if (pattern.charAt(i) == '1')
                    checkBoxes[i].setChecked(true);
                else
                    checkBoxes[i].setChecked(false);
            }
        }

    }

    @Override
    public void onClick(View v) {

        if (mListener != null) {
            // The box has already toggled when this runs, so the pattern includes this click.
            mListener.onPatternChanged(getPattern(), position);
        }
    }
}
