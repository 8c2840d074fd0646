package com.calladex.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

/**
 * Stand-in for the host's part of a TabActivity: the real LocalActivityManager can't start
 * activities under Robolectric at SDK 35. This one starts each tab's activity through Robolectric,
 * keeps one of them resumed (single activity mode, as TabActivity uses) and hands back its window,
 * which the TabHost shows, follows the parent's resume, pause and destroy, and hands the started
 * activities back by tab id.
 */
@Implements(LocalActivityManager.class)
public class LocalActivityManagerShadow {

	private final HashMap<String, ActivityController<? extends Activity>> started = new HashMap<>();
	private ActivityController<? extends Activity> current;
	private boolean parentResumed;
	private boolean currentResumed;

	@Implementation
	@SuppressWarnings("unchecked")
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> next = started.get(id);
		if (next != null && next == current) {
			return next.get().getWindow();
		}
		pauseCurrent();
		if (next == null) {
			Class<? extends Activity> activity;
			try {
				activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			next = Robolectric.buildActivity(activity, intent).create().start().postCreate(null);
			started.put(id, next);
		}
		current = next;
		if (parentResumed) {
			resumeCurrent();
		}
		return next.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = started.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected void dispatchResume() {
		parentResumed = true;
		resumeCurrent();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		parentResumed = false;
		pauseCurrent();
	}

	@Implementation
	protected void dispatchStop() {
		if (current != null) {
			current.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> controller : started.values()) {
			controller.destroy();
		}
		started.clear();
		current = null;
	}

	private void resumeCurrent() {
		if (current != null && !currentResumed) {
			current.resume();
			currentResumed = true;
		}
	}

	private void pauseCurrent() {
		if (current != null && currentResumed) {
			current.pause();
			currentResumed = false;
		}
	}
}
