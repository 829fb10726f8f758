/*
 * Shows one of two edit screens chosen by the integer extra "mode": 0 builds three password rows
 * and 1 builds one email row, inside a PreferenceFragment placed in the panel. The activity stores
 * itself, the mode and the confirm button in static fields before committing the fragment. The
 * fragment's onCreate reads those statics to set the button text and click handler, so the
 * activity must be created first. Each row's EditText is captured into a fragment field only when
 * that row's view is built. The confirm handler checks those fields and calls UserClient, and a
 * successful callback writes the new value into "user_info", shows a toast and finishes the
 * activity.
 */
package com.fensavio.main;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fensavio.client.CallBackInterface;
import com.fensavio.client.UserClient;
import com.fensavio.utils.Utils;

public class SettingsContentsThreeDepthActivity extends ActivitiesManagerActivity
{
	/**
	 * Read by the fragment to decide which rows to build. A value other than 0 or 1 leaves the
	 * panel height and title as laid out, and the fragment then adds no rows and no click handler.
	 */
	private static int mode;
	/**
	 * Shared with the static nested fragment, which has no outer instance to reach. It is
	 * overwritten each time this activity is created.
	 */
	private static SettingsContentsThreeDepthActivity context;
	private static TextView confirmButton;
	private static TextView topTitleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, so the password form is the default.
		mode = getIntent().getIntExtra("mode", 0);
		context = this;
		setContentView(R.layout.settings_contents_three_d_activity);
		RelativeLayout prefPannel = (RelativeLayout) findViewById(R.id.settings_contents_preference_pannel);
		confirmButton = (TextView) findViewById(R.id.content_button);
		topTitleTextView = (TextView) findViewById(R.id.top_title);
		setResizeText(R.id.top_title, 70.0f);

		switch (mode)
		{
		case 0:
			// Each row is 218 scaled units tall, so 734 leaves room for the three password rows (3
			// × 218 = 654) and 245 fits the single email row.
			prefPannel.getLayoutParams().height = (int) getPxSizeByHeight(734);
			topTitleTextView.setText(getString(R.string.change_password));
			break;
		case 1:
			prefPannel.getLayoutParams().height = (int) getPxSizeByHeight(245);
			topTitleTextView.setText(getString(R.string.change_email));
			break;
		}
		confirmButton.setHeight((int) getPxSizeByHeight(160));
		confirmButton.setWidth((int) getPxSizeByWidth(1056));
		Drawable button_draw = getStrokeRadiusDrawableByNote5(80, "#ed0080", 3);
		confirmButton.setBackground(button_draw);

