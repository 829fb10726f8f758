/*
 * Builds the humming-recognition settings screen and keeps it in step with headset plugging. The
 * activity stores itself in a static field before super.onCreate. On each start it registers a
 * headset-plug receiver and puts a new settings fragment into the panel. The fragment adds
 * category headers and custom rows on top of an XML preference resource, reading and writing int
 * values in the private SharedPreferences file "dpi_1". Tapping a keyed row opens a detail
 * activity with a mode number. In metronome mode a Handler loop plays ticks while the sound flag,
 * the fragment and the headset state allow, and the receiver flips that switch through a shared
 * static reference.
 */
package com.fensavio.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavio.analysis.Status;
import com.fensavio.utils.Utils;

public class HummingSettingsActivity extends ActivitiesManagerActivity{

	/**
	 * Created in onCreate, registered in onStart and unregistered in onDestroy.
	 */
	private HeadsetConnectionReceiver headsetConnectionReceiver;
	 
	/**
	 * The static reference is set in the activity's onCreate, before super.onCreate restores a saved
	 * fragment. The fragment and its rows use it for resources, inflation and preferences, so it must
	 * be set before the fragment is created.
	 */
	static HummingSettingsActivity context;

	public static class HummingSettingsFragment extends PreferenceFragment{
		
		private static final String KEY_MIC_SENSITIVITY = "key_mic_sensitivity";
		private  final String KEY_NOISE_FILTER = "key_noise_filter";
		private final String KEY_SCALE = "key_scale";
		private final String KEY_QUANTIZATION = "key_quantazation";
		private final String KEY_COGNITION_LENGTH = "key_cognition_length";
		private final String KEY_TEMPO_MODE = "key_tempo_mode";
		private final String KEY_ASK_TEMPO_MODE = "key_ask_tempo_mode";
		private final String KEY_BPM = "key_bpm";
		private final String KEY_METRONOME_SOUND = "key_metronome_sound";
		
		private final String KEY_COUNT_IN = "key_count_in";
		
		/**
		 * Cleared in onDestroy, so the metronome Handler loop stops reposting on its next tick
		 * after the fragment is gone.
		 */
		private boolean isHummingSettingsMode = true;
		/**
		 * Created at most once per fragment instance, and only when the metronome category is
		 * shown; the sound switch also sends it a message to restart the tick loop.
		 */
		private Handler metronomeSoundHandler;
		
		/**
		 * Row height in pixels for description rows, scaled from 303 by the activity; the switch
		 * factories take their own height parameter, which shadows this field.
		 */
		private int prefHeight;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_activity_pref);
			// Needs the static activity reference to be set already, which the activity's onCreate
			// ensures by assigning it before super.onCreate.
			prefHeight = (int) context.getPxSizeByHeight(303);
			PreferenceScreen preferenceScreen = getPreferenceScreen();
		
			PreferenceCategory micPreferenceCategory = getPreferenceCategory(getString(R.string.mic_sensitivity_cg));
			
			
			preferenceScreen.addPreference(micPreferenceCategory);
			
			micPreferenceCategory
					.addPreference(getPreferenceWithDescAndRightIcon(
							getString(R.string.noise),
							getString(R.string.noise_filter_desc),
							null
							,KEY_NOISE_FILTER));
			
			// Checked when the stored r_mic_sens is 1, with a missing key counting as 0; toggling
			// writes 1 for on and 0 for off.
			micPreferenceCategory
			.addPreference(getPreferenceSwitch(
					getString(R.string.high_sensitivity_mic),
					getString(R.string.mic_sens_desc),
					(getDeviceProperties("r_mic_sens",0)==1?true:false),"r_mic_sens",1,0,(int) context.getPxSizeByHeight(366)));
			
			PreferenceCategory recognize_detail_Preference_Category = getPreferenceCategory(getString(R.string.recognition_detail_cg));
			preferenceScreen.addPreference(recognize_detail_Preference_Category);
			
			
			// The subtitle shows the current choice; with a default of 1, a missing r_diatonic
			// shows the chromatic string and a missing r_quantization the sixteenth-note string.
			recognize_detail_Preference_Category
			.addPreference(getPreferenceWithDescAndRightIcon(
					getString(R.string.recognition_scale),
					getString(R.string.recognition_scale_desc),
					getCurrentHummingQuantizeStateValue(1,"r_diatonic",R.string.chromatic,R.string.diatonic)
					,KEY_QUANTIZATION));
			
