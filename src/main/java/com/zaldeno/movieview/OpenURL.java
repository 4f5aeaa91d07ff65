/*
 * Activity whose Open button sends the trimmed text of the url field, parsed as a Uri, to
 * MovieView with ACTION_VIEW and then closes itself.
 */
package com.zaldeno.movieview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bolero.movieviewtv.R;

/**
 * Opens an address typed by the user in the player.
 */
public class OpenURL extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.open_url);
		setContentView(R.layout.openurl);
		final EditText url = (EditText) findViewById(R.id.url);
		findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String address = url.getText().toString().trim();
				// After the trim, an address of only spaces is empty too, so it gets the toast and
				// the screen stays open.
				if (address.length() == 0) {
					Toast.makeText(OpenURL.this, R.string.open_url_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address), OpenURL.this, MovieView.class));
				finish();
			}
		});
	}
}
