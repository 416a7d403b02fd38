/*
 * Stands in for LocalActivityManager, driving each embedded activity through a Robolectric
 * ActivityController. Children are kept by id in start order, and current is the one on show.
 * groupResumed follows the group's resume and pause, so a child started or switched to while the
 * group is resumed is resumed at once. The resumed and stopped flags make each lifecycle step run
 * once. A child's saved Bundle lives in instanceState until it resumes again. State handed in by
 * dispatchCreate waits in states until the child with that id is next started.
 */
package com.raldefen.apps.usbremote.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host's part: starts, resumes, pauses and destroys the embedded activities of a TabActivity or an
 * ActivityGroup, as Android's LocalActivityManager does, with their parent set; as on SDK 25, a child
 * that pauses when another starts or the group pauses first saves its state, once while it has none; the group's
 * saved state holds its children's, and a child started again after the group's re-creation gets its own.
 */
@Implements(LocalActivityManager.class)
public class ShadowHostLocalActivityManager {
	/**
	 * The LocalActivityManager this shadow runs for; its mParent field is the owning group
	 * activity.
	 */
	@RealObject
	private LocalActivityManager realObject;

	/**
	 * The resumed and stopped flags record which controller calls have run, so pause, stop,
	 * restart and resume each happen once per transition. instanceState is non-null only while a
	 * saved state is still current.
	 */
	private static class Child {
		String id;
		Intent intent;
		ActivityController<? extends Activity> controller;
		boolean resumed, stopped;
		Bundle instanceState;
	}

	/**
	 * Insertion order makes saveInstanceState, dispatchStop and dispatchDestroy visit children in
	 * the order they were started.
	 */
	private final Map<String, Child> children = new LinkedHashMap<>();
	private Child current;
	/**
	 * finishing stays true once any dispatchPause has reported the group finishing, and from then
	 * on pauses save no state.
	 */
	private boolean groupResumed, finishing;
	/** The children's states handed over by dispatchCreate, by id, each for the child's next start. */
	private final Bundle states = new Bundle();

	/**
	 * Starting an id that is already there reuses its activity if the intent matches and
	 * FLAG_ACTIVITY_CLEAR_TOP is not set. Otherwise the old one is finished and destroyed and a
	 * new one is built.
	 */
	@Implementation
	protected Window startActivity(String id, Intent intent) {
		Child c = children.get(id);
		if (c != null) {
			// filterEquals compares action, data, type, component and categories but not extras,
			// so a restart with only different extras keeps the old activity.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 && c.intent.filterEquals(intent)) {
				pauseCurrentUnless(c);
				current = c;
				if (groupResumed) {
					resume(c);
				}
				return c.controller.get().getWindow();
			}
			// destroy also takes the old child out of children and clears current if it was that
			// child.
			destroy(c, true);
		}
		// The shown child pauses, saving its state first, before the new one is created, as on
		// Android.
		pauseCurrentUnless(null);
		Activity group = ReflectionHelpers.getField(realObject, "mParent");
		c = new Child();
		c.id = id;
		c.intent = intent;
		try {
			// The intent must name a component, since the class to build is taken from it.
			c.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		Activity child = c.controller.get();
		// The shadow's parent is set before create so that ShadowHostActivity.onCreate sees it and
		// puts the child's window into the group's.
		shadowOf(child).setParent(group);
		// State handed in by dispatchCreate is used for one start only and is removed so a later
		// start of the same id begins fresh.
		Bundle state = states.getBundle(id);
		states.remove(id);
		c.controller.create(state);
		// The real fields are set after create because attaching the activity during create
		// assigns them. mEmbeddedID is what a parent uses to route a result back to this child.
		ReflectionHelpers.setField(Activity.class, child, "mParent", group);
		ReflectionHelpers.setField(Activity.class, child, "mEmbeddedID", id);
		c.controller.start();
		// onRestoreInstanceState runs between start and postCreate and only when there is state,
		// in the order Android uses.
		if (state != null) {
			c.controller.restoreInstanceState(state);
		}
		c.controller.postCreate(state);
		children.put(id, c);
		current = c;
		if (groupResumed) {
			resume(c);
		}
		return child.getWindow();
	}

