/*
 * A dialog fragment with an editable tweet text and a live remaining-character counter.
 * newInstance stores the title and initial text in the fragment arguments. onCreateDialog builds
 * the view and attaches whichever OK and Cancel listeners are set at that moment, so the setters
 * must run before the dialog is shown, as showTweetDialog does. getTweet reads the editor's
 * current text, typically from inside the OK listener.
 */
package com.torsavia.hijikatakun.Coma4s;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torsavia.hijikatakun.R;

public class TweetDialog extends DialogFragment {

	private DialogInterface.OnClickListener okClickListener = null;
	private DialogInterface.OnClickListener cancelClickListener = null;

	EditText editText;
	TextView count;
	View content;

	/**
	 * The values are kept in the arguments Bundle, so onCreateDialog can read them again if the
	 * fragment is recreated.
	 */
	public static TweetDialog newInstance(String title, String message) {

		TweetDialog dialog = new TweetDialog();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("post", message);
		dialog.setArguments(args);

		return (dialog);
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String title = getArguments().getString("title");

		String defaultPost = getArguments().getString("post");

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		content = inflater.inflate(R.layout.tweet_dialog, null);
 		 editText = (EditText) content.findViewById(R.id.editor);
		 editText.setText(defaultPost);

		   // This local variable shadows the count field, which stays unassigned; the watcher
		   // therefore looks the view up again through content.
		   TextView count = (TextView) content.findViewById(R.id.count);
		// The count is 140 minus String.length(): the default " | #ヒジカタ君" has 9 chars, leaving
		// 131.
		int cnt = 140 - defaultPost.length();
		count.setText(Integer.toString(cnt));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		editText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 文字数をセット
				TextView count2 = (TextView) content.findViewById(R.id.count);
				int cnt = 140 - s.length();
				count2.setText(Integer.toString(cnt));

				int color;
				// Below zero the counter turns red, but nothing disables the OK button.
				if (cnt < 0) {
					color = Color.RED;
				} else {
					color = Color.GRAY;
				}
				count2.setTextColor(color);

			}
		});

		// The listeners are read now, so calling a setter after the dialog exists does not affect
		// its buttons.
		builder.setTitle(title).setView(content)
				.setPositiveButton("ツイート！", okClickListener)
				.setNegativeButton("キャンセル", cancelClickListener);

		return builder.create();
	}

	public void setOnOkClickListener(DialogInterface.OnClickListener okClickListener) {
		this.okClickListener = okClickListener;
	}

	public void setOnCancelClickListener(DialogInterface.OnClickListener cancelClickListener) {
		this.cancelClickListener = cancelClickListener;
	}

	public void setEditText(EditText editText) {
		this.editText = editText;
	}

	public String getTweet() {
		String tweet = editText.getText().toString();

		return tweet;
	}
}
