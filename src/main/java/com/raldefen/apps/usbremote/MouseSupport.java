/*
 * Turns touches on an on-screen mouse pad, scroll strip and three button views into reports sent
 * through the RaldeFen mouse, touch-screen and keyboard calls, and records each report with
 * MacroRecorder. The constructor attaches two shared touch listeners and a mode-switch handler.
 * onResume loads sensitivities, tap speed, mode and the proximity threshold; until it runs these
 * stay at their initial values and the threshold is 0. Both listeners update shared fields (button
 * flags, tap state, last positions, normalized touch coordinates) and then call sendReport, which
 * picks a relative mouse report or an absolute touch pointer depending on touchScreenMode. In
 * touch-screen mode a Timer lifts the pointer 5 s after the finger leaves the pad, and onPause and
 * the mode switch cancel that timer and lift the pointer at once.
 */
package com.raldefen.apps.usbremote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.basic.RaldeFenMouse;
import com.raldefen.api.basic.RaldeFenTouchScreen;
import com.raldefen.apps.usbremote.macro.MacroRecorder;
import com.raldefen.apps.usbremote.settings.SettingsMouseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class MouseSupport {
	
	/**
	 * Lower bound for the automatic threshold. It is compared with squared distances, so 225 is a
	 * radius of 15 px.
	 */
	private static final int MIN_PROXIMITY = 225;
	/**
	 * If more than this many ms have passed since the last processed move, the delta origin is
	 * reset so the cursor does not jump.
	 */
	private static final int IDLE_RESET_INTERVAL = 100;
	/**
	 * Pad moves are processed only when strictly more than this many ms have passed since the
	 * previous processed move.
	 */
	private static final int MOUSE_REFRESH_INTERVAL = 20;
	private static final int SCROLL_REFRESH_INTERVAL = 10;
	/**
	 * After a new touch-down in touch-screen mode, the dead zone ends once this many ms have
	 * passed, even if the finger has not moved.
	 */
	private static final int DEADZONE_TIMEOUT_PERIOD = 500;
	/**
	 * Pad positions are stretched around the center by this factor, so the outer edge of the pad
	 * maps to the edge of the target. For a 1000 px width, x=50 gives 500-450*1.2=-40, which is
	 * clamped to 0.
	 */
	private static final float MOUSEPAD_SCALE_FACTOR = 1.2f;
	
	/**
	 * A second touch-down within 20 ms of the previous event does not count as a double tap.
	 */
	private static final int TAP_MIN_INTERVAL = 20;
	/**
	 * Should left mouse button be triggered by taps on mouse pad.
	 */
	private boolean tapToClick = true;
	/**
	 * Maximum length in ms for a tap press and for the gap between taps. onResume overwrites it
	 * from preferences.
	 */
	private int tapInterval = 500;
	
	private MouseOnTouchListener mMouseOnTouchListener = new MouseOnTouchListener();
	private MouseButtonOnTouchListener mMouseButtonOnTouchListener = new MouseButtonOnTouchListener();
	
	
	private View buttonMouseL;
	private View buttonMouseM;
	private View buttonMouseR;
	private View viewMousePad;
	private View viewMouseScroll;
	private ImageView viewModeSwitch;

	/**
	 * True while the second touch of a double tap is held. sendReport ORs it into the left button,
	 * so moving during that touch drags.
	 */
	private boolean lmb; //tap
	/**
	 * Set when a pad press is released within tapInterval of its touch-down. The next touch-down
	 * then checks for a double tap.
	 */
	private boolean tapState;
	private long lastTap;
	private int lastTapX;
	private int lastTapY;

	/**
	 * A squared pixel distance. It is the radius for double-tap proximity and also for the
	 * touch-screen dead zone.
	 */
	private int proximityThreshold;
	/**
	 * Set together with lastTime. Unlike lastTime, it is zeroed when the finger leaves the pad,
	 * which forces a delta-origin reset on the next valid sample.
	 */
	private long lastUpdate;
	private long lastTimeScroll;
	private long lastTime;
	private int lastX;
	private int lastY;
	private int lastScroll;
	private int mouseSensitivity;
	private int scrollSensitivity;
	private boolean useModifiers;
	
	private ToggleButton mCtrlLeft, mShiftLeft, mAltLeft, mGuiLeft;
	private ToggleButton mCtrlRight, mShiftRight, mAltRight, mGuiRight;
	
	private boolean buttonStateLeft;
	private boolean buttonStateRight;
	private boolean buttonStateMiddle;
	
	private boolean touchScreenMode;
	/**
	 * Written from the UI thread and read and cleared from the timer's own thread.
	 */
	private Timer outOfRangeTimer;
	
	private boolean deadZone;
	private int deadZoneX;
	private int deadZoneY;
	private long deadZoneTimeout;
	/**
	 * Absolute pointer position, normalized to the range 0..10000 on each axis by setTouchCoords.
	 */
	private int touchX;
	private int touchY;
	
	
	/**
	 * Zero saturation: manageUI applies this to the scroll background to gray it out while the
	 * state is not ready.
	 */
	ColorMatrix matrix;
	ColorMatrixColorFilter filter;
	//----------------------------------------------------------------------
	public MouseSupport(final Context ctx, final WindowManager windowManager, View left, View middle, View right, View pad, View scroll, ImageView modeSwitch) {
		// Any view argument may be null. Every use below checks for null first.
		buttonMouseL = left;
		buttonMouseM = middle;
		buttonMouseR = right;
		viewMousePad = pad;
		viewMouseScroll = scroll;
		viewModeSwitch = modeSwitch;
		
		//---------------- mouse related:
		if (buttonMouseL != null) {
			// All three buttons share one listener, which tells them apart by comparing the view.
			buttonMouseL.setOnTouchListener(mMouseButtonOnTouchListener);
		}
		if (buttonMouseM != null) {
			buttonMouseM.setOnTouchListener(mMouseButtonOnTouchListener);
		}
		if (buttonMouseR != null) {
			buttonMouseR.setOnTouchListener(mMouseButtonOnTouchListener);
		}
		if (viewMousePad != null) {
			viewMousePad.setOnTouchListener(mMouseOnTouchListener);
		}
		if (viewMouseScroll != null) {
			viewMouseScroll.setOnTouchListener(mMouseOnTouchListener);
		}
		matrix = new ColorMatrix();
		matrix.setSaturation(0);
		filter = new ColorMatrixColorFilter(matrix); //gray out view
		
		if (viewModeSwitch != null) {
			viewModeSwitch.setFocusable(false);
			viewModeSwitch.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Flips the stored mode, then lets onResume re-read it. When leaving
					// touch-screen mode, the pending lift timer is cancelled and the pointer is
					// lifted immediately.
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
					SharedPreferences.Editor editor = sharedPref.edit();
					if (touchScreenMode) {
						cancelOutOfRangeTimer();
						RaldeFenTouchScreen.goOutOfRange(touchX, touchY);
						Toast.makeText(ctx, R.string.mousepad_mode_mouse, Toast.LENGTH_LONG).show();
						editor.putString("settings_mouse_mode", "mouse");
					} else {
						Toast.makeText(ctx, R.string.mousepad_mode_touch_screen, Toast.LENGTH_LONG).show();
						editor.putString("settings_mouse_mode", "touchscreen");
					}
					// commit writes synchronously, so onResume, called next, reads the new mode.
					editor.commit();
					onResume(ctx, windowManager);
				}
			});
			viewModeSwitch.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					// A long press opens the mouse settings screen instead of switching mode.
					Intent intent = new Intent(ctx, SettingsMouseActivity.class);
					ctx.startActivity(intent);		
					return true;
				}
			});
		}
	}

	public void onResume(Context ctx, WindowManager windowManager) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		scrollSensitivity = sharedPref.getInt("settings_sensitivity_scroll", 50);
		mouseSensitivity = sharedPref.getInt("settings_sensitivity_mouse", 50);
		tapToClick = sharedPref.getBoolean("settings_tap_to_click", true);
		touchScreenMode = sharedPref.getString("settings_mouse_mode", "mouse").equals("touchscreen");
		if (viewModeSwitch != null) {
			if (touchScreenMode) {
				viewModeSwitch.setImageResource(R.drawable.ic_touch);
			} else {
				viewModeSwitch.setImageResource(R.drawable.ic_mouse_hot);
			}
		}
		
		tapInterval = 500;
		// The default is assigned before the try, so a setting that is not a number leaves 500.
		try {
			tapInterval = Integer.parseInt(sharedPref.getString("settings_mouse_click_speed", "500"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		proximityThreshold = 0;
		try {
			proximityThreshold = Integer.parseInt(sharedPref.getString("settings_mouse_accuracy", "0"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		// Auto mode uses diagonal squared over 1000. For 1080x1920: (1166400+3686400)/1000=4852, a
		// radius of about 70 px. For 480x800 the result is 870.
		if (proximityThreshold == 0) { //auto
			proximityThreshold = (height*height + width*width) / 1000;
			if (proximityThreshold < MIN_PROXIMITY) {
				proximityThreshold = MIN_PROXIMITY;
			}
		}

		if (viewMousePad != null) {
			// This cast requires the pad view to be a MousePadView. Layout is redone only when
			// refreshRatio returns true.
			if (((MousePadView)viewMousePad).refreshRatio(ctx)) {
				viewMousePad.requestLayout();
				viewMousePad.invalidate();
			}
		}
	}

	public void onPause() {
		// Lifts the touch-screen pointer at once, so no contact stays down while paused.
		if (touchScreenMode) {
			cancelOutOfRangeTimer();
			RaldeFenTouchScreen.goOutOfRange(touchX, touchY);
		}		
	}

	private void cancelOutOfRangeTimer() {
		// Read once: the timer's own thread may clear the field between the check and the cancel.
		Timer timer = outOfRangeTimer;
		if (timer != null) {
			timer.cancel();
			outOfRangeTimer = null;
		}	
	}

	public void manageUI(int state) {
		boolean enabled = false;
		
		if (state == 4) { //ready
			enabled = true;
			if (viewMouseScroll != null) {
				viewMouseScroll.getBackground().clearColorFilter();
			}
		} else {
			if (viewMouseScroll != null) {
				viewMouseScroll.getBackground().setColorFilter(filter);
			}	
		}
		if (buttonMouseL != null) {
			buttonMouseL.setEnabled(enabled);
		}
		if (buttonMouseM != null) {
			buttonMouseM.setEnabled(enabled);
		}
		if (buttonMouseR != null) {
			buttonMouseR.setEnabled(enabled);
		}
		if (viewMousePad != null) {
			viewMousePad.setEnabled(enabled);
		}
		if (viewMouseScroll != null) {
			viewMouseScroll.setEnabled(enabled);
		}		
	}
	
	//-----------------------------------------------------------
	//squared Euclidean distance to the last tap
	private boolean checkProximity(int x, int y) {
		// Compares squared distances, so no square root is needed. The match is strictly below the
		// threshold.
		int d = (lastTapX - x)*(lastTapX - x) + (lastTapY - y)*(lastTapY - y);
		if (d < proximityThreshold) {
			return true;
		}
		return false;
	}
	
	private boolean isOutOfDeadZone(int x, int y) {
		int d = (deadZoneX - x)*(deadZoneX - x) + (deadZoneY - y)*(deadZoneY - y);
		// The dead zone is left only when the distance is strictly greater than the threshold.
		if (d > proximityThreshold) {
			return true;
		}
		return false;
	}
	
	private void setTouchCoords(int x, int y) {
		//center mode, scaled x 1.2
		int w = viewMousePad.getWidth();
		int h = viewMousePad.getHeight();
		int pixelX, pixelY;
		float d;

		// Example with w=1000, x=600: d=(500-600)*1.2=-120, so pixelX=620. The result is then
		// clamped to 0..w.
		d = (w/2) - x;
		d = d * MOUSEPAD_SCALE_FACTOR;
		pixelX = (int) ((w/2) - d);
		if (pixelX < 0) {
			pixelX = 0;
		}
		if (pixelX > w) {
			pixelX = w;
		}

		d = (h/2) - y;
		d = d * MOUSEPAD_SCALE_FACTOR;
		pixelY = (int) ((h/2) - d);
		if (pixelY < 0) {
			pixelY = 0;
		}
		if (pixelY > h) {
			pixelY = h;
		}

		// Example: pixelX=620 with w=1000 gives 6200. The clamps below keep the value within
		// 0..10000.
		touchX = (10000 * pixelX) / w; //normalize and convert to integer
		touchY = (10000 * pixelY) / h; //normalize and convert to integer

		if (touchX > 10000) {
			touchX = 10000;
		}
		if (touchX < 0) {
			touchX = 0;
		}
		if (touchY > 10000) {
			touchY = 10000;
		}
		if (touchY < 0) {
			touchY = 0;
		}	
	}

	/**
	 * The button bits are 1 for left, 2 for right and 4 for middle. In touch-screen mode, only the
	 * wheel still goes through a mouse report, with zero motion. Otherwise the pointer is sent as
	 * an absolute position, where only left (or lmb) becomes the touch flag, and x and y are
	 * ignored.
	 */
	private void sendReport(byte x, byte y, byte wheel) {
		byte buttons = 0;
		boolean touch = false;
		if (buttonStateLeft || lmb) {
			buttons |= 1; //left
			touch = true;
		}
		if (buttonStateMiddle) {
			buttons |= 4; //middle
		}
		if (buttonStateRight) {
			buttons |= 2; //right
		}
		if (touchScreenMode) {
			if (wheel != 0) {
				RaldeFenMouse.customReport(buttons, (byte)0, (byte)0, wheel);
				MacroRecorder.mouseAction(buttons, (byte)0, (byte)0, wheel);
			} else {
				RaldeFenTouchScreen.moveTouchPointer(touch, touchX, touchY);
				MacroRecorder.touchAction(touch, touchX, touchY);
			}
		} else {
			RaldeFenMouse.customReport(buttons, x, y, wheel);
			MacroRecorder.mouseAction(buttons, x, y, wheel);
		}
	}

	/**
	 * Any of the toggles may be null; pressModifiers skips null ones.
	 */
	public void setModifiers(ToggleButton ctrlLeft, ToggleButton shiftLeft, ToggleButton altLeft, ToggleButton guiLeft,
							ToggleButton ctrlRight, ToggleButton shiftRight, ToggleButton altRight, ToggleButton guiRight) {
		mCtrlLeft = ctrlLeft;
		mShiftLeft = shiftLeft;
		mAltLeft = altLeft;
		mGuiLeft = guiLeft;
		mCtrlRight = ctrlRight;
		mShiftRight = shiftRight;
		mAltRight = altRight;
		mGuiRight = guiRight;
		useModifiers = true;
	}

	public void removeModifiers() {
		mCtrlLeft = null;
		mShiftLeft = null;
		mAltLeft = null;
		mGuiLeft = null;
		mCtrlRight = null;
		mShiftRight = null;
		mAltRight = null;
		mGuiRight = null;
		useModifiers = false;
	}

	/**
	 * Sends a keyboard report holding only the checked modifiers, with no keys, before a mouse
	 * action, so that for example Ctrl+click reaches the host. The bits follow the HID modifier
	 * byte: left Ctrl, Shift, Alt, GUI, then the right-hand ones.
	 */
	private void pressModifiers() {
		if (useModifiers) {
			byte modifiers = 0;
			if ((mCtrlLeft != null) && (mCtrlLeft.isChecked())) {
				modifiers |= 0x01;
			}
			if ((mShiftLeft != null) && (mShiftLeft.isChecked())) {
				modifiers |= 0x02;
			}
			if ((mAltLeft != null) && (mAltLeft.isChecked())) {
				modifiers |= 0x04;
			}
			if ((mGuiLeft != null) && (mGuiLeft.isChecked())) {
				modifiers |= 0x08;
			}
			if ((mCtrlRight != null) && (mCtrlRight.isChecked())) {
				modifiers |= 0x10;
			}
			if ((mShiftRight != null) && (mShiftRight.isChecked())) {
				modifiers |= 0x20;
			}
			if ((mAltRight != null) && (mAltRight.isChecked())) {
				modifiers |= 0x40;
			}
			if ((mGuiRight != null) && (mGuiRight.isChecked())) {
				modifiers |= 0x80;
			}
			RaldeFenKeyboard.customReport(modifiers, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
			MacroRecorder.keyboardAction(modifiers, (byte) 0);
		}
	}

	/**
	 * Sends an all-zero keyboard report, which clears every modifier.
	 */
	private void releaseModifiers() {
		if (useModifiers) {
			RaldeFenKeyboard.customReport((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
			MacroRecorder.keyboardAction((byte) 0, (byte) 0);
		}
	}	

	//---------------------------------------------------
	private class MouseButtonOnTouchListener implements View.OnTouchListener {
		
		/**
		 * Remembers whether right (2) or middle (4) was pressed, so release can send a full click
		 * in touch-screen mode. It stays 0 for left, which travels as the touch flag instead.
		 */
		private byte buttonFix;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressModifiers();
				if (v.equals(buttonMouseL)) {
					buttonStateLeft = true;
				} else if (v.equals(buttonMouseR)) {
					buttonFix = 2; //right
					buttonStateRight = true;
				} else if (v.equals(buttonMouseM)) {
					buttonFix = 4; //middle
					buttonStateMiddle = true;
				}
				sendReport((byte)0, (byte)0, (byte)0);
				
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				releaseModifiers();
				if (v.equals(buttonMouseL)) {
					buttonStateLeft = false;
				} else if (v.equals(buttonMouseR)) {
					buttonStateRight = false;
				} else if (v.equals(buttonMouseM)) {
					buttonStateMiddle = false;
				}
				// A touch-screen report carries no right or middle button, so those buttons become
				// a single click on release. Both a press and an all-released report are recorded.
				if (touchScreenMode) { //SendClick
					if (buttonFix != 0) {
						RaldeFenMouse.click(buttonFix, 1);  //SendSingleClick
						MacroRecorder.mouseAction(buttonFix, (byte)0, (byte)0, (byte)0);
						MacroRecorder.mouseAction((byte)0, (byte)0, (byte)0, (byte)0);
					}
				}
				sendReport((byte)0, (byte)0, (byte)0);
				buttonFix = 0;
			}
			// Returns false, so the event is not consumed and the view's own touch handling still
			// runs.
			return false;
		}
	}	
	
	
	private class MouseOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			long time = System.currentTimeMillis();
			byte scrollBuff = 0;
			byte xBuff = 0;
			byte yBuff = 0;
			boolean send = false;
			int eX = (int) event.getX();
			int eY = (int) event.getY();
			//---------------------------------------------
			if (v.equals(viewMousePad)) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					pressModifiers();
					if (deadZone) {
						deadZoneTimeout = time + DEADZONE_TIMEOUT_PERIOD;
					}
					// Trace: down at t=0, up at t=120 (shorter than 500), so tapState is set and
					// lastTap=120. A down at t=300 that is 180 ms later and near the last tap sets
					// lmb and reports left down. The following up clears lmb.
					if (tapState) { //previous tap
						long timeDiff = time - lastTap;
						if ( (timeDiff < tapInterval) && (timeDiff > TAP_MIN_INTERVAL) ) {
							if (checkProximity(eX, eY)) { //double tap
								if (tapToClick) {
									lmb = true;
									send = true;
								}
							}
						} else {
							tapState = false;
						}
					}
					// Storing the down time lets ACTION_UP measure how long the press lasted.
					lastTap = time;
					if (touchScreenMode) {
						cancelOutOfRangeTimer();
					}
					break;

				case MotionEvent.ACTION_UP:
					releaseModifiers();
					if (tapState) { //double tap
						if (tapToClick) {
							lmb = false;
							send = true;
						}
					} else {
						// Counts as a first tap only if the press lasted less than tapInterval.
						if (time < lastTap + tapInterval) { //first tap
							tapState = true;
						}
					}
					lastTapX = eX;
					lastTapY = eY;
					lastTap = time;
					// A dead zone is placed around the lift point. Its timeout is 0, so only
					// distance can end it until the next touch-down arms the timeout.
					if (touchScreenMode) {
						deadZone = true;
						deadZoneX = eX;
						deadZoneY = eY;
						deadZoneTimeout = 0;
						cancelOutOfRangeTimer();
						// A fresh Timer is created for each lift, and the previous one is
						// cancelled first.
						outOfRangeTimer = new Timer();
						outOfRangeTimer.schedule(new TimerTask() {											
							@Override
							public void run() {
								RaldeFenTouchScreen.goOutOfRange(touchX, touchY);
								cancelOutOfRangeTimer(); //ends the timer's thread
							}
						}, 5000); //5s
					}
					break;

				case MotionEvent.ACTION_MOVE:
					// Events at or beyond the pad border are ignored and the last position reset
					// to 0, which the idle reset (its time also reset) then replaces on the next
					// valid sample.
					if (eX > 0 && eX < viewMousePad.getWidth() && eY > 0 && eY < viewMousePad.getHeight()) {
						if (deadZone && (deadZoneTimeout > 0) && (time > deadZoneTimeout) ) {
							deadZone = false;
						}
						if (deadZone && isOutOfDeadZone(eX, eY)) {
							deadZone = false;
						}
						
						if (time > lastTime + MOUSE_REFRESH_INTERVAL) {
							//avoid "jumps", reset lastX and lastY if last move is too old
							if (time > lastUpdate + IDLE_RESET_INTERVAL) {
								lastX = eX; 
								lastY = eY;
							} 
							lastUpdate = time;
							lastTime = time;

							// The difference from the last sample is scaled so that sensitivity 50
							// leaves it unchanged. For example, a 10 px move at sensitivity 75
							// gives 750/50=15.
							xBuff = (byte) (eX - lastX);
							yBuff = (byte) (eY - lastY);

							xBuff = (byte) (mouseSensitivity * xBuff / 50);
							yBuff = (byte) (mouseSensitivity * yBuff / 50);

							send = true;

							lastX = eX;
							lastY = eY;						
							// The absolute pointer moves only after the dead zone has ended, so a
							// new touch near the last lift keeps the old position.
							if (touchScreenMode && !deadZone) {
								setTouchCoords(eX, eY);
							}
						}
					} else {
						lastX = 0; //mouse out of pad area
						lastY = 0;
						lastUpdate = 0;
					}
					break;
				}
			}
			//---------------------------------------------
			if (v.equals(viewMouseScroll)) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pressModifiers();
					// The touch-down position is the baseline that later moves are measured from.
					lastScroll = eY;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					releaseModifiers();
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (eX > 0 && eX < viewMouseScroll.getWidth() && eY > 0 && eY < viewMouseScroll.getHeight()) {
						if (time > lastTimeScroll + SCROLL_REFRESH_INTERVAL) {
							// Dragging upward gives a positive wheel value. At sensitivity 50, 9
							// px gives 450/150=3. Smaller moves give 0 and leave the baseline
							// unchanged, so they add up until they reach a step.
							scrollBuff = (byte) (lastScroll - eY);
							scrollBuff = (byte) (scrollSensitivity * scrollBuff / 150);
							if (scrollBuff != 0) {
								lastTimeScroll = time;
								lastScroll = eY;
								send = true;
							}
						}
					} else {
						lastScroll = 0;
					}
				}
			} 
			//---------------------------------------------
			if (send) {
				sendReport(xBuff, yBuff, scrollBuff);
			}		
			// Consuming every event keeps the following move and up events coming to this
			// listener.
			return true;
		}
	}
}
