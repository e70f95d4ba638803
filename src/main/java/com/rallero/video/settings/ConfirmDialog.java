package com.rallero.video.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rallero.video.R;

/**
 * A dialog with a title, a message, an optional check box and two buttons. The views exist from
 * the constructor on, so the texts and listeners can be set before or after the dialog shows.
 */
public class ConfirmDialog extends Dialog {
	private TextView title;
	private TextView message;
	private CheckBox checkBox;
	private TextView okButton;
	private TextView cancelButton;

	public ConfirmDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alertdialog);
		title = (TextView) findViewById(R.id.tv_title);
		message = (TextView) findViewById(R.id.tv_message);
		checkBox = (CheckBox) findViewById(R.id.cb_confirm);
		okButton = (TextView) findViewById(R.id.btn_ok);
		cancelButton = (TextView) findViewById(R.id.btn_cancel);
		findViewById(R.id.liner_message).setVisibility(View.VISIBLE);
	}

	public void setTitleText(String text) {
		title.setText(text);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setMessageText(String text) {
		setMessage(text);
	}

	/** Shows the check box with this label, unchecked. */
	public void setCheckboxText(String text) {
		checkBox.setText(text);
		findViewById(R.id.liner_check).setVisibility(View.VISIBLE);
	}

	public boolean isChecked() {
		return findViewById(R.id.liner_check).getVisibility() == View.VISIBLE && checkBox.isChecked();
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		okButton.setText(text);
		okButton.setOnClickListener(listener);
	}

	public void setOkButton(String text, View.OnClickListener listener) {
		setPositiveButton(text, listener);
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		cancelButton.setText(text);
		cancelButton.setOnClickListener(listener);
	}

	public void setCancelButton(String text, View.OnClickListener listener) {
		setNegativeButton(text, listener);
	}

	public void showDialog() {
		show();
	}
}
