/*
 * Turns an on-screen keyboard into HID keyboard reports sent through the RaldeFen library, and
 * mirrors each report into MacroRecorder. onCreate finds every key view and attaches shared click,
 * touch and long-click listeners to it. onResume reads the preferences, chooses the visible rows,
 * and sets up sound, vibration and the optional mouse pad; it then enables keys by connection
 * state and draws the labels. In press-and-hold mode (realKeyboard), buttonTouch keeps modifier
 * flags and one held key and sends a full report on each touch down and up. In click mode,
 * buttonClick sends a press-and-release, or for a long click a held report that is released on the
 * next touch up; labels come from the selected KeyboardLayout and are redrawn when modifiers, the
 * swap set or host LEDs change.
 */
package com.raldefen.apps.usbremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raldefen.api.RaldeFenKeyboardListener;
import com.raldefen.api.RaldeFenStateListener;
import com.raldefen.api.basic.RaldeFenConsumer;
import com.raldefen.api.basic.RaldeFenHID;
import com.raldefen.api.basic.RaldeFenKeyboard;
import com.raldefen.api.layout.KeyboardLayout;
import com.raldefen.apps.usbremote.macro.MacroRecorder;

/**
 * Implements the library's state and keyboard listener interfaces so connection-state and LED
 * callbacks reach the activity. It is registered with them in onResume and removed in onPause, so
 * callbacks arrive only between those two points.
 */
public class KeyboardActivity extends Activity implements RaldeFenStateListener, RaldeFenKeyboardListener{

	
	/**
	 * Default for settings_keyboard_rows. onResume lowercases it to "switch", so by default only
	 * the swappable row is shown and every other optional row is hidden.
	 */
	public static final String DEFAULT_ROWS = "Switch";
	
	private static final String STATE_ACTIVE_SET = "STATE_ACTIVE_SET"; //currently active set of additional keys (for savedInstance)
	
	/**
	 * Indices of the six-key sets that the swap button cycles through. setKeyLabels chooses labels
	 * and getSpecialKey chooses HID codes from the same index, so both switches must stay in step
	 * when a set is added or reordered.
	 */
	private static final int SET_NUMBERS_1  = 0;
	private static final int SET_NUMBERS_2  = 1;
	private static final int SET_TYPE       = 2;
	private static final int SET_FUNCTION_1 = 3;
	private static final int SET_FUNCTION_2 = 4;
	private static final int SET_OTHER      = 5;
	private static final int SET_EXTRA		= 6;
	/**
	 * Must equal the last set index; the swap handlers wrap at this value. A set beyond it would
	 * never be reached, and an index with no case leaves the labels unchanged and gives code 0.
	 */
	private static final int SET_MAX		= 6; //highest possible value
	private int activeSet; //currently active set of additional keys
	
	
	/**
	 * True when settings_keyboard_press_mode parses to 0, which is also the default. Presses are
	 * then driven by touch down and up in buttonTouch, and the click listeners do nothing. False
	 * selects click mode, handled by buttonClick.
	 */
	private boolean realKeyboard;
	/**
	 * Only read in click mode. When it is false, onLongClick returns false, so Android delivers an
	 * ordinary click on release instead.
	 */
	private boolean allowLongClick;
	
	/**
	 * Which optional rows are shown; set in onResume from substrings of settings_keyboard_rows.
	 * The same flags also decide whether getKeys, buttonClick, setKeyLabels and manageUI handle
	 * the keys of each row.
	 */
	private boolean displayExtraMedia;
	private boolean displayExtraLock;
	private boolean displayExtraFn;
	private boolean displayExtraPun;
	private boolean displayExtraNav;
	private boolean displayExtraNum;
	private boolean displayExtraSwap;
	
	/**
	 * Click-sound state. soundPool is built lazily in onResume, and soundPoolLoaded turns true in
	 * the load callback; feedback plays soundID only after that. streamID keeps the last stream
	 * played so that onPause can stop it.
	 */
	private boolean sound;
	private boolean soundPoolLoaded;
	private SoundPool soundPool;
	private int soundID;
	private int streamID;
	/**
	 * Vibration length passed to Vibrator.vibrate, which takes milliseconds. It is parsed from
	 * preferences and capped at 100; a value of 0 or below turns vibration off.
	 */
	private int vibrate;
	private Vibrator vibrator;
	
	/**
	 * When checkCapsLock is false, labels ignore the host's Caps Lock. When checkLayout is false,
	 * labels ignore Shift and AltGr; see setKeyLabels.
	 */
	private boolean checkCapsLock;
	private boolean checkLayout;
	/**
	 * Loaded in onResume and used both for labels and for the ISO-key check, so it must be set
	 * before setKeyLabels runs.
	 */
	private KeyboardLayout layout;
	/**
	 * Created on the first resume that has the mouse pad enabled, and kept afterwards. Null means
	 * the pad has never been shown in this activity.
	 */
	private MouseSupport mMouse;
	private RelativeLayout relativeLayoutKeyboard;
	private RelativeLayout relativeLayoutKeyboardMousePad;
	
	//buttons
	private Button buttonQ;
	private Button buttonW;
	private Button buttonE;
	private Button buttonR;
	private Button buttonT;
	private Button buttonY;
	private Button buttonU;
	private Button buttonI;
	private Button buttonO;
	private Button buttonP;
	
	private Button buttonA;
	private Button buttonS;
	private Button buttonD;
	private Button buttonF;
	private Button buttonG;
	private Button buttonH;
	private Button buttonJ;
	private Button buttonK;
	private Button buttonL;
	
	private Button buttonZ;
	private Button buttonX;
	private Button buttonC;
	private Button buttonV;
	private Button buttonB;
	private Button buttonN;
	private Button buttonM;
	
	private Button buttonComma;
	private Button buttonDot;
	private Button buttonEnter;
	private Button buttonSpace;
	private Button buttonBackspace;
	
	private Button buttonCtrl;
	private Button buttonShift;
	private Button buttonAlt;
	private Button buttonGui;
	private Button buttonCtx; //context
	private Button buttonAltGr;
	
	private Button buttonArrowLeft;
	private Button buttonArrowRight;
	private Button buttonArrowUp;
	private Button buttonArrowDown;

	private Button buttonFunction;
	private Button buttonSwap;
	
	private Button buttonBackslashNonUS;

	//switch rows
	private Button buttonSpecial1;
	private Button buttonSpecial2;
	private Button buttonSpecial3;
	private Button buttonSpecial4;
	private Button buttonSpecial5;
	private Button buttonSpecial6;

	/**
	 * Containers of the optional rows. onResume shows or hides them according to the display
	 * flags, and setMargins sets their top spacing.
	 */
	private LinearLayout linearLayoutKeyboardExtraMedia;
	private LinearLayout linearLayoutKeyboardExtraLock;
	private LinearLayout linearLayoutKeyboardExtraFn1;
	private LinearLayout linearLayoutKeyboardExtraFn2;
	private LinearLayout linearLayoutKeyboardExtraNav;
	private LinearLayout linearLayoutKeyboardExtraPun;
	private LinearLayout linearLayoutKeyboardExtraNum;
	private LinearLayout linearLayoutKeyboardExtraSwap;
	
	/**
	 * Containers of the fixed rows. Only their top margin is changed, in setMargins.
	 */
	private LinearLayout linearLayoutKeyboardRowQP;
	private LinearLayout linearLayoutKeyboardRowAL;
	private LinearLayout linearLayoutKeyboardRowZM;
	private LinearLayout linearLayoutKeyboardRowSpace;
	private LinearLayout linearLayoutKeyboardRowCtrl;
	private LinearLayout linearLayoutKeyboardRowArrows;
	
	
	//extras
	private ImageButton buttonExtraMedia1;
	private ImageButton buttonExtraMedia2;
	private ImageButton buttonExtraMedia3;
	private ImageButton buttonExtraMedia4;
	private ImageButton buttonExtraMedia5;
	private ImageButton buttonExtraMedia6;
	private ImageButton buttonExtraMedia7;
	
	private Button buttonExtraLockPrintScreen;
	private Button buttonExtraLockPause;
	private Button buttonExtraLockNum;
	private Button buttonExtraLockCaps;
	private Button buttonExtraLockScroll;
	
	private Button buttonExtraFnF1;
	private Button buttonExtraFnF2;
	private Button buttonExtraFnF3;
	private Button buttonExtraFnF4;
	private Button buttonExtraFnF5;
	private Button buttonExtraFnF6;
	private Button buttonExtraFnF7;
	private Button buttonExtraFnF8;
	private Button buttonExtraFnF9;
	private Button buttonExtraFnF10;
	private Button buttonExtraFnF11;
	private Button buttonExtraFnF12;
	
	private Button buttonExtraNavEsc;
	private Button buttonExtraNavTab;
	private Button buttonExtraNavIns;
	private Button buttonExtraNavDel;
	private Button buttonExtraNavHome;
	private Button buttonExtraNavEnd;
	private Button buttonExtraNavPageUp;
	private Button buttonExtraNavPageDown;
	
	private Button buttonExtraPunGrave;
	private Button buttonExtraPunMinus;
	private Button buttonExtraPunEquals;
	private Button buttonExtraPunLeftBracket;
	private Button buttonExtraPunRightBracket;
	private Button buttonExtraPunSemicolon;
	private Button buttonExtraPunApostrophe;
	private Button buttonExtraPunSlash;
	private Button buttonExtraPunBackslash;
	
	private Button buttonExtraNum1;
	private Button buttonExtraNum2;
	private Button buttonExtraNum3;
	private Button buttonExtraNum4;
	private Button buttonExtraNum5;
	private Button buttonExtraNum6;
	private Button buttonExtraNum7;
	private Button buttonExtraNum8;
	private Button buttonExtraNum9;
	private Button buttonExtraNum0;
	
	/**
	 * Mouse pad views. They are handed to MouseSupport in onResume, and this activity attaches no
	 * listeners to them itself.
	 */
	private Button buttonKeyboardMouseL;
	private Button buttonKeyboardMouseM;
	private Button buttonKeyboardMouseR;
	private View viewKeyboardMousePad;
	private View viewKeyboardMouseScroll;
	private ImageView viewKeyboardMouseConfigure;
	
	
	/**
	 * A single instance of each listener serves every key. The handlers identify the key by
	 * comparing the view with the button fields.
	 */
	private KeyOnClickListener mKeyOnClickListener = new KeyOnClickListener();
	private KeyOnTouchListener mKeyOnTouchListener = new KeyOnTouchListener();
	private KeyOnLongClickListener mKeyOnLongClickListener = new KeyOnLongClickListener();
	private MediaKeyOnClickListener mMediaKeyOnClickListener = new MediaKeyOnClickListener();
	
	/**
	 * Set when the previous buttonClick sent a modifier together with a key, or had two or more
	 * modifier buttons pressed. The next modifier-only click is then skipped.
	 */
	private boolean lastActionWasCombo;
	
	/**
	 * Modifier flags updated by buttonTouch in both modes: set on touch down and cleared on touch
	 * up. Shift and AltGr also feed setKeyLabels. In press-and-hold mode, all five flags build the
	 * report's modifier byte.
	 */
	private boolean modifierAltGr;
	private boolean modifierShift;
	private boolean modifierCtrl;
	private boolean modifierAlt;
	private boolean modifierGUI;
	
