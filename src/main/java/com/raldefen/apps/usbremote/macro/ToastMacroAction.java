package com.raldefen.apps.usbremote.macro;

import android.content.Intent;

import com.raldefen.api.layout.KeyboardLayout;

/**
 * Macro step that shows a text message by broadcasting to MacroBroadcastReceiver through
 * MacroExec's context. The text is written after the tag exactly as stored.
 */
public class ToastMacroAction extends MacroAction {
	private static final long serialVersionUID = 0L;
    
    private String mText;
    
    public ToastMacroAction(String text) {
    	mType = TOAST;
    	mText = text;
    }
    
    public String getText() {
		return mText;
	}
    
    public void setText(String text) {
		mText = text;
	}
	
    @Override
	public boolean canRunPreviewExecution() {
		return true;
	}

    @Override
    public void execute(KeyboardLayout layout, int typingSpeed) {
		//message is shown by MacroBroadcastReceiver
		Intent intent = new Intent(MacroExec.mCtx, MacroBroadcastReceiver.class);
		// The "type" extra distinguishes message kinds for the receiver. Vibrate sends 3 on the
		// same action.
		intent.putExtra("type", 1);
		intent.putExtra("text", mText);
		intent.setAction("com.raldefen.apps.usbremote.macro.MacroExec.NOTIFY");
		// MacroExec.mCtx must already be set before this step runs.
		MacroExec.mCtx.sendBroadcast(intent);
    }
    
    @Override
    public String toString() {
        return "Show message: " + mText;
    }
    
    @Override
    public String getContent() {
        return "<toast>" + mText;
    }

	@Override
	public boolean hasEditableParameters() {
		return true;
	}        
}
