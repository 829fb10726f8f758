/*
 * Shows the details of one notice or license. The title and date come from intent extras, and the
 * body text is chosen by matching the title against the same string resources the
 * SettingsInfoActivity adapters list. A title that matches none leaves the body as the layout sets
 * it. The privacy-update notice also reveals two links that reopen SettingsInfoActivity on its
 * terms and privacy screens.
 */
package com.fensavio.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.fensavio.utils.Utils;

public class SettingsNoticeDetailActivity extends MainFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setScreenForGA(getApplication(), "SettingsNoticeDetailActivity");

		Intent intent = getIntent();
		String settingNoticeTitle = intent.getStringExtra("titleName");
		// License rows don't send this extra, so it is null for them; their branch below hides the
		// date view.
		String settingNoticeDate = intent.getStringExtra("titleDate");

		setContentView(R.layout.settings_notice_detail_activity);
		initViews();
		topRightText.setVisibility(View.INVISIBLE);

		TextView textViewSettingsNoticeTitle = (TextView) findViewById(R.id.textview_notice_title);
		textViewSettingsNoticeTitle.setText(settingNoticeTitle);

		TextView textViewSettingsNoticeDate = (TextView) findViewById(R.id.textview_notice_date);
		textViewSettingsNoticeDate.setText(settingNoticeDate);

		TextView textViewNoticeDetail = (TextView) findViewById(R.id.textview_notice_detail);
		// Matching uses exact string equality, so the title has to come from the same locale's
		// resources as the list that sent it.
		if(getString(R.string.setting_notice_christmas_event).equals(settingNoticeTitle)){
			textViewNoticeDetail.setText(getString(R.string.christmas_event_description));
		}else if(getString(R.string.notice_holiday).equals(settingNoticeTitle)){
			textViewNoticeDetail.setText(getString(R.string.notice_holiday_description));
		}else if(getString(R.string.setting_notice_share_adpat).equals(settingNoticeTitle)){
			textViewNoticeDetail.setText(getString(R.string.share_description));
		}else if(getString(R.string.midi_driver).equals(settingNoticeTitle)
				|| getString(R.string.sonivox).equals(settingNoticeTitle)){
			textViewNoticeDetail.setText(getString(R.string.apache_licenses_description));
			textViewNoticeDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			textViewSettingsNoticeDate.setVisibility(View.GONE);
		}else if(getString(R.string.new_update_14).equals(settingNoticeTitle)){
			textViewNoticeDetail.setText(getString(R.string.new_update_14_descript));
		}else if(getString(R.string.important_sep_up_notice_title).equals(settingNoticeTitle)){
			textViewNoticeDetail.setText(getString(R.string.important_sep_up_notice_context));
		}else if(getString(R.string.important_sep_update_privacy_title).equals(settingNoticeTitle)){
			textViewNoticeDetail.setText(getString(R.string.important_sep_update_privacy_context_1));
			
			TextView textViewNoticeDetailPrivacy = (TextView) findViewById(R.id.textview_notice_detail_privacy);
			textViewNoticeDetailPrivacy.setVisibility(View.VISIBLE);
			textViewNoticeDetailPrivacy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reopens SettingsInfoActivity at position 3, its privacy screen; the empty
					// titleName is read there but not used.
					Utils.startActivityInAnimation(SettingsNoticeDetailActivity.this
							, SettingsInfoActivity.class
							, "titlePosition", 3, "titleName", "");
				}
			});
			
			TextView textViewNoticeDetailTerms = (TextView) findViewById(R.id.textview_notice_detail_terms);
			textViewNoticeDetailTerms.setVisibility(View.VISIBLE);
			textViewNoticeDetailTerms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Position 2 opens the terms screen.
					Utils.startActivityInAnimation(SettingsNoticeDetailActivity.this
							, SettingsInfoActivity.class
							, "titlePosition", 2, "titleName", "");
				}
			});
			
			findViewById(R.id.textview_notice_detail_2).setVisibility(View.VISIBLE);
		}
	}
}
