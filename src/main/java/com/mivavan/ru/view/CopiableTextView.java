/*
 * A text view that copies its current text to the clipboard as plain text when tapped, then shows
 * a short "copied" toast. The listener is set once in the constructor, so a later
 * setOnClickListener call replaces the copy behaviour.
 */
package com.mivavan.ru.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.belrolia.pro.R;

public class CopiableTextView extends AppCompatTextView {

	public CopiableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	private void init(final Context context) {
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CharSequence data = getText();
				if(!TextUtils.isEmpty(data)) {					
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);						
					ClipData clip = ClipData.newPlainText("text", data);
					clipboard.setPrimaryClip(clip);
				}
				// Shown on every tap, even when the text was empty and nothing was copied.
				Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show();
			}
		});
	}

	
}
