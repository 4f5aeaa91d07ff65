/*
 * Builds a popup window that sits below its anchor view and holds a scrolling track of tappable
 * text items. The constructor sets up the track, its scroller and the window once. addActionItem
 * then appends one TextView per ActionItem, and show or dismiss open and close the window. The
 * orientation fixed at construction decides the scroll direction and where each icon sits.
 */
package com.bolero.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A popup by its anchor view that shows its items side by side; a tap runs the item's listener.
 */
public class QuickAction {
	protected final View mAnchor;
	protected final PopupWindow mWindow;
	protected final LinearLayout mTrack;

	public QuickAction(View anchor) {
		this(anchor, LinearLayout.HORIZONTAL);
	}

	protected QuickAction(View anchor, int orientation) {
		mAnchor = anchor;
		Context context = anchor.getContext();
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation);
		mTrack.setBackgroundColor(Color.argb(230, 40, 40, 40));
		// The track scrolls in its own direction, so items past the screen's edge can be reached.
		FrameLayout scroller = orientation == LinearLayout.VERTICAL ? new ScrollView(context) : new HorizontalScrollView(context);
		scroller.addView(mTrack);
		// The last argument makes the window focusable, and wrap-content sizing lets it shrink to
		// fit its items.
		mWindow = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		TextView view = new TextView(mAnchor.getContext());
		view.setText(item.getTitle());
		view.setTextColor(Color.WHITE);
		view.setPadding(16, 12, 16, 12);
		// Horizontal items are centered both ways, while vertical items are only centered
		// vertically so the rows line up on the left.
		view.setGravity(mTrack.getOrientation() == LinearLayout.HORIZONTAL ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
		if (item.getIcon() != null) {
			// setCompoundDrawables draws a drawable at its bounds, so the bounds must be set
			// first; each icon is drawn at 48 by 48 pixels.
			item.getIcon().setBounds(0, 0, 48, 48);
			if (mTrack.getOrientation() == LinearLayout.HORIZONTAL)
				view.setCompoundDrawables(null, item.getIcon(), null, null);
			else
				view.setCompoundDrawables(item.getIcon(), null, null, null);
			view.setCompoundDrawablePadding(8);
		}
		// The item's listener is looked up at tap time, so a listener set after adding still runs;
		// an item with no listener does nothing.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.getListener() != null)
					item.getListener().onClick(v);
			}
		});
		mTrack.addView(view);
	}

	/**
	 * Any style but 0 lets the popup grow in and out.
	 */
	public void setAnimStyle(int style) {
		mWindow.setAnimationStyle(style == 0 ? 0 : android.R.style.Animation_Dialog);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void show() {
		mWindow.showAsDropDown(mAnchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
