package com.bolero.ui;

import android.view.View;
import android.widget.LinearLayout;

/**
 * A QuickAction whose items are listed one under another.
 */
public class QuickActionVertical extends QuickAction {

	public QuickActionVertical(View anchor) {
		// Items stack downward inside a vertical ScrollView, each with its icon on the left.
		super(anchor, LinearLayout.VERTICAL);
	}
}
