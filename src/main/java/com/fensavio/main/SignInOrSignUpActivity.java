/*
 * Landing screen offering create-account, sign-in and continue-without-login options, and it
 * attempts an automatic login from the credentials cached in "user_info". onCreate picks
 * background art by screen aspect ratio, reads the intent flags and sizes the buttons. onResume
 * parses the remote update-priority string and then calls goToLogin. goToLogin shows a blocking
 * overlay and disables the buttons while UserClient.loginRequest runs. loginCallBack then either
 * stores the returned account fields and calls pkvRequest, or hides the overlay and re-enables the
 * buttons.
 */
package com.fensavio.main;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensavio.client.CallBackInterface;
import com.fensavio.client.ConnReceiver;
import com.fensavio.client.UserClient;
import com.fensavio.plan.BuyItem;
import com.fensavio.remoteconfig.helper.MainHelper;
import com.fensavio.utils.Utils;

import java.util.Map;

public class SignInOrSignUpActivity extends ActivitiesManagerActivity implements CallBackInterface.LoginCallBack
{
	private TextView createAnAccount;
	private TextView signIn;
	private TextView withoutLogin;

	private String versionMessage;
	/**
	 * Set from the intent and cleared only when the store prompt's action runs, so a later resume
	 * can fall through to automatic login.
	 */
	private boolean isVersionUpdate = false;
	/**
	 * Set from the "login_cancel" extra and never reset here, so this instance never attempts
	 * automatic login.
	 */
	private boolean isBackFromLoginWithOther = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singin_or_signup_activity);

		ConstraintLayout main = (ConstraintLayout) findViewById(R.id.main);

		// The float cast is needed before dividing; for example, 2560 / 1600 gives 1.6 in float
		// math but 1 in integer math. Ratios under 1.5, such as 2048 / 1536 ≈ 1.33, take the first
		// branch. Any ratio that is neither below 1.5 nor exactly 1.6f keeps the layout's own
		// images.
		float is_edu = (float) SCREEN_HEIGHT / SCREEN_WIDTH;
		ImageView back_img = (ImageView) findViewById(R.id.back_img);
		if (is_edu < 1.5f)
		{
			main.setBackground(getResources().getDrawable(R.drawable.new_bg_1920x2560));
			back_img.setImageResource(R.drawable.splash_4_3_2560x1920px_bg);
		} else if (is_edu == 1.6f)
		{
			ImageView main_logo = (ImageView) findViewById(R.id.main_logo);
			main_logo.setImageResource(R.drawable.intro_login_logo_edu);
			main.setBackground(getResources().getDrawable(R.drawable.humon_edu_splash_image));
			back_img.setImageResource(R.drawable.splash_4_3_2560x1920px_bg);
		}

		Intent intent = getIntent();
		isVersionUpdate = intent.getBooleanExtra("version_update", false);
		versionMessage = intent.getStringExtra("version_update_message");
		boolean isCalledFromDeleteAccount = intent.getBooleanExtra("called_from_delete_account", false);
		isBackFromLoginWithOther = intent.getBooleanExtra("login_cancel", false);

		setResizeText(R.id.without_signin, 46f);
		setResizeText(R.id.create_an_account, 48f);
		setResizeText(R.id.sign_in, 48f);
		setTextViewHeightMargin(R.id.without_signin_top_margin, 120);
		setTextViewWidthMargin(R.id.buttons_margin, 43);
		setTextViewWidthMargin(R.id.create_an_account, 566);
		setTextViewHeightMargin(R.id.create_an_account, 160);
		setTextViewWidthMargin(R.id.sign_in, 344);
		setTextViewHeightMargin(R.id.sign_in, 160);

		createAnAccount = (TextView) findViewById(R.id.create_an_account);
		signIn = (TextView) findViewById(R.id.sign_in);
		withoutLogin = (TextView) findViewById(R.id.without_signin);

		createAnAccount.setBackground(getRadiusDrawableByNote5(80, getResources().getColor(R.color.instrument_1)));
		signIn.setBackground(getStrokeRadiusDrawable(80, "#ffffff", 3));

		// Shown after the layout is set, as an informational popup on top of the landing screen.
		if (isCalledFromDeleteAccount)
		{
			Dialog deleteAccountPopup = Utils.getPlanPopupDialogWithOk(this, getString(R.string.account_was_deleted), getString(R.string.ask_deleted_account));
			deleteAccountPopup.show();
		}
	}

	/**
	 * createAccount and signIn differ only in sign_type (0 here, 1 there) and in the title and
	 * description strings passed along.
	 */
	public void createAccount(View view)
	{
		Intent intent = new Intent(this, CreateAccountOrLoginActivity.class);
		intent.putExtra("sign_type", 0);
		intent.putExtra("title", getString(R.string.create_an_account));
		intent.putExtra("sign_desc", getString(R.string.or_sign_up_with_email));
		startActivity(intent);
	}

	public void signIn(View view)
	{
		Intent intent = new Intent(this, CreateAccountOrLoginActivity.class);
		intent.putExtra("sign_type", 1);
		intent.putExtra("title", getString(R.string.sign_in));
		intent.putExtra("sign_desc", getString(R.string.or_sign_in_with_email));
		startActivity(intent);
	}

	/**
	 * Auto-login needs a connection and neither intent flag set. The overlay is made visible
	 * before the request so the buttons beneath cannot be touched.
	 */
	private void goToLogin()
	{
		if (ConnReceiver.IS_CONNECTED && !isVersionUpdate && !isBackFromLoginWithOther)
		{
			final ConstraintLayout autoLoginBack = (ConstraintLayout) findViewById(R.id.auto_login_back);
			autoLoginBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// swallows clicks so the overlay blocks the views beneath it
				}
			});
			SharedPreferences pref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
			final String hkid = pref.getString("user_hkid", null);
			final String email = pref.getString("user_email", null);
			final String pw = pref.getString("user_pw", null);
			// Defaults to 1 when nothing was stored, which then requires a saved user_hkid to
			// proceed.
			final int signUpType = pref.getInt("signUpType", 1);
			setEnableButtons(false);

			// Type 0 sends the email as both login id and email, together with the cached
			// password. Other types need a non-empty cached hkid and send a fixed prefix string in
			// the password slot: "gg:" for type 1 and "fb:" for any other type.
			if (signUpType == 0)
			{
				autoLoginBack.setVisibility(View.VISIBLE);
				UserClient.loginRequest(email, email, pw, signUpType, this);
			} else if (hkid != null && !hkid.isEmpty())
			{
				autoLoginBack.setVisibility(View.VISIBLE);
				UserClient.loginRequest(hkid, email, signUpType == 1 ? "gg:" : "fb:", signUpType, this);
			} else
			{
				// With no usable cached id the overlay is never shown, so only the buttons need
				// re-enabling.
				setEnableButtons(true);
			}
		} else
		{
			// Reached when offline or when either flag is set. A pending version update shows the
			// store prompt; otherwise only the "screen_first" event is logged.
			if (isVersionUpdate)
			{
				versionUpdatePopup();
			} else
			{
				Utils.firebaseLogNewEvent("screen_first");
			}
		}
	}

	private void versionUpdatePopup()
	{
		// When run, this clears isVersionUpdate and opens the store listing. If no app handles the
		// market URI, the exception is printed and the screen stays as it is.
		DialogRunIf inApp = new DialogRunIf()
		{
			@Override
			public void runMethod()
			{
				isVersionUpdate = false;
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		};
		Utils.getDialogWithOkCancel(this, getString(R.string.new_app_version), versionMessage, getString(R.string.ok), getString(R.string.cancel), inApp);
	}

	/**
	 * Toggles all three entry buttons together, so none can start a second flow while a login
	 * request is pending.
	 */
	private void setEnableButtons(boolean canBeEnabled)
	{
		signIn.setEnabled(canBeEnabled);
		createAnAccount.setEnabled(canBeEnabled);
		withoutLogin.setEnabled(canBeEnabled);
	}

	/**
	 * Only the result string "RESP_000" counts as success. Type 0 stores loginId as the email,
	 * while other types store it as user_hkid alongside the returned email. On success the overlay
	 * stays up and the buttons stay disabled while pkvRequest continues with this activity as its
	 * callback.
	 */
	@Override
	public void loginCallBack(String result, int uid, String loginId, String email, String pw, String userName, int signUpType, int isSub, int subscription, int extraPlan, String expire_date, int revEMail, Map<String, BuyItem> buyItemMap)
	{
		if ("RESP_000".equals(result))
		{
			SharedPreferences pref = getSharedPreferences("user_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("signUpType", signUpType);
			editor.putInt("uid", uid); // current user id
			editor.putString("user_pw", pw);
			editor.putInt("revEmail", revEMail);
			editor.putString("user_name", userName);
			if (signUpType == 0)
			{
				editor.putString("user_email", loginId);
			} else
			{
				editor.putString("user_hkid", loginId); // last login hkid
				editor.putString("user_email", email);
			}
			// The synchronous commit guarantees the stored credentials exist before pkvRequest
			// starts.
			editor.commit();

			UserClient.pkvRequest(uid, loginId, pw, buyItemMap, this);
		} else
		{
			// On failure the overlay is removed and the buttons are re-enabled so the user can
			// choose manually.
			findViewById(R.id.auto_login_back).setVisibility(View.GONE);
			setEnableButtons(true);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		MainHelper mainHelper = new MainHelper();
		// Expects a "name_number" string; for example, "high_180" gives updatePriPram "high" and
		// version 180. A non-numeric second part makes parseInt throw NumberFormatException.
		String[] updatePri = mainHelper.getAppUpdatePriority().split("_");
		String updatePriPram = null;
		int updatePriVersion = 0;
		// With fewer than two parts, the values stay null and 0.
		if (updatePri != null && updatePri.length >= 2)
		{
			updatePriPram = updatePri[0];
			updatePriVersion = Integer.parseInt(updatePri[1]);
		}

		// the update prompts below are currently disabled
		if (false && "middle".equals(updatePriPram) && updatePriVersion > 175)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.app_update_desc)).setCancelable(false).setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int id)
				{
					dialog.cancel();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				}
			}).setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int id)
				{
					dialog.dismiss();
					goToLogin();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			// getButton returns the buttons only after show(), so the colours are set here rather
			// than on the builder.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
		} else if (false && "high".equals(updatePriPram) && updatePriVersion > 175)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.app_update_desc)).setCancelable(false).setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int id)
				{
					dialog.cancel();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				}
			}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(final DialogInterface dialog, final int id)
				{
					dialog.dismiss();
					finish();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.black));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.black));
		} else
		{
			// Runs on every resume, so returning to this screen retries automatic login whenever
			// its conditions hold.
			goToLogin();
		}
	}
}
