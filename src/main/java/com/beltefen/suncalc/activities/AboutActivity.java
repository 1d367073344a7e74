/*
 * Shows the about screen with a fixed title and two buttons. The upgrade button is hidden when the
 * running build is already the pro version; otherwise it calls the shared helper that gets the pro
 * version. The other button opens a market search for the publisher's other apps.
 */
package com.beltefen.suncalc.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beltefen.suncalc.R;

public class AboutActivity extends Gui {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui(R.layout.act_about);
	}

	@Override
	public void initGui(int content_id) {
		super.initGui(content_id);

		((TextView)findViewById(R.id.act_about_title)).setText("Prayer Time Calculator");

		
		Button pro=(Button)findViewById(R.id.act_about_probut);
		if (isProVersion()) pro.setVisibility(View.GONE);
		else
		pro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutActivity.getProVersionFromTheMarket(AboutActivity.this);
			}
		});

		Button but=(Button)findViewById(R.id.act_about_moreapps);
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoMarket();

			}
		});

	}


	public void gotoMarket() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"Sample Publisher\""));
		// The market screen is cleared from this task when the task is reset, so relaunching the
		// app returns to the app rather than the store.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		startActivity(i);
	}

}