		setResizeText(R.id.content_button, 55f);
		// This must come after the statics above are assigned, because the fragment's onCreate
		// reads mode, context and confirmButton. commitAllowingStateLoss lets the commit proceed
		// even after the activity state was saved.
		getFragmentManager().beginTransaction().replace(R.id.settings_contents_preference_pannel, new SettingsContentsThreeDepthFragment()).commitAllowingStateLoss();
	}

	/**
	 * Builds the rows, validates the input on confirm and receives the UserClient results for both
	 * the password and the email change.
	 */
	public static class SettingsContentsThreeDepthFragment extends PreferenceFragment implements CallBackInterface.UpdateUserPwChangeCallBack
	{
		private EditText currentPwEditText;
		private EditText newPwEditText;
		private EditText repeatPwEditText;
		private EditText changeEmailEditText;
		private PreferenceScreen preferenceScreen;

		/**
		 * A false result returns without feedback and leaves the form open. On success newPw
		 * replaces the cached "user_pw", which is the value the current-password check and the
		 * automatic login read.
		 */
		@Override
		public void updateUserPwChangeCallBack(boolean result, String newPw)
		{
			if (!result)
			{
				return;
			}
			SharedPreferences.Editor pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
			pref.putString("user_pw", newPw);
			// commit() writes synchronously, so the value is stored before finish() closes the
			// screen.
			pref.commit();
			Toast.makeText(context, getString(R.string.pw_has_been_changed), Toast.LENGTH_SHORT).show();
			context.finish();
		}

		@Override
		public void updateUserEmailChangeCallBack(boolean result, String newEmail)
		{
			if (!result)
			{
				return;
			}
			SharedPreferences.Editor pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit();
			pref.putString("user_email", newEmail);
			pref.commit();
			Toast.makeText(context, getString(R.string.email_has_been_changed), Toast.LENGTH_SHORT).show();
			context.finish();
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// The rows added below are appended after whatever the XML resource declares.
			addPreferencesFromResource(R.xml.settings_activity_pref);
			preferenceScreen = getPreferenceScreen();

			// Read once at creation, so the click handler compares against the password cached at
			// that moment. A missing uid is passed on as -1.
			SharedPreferences pref = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
			final String email = pref.getString("user_email", null);
			final int uid = pref.getInt("uid", -1);
			final String currentPw = pref.getString("user_pw", null);

			switch (mode)
			{
			case 0:
				confirmButton.setText(getString(R.string.confirm));

				// The last argument selects which fragment field receives the row's EditText: 0
				// current, 1 new, 2 repeat.
				Preference currentPwPreference = getEditTextPreference("key_current_pw", getString(R.string.current_password), 0);
				preferenceScreen.addPreference(currentPwPreference);

				Preference newPw = getEditTextPreference("key_new_pw", getString(R.string.new_password), 1);
				preferenceScreen.addPreference(newPw);

				Preference pwRepeat = getEditTextPreference("key_repeat_new_pw", getString(R.string.repeat_password), 2);
				preferenceScreen.addPreference(pwRepeat);

				confirmButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The three EditText fields stay null until their rows have been rendered,
						// so this handler relies on the list being drawn before the button is
						// pressed.
						if (currentPwEditText.getText().length() > 0 && newPwEditText.getText().length() > 0 && repeatPwEditText.getText().length() > 0)
						{
							// Checks run in order and each failure clears only the fields
							// involved. For example, with "abc" cached and "abd" typed, only the
							// current field is cleared; an invalid new password clears new and
							// repeat; a mismatch clears repeat and new.
							if (!currentPw.equals(currentPwEditText.getText().toString()))
							{
								showPopup(getString(R.string.pw_incorrect), getString(R.string.current_password_incorrect), currentPwEditText, null);
							} else if (!Utils.isValidPWRegular_e(newPwEditText))
							{
								showPopup(getString(R.string.new_pw_invalid), getString(R.string.please_enter_16), newPwEditText, repeatPwEditText);
							} else if (!repeatPwEditText.getText().toString().equals(newPwEditText.getText().toString()))
							{
								showPopup(getString(R.string.pw_not_matched), getString(R.string.pw_not_matched_msg), repeatPwEditText, newPwEditText);
							} else
							{
								UserClient.updateUserPwChangeRequest(uid, email, currentPw, newPwEditText.getText().toString(), SettingsContentsThreeDepthFragment.this);
							}
						} else
						{
							// Any empty field leads here, and only the current-password field is
							// cleared.
							showPopup(getString(R.string.pw_incorrect), getString(R.string.current_password_incorrect), currentPwEditText, null);
						}
					}
				});

				break;
			case 1:
				confirmButton.setText(getString(R.string.confirm));

				// Slot 3 routes this row's EditText into changeEmailEditText.
				Preference type2EditTextPreference = getNormalEditTextPreference("key_change_email", getString(R.string.change_email), 3);
				preferenceScreen.addPreference(type2EditTextPreference);

				confirmButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The request carries only uid and the new address; the old email and
						// password are not sent.
						final String getEmailStr = changeEmailEditText.getText().toString();
						if (context.isValidEmail(getEmailStr))
						{
							UserClient.updateUserEmailChangeRequest(uid, getEmailStr, SettingsContentsThreeDepthFragment.this);
						} else
						{
							Dialog planPopupDialog = Utils.getPlanPopupDialogWithOk(context, getString(R.string.notification), getString(R.string.email_not_valid_from));
							planPopupDialog.show();
						}
					}
				});

				break;
			}
		}

		/**
		 * Either EditText may be null. Pressing OK clears each non-null field and then dismisses
		 * the dialog. It relies on the dialog's layout containing a LinearLayout with id ok.
		 */
		private void showPopup(String title, String desc, final EditText Edit, final EditText other_Edit)
		{
			final Dialog planPopupDialog = Utils.getPlanPopupDialogWithOk(context, title, desc);
			LinearLayout ok = (LinearLayout) planPopupDialog.findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (Edit != null)
					{
						Edit.setText("");
					}
					if (other_Edit != null)
					{
						other_Edit.setText("");
					}
					planPopupDialog.dismiss();
				}
			});
			planPopupDialog.show();
		}

		/**
		 * Plain-text row limited to 320 characters. Only slot 3 stores its EditText; any other
		 * slot builds a field that nothing reads.
		 */
		private Preference getNormalEditTextPreference(final String key, final String hint, final int mode)
		{
			final int height = (int) context.getPxSizeByHeight(218);
			Preference preference = new Preference(context)
			{
				@Override
				protected View onCreateView(ViewGroup parent)
				{
					// The view returned by super is discarded in favour of the inflated row. The
					// key is assigned only once the view is built.
					super.onCreateView(parent);
					setKey(key);
					View view = context.getLayoutInflater().inflate(R.layout.preference_edittext_item, null);
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
					EditText editText = (EditText) view.findViewById(R.id.edit_text);
					editText.setHint(hint);
					editText.setFilters(new InputFilter[]
					{ new InputFilter.LengthFilter(320) });
					if (mode == 3)
					{
						changeEmailEditText = editText;
					}
					context.setResizeText(view, R.id.edit_text, 55.0f);
					return view;
				}
			};
			return preference;
		}

		/**
		 * Password row limited to 16 characters. Because the field is assigned every time
		 * onCreateView runs, a rebuilt view replaces the stored reference with the newest
		 * EditText.
		 */
		private Preference getEditTextPreference(final String key, final String hint, final int mode)
		{
			final int height = (int) context.getPxSizeByHeight(218);

			Preference preference = new Preference(context)
			{
				@Override
				protected View onCreateView(ViewGroup parent)
				{
					super.onCreateView(parent);
					setKey(key);
					View view = context.getLayoutInflater().inflate(R.layout.preference_pw_edittext_item, null);
					view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
					EditText editText = (EditText) view.findViewById(R.id.edit_text);
					editText.setHint(hint);
					editText.setFilters(new InputFilter[]
					{ new InputFilter.LengthFilter(16) });

					switch (mode)
					{
					case 0:
						currentPwEditText = editText;
						break;
					case 1:
						newPwEditText = editText;
						break;
					case 2:
						repeatPwEditText = editText;
						break;
					case 3:
						changeEmailEditText = editText;
						break;
					}
					context.setResizeText(view, R.id.edit_text, 55f);
					return view;
				}
			};
			return preference;
		}

		/**
		 * Delegates to the activity held in the static context.
		 */
		public boolean showNetworkErrorToast()
		{
			return context.showNetworkErrorToast();
		}
	}
}
