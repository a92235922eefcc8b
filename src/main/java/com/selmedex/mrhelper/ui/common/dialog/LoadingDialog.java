/*
 * Shows a modal wait box whose circle icon spins while the dialog is on screen, with an optional
 * message. The spin starts in onStart and is cleared in onStop and dismiss. mCancelable mirrors
 * the base class flag so onBackPressed can decide whether Back closes the dialog and notifies the
 * optional OnCancelListener.
 */
package com.selmedex.mrhelper.ui.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.selmedex.mrhelper.R;

/**
 *  等待框
 */
public class LoadingDialog extends Dialog {
    public interface OnCancelListener {
        void onDialogCancel();
    }

    /**
     * Defaults to true, so Back closes the dialog unless setCancelable(false) is called.
     */
    private boolean mCancelable = true;
    private View mIconCircle;
    private TextView mTxtMsg;
    private String mMessage;
    private OnCancelListener mOnCancelListener;

    public LoadingDialog(Context context) {
        super(context, R.style.myDialog);
    }
    
    public LoadingDialog(Context context, OnCancelListener onCancelListener) {
        super(context, R.style.myDialog);
        mOnCancelListener = onCancelListener;
    }

    @Override
    public void setCancelable(boolean val) {
        super.setCancelable(val);
        mCancelable = val;
    }
    
    public void setMessage(String message) {
        // Copied into the text view only in onStart, so a message set while the dialog is already
        // showing appears the next time it is shown.
        mMessage = message;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // One full turn around the icon's centre every 1500 ms, repeated without end at constant
        // speed.
        RotateAnimation anim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f); 
        anim.setDuration(1500);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        mIconCircle.startAnimation(anim);
        if(mMessage != null) {
            mTxtMsg.setText(mMessage);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        mIconCircle.clearAnimation();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // When cancelable, the listener hears about the cancel before the dialog is dismissed;
        // when not, Back triggers nothing here.
        if(mCancelable) {
            if(mOnCancelListener != null) {
                mOnCancelListener.onDialogCancel();
            }
            dismiss();
        }
    }
    @Override
    public void dismiss() {
    	super.dismiss();
    	// Stops the spin at once rather than waiting for onStop.
    	mIconCircle.clearAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pub_loading_dialog);
        // Goes through the override above, which sets the base class's flag too.
        setCancelable(mCancelable);
        // Touches outside never close it, even when cancelable; only Back can.
        setCanceledOnTouchOutside(false);
        mIconCircle = findViewById(R.id.iconCircle);
        mTxtMsg = (TextView)findViewById(R.id.txt_msg);
    }
}
