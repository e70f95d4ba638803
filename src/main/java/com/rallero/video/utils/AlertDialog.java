/*
 * Builds the dialog from one layout and caches its title and three text fields in the constructor;
 * callers then configure it through the setters and show it. A caller chooses between the
 * single-field form and the new-plus-confirm form by which hint setters it calls. Each button
 * takes its label and click listener from the caller. Nothing in this class dismisses the dialog
 * on a click, so closing it and reading the getters is left to that listener.
 */
package com.rallero.video.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rallero.video.R;

/**
 * The password dialog (R.layout.alertdialog): either one password field, or a new password and its
 * confirmation. A field row shows once its hint is set.
 */
public class AlertDialog extends Dialog {
	private TextView titleView;
	private EditText etPassword;
	private EditText etNewPassword;
	private EditText etConfirmPassword;

	public AlertDialog(Context context) {
		super(context);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// window features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertdialog);
		// The layout is already inflated at this point, so these lookups succeed and are done only
		// once.
		titleView = (TextView) findViewById(R.id.tv_title);
		etPassword = (EditText) findViewById(R.id.et_password);
		etNewPassword = (EditText) findViewById(R.id.et_new_password);
		etConfirmPassword = (EditText) findViewById(R.id.et_confirm_password);
	}

	/**
	 * Passing false means the back key and outside touches no longer cancel the dialog, so only a
	 * button listener can close it.
	 */
	public void setEnableCancel(boolean enable) {
		setCancelable(enable);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setPasswordHint(String hint) {
		etPassword.setHint(hint);
		findViewById(R.id.liner_password).setVisibility(View.VISIBLE);
	}

	public void setNewPasswordHint(String hint) {
		etNewPassword.setHint(hint);
		findViewById(R.id.liner_new).setVisibility(View.VISIBLE);
	}

	public void setConfirmPasswordHint(String hint) {
		etConfirmPassword.setHint(hint);
		findViewById(R.id.liner_confirm).setVisibility(View.VISIBLE);
	}

	/** Left and right margins of the password field, in pixels. */
	public void setEtPasswordMargin(int left, int right) {
		// The cast assumes the field's parent gives it margin-capable params. Calling
		// setLayoutParams again is what triggers a relayout; changing lp alone would not redraw
		// the field.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) etPassword.getLayoutParams();
		lp.leftMargin = left;
		lp.rightMargin = right;
		etPassword.setLayoutParams(lp);
	}

	/**
	 * The button is looked up on every call rather than cached. Calling this again replaces both
	 * the label and the listener.
	 */
	public void setPositiveButton(String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.btn_ok);
		button.setText(text);
		button.setOnClickListener(listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		Button button = (Button) findViewById(R.id.btn_cancel);
		button.setText(text);
		button.setOnClickListener(listener);
	}

	/**
	 * Each getter returns the field's current text, which is an empty string when nothing was
	 * typed. Comparing the new and confirm values is left to the caller.
	 */
	public String getPassword() {
		return etPassword.getText().toString();
	}

	public String getNewPassword() {
		return etNewPassword.getText().toString();
	}

	public String getConfirmPassword() {
		return etConfirmPassword.getText().toString();
	}
}
