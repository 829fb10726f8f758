/*
 * Shows one of five settings info screens, chosen by the "titlePosition" int extra: 0 a notice
 * list, 1 a version check, 2 terms text, 3 privacy text and 4 an open-source license list.
 * onCreate first picks a layout for that screen, then calls initViews, then fills the views in a
 * second switch on the same value. Both list screens use inner adapters, and a tap opens
 * SettingsNoticeDetailActivity with the tapped title. The version screen reads the installed
 * versionName and hands it to LoadTaskForCurrentUpdateVersion, which fetches the store version off
 * the UI thread and compares the two part by part. The typeface field is loaded in onCreate before
 * any adapter is attached, and every row's getView reads it.
 */
package com.fensavio.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensavio.utils.MarketVersionChecker;
import com.fensavio.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class SettingsInfoActivity extends MainFragmentActivity {
	/**
	 * Shared by both adapters' getView; it is assigned in onCreate before either adapter is
	 * created, so rows always get a loaded font.
	 */
	private Typeface typeface;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setScreenForGA(getApplication(), "SettingsInfoActivity");

		Intent intent = getIntent();
		// Defaults to 0, so an intent without this extra shows the notice list.
		int settingsInfoOrder = intent.getIntExtra("titlePosition", 0);
		intent.getStringExtra("titleName");

		typeface = Typeface.createFromAsset(getAssets(), "fonts/NotoSans-Regular.ttf");

		// Positions 0 and 4 both use the list layout holding listview_setting, and positions 1 to
		// 3 share the text layout; any other value sets no layout here.
		switch (settingsInfoOrder) {
		case 0:  // notice
		case 4:
			setContentView(R.layout.settings_notice_info_activity);
			break;
		case 1:
		case 2:
		case 3:
			setContentView(R.layout.settings_info_activity);
			break;
		default:
			break;
		}

		// Runs after setContentView, so the layout chosen above is already in place when
		// topRightText is hidden on the next line.
		initViews();
		topRightText.setVisibility(View.GONE);
		
		// check language setting
		Locale systemLocale = getResources().getConfiguration().locale;
		// Only the language code is compared below, so "ko" matches Korean in every region.
		String strLanguage = systemLocale.getLanguage();

		switch (settingsInfoOrder) {
		case 0:  // notice
			final SettingNoticeListViewAdapter settingNoticeListViewAdapter = new SettingNoticeListViewAdapter();
			ListView listViewNotice = (ListView) findViewById(R.id.listview_setting);
			listViewNotice.setAdapter(settingNoticeListViewAdapter);

			listViewNotice.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

					// The notice adapter's getItem returns a two-element array: index 0 is the
					// title and index 1 is the date.
					final String[] clickedStrs = (String[])settingNoticeListViewAdapter.getItem(position);
					Intent intentNoticeDetail = new Intent(SettingsInfoActivity.this, SettingsNoticeDetailActivity.class);
					// The detail screen picks its body text by matching titleName; noticeOrder
					// only carries the row position.
					intentNoticeDetail.putExtra("noticeOrder", position);
					intentNoticeDetail.putExtra("titleName", clickedStrs[0]);
					intentNoticeDetail.putExtra("titleDate", clickedStrs[1]);
					startActivity(intentNoticeDetail);
				}
			});
			break;

		case 1:  // update
			TextView textViewDescription = (TextView) findViewById(R.id.textview_settings_info_description);
			TextView textViewStoreVersionDescription = (TextView) findViewById(R.id.textview_settings_store_version_description);

			TextView textViewCurrentVersionName = (TextView) findViewById(R.id.textview_current_version_name);
			TextView textViewLatestVersionName = (TextView) findViewById(R.id.textview_latest_version_name);
			TextView textviewUpdateStoreDownloadLink = (TextView) findViewById(R.id.textview_settings_update_store);

			// If the app's own package lookup throws, the trace is printed, no version text is set
			// and the task never starts.
			try {
				String versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				// Keeps only the text before the first space of versionName, so a name such as
				// "1.4.2 beta" becomes "1.4.2". A versionName with no space is kept whole.
				if (versionInfo.indexOf(" ") >= 0) {
					versionInfo = versionInfo.substring(0, versionInfo.indexOf(" "));
				}
				
				String currentVersionStr = getString(R.string.current_version);
				textViewDescription.setText(currentVersionStr);
				textViewCurrentVersionName.setText(versionInfo);
				textViewCurrentVersionName.setVisibility(View.VISIBLE);
				
				// The task keeps the three views and updates them in onPostExecute, which runs on
				// the UI thread after the store lookup finishes.
				LoadTaskForCurrentUpdateVersion loadTask = new LoadTaskForCurrentUpdateVersion(
						versionInfo, textViewStoreVersionDescription, 
						textviewUpdateStoreDownloadLink, textViewLatestVersionName);
				loadTask.execute();
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}	

			break;

		case 2:  // policy 
			textViewDescription = (TextView) findViewById(R.id.textview_settings_info_description);
			
			String policyDescription = getString(R.string.policy_description);
			// In Korean the full text is read from the "terms" asset; other languages, or a failed
			// read, use the policy_description string instead.
			if("ko".equals(strLanguage)){
				try 
				{
					StringBuilder buf = new StringBuilder(); 
					InputStream termsIs=getAssets().open("terms");

					BufferedReader in = new BufferedReader(new InputStreamReader(termsIs)); 
					String str; 

					while ((str = in.readLine()) != null) { 
						// readLine strips line endings, so each line is rejoined with CRLF, and
						// the last line gets one too.
						buf.append(str + "\r\n"); 
					} 

					textViewDescription.setText(buf.toString());

					in.close(); 
				} 
				catch (IOException e) 
				{ 
					e.printStackTrace(); 
					textViewDescription.setText(policyDescription);
				} 
			}else{
				textViewDescription.setText(policyDescription);
			}
			
			break;
		case 3:  // privacy policy
			textViewDescription = (TextView) findViewById(R.id.textview_settings_info_description);
			String policyDescription2 = getString(R.string.privacy_policy_description);
			
			// Same scheme as the terms screen, but it reads the "privacy" asset and falls back to
			// privacy_policy_description.
			if("ko".equals(strLanguage)){
				try 
				{
					StringBuilder buf = new StringBuilder(); 
					InputStream termsIs=getAssets().open("privacy");

					BufferedReader in = new BufferedReader(new InputStreamReader(termsIs)); 
					String str; 
					while ((str = in.readLine()) != null) { 
						buf.append(str + "\r\n"); 
					} 

					textViewDescription.setText(buf.toString());
					in.close(); 
				} 
				catch (IOException e) 
				{ 
					e.printStackTrace(); 
					textViewDescription.setText(policyDescription2);
				} 
			}
			else{
				textViewDescription.setText(policyDescription2);
			}

			break;
		case 4: // open source license
			final SettingOpenSourceLicensesListViewAdapter openSourceLicensesListViewAdapter = 
					new SettingOpenSourceLicensesListViewAdapter();
			ListView listViewOpenSource = (ListView) findViewById(R.id.listview_setting);
			listViewOpenSource.setAdapter(openSourceLicensesListViewAdapter);

			listViewOpenSource.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// This adapter's getItem returns a plain title string, so no titleDate extra
					// is sent; the detail screen hides its date view for these titles.
					final String clickedStrs = (String)openSourceLicensesListViewAdapter.getItem(position);
					Intent intentNoticeDetail = new Intent(SettingsInfoActivity.this, SettingsNoticeDetailActivity.class);
					intentNoticeDetail.putExtra("noticeOrder", position);
					intentNoticeDetail.putExtra("titleName", clickedStrs);
					startActivity(intentNoticeDetail);
				}
			});
		// Case 4 falls into default, which does nothing.
		default:
			break;
		}
	}

	/**
	 * Lists notice titles and dates from two arrays that must stay index-aligned; getCount uses
	 * the title array's length, and getItem and getView read both arrays at the same position.
	 */
	class SettingNoticeListViewAdapter extends BaseAdapter {
		/**
		 * Field initializers run before the constructor body, so this Korean list is built first
		 * and then replaced for any other language.
		 */
		private String[] settingsNoticeTextList = {
				getString(R.string.important_sep_up_notice_title),
				getString(R.string.important_sep_update_privacy_title),
				getString(R.string.new_update_14),
				getString(R.string.setting_notice_christmas_event),
				getString(R.string.notice_holiday),
				getString(R.string.setting_notice_share_adpat),
		};
		
		private String[] settingsNoticeDateList = {
				"2017-08-29",
				"2017-08-29",
				"2017-03-04",
				"2016-12-22",
				"2016-12-23",
				"2016-12-22",
		};
		
		/**
		 * Pixel sizes are scaled once per adapter through the activity's getRateFromPx and
		 * getResizedByDisplayStandardValue against STANDARD_DISPLAY_WIDTH, then reused for every
		 * row.
		 */
		private int rightMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 115));
		private int topBottomMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 55));
		private int privateInfoWidht = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 65));
		private float textSize = getTextViewSize(4.513f);
		private float textDateSize = getTextViewSize(2.513f);

		// check language setting
		Locale systemLocale = getResources().getConfiguration().locale;
		String strLanguage = systemLocale.getLanguage();

		public SettingNoticeListViewAdapter() {
			if("ko".equals(strLanguage)){
				// nothing
			}else{
				// Outside Korean, the list drops the privacy-update and Christmas titles and keeps
				// the other four in the same order, with their matching dates below.
				settingsNoticeTextList = new String[]{
						getString(R.string.important_sep_up_notice_title),
						getString(R.string.new_update_14),
						getString(R.string.notice_holiday),
						getString(R.string.setting_notice_share_adpat),
				};
				
				settingsNoticeDateList = new String[] {
						"2017-08-29",
						"2017-03-04",
						"2016-12-23",
						"2016-12-22",
				};
			}
		}

		@Override
		public int getCount() {
			return (settingsNoticeTextList != null? settingsNoticeTextList.length : 0);
		}

		@Override
		public long getItemId(int position) {        
			return position;
		}

		@Override
		public Object getItem(int position) {
			// A new {title, date} pair is built on each call; the click listener in onCreate reads
			// it by index.
			String[] titleName = new String[]{settingsNoticeTextList[position], settingsNoticeDateList[position]};
			return titleName;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; title, date, padding and icon layout are set again
			// below for every position.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.settings_notice_listview_item, parent, false);
			}
			final String titleText = settingsNoticeTextList[position];
			TextView textViewSettingsSubText = (TextView) convertView.findViewById(R.id.textview_notice_title);
			textViewSettingsSubText.setTypeface(typeface);
			textViewSettingsSubText.setText(titleText);
			textViewSettingsSubText.setPadding(rightMargin, 0, 0, 0);
			textViewSettingsSubText.setTextSize(TypedValue.COMPLEX_UNIT_PX , textSize);
			
			boolean isAddBadgeView = false;
			// In Korean, rows 0 and 1 are the two important titles and both get a badge; in the
			// shorter list, row 0 is still important_sep_up_notice_title and is the only row
			// badged.
			if("ko".equals(strLanguage)){
				if(position == 0 || position == 1){
					isAddBadgeView = true;
				}
			}else{
				if(position == 0){
					isAddBadgeView = true;
				}
			}
			
			if(isAddBadgeView){
				LinearLayout settingsLogoBadgeView = (LinearLayout) convertView.findViewById(R.id.logo_right_badge);
				// Clearing the container first means a recycled row that already held a badge ends
				// up with one badge, not two.
				settingsLogoBadgeView.removeAllViews();
				RedBadgeView redBadgeView = new RedBadgeView(SettingsInfoActivity.this);
				redBadgeView.setRadius(getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 10)));
				LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				redBadgeView.setLayoutParams(badgeParams);
				settingsLogoBadgeView.addView(redBadgeView);
			}

			final String titleDate = settingsNoticeDateList[position];
			TextView textViewNotcieDate = (TextView) convertView.findViewById(R.id.textview_notice_date);
			textViewNotcieDate.setTypeface(typeface);
			textViewNotcieDate.setText(titleDate);
			textViewNotcieDate.setTextSize(TypedValue.COMPLEX_UNIT_PX , textDateSize);
			textViewNotcieDate.setPadding(rightMargin, 0, 0, 0);
			
			// pravate information item
			ImageView privateInfo = (ImageView) convertView.findViewById(R.id.imageview_private_info);                
			// The icon is a square privateInfoWidht on each side, centred vertically at the right
			// edge, with the same rightMargin the text uses as left padding.
			RelativeLayout.LayoutParams privateInfoParams = new RelativeLayout.LayoutParams(
					privateInfoWidht, privateInfoWidht);
			privateInfoParams.addRule(RelativeLayout.CENTER_VERTICAL);
			privateInfoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			privateInfoParams.setMargins(0, topBottomMargin, rightMargin, topBottomMargin);
			privateInfo.setLayoutParams(privateInfoParams);

			return convertView;
		}
	}
	
	/**
	 * Shows a fixed list of two license titles, using the notice row layout with the date line
	 * hidden.
	 */
	class SettingOpenSourceLicensesListViewAdapter extends BaseAdapter {
		private String[] settingsLicensesTextList = {
				getString(R.string.midi_driver),
				getString(R.string.sonivox)
		};
		
		private int rightMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 115));
		private int topBottomMargin = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 55));
		private int privateInfoWidht = getResizedByDisplayStandardValue(STANDARD_DISPLAY_WIDTH, getRateFromPx(STANDARD_DISPLAY_WIDTH, 65));
		private float textSize = getTextViewSize(4.513f);

		@Override
		public int getCount() {
			return (settingsLicensesTextList != null? settingsLicensesTextList.length : 0);
		}

		@Override
		public long getItemId(int position) {        
			return position;
		}

		@Override
		public Object getItem(int position) {
			return settingsLicensesTextList[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.settings_notice_listview_item, parent, false);
			}
			final String titleText = settingsLicensesTextList[position];
			TextView textViewSettingsSubText = (TextView) convertView.findViewById(R.id.textview_notice_title);
			textViewSettingsSubText.setTypeface(typeface);
			textViewSettingsSubText.setText(titleText);
			// Unlike notice rows, the title also gets topBottomMargin as top padding.
			textViewSettingsSubText.setPadding(rightMargin, topBottomMargin, 0, 0);
			textViewSettingsSubText.setTextSize(TypedValue.COMPLEX_UNIT_PX , textSize);
			
			// hidden date view
			TextView textViewNotcieDate = (TextView) convertView.findViewById(R.id.textview_notice_date);
			// The row layout is shared with notices, so only the date view is hidden here and the
			// title stays.
			textViewNotcieDate.setVisibility(View.GONE);
			
			// pravate information item
			ImageView privateInfo = (ImageView) convertView.findViewById(R.id.imageview_private_info);                
			RelativeLayout.LayoutParams privateInfoParams = new RelativeLayout.LayoutParams(
					privateInfoWidht, privateInfoWidht);
			privateInfoParams.addRule(RelativeLayout.CENTER_VERTICAL);
			privateInfoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			privateInfoParams.setMargins(0, topBottomMargin, rightMargin, topBottomMargin);
			privateInfo.setLayoutParams(privateInfoParams);

			return convertView;
		}
	}
	
	/**
	 * onPreExecute shows a loading message, doInBackground stores the store version in
	 * latestUpdateVersion, and onPostExecute reads that field on the UI thread. This order is what
	 * makes the field visible to onPostExecute. The result chooses between an update link, an
	 * up-to-date message and a failure message.
	 */
	private class LoadTaskForCurrentUpdateVersion extends AsyncTask<Void, Void, Void> {
		private String currentAppVersion;
		private TextView infoTextivew;
		private TextView textviewUpdateStore;
		private TextView textviewLatestStoreVersionName;
		private String latestUpdateVersion;

		public LoadTaskForCurrentUpdateVersion(String currentAppVersion, TextView infoTextivew,
				TextView textviewUpdateStore, TextView textviewLatestStoreVersionName) {
			this.currentAppVersion = currentAppVersion;
			this.infoTextivew = infoTextivew;
			this.textviewUpdateStore = textviewUpdateStore;
			this.textviewLatestStoreVersionName = textviewLatestStoreVersionName;
		}

		@Override
		protected void onPreExecute() {
			infoTextivew.setVisibility(View.VISIBLE);
			infoTextivew.setText(getString(R.string.loading_latest_version));
		}

		@Override
		protected Void doInBackground(Void... params) {

			// checking & check latest updating market version
			MarketVersionChecker mChecker = new MarketVersionChecker();
			// MarketVersionChecker is called here in doInBackground, off the UI thread.
			String store_version = mChecker.getMarketVersion(
					getPackageName());
			Log.d("version_code", "market "+store_version);
			latestUpdateVersion = store_version;

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			String latestVersion = getString(R.string.latest_version);
			// Null, an empty string and the literal text "null" all count as no result; then only
			// the info line is hidden and the other views are left untouched.
			if("null".equals(latestUpdateVersion)
					|| "".equals(latestUpdateVersion)
					|| latestUpdateVersion == null){
				infoTextivew.setVisibility(View.GONE);
			}else{
				textviewLatestStoreVersionName.setVisibility(View.VISIBLE);
				textviewUpdateStore.setVisibility(View.VISIBLE);
				
				// check update
				int versionCheckValue = checkCurrentAppVersion(currentAppVersion, latestUpdateVersion);
				if(versionCheckValue == 0){
					textviewUpdateStore.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id="+getPackageName())));
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						}
					});
					
					textviewUpdateStore.setTextColor(getResources().getColor(R.color.setting_update_href));
					// The string is wrapped in a <u> tag and parsed with Html.fromHtml, so it
					// shows underlined like a link.
					textviewUpdateStore.setText(Html.fromHtml("<u>"+getString(R.string.update_version)+"</u>"));
					
				}else if(versionCheckValue == 1){
					textviewUpdateStore.setText(getString(R.string.current_latest_version));
				}else{ // version check failed
					textviewUpdateStore.setText(getString(R.string.version_check_failed));
				}
				
				infoTextivew.setText(latestVersion);
				textviewLatestStoreVersionName.setText(latestUpdateVersion);

			}
		}
		
		/**
		 * Splits both versions on dots and compares them as integers from left to right; the first
		 * part that differs decides. For example, "1.4.2" against "1.5.0": 1 equals 1, then 4 is
		 * less than 5, so it returns 0. "1.10" against "1.9": 10 is greater than 9, so it returns
		 * 1. A part that is not a number, or a store version with fewer parts than the current
		 * one, throws; the exception is caught and -1 is returned.
		 */
		private int checkCurrentAppVersion(String currentVersion, String appStoreVersion){
			int result = -1; // not check mode
			try{
				String[] currentVersions = currentVersion.split("\\.");
				String[] appStoreVersions = appStoreVersion.split("\\.");
				
				for(int index = 0; index < currentVersions.length; index++){
					int currentVersionValue = Integer.parseInt(currentVersions[index]);
					int appstoreVersionValue = Integer.parseInt(appStoreVersions[index]);
					
					if(currentVersionValue < appstoreVersionValue){
						return 0; // need to update
					}
					if(currentVersionValue > appstoreVersionValue){
						return 1; // newer than store version
					}
				}
				
				// Every compared part was equal.
				return 1; // latest version
			}
			catch(Exception e){
				
			}
			
			return result;
		}
	}
}
