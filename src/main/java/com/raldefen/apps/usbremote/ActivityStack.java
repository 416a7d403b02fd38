/*
 * Hosts a stack of child activities inside one ActivityGroup window and shows only the top one.
 * The intents and ids live in the static stacks of ActivityStackManager, so they outlive this
 * group when it is recreated. onCreate either seeds the stack with MacrosActivity or restarts the
 * saved top. push starts a child and records it, and pop destroys the top child and restarts the
 * one beneath. Back presses and child finishes both go to pop, and an optional static listener can
 * veto a back press.
 */
package com.raldefen.apps.usbremote;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.Stack;

public class ActivityStack extends ActivityGroup {

	public static final String ACTIVITY_STACK_HAS_CUSTOM_DATA_KEY = "ACTIVITY_STACK_HAS_CUSTOM_DATA_KEY";
	public static final String CUSTOM_DATA = "CUSTOM_DATA";
	
	/**
	 * Static, so one listener is shared by every ActivityStack instance and stays set until
	 * replaced; with null, back always pops.
	 */
	private static ActivityStackListener mListener; 
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// A null stack means no group has run before in this process, so both parallel stacks are
		// created together and seeded with MacrosActivity as the root.
		if (ActivityStackManager.macroStackIntent == null) {
			ActivityStackManager.macroStackIntent = new Stack<Intent>();
			ActivityStackManager.macroStackId = new Stack<String>();
			
			push("MacrosActivity", new Intent(this, MacrosActivity.class));
		} else {
			if (ActivityStackManager.macroStackIntent.size() > 0) { //try to restore previously opened window
				LocalActivityManager mLocalActivityManager = getLocalActivityManager();
				Intent currentIntent = ActivityStackManager.macroStackIntent.peek();
				String currentId = ActivityStackManager.macroStackId.peek();
				// Restarts the saved top under its stored id; if no window comes back, the content
				// view is left unchanged.
				Window w = mLocalActivityManager.startActivity(currentId, currentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				if (w != null) {
					setContentView(w.getDecorView());
				} 
			} else { //first activity was closed 
				push("MacrosActivity", new Intent(this, MacrosActivity.class));
			}
		}
    }
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void finishFromChild(Activity child) {	
		pop();
	}
	
	@Override
	public void onBackPressed() {
		// With a listener set, the pop happens only when it returns true; otherwise the back press
		// is swallowed.
		if (mListener != null) {
			boolean quit = mListener.onActivityStackBackPressed();
			if (quit) pop();
		} else {
			pop();
		}
	}
	
	
	public static void setListener(ActivityStackListener l) {
		mListener = l;
	}
	

	/**
	 * addFlags changes i itself, so the intent kept on the stack already carries
	 * FLAG_ACTIVITY_CLEAR_TOP when pop restarts it later. The id and intent are pushed only when a
	 * window comes back, which keeps both stacks the same length.
	 */
	public void push(String id, Intent i) {	
		LocalActivityManager mLocalActivityManager = getLocalActivityManager();
		Window w = mLocalActivityManager.startActivity(id, i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	
		if (w != null) {
			ActivityStackManager.macroStackIntent.push(i);
			ActivityStackManager.macroStackId.push(id);
			
			setContentView(w.getDecorView());
		} 
	}
	

	public void pop() {
		// When the root is popped, finish() only schedules closing and the method still pops,
		// leaving both stacks empty; onCreate later treats that as the root having been closed.
		// Calling pop on an empty stack throws EmptyStackException.
		if (ActivityStackManager.macroStackIntent.size() == 1) { 		
			finish();
		}
		
		LocalActivityManager mLocalActivityManager = getLocalActivityManager();
		String currentId = ActivityStackManager.macroStackId.pop();
		mLocalActivityManager.destroyActivity(currentId, true);
		ActivityStackManager.macroStackIntent.pop();
		// Shows the new top by restarting it with its stored intent, which includes any extras
		// added through addToMyBundle.
		if (ActivityStackManager.macroStackIntent.size() > 0) {
			Intent previousIntent = ActivityStackManager.macroStackIntent.peek();

			String newId = ActivityStackManager.macroStackId.peek();
	    	Window w = mLocalActivityManager.startActivity(newId, previousIntent);
	    	setContentView(w.getDecorView());
		}
	}

	
	
	//next 4 functions store data in the intent on top of the stack, so it is there when that activity is started again
	public static void addToMyBundle(String key, String value)  {
		// Does nothing when the stack is empty; otherwise the extra is written into the stored
		// intent object itself.
		if (ActivityStackManager.macroStackIntent.size() > 0) {
			Intent topIntent = ActivityStackManager.macroStackIntent.peek();
			topIntent.putExtra(key, value);
		}
	}
	public static void addToMyBundle(String key, boolean value)  {
		if (ActivityStackManager.macroStackIntent.size() > 0) {
			Intent topIntent = ActivityStackManager.macroStackIntent.peek();
			topIntent.putExtra(key, value);
		}
	}
	public static void addToMyBundle(String key, int value)  {
		if (ActivityStackManager.macroStackIntent.size() > 0) {
			Intent topIntent = ActivityStackManager.macroStackIntent.peek();
			topIntent.putExtra(key, value);
		}
	}
	public static void addToMyBundle(String key, long value)  {
		if (ActivityStackManager.macroStackIntent.size() > 0) {
			Intent topIntent = ActivityStackManager.macroStackIntent.peek();
			topIntent.putExtra(key, value);
		}
	}
}