	/**
	 * True after a click-mode long click has sent a held report. The next touch up on any key
	 * makes buttonTouch send an empty report and clear this flag.
	 */
	private boolean longClickInProgress;
	/**
	 * The single non-modifier HID code held in press-and-hold mode; 0 means no key is held.
	 */
	private byte heldKey;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_keyboard);
		
		relativeLayoutKeyboard = (RelativeLayout)findViewById(R.id.relativeLayoutKeyboard);
		relativeLayoutKeyboardMousePad = (RelativeLayout)findViewById(R.id.relativeLayoutKeyboardMousePad);

		// The swap button steps activeSet forward and redraws the labels. The special keys read
		// activeSet when pressed, so the codes they send follow the labels now shown.
		buttonSwap = (Button) findViewById(R.id.buttonSwap);
		buttonSwap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forward step with wrap-around: 6 goes back to 0, and any other value moves up by
				// one.
				if (activeSet == SET_MAX) {
					activeSet = 0;
				} else {
					activeSet++;
				}
				setKeyLabels();
			}
		});
		
		buttonSwap.setOnLongClickListener(new OnLongClickListener () {
			@Override
			public boolean onLongClick(View v) {
				// Steps backward: from 0 it becomes -1 and wraps to SET_MAX (6).
				activeSet --;
				if (activeSet < 0){
					activeSet = SET_MAX;
				}
				setKeyLabels();
				// Returning true consumes the long press, so the short-click handler doesn't also
				// step forward on release.
				return true;
			}
		});
		
		// The function button only opens FunctionKeysActivity; it sends no report.
		buttonFunction = (Button) findViewById(R.id.buttonFunction);
		buttonFunction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KeyboardActivity.this, FunctionKeysActivity.class);
				startActivity(intent);
			}
		});

		
		// Every key button gets the same three listeners. Touch always runs buttonTouch, while
		// click and long click act only in click mode. The touch listener returns false, so the
		// button's own pressed state and click detection still run.
		buttonBackslashNonUS = (Button)findViewById(R.id.buttonBackslashNonUS);
		buttonBackslashNonUS.setOnClickListener(mKeyOnClickListener);
		buttonBackslashNonUS.setOnTouchListener(mKeyOnTouchListener);
		buttonBackslashNonUS.setOnLongClickListener(mKeyOnLongClickListener);
		buttonSpecial1 = (Button)findViewById(R.id.buttonSpecial1);
		buttonSpecial1.setOnClickListener(mKeyOnClickListener);
		buttonSpecial1.setOnTouchListener(mKeyOnTouchListener);
		buttonSpecial1.setOnLongClickListener(mKeyOnLongClickListener);
		buttonSpecial2 = (Button)findViewById(R.id.buttonSpecial2);
		buttonSpecial2.setOnClickListener(mKeyOnClickListener);
		buttonSpecial2.setOnTouchListener(mKeyOnTouchListener);
		buttonSpecial2.setOnLongClickListener(mKeyOnLongClickListener);
		buttonSpecial3 = (Button)findViewById(R.id.buttonSpecial3);
		buttonSpecial3.setOnClickListener(mKeyOnClickListener);
		buttonSpecial3.setOnTouchListener(mKeyOnTouchListener);
		buttonSpecial3.setOnLongClickListener(mKeyOnLongClickListener);
		buttonSpecial4 = (Button)findViewById(R.id.buttonSpecial4);
		buttonSpecial4.setOnClickListener(mKeyOnClickListener);
		buttonSpecial4.setOnTouchListener(mKeyOnTouchListener);
		buttonSpecial4.setOnLongClickListener(mKeyOnLongClickListener);
		buttonSpecial5 = (Button)findViewById(R.id.buttonSpecial5);
		buttonSpecial5.setOnClickListener(mKeyOnClickListener);
		buttonSpecial5.setOnTouchListener(mKeyOnTouchListener);
		buttonSpecial5.setOnLongClickListener(mKeyOnLongClickListener);
		buttonSpecial6 = (Button)findViewById(R.id.buttonSpecial6);
		buttonSpecial6.setOnClickListener(mKeyOnClickListener);
		buttonSpecial6.setOnTouchListener(mKeyOnTouchListener);
		
		buttonSpecial6.setOnLongClickListener(mKeyOnLongClickListener);
		buttonQ = (Button)findViewById(R.id.buttonQ);
		buttonQ.setOnClickListener(mKeyOnClickListener);
		buttonQ.setOnTouchListener(mKeyOnTouchListener);
		buttonQ.setOnLongClickListener(mKeyOnLongClickListener);
		buttonW = (Button)findViewById(R.id.buttonW);
		buttonW.setOnClickListener(mKeyOnClickListener);
		buttonW.setOnTouchListener(mKeyOnTouchListener);
		buttonW.setOnLongClickListener(mKeyOnLongClickListener);
		buttonE = (Button)findViewById(R.id.buttonE);
		buttonE.setOnClickListener(mKeyOnClickListener);
		buttonE.setOnTouchListener(mKeyOnTouchListener);
		buttonE.setOnLongClickListener(mKeyOnLongClickListener);
		buttonR = (Button)findViewById(R.id.buttonR);
		buttonR.setOnClickListener(mKeyOnClickListener);
		buttonR.setOnTouchListener(mKeyOnTouchListener);
		buttonR.setOnLongClickListener(mKeyOnLongClickListener);
		buttonT = (Button)findViewById(R.id.buttonT);
		buttonT.setOnClickListener(mKeyOnClickListener);
		buttonT.setOnTouchListener(mKeyOnTouchListener);
		buttonT.setOnLongClickListener(mKeyOnLongClickListener);
		buttonY = (Button)findViewById(R.id.buttonY);
		buttonY.setOnClickListener(mKeyOnClickListener);
		buttonY.setOnTouchListener(mKeyOnTouchListener);
		buttonY.setOnLongClickListener(mKeyOnLongClickListener);
		buttonU = (Button)findViewById(R.id.buttonU);
		buttonU.setOnClickListener(mKeyOnClickListener);
		buttonU.setOnTouchListener(mKeyOnTouchListener);
		buttonU.setOnLongClickListener(mKeyOnLongClickListener);
		buttonI = (Button)findViewById(R.id.buttonI);
		buttonI.setOnClickListener(mKeyOnClickListener);
		buttonI.setOnTouchListener(mKeyOnTouchListener);
		buttonI.setOnLongClickListener(mKeyOnLongClickListener);
		buttonO = (Button)findViewById(R.id.buttonO);
		buttonO.setOnClickListener(mKeyOnClickListener);
		buttonO.setOnTouchListener(mKeyOnTouchListener);
		buttonO.setOnLongClickListener(mKeyOnLongClickListener);
		buttonP = (Button)findViewById(R.id.buttonP);
		buttonP.setOnClickListener(mKeyOnClickListener);
		buttonP.setOnTouchListener(mKeyOnTouchListener);
		buttonP.setOnLongClickListener(mKeyOnLongClickListener);
		buttonA = (Button)findViewById(R.id.buttonA);
		buttonA.setOnClickListener(mKeyOnClickListener);
		buttonA.setOnTouchListener(mKeyOnTouchListener);
		buttonA.setOnLongClickListener(mKeyOnLongClickListener);
		buttonS = (Button)findViewById(R.id.buttonS);
		buttonS.setOnClickListener(mKeyOnClickListener);
		buttonS.setOnTouchListener(mKeyOnTouchListener);
		buttonS.setOnLongClickListener(mKeyOnLongClickListener);
		buttonD = (Button)findViewById(R.id.buttonD);
		buttonD.setOnClickListener(mKeyOnClickListener);
		buttonD.setOnTouchListener(mKeyOnTouchListener);
		buttonD.setOnLongClickListener(mKeyOnLongClickListener);
		buttonF = (Button)findViewById(R.id.buttonF);
		buttonF.setOnClickListener(mKeyOnClickListener);
		buttonF.setOnTouchListener(mKeyOnTouchListener);
		buttonF.setOnLongClickListener(mKeyOnLongClickListener);
		buttonG = (Button)findViewById(R.id.buttonG);
		buttonG.setOnClickListener(mKeyOnClickListener);
		buttonG.setOnTouchListener(mKeyOnTouchListener);
		buttonG.setOnLongClickListener(mKeyOnLongClickListener);
		buttonH = (Button)findViewById(R.id.buttonH);
		buttonH.setOnClickListener(mKeyOnClickListener);
		buttonH.setOnTouchListener(mKeyOnTouchListener);
		buttonH.setOnLongClickListener(mKeyOnLongClickListener);
		buttonJ = (Button)findViewById(R.id.buttonJ);
		buttonJ.setOnClickListener(mKeyOnClickListener);
		buttonJ.setOnTouchListener(mKeyOnTouchListener);
		buttonJ.setOnLongClickListener(mKeyOnLongClickListener);
		buttonK = (Button)findViewById(R.id.buttonK);
		buttonK.setOnClickListener(mKeyOnClickListener);
		buttonK.setOnTouchListener(mKeyOnTouchListener);
		buttonK.setOnLongClickListener(mKeyOnLongClickListener);
		buttonL = (Button)findViewById(R.id.buttonL);
		buttonL.setOnClickListener(mKeyOnClickListener);
		buttonL.setOnTouchListener(mKeyOnTouchListener);
		buttonL.setOnLongClickListener(mKeyOnLongClickListener);
		buttonZ = (Button)findViewById(R.id.buttonZ);
		buttonZ.setOnClickListener(mKeyOnClickListener);
		buttonZ.setOnTouchListener(mKeyOnTouchListener);
		buttonZ.setOnLongClickListener(mKeyOnLongClickListener);
		buttonX = (Button)findViewById(R.id.buttonX);
		buttonX.setOnClickListener(mKeyOnClickListener);
		buttonX.setOnTouchListener(mKeyOnTouchListener);
		buttonX.setOnLongClickListener(mKeyOnLongClickListener);
		buttonC = (Button)findViewById(R.id.buttonC);
		buttonC.setOnClickListener(mKeyOnClickListener);
		buttonC.setOnTouchListener(mKeyOnTouchListener);
		buttonC.setOnLongClickListener(mKeyOnLongClickListener);
		buttonV = (Button)findViewById(R.id.buttonV);
		buttonV.setOnClickListener(mKeyOnClickListener);
		buttonV.setOnTouchListener(mKeyOnTouchListener);
		buttonV.setOnLongClickListener(mKeyOnLongClickListener);
		buttonB = (Button)findViewById(R.id.buttonB);
		buttonB.setOnClickListener(mKeyOnClickListener);
		buttonB.setOnTouchListener(mKeyOnTouchListener);
		buttonB.setOnLongClickListener(mKeyOnLongClickListener);
		buttonN = (Button)findViewById(R.id.buttonN);
		buttonN.setOnClickListener(mKeyOnClickListener);
		buttonN.setOnTouchListener(mKeyOnTouchListener);
		buttonN.setOnLongClickListener(mKeyOnLongClickListener);
		buttonM = (Button)findViewById(R.id.buttonM);
		buttonM.setOnClickListener(mKeyOnClickListener);
		buttonM.setOnTouchListener(mKeyOnTouchListener);
		buttonM.setOnLongClickListener(mKeyOnLongClickListener);
		buttonEnter = (Button)findViewById(R.id.buttonEnter);
		buttonEnter.setOnClickListener(mKeyOnClickListener);
		buttonEnter.setOnTouchListener(mKeyOnTouchListener);
		buttonEnter.setOnLongClickListener(mKeyOnLongClickListener);
		buttonComma = (Button)findViewById(R.id.buttonComa);
		buttonComma.setOnClickListener(mKeyOnClickListener);
		buttonComma.setOnTouchListener(mKeyOnTouchListener);
		buttonComma.setOnLongClickListener(mKeyOnLongClickListener);
		buttonSpace = (Button)findViewById(R.id.buttonSpace);
		buttonSpace.setOnClickListener(mKeyOnClickListener);
		buttonSpace.setOnTouchListener(mKeyOnTouchListener);
		buttonSpace.setOnLongClickListener(mKeyOnLongClickListener);
		buttonDot = (Button)findViewById(R.id.buttonDot);
		buttonDot.setOnClickListener(mKeyOnClickListener);
		buttonDot.setOnTouchListener(mKeyOnTouchListener);
		buttonDot.setOnLongClickListener(mKeyOnLongClickListener);
		buttonBackspace = (Button)findViewById(R.id.buttonBackspace);
		buttonBackspace.setOnClickListener(mKeyOnClickListener);
		buttonBackspace.setOnTouchListener(mKeyOnTouchListener);
		buttonBackspace.setOnLongClickListener(mKeyOnLongClickListener);

		buttonArrowLeft = (Button)findViewById(R.id.buttonLeft);
		buttonArrowLeft.setOnClickListener(mKeyOnClickListener);
		buttonArrowLeft.setOnTouchListener(mKeyOnTouchListener);
		buttonArrowLeft.setOnLongClickListener(mKeyOnLongClickListener);
		buttonArrowRight = (Button)findViewById(R.id.buttonRight);
		buttonArrowRight.setOnClickListener(mKeyOnClickListener);
		buttonArrowRight.setOnTouchListener(mKeyOnTouchListener);
		buttonArrowRight.setOnLongClickListener(mKeyOnLongClickListener);
		buttonArrowUp = (Button)findViewById(R.id.buttonUp);
		buttonArrowUp.setOnClickListener(mKeyOnClickListener);
		buttonArrowUp.setOnTouchListener(mKeyOnTouchListener);
		buttonArrowUp.setOnLongClickListener(mKeyOnLongClickListener);
		buttonArrowDown = (Button)findViewById(R.id.buttonDown);
		buttonArrowDown.setOnClickListener(mKeyOnClickListener);
		buttonArrowDown.setOnTouchListener(mKeyOnTouchListener);
		buttonArrowDown.setOnLongClickListener(mKeyOnLongClickListener);

		buttonShift = (Button)findViewById(R.id.buttonShift);
		buttonShift.setOnClickListener(mKeyOnClickListener);
		buttonShift.setOnTouchListener(mKeyOnTouchListener);
		buttonShift.setOnLongClickListener(mKeyOnLongClickListener);
		buttonAlt = (Button)findViewById(R.id.buttonAlt);
		buttonAlt.setOnClickListener(mKeyOnClickListener);
		buttonAlt.setOnTouchListener(mKeyOnTouchListener);
		buttonAlt.setOnLongClickListener(mKeyOnLongClickListener);
		buttonCtrl = (Button)findViewById(R.id.buttonCtrl);
		buttonCtrl.setOnClickListener(mKeyOnClickListener);
		buttonCtrl.setOnTouchListener(mKeyOnTouchListener);
		buttonCtrl.setOnLongClickListener(mKeyOnLongClickListener);
		buttonGui = (Button)findViewById(R.id.buttonGui);
		buttonGui.setOnClickListener(mKeyOnClickListener);
		buttonGui.setOnTouchListener(mKeyOnTouchListener);
		buttonGui.setOnLongClickListener(mKeyOnLongClickListener);
		buttonCtx = (Button)findViewById(R.id.buttonCtx);
		buttonCtx.setOnClickListener(mKeyOnClickListener);
		buttonCtx.setOnTouchListener(mKeyOnTouchListener);
		buttonCtx.setOnLongClickListener(mKeyOnLongClickListener);
		buttonAltGr = (Button)findViewById(R.id.buttonAltGr);
		buttonAltGr.setOnClickListener(mKeyOnClickListener);
		buttonAltGr.setOnTouchListener(mKeyOnTouchListener);
		buttonAltGr.setOnLongClickListener(mKeyOnLongClickListener);

		// The mouse pad views get no listeners here; MouseSupport receives them in onResume.
		buttonKeyboardMouseL = (Button)findViewById(R.id.buttonKeyboardMouseL);
		buttonKeyboardMouseM = (Button)findViewById(R.id.buttonKeyboardMouseM);
		buttonKeyboardMouseR = (Button)findViewById(R.id.buttonKeyboardMouseR);
		viewKeyboardMousePad = findViewById(R.id.viewKeyboardMousePad);
		viewKeyboardMouseScroll = findViewById(R.id.viewKeyboardMouseScroll);
		viewKeyboardMouseConfigure = (ImageView)findViewById(R.id.viewKeyboardMouseConfigure);

		
		linearLayoutKeyboardExtraMedia = (LinearLayout)findViewById(R.id.linearLayoutKeyboardExtraMedia);
		linearLayoutKeyboardExtraLock = (LinearLayout)findViewById(R.id.linearLayoutKeyboardExtraLock);
		linearLayoutKeyboardExtraFn1 = (LinearLayout)findViewById(R.id.linearLayoutKeyboardExtraFn1);
		linearLayoutKeyboardExtraFn2 = (LinearLayout)findViewById(R.id.linearLayoutKeyboardExtraFn2);
		linearLayoutKeyboardExtraNav = (LinearLayout)findViewById(R.id.linearLayoutKeyboardExtraNav);
		linearLayoutKeyboardExtraPun = (LinearLayout)findViewById(R.id.linearLayoutKeyboardExtraPun);
		linearLayoutKeyboardExtraNum = (LinearLayout)findViewById(R.id.linearLayoutKeyboardExtraNum);
		linearLayoutKeyboardExtraSwap = (LinearLayout)findViewById(R.id.linearLayoutKeyboardExtraSwap);
		
		linearLayoutKeyboardRowQP = (LinearLayout)findViewById(R.id.linearLayoutKeyboardRowQP);
		linearLayoutKeyboardRowAL = (LinearLayout)findViewById(R.id.linearLayoutKeyboardRowAL);
		linearLayoutKeyboardRowZM = (LinearLayout)findViewById(R.id.linearLayoutKeyboardRowZM);
		linearLayoutKeyboardRowSpace = (LinearLayout)findViewById(R.id.linearLayoutKeyboardRowSpace);
		linearLayoutKeyboardRowCtrl = (LinearLayout)findViewById(R.id.linearLayoutKeyboardRowCtrl);
		linearLayoutKeyboardRowArrows= (LinearLayout)findViewById(R.id.linearLayoutKeyboardRowArrows);
		
		// Media keys get only a click listener. They therefore send a consumer action on click in
		// both press modes and never take part in the hold logic of buttonTouch.
		buttonExtraMedia1 = (ImageButton)findViewById(R.id.buttonExtraMedia1);
		buttonExtraMedia1.setOnClickListener(mMediaKeyOnClickListener);
		buttonExtraMedia2 = (ImageButton)findViewById(R.id.buttonExtraMedia2);
		buttonExtraMedia2.setOnClickListener(mMediaKeyOnClickListener);
		buttonExtraMedia3 = (ImageButton)findViewById(R.id.buttonExtraMedia3);
		buttonExtraMedia3.setOnClickListener(mMediaKeyOnClickListener);
		buttonExtraMedia4 = (ImageButton)findViewById(R.id.buttonExtraMedia4);
		buttonExtraMedia4.setOnClickListener(mMediaKeyOnClickListener);
		buttonExtraMedia5 = (ImageButton)findViewById(R.id.buttonExtraMedia5);
		buttonExtraMedia5.setOnClickListener(mMediaKeyOnClickListener);
		buttonExtraMedia6 = (ImageButton)findViewById(R.id.buttonExtraMedia6);
		buttonExtraMedia6.setOnClickListener(mMediaKeyOnClickListener);
		buttonExtraMedia7 = (ImageButton)findViewById(R.id.buttonExtraMedia7);
		buttonExtraMedia7.setOnClickListener(mMediaKeyOnClickListener);
		
		// Keys of the optional rows use the shared listeners as well. getKeys and buttonClick map
		// them only while their row's display flag is set.
		buttonExtraLockPrintScreen = (Button)findViewById(R.id.buttonExtraLockPrintScreen);
		buttonExtraLockPrintScreen.setOnClickListener(mKeyOnClickListener);
		buttonExtraLockPrintScreen.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraLockPrintScreen.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraLockPause = (Button)findViewById(R.id.buttonExtraLockPause);
		buttonExtraLockPause.setOnClickListener(mKeyOnClickListener);
		buttonExtraLockPause.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraLockPause.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraLockNum = (Button)findViewById(R.id.buttonExtraLockNum);
		buttonExtraLockNum.setOnClickListener(mKeyOnClickListener);
		buttonExtraLockNum.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraLockNum.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraLockCaps = (Button)findViewById(R.id.buttonExtraLockCaps);
		buttonExtraLockCaps.setOnClickListener(mKeyOnClickListener);
		buttonExtraLockCaps.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraLockCaps.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraLockScroll = (Button)findViewById(R.id.buttonExtraLockScroll);
		buttonExtraLockScroll.setOnClickListener(mKeyOnClickListener);
		buttonExtraLockScroll.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraLockScroll.setOnLongClickListener(mKeyOnLongClickListener);

		buttonExtraFnF1 = (Button)findViewById(R.id.buttonExtraFnF1);
		buttonExtraFnF1.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF1.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF1.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF2 = (Button)findViewById(R.id.buttonExtraFnF2);
		buttonExtraFnF2.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF2.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF2.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF3 = (Button)findViewById(R.id.buttonExtraFnF3);
		buttonExtraFnF3.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF3.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF3.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF4 = (Button)findViewById(R.id.buttonExtraFnF4);
		buttonExtraFnF4.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF4.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF4.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF5 = (Button)findViewById(R.id.buttonExtraFnF5);
		buttonExtraFnF5.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF5.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF5.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF6 = (Button)findViewById(R.id.buttonExtraFnF6);
		buttonExtraFnF6.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF6.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF6.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF7 = (Button)findViewById(R.id.buttonExtraFnF7);
		buttonExtraFnF7.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF7.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF7.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF8 = (Button)findViewById(R.id.buttonExtraFnF8);
		buttonExtraFnF8.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF8.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF8.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF9 = (Button)findViewById(R.id.buttonExtraFnF9);
		buttonExtraFnF9.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF9.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF9.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF10 = (Button)findViewById(R.id.buttonExtraFnF10);
		buttonExtraFnF10.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF10.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF10.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF11 = (Button)findViewById(R.id.buttonExtraFnF11);
		buttonExtraFnF11.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF11.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF11.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraFnF12 = (Button)findViewById(R.id.buttonExtraFnF12);
		buttonExtraFnF12.setOnClickListener(mKeyOnClickListener);
		buttonExtraFnF12.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraFnF12.setOnLongClickListener(mKeyOnLongClickListener);
		
		buttonExtraNavEsc = (Button)findViewById(R.id.buttonExtraNavEsc);
		buttonExtraNavEsc.setOnClickListener(mKeyOnClickListener);
		buttonExtraNavEsc.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNavEsc.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNavTab = (Button)findViewById(R.id.buttonExtraNavTab);
		buttonExtraNavTab.setOnClickListener(mKeyOnClickListener);
		buttonExtraNavTab.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNavTab.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNavIns = (Button)findViewById(R.id.buttonExtraNavIns);
		buttonExtraNavIns.setOnClickListener(mKeyOnClickListener);
		buttonExtraNavIns.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNavIns.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNavDel = (Button)findViewById(R.id.buttonExtraNavDel);
		buttonExtraNavDel.setOnClickListener(mKeyOnClickListener);
		buttonExtraNavDel.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNavDel.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNavHome = (Button)findViewById(R.id.buttonExtraNavHome);
		buttonExtraNavHome.setOnClickListener(mKeyOnClickListener);
		buttonExtraNavHome.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNavHome.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNavEnd = (Button)findViewById(R.id.buttonExtraNavEnd);
		buttonExtraNavEnd.setOnClickListener(mKeyOnClickListener);
		buttonExtraNavEnd.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNavEnd.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNavPageUp = (Button)findViewById(R.id.buttonExtraNavPageUp);
		buttonExtraNavPageUp.setOnClickListener(mKeyOnClickListener);
		buttonExtraNavPageUp.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNavPageUp.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNavPageDown = (Button)findViewById(R.id.buttonExtraNavPageDown);
		buttonExtraNavPageDown.setOnClickListener(mKeyOnClickListener);
		buttonExtraNavPageDown.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNavPageDown.setOnLongClickListener(mKeyOnLongClickListener);
		
		
		buttonExtraPunGrave = (Button)findViewById(R.id.buttonExtraPunGrave);
		buttonExtraPunGrave.setOnClickListener(mKeyOnClickListener);
		buttonExtraPunGrave.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraPunGrave.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraPunMinus = (Button)findViewById(R.id.buttonExtraPunMinus);
		buttonExtraPunMinus.setOnClickListener(mKeyOnClickListener);
		buttonExtraPunMinus.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraPunMinus.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraPunEquals = (Button)findViewById(R.id.buttonExtraPunEquals);
		buttonExtraPunEquals.setOnClickListener(mKeyOnClickListener);
		buttonExtraPunEquals.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraPunEquals.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraPunLeftBracket = (Button)findViewById(R.id.buttonExtraPunLeftBracket);
		buttonExtraPunLeftBracket.setOnClickListener(mKeyOnClickListener);
		buttonExtraPunLeftBracket.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraPunLeftBracket.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraPunRightBracket = (Button)findViewById(R.id.buttonExtraPunRightBracket);
		buttonExtraPunRightBracket.setOnClickListener(mKeyOnClickListener);
		buttonExtraPunRightBracket.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraPunRightBracket.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraPunSemicolon = (Button)findViewById(R.id.buttonExtraPunSemicolon);
		buttonExtraPunSemicolon.setOnClickListener(mKeyOnClickListener);
		buttonExtraPunSemicolon.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraPunSemicolon.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraPunApostrophe = (Button)findViewById(R.id.buttonExtraPunApostrophe);
		buttonExtraPunApostrophe.setOnClickListener(mKeyOnClickListener);
		buttonExtraPunApostrophe.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraPunApostrophe.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraPunSlash = (Button)findViewById(R.id.buttonExtraPunSlash);
		buttonExtraPunSlash.setOnClickListener(mKeyOnClickListener);
		buttonExtraPunSlash.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraPunSlash.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraPunBackslash = (Button)findViewById(R.id.buttonExtraPunBackslash);
		buttonExtraPunBackslash.setOnClickListener(mKeyOnClickListener);
		buttonExtraPunBackslash.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraPunBackslash.setOnLongClickListener(mKeyOnLongClickListener);
		
		buttonExtraNum1 = (Button)findViewById(R.id.buttonExtraNum1);
		buttonExtraNum1.setOnClickListener(mKeyOnClickListener);
		buttonExtraNum1.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNum1.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNum2 = (Button)findViewById(R.id.buttonExtraNum2);
		buttonExtraNum2.setOnClickListener(mKeyOnClickListener);
		buttonExtraNum2.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNum2.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNum3 = (Button)findViewById(R.id.buttonExtraNum3);
		buttonExtraNum3.setOnClickListener(mKeyOnClickListener);
		buttonExtraNum3.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNum3.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNum4 = (Button)findViewById(R.id.buttonExtraNum4);
		buttonExtraNum4.setOnClickListener(mKeyOnClickListener);
		buttonExtraNum4.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNum4.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNum5 = (Button)findViewById(R.id.buttonExtraNum5);
		buttonExtraNum5.setOnClickListener(mKeyOnClickListener);
		buttonExtraNum5.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNum5.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNum6 = (Button)findViewById(R.id.buttonExtraNum6);
		buttonExtraNum6.setOnClickListener(mKeyOnClickListener);
		buttonExtraNum6.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNum6.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNum7 = (Button)findViewById(R.id.buttonExtraNum7);
		buttonExtraNum7.setOnClickListener(mKeyOnClickListener);
		buttonExtraNum7.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNum7.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNum8 = (Button)findViewById(R.id.buttonExtraNum8);
		buttonExtraNum8.setOnClickListener(mKeyOnClickListener);
		buttonExtraNum8.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNum8.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNum9 = (Button)findViewById(R.id.buttonExtraNum9);
		buttonExtraNum9.setOnClickListener(mKeyOnClickListener);
		buttonExtraNum9.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNum9.setOnLongClickListener(mKeyOnLongClickListener);
		buttonExtraNum0 = (Button)findViewById(R.id.buttonExtraNum0);
		buttonExtraNum0.setOnClickListener(mKeyOnClickListener);
		buttonExtraNum0.setOnTouchListener(mKeyOnTouchListener); 
		buttonExtraNum0.setOnLongClickListener(mKeyOnLongClickListener);
		
		// Restores the swap set after recreation, such as a rotation; a fresh start begins at
		// SET_NUMBERS_1. Labels are not drawn here, because onResume calls setKeyLabels after
		// loading the layout.
		if (savedInstanceState != null) {
			activeSet = savedInstanceState.getInt(STATE_ACTIVE_SET, 0);
		} else {
			activeSet = 0;
		}
		
		TipsManager.showTip(TipsManager.TIP_KEYBOARD, this);
	}
	
	/**
	 * Applies the spacing value as the top margin of the fixed rows and of the optional rows other
	 * than media, with the left, right and bottom margins at 0. LayoutParams margins are in
	 * pixels, so a value of 1 gives a one-pixel gap. The casts require each row to sit inside a
	 * LinearLayout; otherwise getLayoutParams returns another type and the cast throws.
	 */
	private void setMargins(int marginTop) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardExtraLock.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardExtraLock.setLayoutParams(layoutParams);
		
		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardExtraFn1.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardExtraFn1.setLayoutParams(layoutParams);
		
		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardExtraFn2.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardExtraFn2.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardExtraNav.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardExtraNav.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardExtraPun.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardExtraPun.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardExtraNum.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardExtraNum.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardExtraSwap.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardExtraSwap.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardRowQP.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardRowQP.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardRowAL.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardRowAL.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardRowZM.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardRowZM.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardRowSpace.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardRowSpace.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardRowCtrl.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardRowCtrl.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) linearLayoutKeyboardRowArrows.getLayoutParams();
		layoutParams.setMargins(0, marginTop, 0, 0);
		linearLayoutKeyboardRowArrows.setLayoutParams(layoutParams);
	}

	/**
	 * Host LED changes can toggle Caps Lock, which setKeyLabels reads through isCapsLock when
	 * checkCapsLock is on, so the labels are redrawn. The numLock and scrollLock values are not
	 * used here.
	 */
	@Override
	public void onLEDsChanged(boolean numLock, boolean capsLock,
			boolean scrollLock) {
		setKeyLabels();
	}
	
	/**
	 * A connection-state change enables or disables the keys here, and on the mouse pad if one
	 * exists.
	 */
	@Override
	public void onStateChanged(int state) {
		manageUI(state);
		if (mMouse != null) {
			mMouse.manageUI(state);
		}
	}
	
	/**
	 * Only activeSet is saved. The modifier flags, heldKey and the long-click state are not kept
	 * across recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt(STATE_ACTIVE_SET, activeSet);
		super.onSaveInstanceState(savedInstanceState);
	}


	
	/**
	 * Re-reads every preference on each resume, so settings changed on another screen take effect
	 * on return. Order matters: the layout must be loaded before the ISO check and setKeyLabels.
	 * The display flags must be set before manageUI and setKeyLabels, because both of them skip
	 * hidden rows.
	 */
	@SuppressLint({ "DefaultLocale", "InlinedApi", "NewApi" }) @SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		USBRemoteUtils.checkPermissions(KeyboardActivity.this);

		// Registered here and removed in onPause, so LED and state callbacks reach this activity
		// only while it is resumed.
		RaldeFenKeyboard.addKeyboardListener(this);
		RaldeFenHID.addStateListener(this);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Both checks default to true when the preference has never been saved.
		checkCapsLock = sharedPref.getBoolean("settings_check_capslock", true);
		checkLayout = sharedPref.getBoolean("settings_check_layout", true);

		layout = USBRemoteUtils.getKeyboardLayout(sharedPref);
		
		
		// Places the keyboard block according to settings_keyboard_position.
		USBRemoteUtils.setGravity(sharedPref, "settings_keyboard_position", relativeLayoutKeyboard);


		
		
		//check if keyboard contains ISO <>| forward slash and backslash key and adjust UI
		boolean nonUS = true;
		// The layout LUT is indexed by scan code, then by column; column 1 at index 0x56 is taken
		// as the ISO key's character. If any of scan codes 0 to 63, in columns 1 to 5, gives that
		// same character, another key already types it and the extra button is hidden. Index 0x56
		// is 86, which is above 63, so the ISO key never matches itself.
		int[][] lut = layout.getLUT();
		int isoKeyChar = lut[0x56][1];
		for (int i=0; i < 64; i++) {
			for (int c=1; c < 6; c++) {
				if (lut[i][c] == isoKeyChar) { //regular backslash | found on some other key
					nonUS = false;
					break; //some other key (like Enter or semicolon) has regular backslash | representation, so it cannot be nonUS
				}
			}
		}
		
		
		// In portrait, the backspace weight changes with the ISO button: 6 when the button is
		// hidden and 4 when it is shown. Landscape keeps the layout's own parameters.
		int orientation = getResources().getConfiguration().orientation;
		if (nonUS == false) {
			buttonBackslashNonUS.setVisibility(View.GONE);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				buttonBackspace.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT , 6.0f)); 
			}
		} else {
			buttonBackslashNonUS.setVisibility(View.VISIBLE);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				buttonBackspace.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT , 4.0f)); 
			}
		}
		
		// The mouse pad is hidden by default. MouseSupport is created only once; if the pad is
		// later switched off, the object stays and still receives state updates and resume and
		// pause calls.
		if (sharedPref.getBoolean("settings_keyboard_show_mousepad", false)) {
			relativeLayoutKeyboardMousePad.setVisibility(View.VISIBLE);
			if (mMouse == null) {
				mMouse = new MouseSupport(this, getWindowManager(), buttonKeyboardMouseL, buttonKeyboardMouseM, buttonKeyboardMouseR, viewKeyboardMousePad, viewKeyboardMouseScroll, viewKeyboardMouseConfigure); 
			}
		} else {
			relativeLayoutKeyboardMousePad.setVisibility(View.GONE);
		}
		
		// Defaults to press-and-hold. A press mode other than 0 selects click mode, and a value
		// that doesn't parse is logged and leaves press-and-hold in place.
		realKeyboard = true;
		try {
			if (Integer.parseInt(sharedPref.getString("settings_keyboard_press_mode", "0")) != 0) {
				realKeyboard = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// Row flags come from substring matches on the lowercased preference, so order and
		// separators don't matter. Example: "Media,Fn,Switch" becomes "media,fn,switch". That
		// shows the media row, both function rows and the swap row, and hides the lock, nav, pun
		// and num rows.
		String display = sharedPref.getString("settings_keyboard_rows", DEFAULT_ROWS);
		display = display.toLowerCase();
		
		displayExtraMedia = display.contains("media"); 
		displayExtraLock = display.contains("lock");
		displayExtraFn = display.contains("fn");
		displayExtraNav = display.contains("nav");
		displayExtraPun = display.contains("pun");
		displayExtraNum = display.contains("num");
		displayExtraSwap = display.contains("switch");
		
		if (displayExtraMedia) {
			linearLayoutKeyboardExtraMedia.setVisibility(View.VISIBLE);
		} else {
			linearLayoutKeyboardExtraMedia.setVisibility(View.GONE);
		}
		if (displayExtraLock) {
			linearLayoutKeyboardExtraLock.setVisibility(View.VISIBLE);
		} else {
			linearLayoutKeyboardExtraLock.setVisibility(View.GONE);
		}

		
		// The function keys span two rows, which are shown and hidden together.
		if (displayExtraFn) {
			linearLayoutKeyboardExtraFn1.setVisibility(View.VISIBLE);
			linearLayoutKeyboardExtraFn2.setVisibility(View.VISIBLE);
		} else {
			linearLayoutKeyboardExtraFn1.setVisibility(View.GONE);
			linearLayoutKeyboardExtraFn2.setVisibility(View.GONE);
		}
		if (displayExtraNav) {
			linearLayoutKeyboardExtraNav.setVisibility(View.VISIBLE);
		} else {
			linearLayoutKeyboardExtraNav.setVisibility(View.GONE);
		}
		if (displayExtraPun) {
			linearLayoutKeyboardExtraPun.setVisibility(View.VISIBLE);
		} else {
			linearLayoutKeyboardExtraPun.setVisibility(View.GONE);
		}
		if (displayExtraNum) {
			linearLayoutKeyboardExtraNum.setVisibility(View.VISIBLE);
		} else {
			linearLayoutKeyboardExtraNum.setVisibility(View.GONE);
		}
		if (displayExtraSwap) {
			linearLayoutKeyboardExtraSwap.setVisibility(View.VISIBLE);
		} else {
			linearLayoutKeyboardExtraSwap.setVisibility(View.GONE);
		}
		
		// Spacing defaults to 1 and stays 1 if the stored value doesn't parse.
		int marginTop = 1;
		try {
			marginTop = Integer.parseInt(sharedPref.getString("settings_keyboard_spacing", "1"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		setMargins(marginTop);
		
		
		// Sound defaults to off, and long clicks default to allowed.
		sound = sharedPref.getBoolean("settings_keyboard_sound", false);
		allowLongClick = sharedPref.getBoolean("settings_keyboard_allow_long_click", true);
		
		// Examples: "250" is capped to 100, and "abc" is logged and leaves 0. A negative value
		// passes through but turns vibration off, because both the service lookup and feedback
		// require vibrate to be above 0.
		vibrate = 0;
		try {
			vibrate = Integer.parseInt(sharedPref.getString("settings_keyboard_vibrate", "0"));
			if (vibrate > 100) {
				vibrate = 100;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The pool is built once and kept until onDestroy, even if sound is switched off later;
		// feedback checks the sound flag on each call. From Lollipop on, the Builder with audio
		// attributes is used, and older versions use the constructor with up to 10 streams. The
		// hardware volume keys control the music stream while this activity is in front.
		if ((sound) && (soundPool == null)) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
				soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).build();
			} else {
				soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			}
			// Loading is asynchronous, and feedback plays nothing until this callback has fired.
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					soundPoolLoaded = true;
				}
			});
			soundID = soundPool.load(this, R.raw.keyclick1, 1);
		}

		// Looked up once. If vibration is later set to 0, the reference stays, but feedback checks
		// vibrate before using it.
		if ((vibrate > 0) && (vibrator == null)) {
			vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE); 
		}
		
		
		// Applies the current connection state now rather than waiting for the next
		// onStateChanged, then draws the labels with the freshly loaded layout.
		manageUI(RaldeFenHID.getState());
		if (mMouse != null) {
			mMouse.manageUI(RaldeFenHID.getState());
			mMouse.onResume(this, getWindowManager());
		}
		setKeyLabels();
	}
	
	/**
	 * Sound and vibration after a key is sent. Click mode calls it once per sent click, and
	 * press-and-hold mode only on touch down. Each part runs only when it is enabled and ready.
	 */
	private void feedback() {
		if ((sound) && (soundPoolLoaded)) {
			// Plays at full left and right volume, with priority 1, no loop and normal rate; the
			// stream ID is kept for onPause.
			streamID = soundPool.play(soundID, 1f, 1f, 1, 0, 1f);
		}
		if ((vibrate > 0) && (vibrator != null)) {
			vibrator.vibrate(vibrate);
		}		
	}

	/**
	 * Removes the listeners, releases any modifiers held by the mouse pad and stops the last click
	 * sound. The SoundPool itself is kept for the next resume and released in onDestroy.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		RaldeFenKeyboard.removeKeyboardListener(this);
		RaldeFenHID.removeStateListener(this);
		if (mMouse != null) {
			mMouse.removeModifiers();
			mMouse.onPause();
		}
		if (soundPool != null) {
			// Stops only the latest stream, because streamID holds just the most recent one.
			soundPool.stop(streamID);
		}
	}
	
	/**
	 * The SoundPool lives as long as this activity, so its native resources are released here.
	 */
	@Override
	protected void onDestroy() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Redraws the character key labels from the layout for the current modifier and Caps Lock
	 * state. Each button's HID usage is converted with hidToScanCode and looked up with getChar;
	 * these codes must match the ones in getKeys and buttonClick. Enter, space, arrows, modifiers
	 * and other fixed keys keep their layout text.
	 */
	private void setKeyLabels() {
		//check for AltGr
		boolean alt = modifierAltGr;
		boolean shift = modifierShift;
		boolean capsLock = false;
		
		if (checkCapsLock) {
			capsLock = RaldeFenKeyboard.isCapsLock();
		}
		// With layout checking off, base characters are shown even while Shift or AltGr is held,
		// but Caps Lock still applies if checkCapsLock is on.
		if (checkLayout == false) {
			alt = false;
			shift = false;
		}
		
		// 0x36, 0x37 and 0x64 are the same codes that getKeys sends for the comma, dot and ISO
		// buttons.
		buttonComma.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x36), capsLock, shift, alt)));
		buttonDot.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x37), capsLock, shift, alt)));
		buttonBackslashNonUS.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x64), capsLock, shift, alt)));
		buttonQ.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x14), capsLock, shift, alt)));
		buttonW.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x1A), capsLock, shift, alt)));
		buttonE.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x08), capsLock, shift, alt)));
		buttonR.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x15), capsLock, shift, alt)));
		buttonT.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x17), capsLock, shift, alt)));
		buttonY.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x1C), capsLock, shift, alt)));
		buttonU.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x18), capsLock, shift, alt)));
		buttonI.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x0C), capsLock, shift, alt)));
		buttonO.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x12), capsLock, shift, alt)));
		buttonP.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x13), capsLock, shift, alt)));

		buttonA.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x04), capsLock, shift, alt)));
		buttonS.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x16), capsLock, shift, alt)));
		buttonD.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x07), capsLock, shift, alt)));
		buttonF.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x09), capsLock, shift, alt)));
		buttonG.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x0A), capsLock, shift, alt)));
		buttonH.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x0B), capsLock, shift, alt)));
		buttonJ.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x0D), capsLock, shift, alt)));
		buttonK.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x0E), capsLock, shift, alt)));
		buttonL.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x0F), capsLock, shift, alt)));
		
		buttonZ.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x1D), capsLock, shift, alt)));
		buttonX.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x1B), capsLock, shift, alt)));
		buttonC.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x06), capsLock, shift, alt)));
		buttonV.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x19), capsLock, shift, alt)));
		buttonB.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x05), capsLock, shift, alt)));
		buttonN.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x11), capsLock, shift, alt)));
		buttonM.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x10), capsLock, shift, alt)));
		
		// Number and punctuation labels are drawn only while their rows are shown. A row switched
		// on later gets its labels when onResume calls this method again.
		if (displayExtraNum) {
			buttonExtraNum1.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x1e), capsLock, shift, alt)));
			buttonExtraNum2.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x1f), capsLock, shift, alt)));
			buttonExtraNum3.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x20), capsLock, shift, alt)));
			buttonExtraNum4.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x21), capsLock, shift, alt)));
			buttonExtraNum5.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x22), capsLock, shift, alt)));
			buttonExtraNum6.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x23), capsLock, shift, alt)));
			buttonExtraNum7.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x24), capsLock, shift, alt)));
			buttonExtraNum8.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x25), capsLock, shift, alt)));
			buttonExtraNum9.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x26), capsLock, shift, alt)));
			buttonExtraNum0.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x27), capsLock, shift, alt)));
		}
		
		if (displayExtraPun) {
			buttonExtraPunGrave.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x35), capsLock, shift, alt)));
			buttonExtraPunMinus.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x2d), capsLock, shift, alt)));
			buttonExtraPunEquals.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x2e), capsLock, shift, alt)));
			buttonExtraPunLeftBracket.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x2f), capsLock, shift, alt)));
			buttonExtraPunRightBracket.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x30), capsLock, shift, alt)));
			buttonExtraPunSemicolon.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x33), capsLock, shift, alt)));
			buttonExtraPunApostrophe.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x34), capsLock, shift, alt)));
			buttonExtraPunSlash.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x38), capsLock, shift, alt)));
			buttonExtraPunBackslash.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x31), capsLock, shift, alt)));
		}
		
		// Swap-row labels follow activeSet. The character sets come from the layout, while the
		// function, other and extra sets use fixed text, except that the third key of SET_OTHER is
		// drawn from the layout. An activeSet outside 0 to 6 leaves the previous labels in place.
		if (displayExtraSwap) {
			switch (activeSet) {
			case SET_NUMBERS_1:
				buttonSpecial1.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x1e), capsLock, shift, alt)));
				buttonSpecial2.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x1f), capsLock, shift, alt)));
				buttonSpecial3.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x20), capsLock, shift, alt)));
				buttonSpecial4.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x21), capsLock, shift, alt)));
				buttonSpecial5.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x22), capsLock, shift, alt)));
				buttonSpecial6.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x23), capsLock, shift, alt)));
				break;
			case SET_NUMBERS_2:
				buttonSpecial1.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x24), capsLock, shift, alt)));
				buttonSpecial2.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x25), capsLock, shift, alt)));
				buttonSpecial3.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x26), capsLock, shift, alt)));
				buttonSpecial4.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x27), capsLock, shift, alt)));
				buttonSpecial5.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x2d), capsLock, shift, alt)));
				buttonSpecial6.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x2e), capsLock, shift, alt)));
				break;
			case SET_TYPE:
				buttonSpecial1.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x2f), capsLock, shift, alt)));
				buttonSpecial2.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x30), capsLock, shift, alt)));
				buttonSpecial3.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x33), capsLock, shift, alt)));
				buttonSpecial4.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x34), capsLock, shift, alt)));
				buttonSpecial5.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x31), capsLock, shift, alt)));
				buttonSpecial6.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x38), capsLock, shift, alt)));
				break;
			case SET_FUNCTION_1:
				buttonSpecial1.setText("F1");
				buttonSpecial2.setText("F2");
				buttonSpecial3.setText("F3");
				buttonSpecial4.setText("F4");
				buttonSpecial5.setText("F5");
				buttonSpecial6.setText("F6");
				break;
			case SET_FUNCTION_2:
				buttonSpecial1.setText("F7");
				buttonSpecial2.setText("F8");
				buttonSpecial3.setText("F9");
				buttonSpecial4.setText("F10");
				buttonSpecial5.setText("F11");
				buttonSpecial6.setText("F12");
				break;
			case SET_OTHER:
				buttonSpecial1.setText("Esc");
				buttonSpecial2.setText("↹"); //↹
				buttonSpecial3.setText(String.valueOf(layout.getChar(KeyboardLayout.hidToScanCode((byte) 0x35), capsLock, shift, alt)));
				buttonSpecial4.setText("Scr");
				buttonSpecial5.setText("SL");
				buttonSpecial6.setText("PB");
				break;
			case SET_EXTRA:
				buttonSpecial1.setText("Ins");
				buttonSpecial2.setText("Del");
				buttonSpecial3.setText("⇤");
				buttonSpecial4.setText("⇥");
				buttonSpecial5.setText("PgU");
				buttonSpecial6.setText("PgD");
				break;
			}
		}
	}
	
	
	
	
	
	/**
	 * Maps positions 1 to 6 of the swap row to a HID usage for the current activeSet; the order
	 * within each set must match the labels in setKeyLabels. Example: with activeSet at
	 * SET_FUNCTION_2 and id 4, it returns 0x43, the key labelled F10. Any other id or set falls
	 * through to 0, which callers treat as no key.
	 */
	private byte getSpecialKey(int id) {
		switch (activeSet) {
		case SET_NUMBERS_1:
			if (id == 1) return 0x1e;
			else if (id == 2) return 0x1f;
			else if (id == 3) return 0x20;
			else if (id == 4) return 0x21;
			else if (id == 5) return 0x22;
			else if (id == 6) return 0x23;
			break;
		case SET_NUMBERS_2:
			if (id == 1) return 0x24;
			else if (id == 2) return 0x25;
			else if (id == 3) return 0x26;
			else if (id == 4) return 0x27;
			else if (id == 5) return 0x2D;
			else if (id == 6) return 0x2E;
			break;
		case SET_TYPE:
			if (id == 1) return 0x2F;
			else if (id == 2) return 0x30;
			else if (id == 3) return 0x33;
			else if (id == 4) return 0x34;
			else if (id == 5) return 0x31;
			else if (id == 6) return 0x38;
			break;
		case SET_FUNCTION_1:
			if (id == 1) return 0x3A;
			else if (id == 2) return 0x3B;
			else if (id == 3) return 0x3C;
			else if (id == 4) return 0x3D;
			else if (id == 5) return 0x3E;
			else if (id == 6) return 0x3F;
			break;
		case SET_FUNCTION_2:
			if (id == 1) return 0x40;
			else if (id == 2) return 0x41;
			else if (id == 3) return 0x42;
			else if (id == 4) return 0x43;
			else if (id == 5) return 0x44;
			else if (id == 6) return 0x45;
			break;
		case SET_OTHER:
			if (id == 1) return 0x29;
			else if (id == 2) return 0x2B;
			else if (id == 3) return 0x35;
			else if (id == 4) return 0x46;
			else if (id == 5) return 0x47;
			else if (id == 6) return 0x48;
			break;
		case SET_EXTRA:
			if (id == 1) return 0x49;
			else if (id == 2) return 0x4C;
			else if (id == 3) return 0x4A;
			else if (id == 4) return 0x4D;
			else if (id == 5) return 0x4B;
			else if (id == 6) return 0x4E;
			break;
		}
		return 0x00;
	}
	
	
	
	
	
	
	
	
	/**
	 * Maps a modifier button to its bit in the HID modifier byte: Ctrl 0x01, Shift 0x02, Alt 0x04,
	 * GUI 0x08, AltGr 0x40. Any other view gives 0. A view is a single button, so at most one bit
	 * is set, which the switch statements in buttonTouch rely on.
	 */
	private byte getModifier(View v) {
		byte modifier = 0;
		if (v.equals(buttonAlt)) modifier = 0x04;
		if (v.equals(buttonCtrl)) modifier |= 0x01;
		if (v.equals(buttonShift)) modifier |= 0x02;
		if (v.equals(buttonGui))  modifier |= 0x08;
		if (v.equals(buttonAltGr)) modifier |= 0x40;
		return modifier;
	}
	
	/**
	 * Returns the HID usage of a non-modifier key, or 0 for modifiers, the swap and function
	 * buttons and any unmapped view. A view matches at most one comparison, so the separate ifs
	 * never overwrite each other. The codes repeat those in buttonClick and setKeyLabels, so a
	 * change must be made in all three places.
	 */
	private byte getKeys(View v) {
		byte key = 0;

		if (v.equals(buttonQ)) key = 0x14;
		if (v.equals(buttonW)) key = 0x1A;
		if (v.equals(buttonE)) key = 0x08;
		if (v.equals(buttonR)) key = 0x15;
		if (v.equals(buttonT)) key = 0x17;
		if (v.equals(buttonY)) key = 0x1C;
		if (v.equals(buttonU)) key = 0x18;
		if (v.equals(buttonI)) key = 0x0C;
		if (v.equals(buttonO)) key = 0x12;
		if (v.equals(buttonP)) key = 0x13;

		if (v.equals(buttonA)) key = 0x04;
		if (v.equals(buttonS)) key = 0x16;
		if (v.equals(buttonD)) key = 0x07;
		if (v.equals(buttonF)) key = 0x09;
		if (v.equals(buttonG)) key = 0x0A;
		if (v.equals(buttonH)) key = 0x0B;
		if (v.equals(buttonJ)) key = 0x0D;
		if (v.equals(buttonK)) key = 0x0E;
		if (v.equals(buttonL)) key = 0x0F;
		
		if (v.equals(buttonZ)) key = 0x1D;
		if (v.equals(buttonX)) key = 0x1B;
		if (v.equals(buttonC)) key = 0x06;
		if (v.equals(buttonV)) key = 0x19;
		if (v.equals(buttonB)) key = 0x05;
		if (v.equals(buttonN)) key = 0x11;
		if (v.equals(buttonM)) key = 0x10;
		
		if (v.equals(buttonDot)) key = 0x37;
		if (v.equals(buttonComma)) key = 0x36;
		if (v.equals(buttonEnter)) key = 0x28;
		if (v.equals(buttonSpace)) key = 0x2C;
		if (v.equals(buttonBackspace)) key = 0x2A;
		if (v.equals(buttonCtx)) key = 0x65;

		if (v.equals(buttonArrowLeft)) key = 0x50;
		if (v.equals(buttonArrowRight)) key = 0x4F;
		if (v.equals(buttonArrowUp)) key = 0x52;
		if (v.equals(buttonArrowDown)) key = 0x51;

		
		
		// Swap-row codes depend on activeSet at the moment of the event, so they always follow the
		// labels shown at that time.
		if (displayExtraSwap) {
			if (v.equals(buttonSpecial1)) key = getSpecialKey(1);
			if (v.equals(buttonSpecial2)) key = getSpecialKey(2);
			if (v.equals(buttonSpecial3)) key = getSpecialKey(3);
			if (v.equals(buttonSpecial4)) key = getSpecialKey(4);
			if (v.equals(buttonSpecial5)) key = getSpecialKey(5);
			if (v.equals(buttonSpecial6)) key = getSpecialKey(6);
		}
		
		// The ISO key is mapped whether or not it is visible; while hidden, it can't be touched.
		if (v.equals(buttonBackslashNonUS)) key = 0x64;


		if (displayExtraLock) {
			if (v.equals(buttonExtraLockPrintScreen)) key = 0x46;
			if (v.equals(buttonExtraLockPause)) key = 0x48;
			if (v.equals(buttonExtraLockNum)) key = 0x53;
			if (v.equals(buttonExtraLockCaps)) key = 0x39;
			if (v.equals(buttonExtraLockScroll)) key = 0x47;
		}
		if (displayExtraFn) {
			if (v.equals(buttonExtraFnF1)) key = 0x3A;
			if (v.equals(buttonExtraFnF2)) key = 0x3B;
			if (v.equals(buttonExtraFnF3)) key = 0x3C;
			if (v.equals(buttonExtraFnF4)) key = 0x3D;
			if (v.equals(buttonExtraFnF5)) key = 0x3E;
			if (v.equals(buttonExtraFnF6)) key = 0x3F;
			if (v.equals(buttonExtraFnF7)) key = 0x40;
			if (v.equals(buttonExtraFnF8)) key = 0x41;
			if (v.equals(buttonExtraFnF9)) key = 0x42;
			if (v.equals(buttonExtraFnF10)) key = 0x43;
			if (v.equals(buttonExtraFnF11)) key = 0x44;
			if (v.equals(buttonExtraFnF12)) key = 0x45;
		}
		if (displayExtraNav) {
			if (v.equals(buttonExtraNavEsc)) key = 0x29;
			if (v.equals(buttonExtraNavTab)) key = 0x2B;
			if (v.equals(buttonExtraNavIns)) key = 0x49;
			if (v.equals(buttonExtraNavDel)) key = 0x4C;
			if (v.equals(buttonExtraNavHome)) key = 0x4A;
			if (v.equals(buttonExtraNavEnd)) key = 0x4D;
			if (v.equals(buttonExtraNavPageUp)) key = 0x4B;
			if (v.equals(buttonExtraNavPageDown)) key = 0x4E;
		}
		if (displayExtraPun) {
			if (v.equals(buttonExtraPunGrave)) key = 0x35;
			if (v.equals(buttonExtraPunMinus)) key = 0x2d;
			if (v.equals(buttonExtraPunEquals)) key = 0x2e;
			if (v.equals(buttonExtraPunLeftBracket)) key = 0x2f;
			if (v.equals(buttonExtraPunRightBracket)) key = 0x30;
			if (v.equals(buttonExtraPunSemicolon)) key = 0x33;
			if (v.equals(buttonExtraPunApostrophe)) key = 0x34;
			if (v.equals(buttonExtraPunSlash)) key = 0x38;
			if (v.equals(buttonExtraPunBackslash)) key = 0x31;
		}
		if (displayExtraNum) {
			if (v.equals(buttonExtraNum1)) key = 0x1e;
			if (v.equals(buttonExtraNum2)) key = 0x1f;
			if (v.equals(buttonExtraNum3)) key = 0x20;
			if (v.equals(buttonExtraNum4)) key = 0x21;
			if (v.equals(buttonExtraNum5)) key = 0x22;
			if (v.equals(buttonExtraNum6)) key = 0x23;
			if (v.equals(buttonExtraNum7)) key = 0x24;
			if (v.equals(buttonExtraNum8)) key = 0x25;
			if (v.equals(buttonExtraNum9)) key = 0x26;
			if (v.equals(buttonExtraNum0)) key = 0x27;
		}

		return key;
	}
	
	/**
	 * Drives the press-and-hold mode. In this mode, when realKeyboard is true, ACTION_DOWN and
	 * ACTION_UP each send a full report. The report is rebuilt from the five modifier flags plus
	 * heldKey, so held modifiers stay down while other keys are pressed and released. In click mode
	 * the method only clears a report left held by a long click. In both modes it updates the
	 * modifier flags and relabels the keys.
	 */
	private void buttonTouch(View v, MotionEvent event) {
		boolean report = false;
		
		// Click-mode release of a long click. It runs on the touch up of any key, not only the one
		// that was long-pressed, and the release is recorded as an all-zero action.
		if (!realKeyboard) {
			if (longClickInProgress) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					RaldeFenKeyboard.customReport((byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
					MacroRecorder.keyboardAction((byte)0, (byte)0);
					longClickInProgress = false;
				}
			}
		}
		
		// The flags are set on DOWN and cleared on UP. Only one non-modifier key is tracked
		// (heldKey). Pressing a second key while the first is held replaces it in the next report.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    // Both lookups run for every view. A modifier button gives key 0 and a character key
		    // gives mod 0, so only one of the branches below acts.
		    byte mod = getModifier(v);
		    byte key = getKeys(v);

		    if (mod != 0) {
		    	switch (mod) {
	    		case 0x01: modifierCtrl = true; break;
	    		case 0x02: modifierShift = true; break;
	    		case 0x04: modifierAlt = true; break;
	    		case 0x08: modifierGUI = true; break;
	    		case 0x40: modifierAltGr = true; break;
	    		default: break;
		    	}
		    	report = true;
		    	// Relabelling on a modifier press shows the shifted or AltGr characters while the
		    	// modifier is held; the same happens on release.
		    	setKeyLabels();
	    	}
	    	if (key != 0) {
	    		heldKey = key;
	    		report = true;
	    	}

		}

		
		if (event.getAction() == MotionEvent.ACTION_UP) {
		    byte mod = getModifier(v);
		    byte key = getKeys(v);
		    if (mod != 0) { 
		    	switch (mod) {
	    		case 0x01: modifierCtrl = false; break;
	    		case 0x02: modifierShift = false; break;
	    		case 0x04: modifierAlt = false; break;
	    		case 0x08: modifierGUI = false; break;
	    		case 0x40: modifierAltGr = false; break;
	    		default: break;
		    	}
		    	report = true;
		    	setKeyLabels();
	    	}
	    	// Clearing heldKey on any key's UP releases whatever key is currently held, even if a
	    	// different key went down later.
	    	if (key != 0) {
	    		heldKey = 0;
	    		report = true;
	    	}
		}
		
		
		
		// Rebuilds the modifier byte from all five flags rather than from this event's bit, so
		// modifiers held on other buttons stay down. Example: Shift down sends (0x02, 0), A down
		// sends (0x02, 0x04), A up sends (0x02, 0) and Shift up sends (0, 0). The other five
		// report arguments are always 0, and MacroRecorder gets the same pair.
		if (realKeyboard) {
			if (report) {
				byte mod = 0;
				if (modifierAlt) mod = 0x04;
				if (modifierAltGr) mod |= 0x40;
				if (modifierCtrl) mod |= 0x01;
				if (modifierShift) mod |= 0x02;
				if (modifierGUI) mod |= 0x08;
				RaldeFenKeyboard.customReport(mod, heldKey, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
				MacroRecorder.keyboardAction(mod, heldKey);
				
				// Feedback fires only on touch down, so one press and release gives a single click
				// sound or buzz.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    			feedback();
				}			
			}
		}

	}
	
	/**
	 * Click-mode handler. Modifiers come from whichever modifier buttons are pressed at this
	 * moment (isPressed), so a combination is made by holding a modifier with one finger and
	 * tapping a key with another. The key uses an else-if chain with the same codes as getKeys,
	 * and keys of the optional rows resolve only while their row is shown. A short click sends
	 * press and release; a long click sends a held report that buttonTouch releases on the next
	 * touch up.
	 */
	private void buttonClick(View v, boolean longClick) {
		byte modifier = 0;
		byte key = 0;
		boolean skip;
		int modifierCnt = 0;

		// modifierCnt counts the pressed modifier buttons; a count above one marks the action as a
		// combo below.
		if (buttonAlt.isPressed()) {
			modifierCnt++;
			modifier = 0x04;
		}
		if (buttonCtrl.isPressed()) {
			modifierCnt++;
			modifier |= 0x01;
		}
		if (buttonShift.isPressed()) {
			modifierCnt++;
			modifier |= 0x02;
		}
		if (buttonGui.isPressed()) {
			modifierCnt++;
			modifier |= 0x08;
		}
		if (buttonAltGr.isPressed()) {
			modifierCnt++;
			modifier |= 0x40;
		}
		
		if (v.equals(buttonQ)) key = 0x14;
		else if (v.equals(buttonW)) key = 0x1A;
		else if (v.equals(buttonE)) key = 0x08;
		else if (v.equals(buttonR)) key = 0x15;
		else if (v.equals(buttonT)) key = 0x17;
		else if (v.equals(buttonY)) key = 0x1C;
		else if (v.equals(buttonU)) key = 0x18;
		else if (v.equals(buttonI)) key = 0x0C;
		else if (v.equals(buttonO)) key = 0x12;
		else if (v.equals(buttonP)) key = 0x13;
		else if (v.equals(buttonA)) key = 0x04;
		else if (v.equals(buttonS)) key = 0x16;
		else if (v.equals(buttonD)) key = 0x07;
		else if (v.equals(buttonF)) key = 0x09;
		else if (v.equals(buttonG)) key = 0x0A;
		else if (v.equals(buttonH)) key = 0x0B;
		else if (v.equals(buttonJ)) key = 0x0D;
		else if (v.equals(buttonK)) key = 0x0E;
		else if (v.equals(buttonL)) key = 0x0F;
		else if (v.equals(buttonZ)) key = 0x1D;
		else if (v.equals(buttonX)) key = 0x1B;
		else if (v.equals(buttonC)) key = 0x06;
		else if (v.equals(buttonV)) key = 0x19;
		else if (v.equals(buttonB)) key = 0x05;
		else if (v.equals(buttonN)) key = 0x11;
		else if (v.equals(buttonM)) key = 0x10;
		else if (v.equals(buttonDot)) key = 0x37;
		else if (v.equals(buttonComma)) key = 0x36;
		else if (v.equals(buttonEnter)) key = 0x28;
		else if (v.equals(buttonSpace)) key = 0x2C;
		else if (v.equals(buttonBackspace)) key = 0x2A;
		else if (v.equals(buttonCtx)) key = 0x65;
		else if (v.equals(buttonArrowLeft)) key = 0x50;
		else if (v.equals(buttonArrowRight)) key = 0x4F;
		else if (v.equals(buttonArrowUp)) key = 0x52;
		else if (v.equals(buttonArrowDown)) key = 0x51;
		else if (v.equals(buttonBackslashNonUS)) key = 0x64;
		
		if (displayExtraSwap) {
			if (v.equals(buttonSpecial1)) key = getSpecialKey(1);
			else if (v.equals(buttonSpecial2)) key = getSpecialKey(2);
			else if (v.equals(buttonSpecial3)) key = getSpecialKey(3);
			else if (v.equals(buttonSpecial4)) key = getSpecialKey(4);
			else if (v.equals(buttonSpecial5)) key = getSpecialKey(5);
			else if (v.equals(buttonSpecial6)) key = getSpecialKey(6);
		}
		
		if (displayExtraLock) {
			if (v.equals(buttonExtraLockPrintScreen)) key = 0x46;
			else if (v.equals(buttonExtraLockPause)) key = 0x48;
			else if (v.equals(buttonExtraLockNum)) key = 0x53;
			else if (v.equals(buttonExtraLockCaps)) key = 0x39;
			else if (v.equals(buttonExtraLockScroll)) key = 0x47;
		}
		if (displayExtraFn) {
			if (v.equals(buttonExtraFnF1)) key = 0x3A;
			else if (v.equals(buttonExtraFnF2)) key = 0x3B;
			else if (v.equals(buttonExtraFnF3)) key = 0x3C;
			else if (v.equals(buttonExtraFnF4)) key = 0x3D;
			else if (v.equals(buttonExtraFnF5)) key = 0x3E;
			else if (v.equals(buttonExtraFnF6)) key = 0x3F;
			else if (v.equals(buttonExtraFnF7)) key = 0x40;
			else if (v.equals(buttonExtraFnF8)) key = 0x41;
			else if (v.equals(buttonExtraFnF9)) key = 0x42;
			else if (v.equals(buttonExtraFnF10)) key = 0x43;
			else if (v.equals(buttonExtraFnF11)) key = 0x44;
			else if (v.equals(buttonExtraFnF12)) key = 0x45;
		}
		if (displayExtraNav) {
			if (v.equals(buttonExtraNavEsc)) key = 0x29;
			else if (v.equals(buttonExtraNavTab)) key = 0x2B;
			else if (v.equals(buttonExtraNavIns)) key = 0x49;
			else if (v.equals(buttonExtraNavDel)) key = 0x4C;
			else if (v.equals(buttonExtraNavHome)) key = 0x4A;
			else if (v.equals(buttonExtraNavEnd)) key = 0x4D;
			else if (v.equals(buttonExtraNavPageUp)) key = 0x4B;
			else if (v.equals(buttonExtraNavPageDown)) key = 0x4E;
		}
		if (displayExtraPun) {
			if (v.equals(buttonExtraPunGrave)) key = 0x35;
			else if (v.equals(buttonExtraPunMinus)) key = 0x2d;
			else if (v.equals(buttonExtraPunEquals)) key = 0x2e;
			else if (v.equals(buttonExtraPunLeftBracket)) key = 0x2f;
			else if (v.equals(buttonExtraPunRightBracket)) key = 0x30;
			else if (v.equals(buttonExtraPunSemicolon)) key = 0x33;
			else if (v.equals(buttonExtraPunApostrophe)) key = 0x34;
			else if (v.equals(buttonExtraPunSlash)) key = 0x38;
			else if (v.equals(buttonExtraPunBackslash)) key = 0x31;
		}
		if (displayExtraNum) {
			if (v.equals(buttonExtraNum1)) key = 0x1e;
			else if (v.equals(buttonExtraNum2)) key = 0x1f;
			else if (v.equals(buttonExtraNum3)) key = 0x20;
			else if (v.equals(buttonExtraNum4)) key = 0x21;
			else if (v.equals(buttonExtraNum5)) key = 0x22;
			else if (v.equals(buttonExtraNum6)) key = 0x23;
			else if (v.equals(buttonExtraNum7)) key = 0x24;
			else if (v.equals(buttonExtraNum8)) key = 0x25;
			else if (v.equals(buttonExtraNum9)) key = 0x26;
			else if (v.equals(buttonExtraNum0)) key = 0x27;
		}
		
		// Modifier-only clicks are skipped right after a combo. Example: holding Ctrl and tapping
		// C sends (0x01, 0x06) and sets lastActionWasCombo. A following click with Ctrl pressed
		// and no key sets skip, sends nothing and resets the flag, so a later lone Ctrl goes
		// through.
		skip = false;
		if ((modifier != 0) && (key == 0)) {
			skip = lastActionWasCombo;
		}
		
		if ((modifier != 0) && (key != 0)) {
			lastActionWasCombo = true;
		} else {
			lastActionWasCombo = false;
		}
		// Two or more pressed modifiers count as a combo even without a key. Example: Ctrl with
		// Shift alone is sent as 0x03, and the next modifier-only click is then skipped.
		if (modifierCnt > 1) {
			lastActionWasCombo = true;
		}
		
		if (!skip) {
			// A long click leaves the report held and sets longClickInProgress; no release is sent
			// here, because buttonTouch sends it on touch up.
			if (longClick) {
				RaldeFenKeyboard.customReport(modifier, key, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0);
				MacroRecorder.keyboardAction(modifier, key);
				longClickInProgress = true;
			} else {			
				RaldeFenKeyboard.pressAndRelease(modifier, key);
				MacroRecorder.keyboardPressReleaseAction(modifier, key);
			}
			
			// Feedback is given once for each sent click, short or long, and not for a skipped
			// one.
			feedback();
		}
	}
	
	/**
	 * Enables the key buttons only when the state equals 4; every other state disables them. The
	 * swap and function buttons stay enabled whenever the swap row is shown, so sets can be
	 * changed and the function screen opened without a connection. Hidden rows are left untouched,
	 * and media buttons go through USBRemoteUtils.manageButtonState instead of setEnabled.
	 */
	private void manageUI(int state) {
		//keys are enabled only in connection state 4
		boolean enabled = (state == 4);
		
		if (displayExtraSwap) {
			buttonSwap.setEnabled(true);
			buttonFunction.setEnabled(true);
			buttonSpecial1.setEnabled(enabled);
			buttonSpecial2.setEnabled(enabled);
			buttonSpecial3.setEnabled(enabled);
			buttonSpecial4.setEnabled(enabled);
			buttonSpecial5.setEnabled(enabled);
			buttonSpecial6.setEnabled(enabled);
		}
		
		buttonQ.setEnabled(enabled);
		buttonW.setEnabled(enabled);
		buttonE.setEnabled(enabled);
		buttonR.setEnabled(enabled);
		buttonT.setEnabled(enabled);
		buttonY.setEnabled(enabled);
		buttonU.setEnabled(enabled);
		buttonI.setEnabled(enabled);
		buttonO.setEnabled(enabled);
		buttonP.setEnabled(enabled);
		buttonA.setEnabled(enabled);
		buttonS.setEnabled(enabled);
		buttonD.setEnabled(enabled);
		buttonF.setEnabled(enabled);
		buttonG.setEnabled(enabled);
		buttonH.setEnabled(enabled);
		buttonJ.setEnabled(enabled);
		buttonK.setEnabled(enabled);
		buttonL.setEnabled(enabled);
		buttonZ.setEnabled(enabled);
		buttonX.setEnabled(enabled);
		buttonC.setEnabled(enabled);
		buttonV.setEnabled(enabled);
		buttonB.setEnabled(enabled);
		buttonN.setEnabled(enabled);
		buttonM.setEnabled(enabled);
		buttonEnter.setEnabled(enabled);
		buttonComma.setEnabled(enabled);
		buttonSpace.setEnabled(enabled);
		buttonDot.setEnabled(enabled);
		buttonBackspace.setEnabled(enabled);
		buttonShift.setEnabled(enabled);
		buttonAlt.setEnabled(enabled);
		buttonCtrl.setEnabled(enabled);
		buttonGui.setEnabled(enabled);
		buttonCtx.setEnabled(enabled);
		buttonAltGr.setEnabled(enabled);
		buttonArrowLeft.setEnabled(enabled);
		buttonArrowRight.setEnabled(enabled);
		buttonArrowUp.setEnabled(enabled);
		buttonArrowDown.setEnabled(enabled);
		buttonBackslashNonUS.setEnabled(enabled);
		
		if (displayExtraMedia) {
			USBRemoteUtils.manageButtonState(buttonExtraMedia1, enabled);
			USBRemoteUtils.manageButtonState(buttonExtraMedia2, enabled);
			USBRemoteUtils.manageButtonState(buttonExtraMedia3, enabled);
			USBRemoteUtils.manageButtonState(buttonExtraMedia4, enabled);
			USBRemoteUtils.manageButtonState(buttonExtraMedia5, enabled);
			USBRemoteUtils.manageButtonState(buttonExtraMedia6, enabled);
			USBRemoteUtils.manageButtonState(buttonExtraMedia7, enabled);
		}
		if (displayExtraLock) {
			buttonExtraLockPrintScreen.setEnabled(enabled);
			buttonExtraLockPause.setEnabled(enabled);
			buttonExtraLockNum.setEnabled(enabled);
			buttonExtraLockCaps.setEnabled(enabled);
			buttonExtraLockScroll.setEnabled(enabled);
		}
		if (displayExtraFn) {
			buttonExtraFnF1.setEnabled(enabled);
			buttonExtraFnF2.setEnabled(enabled);
			buttonExtraFnF3.setEnabled(enabled);
			buttonExtraFnF4.setEnabled(enabled);
			buttonExtraFnF5.setEnabled(enabled);
			buttonExtraFnF6.setEnabled(enabled);
			buttonExtraFnF7.setEnabled(enabled);
			buttonExtraFnF8.setEnabled(enabled);
			buttonExtraFnF9.setEnabled(enabled);
			buttonExtraFnF10.setEnabled(enabled);
			buttonExtraFnF11.setEnabled(enabled);
			buttonExtraFnF12.setEnabled(enabled);
		}
		if (displayExtraNav) {
			buttonExtraNavEsc.setEnabled(enabled);
			buttonExtraNavTab.setEnabled(enabled);
			buttonExtraNavIns.setEnabled(enabled);
			buttonExtraNavDel.setEnabled(enabled);
			buttonExtraNavHome.setEnabled(enabled);
			buttonExtraNavEnd.setEnabled(enabled);
			buttonExtraNavPageUp.setEnabled(enabled);
			buttonExtraNavPageDown.setEnabled(enabled);
		}
		if (displayExtraPun) {
			buttonExtraPunGrave.setEnabled(enabled);
			buttonExtraPunMinus.setEnabled(enabled);
			buttonExtraPunEquals.setEnabled(enabled);
			buttonExtraPunLeftBracket.setEnabled(enabled);
			buttonExtraPunRightBracket.setEnabled(enabled);
			buttonExtraPunSemicolon.setEnabled(enabled);
			buttonExtraPunApostrophe.setEnabled(enabled);
			buttonExtraPunSlash.setEnabled(enabled);
			buttonExtraPunBackslash.setEnabled(enabled);
		}
		if (displayExtraNum) {
			buttonExtraNum1.setEnabled(enabled);
			buttonExtraNum2.setEnabled(enabled);
			buttonExtraNum3.setEnabled(enabled);
			buttonExtraNum4.setEnabled(enabled);
			buttonExtraNum5.setEnabled(enabled);
			buttonExtraNum6.setEnabled(enabled);
			buttonExtraNum7.setEnabled(enabled);
			buttonExtraNum8.setEnabled(enabled);
			buttonExtraNum9.setEnabled(enabled);
			buttonExtraNum0.setEnabled(enabled);
		}
	}
	
	/**
	 * In press-and-hold mode, clicks are ignored because buttonTouch has already sent the down and
	 * up reports for the press.
	 */
	private class KeyOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (!realKeyboard) {
				buttonClick(v, false);
			}
		}
	}

	/**
	 * Returning true consumes the long press, so Android delivers no click on release and no extra
	 * press-and-release is sent. Returning false, in press-and-hold mode or when long clicks are
	 * disabled, lets the normal click follow.
	 */
	private class KeyOnLongClickListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			boolean handled = false;
			if (!realKeyboard) {
				if (allowLongClick) {
					buttonClick(v, true);
					handled = true; 
				}
			}
			return handled;
		}
	}
	
	/**
	 * Runs for every key in both modes. Returning false leaves the event to the button, which
	 * keeps its pressed state (read by buttonClick through isPressed) and keeps click and
	 * long-click detection working.
	 */
	private class KeyOnTouchListener implements OnTouchListener {
		@SuppressLint("ClickableViewAccessibility") @Override
		public boolean onTouch(View v, MotionEvent event) {
			buttonTouch(v, event);
			return false;
		}
	}
	
	/**
	 * Each media button sends one fixed consumer usage through RaldeFenConsumer and records the
	 * same value in MacroRecorder. This happens on click in either press mode, and a view that
	 * matches no media button does nothing.
	 */
	private class MediaKeyOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			//HID consumer usage codes
			if (v.equals(buttonExtraMedia1)) {
				RaldeFenConsumer.consumerAction(182);
				MacroRecorder.consumerAction(182);
			} else if (v.equals(buttonExtraMedia2)) {
				RaldeFenConsumer.consumerAction(205);
				MacroRecorder.consumerAction(205);
			} else if (v.equals(buttonExtraMedia3)) {
				RaldeFenConsumer.consumerAction(181);
				MacroRecorder.consumerAction(181);
			} else if (v.equals(buttonExtraMedia4)) {
				RaldeFenConsumer.consumerAction(183);
				MacroRecorder.consumerAction(183);
			} else if (v.equals(buttonExtraMedia5)) {
				RaldeFenConsumer.consumerAction(234);
				MacroRecorder.consumerAction(234);
			} else if (v.equals(buttonExtraMedia6)) {
				RaldeFenConsumer.consumerAction(226);
				MacroRecorder.consumerAction(226);
			} else if (v.equals(buttonExtraMedia7)) {
				RaldeFenConsumer.consumerAction(233);
				MacroRecorder.consumerAction(233);
			}
		}
	}

}
