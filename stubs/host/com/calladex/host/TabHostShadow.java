package com.calladex.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the host's part of a TabHost: Robolectric's TabHost only records its tabs. This
 * one shows a tab as the platform does, by starting its Intent in the activity's
 * LocalActivityManager and putting that activity's window into the tab content in place of the
 * one shown before, and shows the first tab when it is added.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowTabHost {

	@RealObject
	private TabHost tabHost;

	private int tabs;

	@Override
	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		tabs++;
		if (getCurrentTab() == -1) {
			setCurrentTab(0);
		}
	}

	@Override
	@Implementation
	protected void setCurrentTab(int index) {
		super.setCurrentTab(index);
		if (index < tabs) {
			show(getCurrentTabSpec());
		}
	}

	@Override
	@Implementation
	protected void setCurrentTabByTag(String tag) {
		super.setCurrentTabByTag(tag);
		show(getCurrentTabSpec());
	}

	private void show(TabHost.TabSpec spec) {
		View window = ((ActivityGroup) tabHost.getContext()).getLocalActivityManager()
				.startActivity(spec.getTag(), shadowOf(spec).getContentAsIntent()).getDecorView();
		FrameLayout content = tabHost.getTabContentView();
		if (window.getParent() != content) {
			content.removeAllViews();
			content.addView(window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * Robolectric's TabActivity hands out a TabHost of its own, outside the activity's layout. As
	 * on the platform, getTabHost here is the layout's TabHost, which TabActivity sets up.
	 */
	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}
}