	/**
	 * Passing null pauses whatever child is shown; passing a child pauses the shown one unless it
	 * is that child. State is saved once, only while none is held, and not when the group or the
	 * child is finishing.
	 */
	private void pauseCurrentUnless(Child c) {
		if (current != null && current != c && current.resumed) {
			if (current.instanceState == null && !finishing && !current.controller.get().isFinishing()) {
				current.instanceState = new Bundle();
				current.controller.saveInstanceState(current.instanceState);
			}
			current.controller.pause();
			current.resumed = false;
		}
	}

	/**
	 * A stopped child restarts before resuming. Its saved state is dropped on resume because it
	 * goes stale once the child runs again.
	 */
	private void resume(Child c) {
		if (c.stopped) {
			c.controller.restart();
			c.stopped = false;
		}
		if (!c.resumed) {
			c.controller.resume();
			c.resumed = true;
			c.instanceState = null;
		}
	}

	/**
	 * Stopping a resumed child pauses it first; calling it twice does nothing the second time.
	 */
	private void stop(Child c) {
		if (c.resumed) {
			c.controller.pause();
			c.resumed = false;
		}
		if (!c.stopped) {
			c.controller.stop();
			c.stopped = true;
		}
	}

	/**
	 * With finish, mFinished is set so the child reports isFinishing() during its onDestroy. The
	 * returned window is the destroyed child's.
	 */
	private Window destroy(Child c, boolean finish) {
		stop(c);
		if (finish) {
			ReflectionHelpers.setField(Activity.class, c.controller.get(), "mFinished", true);
		}
		c.controller.destroy();
		children.remove(c.id);
		if (current == c) {
			current = null;
		}
		return c.controller.get().getWindow();
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		Child c = children.get(id);
		// An unknown id destroys nothing and returns null.
		return c == null ? null : destroy(c, finish);
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.controller.get();
	}

	@Implementation
	protected String getCurrentId() {
		return current == null ? null : current.id;
	}

	@Implementation
	protected Activity getActivity(String id) {
		Child c = children.get(id);
		return c == null ? null : c.controller.get();
	}

	/**
	 * Returns null when there are no children. Otherwise it returns a Bundle keyed by child id. A
	 * resumed child, or one that still holds state, is saved afresh. A child that was never saved
	 * and is not resumed is left out.
	 */
	@Implementation
	protected Bundle saveInstanceState() {
		Bundle state = null;
		for (Child c : children.values()) {
			if (state == null) {
				state = new Bundle();
			}
			if (c.instanceState != null || c.resumed) {
				c.instanceState = new Bundle();
				c.controller.saveInstanceState(c.instanceState);
			}
			if (c.instanceState != null) {
				state.putBundle(c.id, c.instanceState);
			}
		}
		return state;
	}

	/**
	 * The group's saved Bundle is merged into states, so each child gets its own part when it is
	 * next started.
	 */
	@Implementation
	protected void dispatchCreate(Bundle state) {
		if (state != null) {
			states.putAll(state);
		}
	}

	@Implementation
	protected void dispatchResume() {
		groupResumed = true;
		if (current != null) {
			resume(current);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		groupResumed = false;
		// The |= keeps finishing set through later pauses that are not finishing.
		this.finishing |= finishing;
		pauseCurrentUnless(null);
	}

	@Implementation
	protected void dispatchStop() {
		for (Child c : children.values()) {
			stop(c);
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		// A copy is iterated because destroy removes each child from children.
		for (Child c : new ArrayList<>(children.values())) {
			destroy(c, finishing);
		}
	}
}