			recognize_detail_Preference_Category
			.addPreference(getPreferenceWithDescAndRightIcon(
					getString(R.string.cognition_length),
					getString(R.string.cognition_length_desc),
					getCurrentHummingQuantizeStateValue(1,"r_quantization",R.string.sixteenth_note,R.string.eighth_note)
					,KEY_COGNITION_LENGTH));
			
			
			PreferenceCategory recordPreferenceCategory = getPreferenceCategory(getString(R.string.record_mode_cg));
			preferenceScreen.addPreference(recordPreferenceCategory);
			
			recordPreferenceCategory
			.addPreference(getPreferenceWithDescAndRightIcon(
					getString(R.string.recording_mode),
					getString(R.string.tempo_free_desc)
					,getCurrentHummingStateValue(0,"r_tempofree",R.string.bpm_free_mode_title,R.string.bpm_mode_title)
					,KEY_TEMPO_MODE));

			// These two switches store inverted values: checked writes 0 and unchecked writes 1,
			// so a missing key, read as 0, shows them checked.
			recordPreferenceCategory.addPreference(getPreferenceSwitch(getString(R.string.ask_everytime), getString(R.string.ask_everytime_desc), getDeviceProperties("r_show_record_view_everytime", 0) == 0,
					"r_show_record_view_everytime", 0, 1, (int) context.getPxSizeByHeight(303)));
			recordPreferenceCategory.addPreference(getPreferenceHowToRecordSwitch(getString(R.string.how_to_record), getString(R.string.how_to_record_desc), getDeviceProperties("r_show_record_guide_everytime", 0) == 0,
					"r_show_record_guide_everytime", 0, 1, (int) context.getPxSizeByHeight(366)));
			
