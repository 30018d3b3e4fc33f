/*
 * Lets the user type or pick an email address, with completions from the shared contact list, and
 * returns it to the caller as the "Email" extra with RESULT_OK when OK is pressed. The keyboard's
 * Done action only closes the keyboard and the suggestions; it does not return a result.
 */
package com.prisalor.myroom.pro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class ShareActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {

	ArrayList<String> emails;
	AutoCompleteTextView textView;

	ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		emails = MyApplication.myContactList;
		
		setContentView(R.layout.share_activity);
		textView = (AutoCompleteTextView) findViewById(R.id.txtEmail);
		textView.setOnEditorActionListener(this);

		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setOnClickListener(this);

		// The contact list is copied into an array once, so entries added to it later do not
		// appear as suggestions on this screen.
		int nSize = emails.size();
		String stringsArr[] = new String[nSize];
		for (int i=0; i < nSize; i++) {
			stringsArr[i] = emails.get(i);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, stringsArr);
		textView.setAdapter(adapter);
		
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			Done();
			break;
		}
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		// Only the Done action is consumed; any other action returns false so default handling
		// runs. The drop-down height stays zero afterwards, so suggestions no longer show.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
			textView.setDropDownHeight(0);
			String text =  textView.getText().toString();
			textView.setText(text);
			result = true;
		}
		return (result);
	}

	private void Done() {
		// The text is returned exactly as typed, and an empty string is accepted.
		String email = textView.getText().toString();
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("Email", email);
		setResult(RESULT_OK,returnIntent);     
		finish();
	}
}