			// The whole metronome category, including the tick loop, exists only when r_tempofree
			// is 1; because the fragment is rebuilt on every onStart, a mode changed in the detail
			// activity shows up on return.
			int metronomeMode = getDeviceProperties("r_tempofree",0);
			if(metronomeMode==1) {
				PreferenceCategory metronomePreferenceCategory = getPreferenceCategory(getString(R.string.metronome_mode_cg));
				preferenceScreen.addPreference(metronomePreferenceCategory);
			
				int bpm = getDeviceProperties("r_bpm",90); 
				int metnomeSound = getDeviceProperties("r_metronome_sound", 0);
				
				metronomePreferenceCategory
				.addPreference(getPreferenceWithDescAndRightIcon(
						getString(R.string.recording_tempo),
						getString(R.string.bpm_desc),
						bpm+""
						,KEY_BPM));
				
				// Shown on only when metronome mode is active, the stored sound flag is 1 and a
				// headset is connected, so with no headset the switch shows off while the stored
				// flag may still be 1.
				metronomePreferenceCategory.addPreference(getPreferenceSwitch(getString(R.string.metrnome_sound), getString(R.string.metrnome_sound_desc),
						metronomeMode == 1 && metnomeSound==1 && Status.IS_HEADSET_CONNECTED ? true : false,
						"r_metronome_sound", 1, 0, (int) context.getPxSizeByHeight(303)));
				
				if(metronomeSoundHandler==null){
					// Each tick passes the milliseconds elapsed since this moment to
					// Utils.metronomeSoundOnByBpm, together with the stored bpm (default 90).
					final long startTickTime = System.currentTimeMillis();
					// Re-posts itself every 10 ms while the metronome sound stays enabled
					metronomeSoundHandler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);

							// All three conditions are re-read on every tick; once any fails, no
							// message is reposted and the loop ends until the sound switch sends a
							// new one.
							if(getDeviceProperties("r_metronome_sound", 0)==1
									&& isHummingSettingsMode && Status.IS_HEADSET_CONNECTED){

								Utils.metronomeSoundOnByBpm(getDeviceProperties("r_bpm",90)
										,System.currentTimeMillis()-startTickTime,true); 
						
								metronomeSoundHandler.sendEmptyMessageDelayed(0,10);
								
							}
							
						}
					}; 

					
					// Starts the loop at once; if the sound flag is off or no headset is
					// connected, this first message simply ends it.
					metronomeSoundHandler.sendEmptyMessage(0);					
				}
				
				// A stored count-in of 0 shows off, 2 shows two bars, and any other value,
				// including 1 or a missing key, shows one bar.
				int countIn= getDeviceProperties("r_count_in",0); 
				
				String countInStr = getString(R.string.one_bar);
				
				if(countIn==0){
					countInStr=getString(R.string.off);
				}else if(countIn==2){
					countInStr = getString(R.string.two_bar);
				}
				
				metronomePreferenceCategory
				.addPreference(getPreferenceWithDescAndRightIcon(
						getString(R.string.count_in),
						getString(R.string.count_in_desc),
						countInStr
						,KEY_COUNT_IN));
			}
			
		}
	
		
		
		@Override
		public void onDestroy() {
			
			// The next queued tick sees false and does not repost, which ends the metronome loop.
			isHummingSettingsMode = false;
			
			
			
			super.onDestroy();
		}
		
		
		/**
		 * Returns onStringId when the stored value equals checkValue, with 0 as the default; for
		 * example, a missing r_tempofree reads 0, equals checkValue 0, and gives the tempo-free
		 * title.
		 */
		private String getCurrentHummingStateValue(int checkValue,String key,int onStringId,int offStringId){
			if(getDeviceProperties(key, 0)==checkValue){
				return getString(onStringId);
			}else{
				return getString(offStringId);
			}
		}
		
		/**
		 * Same choice as getCurrentHummingStateValue, but a missing key counts as 1, so with
		 * checkValue 1 an unset key picks onStringId.
		 */
		private String getCurrentHummingQuantizeStateValue(int checkValue,String key,int onStringId,int offStringId){
			if(getDeviceProperties(key, 1)==checkValue){
				return getString(onStringId);
			}else{
				return getString(offStringId);
			}
		}
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
			
			
			// Keys are assigned in onBindView of the description rows; switch rows never call
			// setKey, so they skip the detail activity. A keyed row whose key matches no case
			// still starts it, without a mode extra.
			if(preference.getKey() != null){
				Intent intent = new Intent(context, HummingSettingsDetailActivity.class);
				// Each row key maps to a fixed mode extra, from 0 for the noise filter to 5 for
				// count-in.
				switch(preference.getKey()){
				case KEY_NOISE_FILTER:
					intent.putExtra("mode",0);
					break;
				case KEY_QUANTIZATION:
					intent.putExtra("mode",1);
					break;
				case KEY_COGNITION_LENGTH:
					intent.putExtra("mode",2);
					break;
					
				case KEY_TEMPO_MODE:
					intent.putExtra("mode",3);
					break;
				case KEY_BPM:
					intent.putExtra("mode",4);
					break;
				case KEY_COUNT_IN:
					intent.putExtra("mode",5);
					break;
				}
				startActivity(intent);
			}
			
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}


		/**
		 * apply updates the in-memory values at once and writes to disk later, so the Handler loop
		 * and later reads see the new value immediately.
		 */
		private void setDeviceProperties(String key, int value){

			SharedPreferences pre = context.getSharedPreferences("dpi_"+ 1,
					Context.MODE_PRIVATE);
		
			SharedPreferences.Editor editor = pre.edit();
			editor.putInt(key, value);
			editor.apply();
		}
		
		/**
		 * Reads from the same "dpi_1" file that setDeviceProperties writes; a missing key returns
		 * def.
		 */
		private int getDeviceProperties(String key, int def){
			SharedPreferences pre = context.getSharedPreferences("dpi_"+ 1,
					Context.MODE_PRIVATE);

			return pre.getInt(key, def);
		}
		
		/**
		 * A title row that cannot be selected; a positive height fixes the row height in pixels,
		 * while zero or less lets it wrap its content.
		 */
		private Preference getPreferenceWithoutDivider(String title,int height){
		
			return	new Preference(context){
				
				@Override
				protected View onCreateView(ViewGroup parent) {
					super.onCreateView(parent);
					setSelectable(false);
					View view = context.getLayoutInflater().inflate(R.layout.preference_item, null);
					
					ViewGroup.LayoutParams param;
					
					if(height>0){
						param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height);
					}else{
						param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					
					view.setLayoutParams(param);
					
					TextView textView = (TextView) view.findViewById(R.id.text);
					textView.setText(title);

					context.setResizeText(view, R.id.text, 45f);
					
					textView.setTextColor(context.getResources().getColor(R.color
							.desc));
					return view;
				}
			};
		}
		
		/**
		 * A category header whose height is scaled from 158; the custom layout is inflated in
		 * onCreateView, and the title is filled in each time onBindView runs.
		 */
		private PreferenceCategory getPreferenceCategory(String title){
			
			final int height = (int) context.getPxSizeByHeight(158);
			
			return new PreferenceCategory(context){
				@Override
				protected void onBindView(View view) {
					super.onBindView(view);
					TextView textView = (TextView) view.findViewById(R.id.text);
					textView.setText(title);
					context.setResizeText(view, R.id.text, 52f);
				}
				
				@Override
				protected View onCreateView(ViewGroup parent) {
					super.onCreateView(parent);
					View view = context.getLayoutInflater().inflate(R.layout.preference_category_item, null);
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height));
					return view;
				}
				
				
			};
			
		}
		
		/**
		 * A row with title, optional description and a right-hand subtitle showing the current
		 * value; a null desc or subtitle leaves that text view as inflated.
		 */
		private Preference getPreferenceWithDescAndRightIcon(final String title,final String desc,final String subtitle,final String key){
			
			return new Preference(context){
				
				@Override
				protected void onBindView(View view) {
					super.onBindView(view);
					
					// Setting the key at bind time is what lets onPreferenceTreeClick recognise
					// this row.
					setKey(key);
					
					TextView textView = (TextView) view.findViewById(R.id.text);
					textView.setText(title);
					context.setResizeText(view, R.id.text, 55f);
					
					
					context.setTextViewHeightMargin(view, R.id.desc_top_margin, 42);
					
					if(desc !=null){	
						TextView descTextView = (TextView) view.findViewById(R.id.desc_text);
						descTextView.setLineSpacing(0, 1.3f);
						descTextView.setText(desc);
						context.setResizeText(view, R.id.desc_text, 45f);
					}
					
					if(subtitle !=null){	
						TextView subtitleTextView = (TextView) view.findViewById(R.id.text2);
						subtitleTextView.setText(subtitle);
					}
					context.setResizeText(view, R.id.text2,55f);
				}
				
				@Override
				protected View onCreateView(ViewGroup parent) {
					super.onCreateView(parent);
					
					View view = context.getLayoutInflater().inflate(R.layout.preference_with_desc_icon_item, null);
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,prefHeight));
					return view;
				}
				
			};
		}
		
		/**
		 * A switch row that writes checkValue or unCheckValue under settingsValue whenever the
		 * switch changes; a tap anywhere on the row toggles the switch.
		 */
		private Preference getPreferenceSwitch(final String title, final String desc,final boolean defaultFlag, final String settingsValue, final int checkValue, final int unCheckValue, int prefHeight) {
			
			return new Preference(context){
				
				@Override
				protected void onBindView(final View view) {
					super.onBindView(view);
					
					TextView textView = (TextView) view.findViewById(R.id.text);
					textView.setText(title);
					context.setResizeText(view, R.id.text, 55f);
					
					
					context.setTextViewHeightMargin(view, R.id.desc_top_margin, 42);
					
					if(desc !=null){	
						TextView descTextView = (TextView) view.findViewById(R.id.desc_text);
						descTextView.setLineSpacing(0, 1.3f);
						descTextView.setText(desc);
						context.setResizeText(view, R.id.desc_text, 45f);
					}
					
					
					final Switch aSwitch = (Switch) view.findViewById(R.id.pref_switch);

					aSwitch.setChecked(defaultFlag);

					// Stores the metronome switch in a static field so the headset receiver can
					// change it; the most recent bind wins.
					if("r_metronome_sound".equals(settingsValue)){
						metronomeSoundSwitch = aSwitch;
					}
				
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							aSwitch.setChecked(!aSwitch.isChecked());
						}
					});

					
					aSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton paramCompoundButton, boolean isChecked){
							
							if ("r_metronome_sound".equals(settingsValue)) {

								// The message is queued before the checks below but handled on the
								// main looper after this listener returns, so a restarted loop
								// reads whatever flag value is stored by then.
								if(metronomeSoundHandler!=null){
									metronomeSoundHandler.sendEmptyMessage(0);
								}
								
								// In either failing case below, the switch is forced off and the
								// method returns before storing, so the saved flag keeps its
								// earlier value; this is how an unplug leaves r_metronome_sound at
								// 1 for the receiver to restore.
								if(getDeviceProperties("r_tempofree", 0) == 0){
									aSwitch.setChecked(false);
									Toast.makeText(context, "metronome 모드에서만 on 가능", Toast.LENGTH_SHORT).show();
									return;
								}

								if (!com.fensavio.analysis.Status.IS_HEADSET_CONNECTED) {
									aSwitch.setChecked(false);
									Toast.makeText(context, getString(R.string.info_wear_earset), Toast.LENGTH_SHORT).show();
									return;
								}
							}

							// For example, the ask-every-time row has checkValue 0, so checking it
							// stores 0 and unchecking it stores 1.
							setDeviceProperties(settingsValue, isChecked ? checkValue : unCheckValue);


						}
					});
				}
				
				@Override
				protected View onCreateView(ViewGroup parent) {
					super.onCreateView(parent);
					
					View view = context.getLayoutInflater().inflate(R.layout.preference_with_desc_switch_item, null);
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,prefHeight));
					return view;
				}
			};
			
		}
		
			/**
			 * The same row as getPreferenceSwitch, without the metronome checks or the static
			 * switch reference.
			 */
			private Preference getPreferenceHowToRecordSwitch(final String title, final String desc,final boolean defaultFlag, final String settingsValue, final int checkValue, final int unCheckValue, int prefHeight) {
			
			return new Preference(context){
				
				@Override
				protected void onBindView(final View view) {
					super.onBindView(view);
					
					TextView textView = (TextView) view.findViewById(R.id.text);
					textView.setText(title);
					context.setResizeText(view, R.id.text, 55f);
					
					
					context.setTextViewHeightMargin(view, R.id.desc_top_margin, 42);
					
					if(desc !=null){	
						TextView descTextView = (TextView) view.findViewById(R.id.desc_text);
						descTextView.setLineSpacing(0, 1.3f);
						descTextView.setText(desc);
						context.setResizeText(view, R.id.desc_text, 45f);
					}
					
					
					final Switch aSwitch = (Switch) view.findViewById(R.id.pref_switch);

					aSwitch.setChecked(defaultFlag);

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							aSwitch.setChecked(!aSwitch.isChecked());
						}
					});

					
					aSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton paramCompoundButton, boolean isChecked){

							setDeviceProperties(settingsValue, isChecked ? checkValue : unCheckValue);


						}
					});
				}
				
				@Override
				protected View onCreateView(ViewGroup parent) {
					super.onCreateView(parent);
					
					View view = context.getLayoutInflater().inflate(R.layout.preference_with_desc_switch_item, null);
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,prefHeight));
					return view;
				}
			};
			
		}
	}
	
	/**
	 * Set when the metronome sound row is bound and read by the headset receiver; it stays null
	 * until that row exists, which is why the receiver checks it.
	 */
	private static Switch metronomeSoundSwitch; 

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.humming_settings_activity);
		
		setResizeText(R.id.settings_title, 70);

		headsetConnectionReceiver = new HeadsetConnectionReceiver();
		
	}
	

	@Override
	protected void onDestroy() {
		if(headsetConnectionReceiver!=null) {
			unregisterReceiver(headsetConnectionReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Headset plug broadcasts are sticky, so registering delivers the current plug state at
		// once and brings Status.IS_HEADSET_CONNECTED up to date.
		registerReceiver(headsetConnectionReceiver,new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		
		// A new fragment replaces the old one on every start, so rows and values are rebuilt from
		// stored preferences; commitAllowingStateLoss lets the commit go ahead even after state
		// has been saved.
		getFragmentManager().beginTransaction().replace(R.id.settings_preference_pannel,new HummingSettingsFragment()).commitAllowingStateLoss();
	}
	/**
	 * Reads the same "dpi_1" file as the fragment, for the receiver's checks.
	 */
	private int getDeviceProperties(String key, int def){
		SharedPreferences pre = context.getSharedPreferences("dpi_"+ 1,
				Context.MODE_PRIVATE);

		return pre.getInt(key, def);
	}
	
	class HeadsetConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("state")){
				// Acts only on a change: an unplug (state 0) while marked connected, or a plug
				// (state 1) while marked disconnected. Repeated states and intents without a state
				// extra are ignored.
				if(Status.IS_HEADSET_CONNECTED && intent.getIntExtra("state",0)==0){
					// The flag is cleared before setChecked, so the switch listener sees no
					// headset, forces the switch off, shows a toast and skips storing, leaving the
					// saved choice on.
					Status.IS_HEADSET_CONNECTED=false;
					if(metronomeSoundSwitch!=null){
						metronomeSoundSwitch.setChecked(false);
					}
				}else if(!Status.IS_HEADSET_CONNECTED && intent.getIntExtra("state", 0)==1){
					Status.IS_HEADSET_CONNECTED = true;
					// Restores the switch only when metronome mode and the saved sound flag are
					// both on; the flag is already true, so the listener stores 1 and restarts the
					// tick loop.
					if(getDeviceProperties("r_tempofree", 0) == 1 &&
							getDeviceProperties("r_metronome_sound", 0) == 1) {
						if (metronomeSoundSwitch != null) {
							metronomeSoundSwitch.setChecked(true);
						}
					}
				}
			}
		}
	}
}
