/*
 * Runs a single screen that both creates accounts and signs users in, depending on the "sign_type"
 * extra: 0 builds the sign-up layout and 1 builds the sign-in layout. Users can use email and
 * password, Google or Facebook, and the chosen route is recorded in selectedSignUpType so that
 * onActivityResult sends the returned intent to the matching handler. Every route ends in a
 * UserClient join or login request that reports back to loginCallBack, with this activity as the
 * callback. That method either saves the user into the "user_info" preferences and requests pkvs,
 * or shows a popup or retries the join. The email and password fields are rechecked 500 ms after
 * typing pauses, and the submit button's colours follow the combined result.
 */
package com.fensavio.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.fensavio.client.CallBackInterface;
import com.fensavio.client.UserClient;
import com.fensavio.plan.BuyItem;
import com.fensavio.utils.Utils;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountOrLoginActivity extends ActivitiesManagerActivity implements CallBackInterface.LoginCallBack, CallBackInterface.ResendEmailAuthCallBack {

    public static boolean isJoinedUser;

    /**
     * 0 means the sign-up layout and 1 means the sign-in layout. For any other value neither setup
     * branch in onCreate runs, and a valid submit sends no request.
     */
    private int screenSignType = 0;
    private TextView loginTextView;
    private EditText emailEditText;
    private EditText emailPwEditText;
    /**
     * Created with the activity on the main thread. It delays the field checks so they run only
     * after typing pauses.
     */
    private Handler mHandler = new Handler();
    /**
     * Request code for the Google sign-in intent; onActivityResult acts on the Google result only
     * when it sees this code.
     */
    private final int RC_SIGN_IN = 1;

    /**
     * A new one is made on every Facebook attempt. onActivityResult forwards to it only when
     * selectedSignUpType is 2, and that value is set just before signWithFacebook creates it.
     */
    private CallbackManager mCallbackManager;

    /**
     * -1 until a button is tapped; then 0 for email, 1 for Google and 2 for Facebook, the same
     * numbers passed as the last type argument of joinRequest and loginRequest. loginCallBack
     * reuses it for the join retry and for the duplicate-email popup.
     */
    private int selectedSignUpType = -1;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Filled from the email prefix or the provider profile before a request is sent, so a later
     * join retry in loginCallBack can resend the same name and email.
     */
    private String signUpName = "";
    private String signUpUserEmail = "";

    /**
     * Decided once in onCreate. It chooses the Korean or English policy wording and the reset-mail
     * toast order, and it is sent with emailTempPwRequest.
     */
    protected int localeType = 1;   // 1 - default, 2 - korean

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the language part is compared, so any "ko" locale (with or without a region) gives
        // 2, and every other language gives 1.
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        localeType = 1;
        if ("ko".equals(language)) { localeType = 2; }

        // Google Sign-In Code
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle.
        // A connection failure only shows a toast, and signInWithGoogle catches any exception from
        // using the client.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Toast.makeText(CreateAccountOrLoginActivity.this, "fail to connect sign in google", Toast.LENGTH_SHORT).show();
                    }
                })
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        setContentView(R.layout.create_account_sign_in_detail_activity);

        ConstraintLayout mainLayout = (ConstraintLayout) findViewById(R.id.main);

        // Height divided by width. For example, 2560x1920 gives about 1.33, which is below 1.5 and
        // selects the 4:3 artwork. 2560x1600 gives exactly 1.6f, which takes the second branch.
        // Every other ratio keeps the backgrounds set in the layout.
        float ratio = ((float)SCREEN_HEIGHT / SCREEN_WIDTH);
        ImageView backImage = (ImageView) findViewById(R.id.back_img);
        if (ratio < 1.5f) {
            mainLayout.setBackground(getResources().getDrawable(R.drawable.new_bg_1920x2560));

            backImage.setImageResource(R.drawable.splash_4_3_2560x1920px_bg);

        } else if (ratio == 1.6f) {
            mainLayout.setBackground(getResources().getDrawable(R.drawable.humon_edu_splash_image));

            backImage.setImageResource(R.drawable.splash_4_3_2560x1920px_bg);
        }

        TextView titleTextView = (TextView) findViewById(R.id.title);

        Intent intent = getIntent();
        // A missing extra defaults to 0, so the sign-up layout is shown.
        screenSignType = intent.getIntExtra("sign_type", 0);

        titleTextView.setText(intent.getStringExtra("title"));
        setResizeText(R.id.title, 65);

        TextView signUpWithEmailView = (TextView) findViewById(R.id.sign_up_with_email);
        signUpWithEmailView.setText(intent.getStringExtra("sign_desc"));

        ConstraintLayout cfacebookButtonPannel = (ConstraintLayout) findViewById(R.id.facebook_button_pannel);
        cfacebookButtonPannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.firebaseLogEvent(0, "start_fb");
                // The provider flow starts only when showNetworkErrorToast returns true. The type
                // is set first so that onActivityResult routes the result correctly.
                if (showNetworkErrorToast()) {
                    selectedSignUpType = 2;
                    signWithFacebook();
                }
            }
        });

        ConstraintLayout googleButtonPannel = (ConstraintLayout) findViewById(R.id.google_button_pannel);
        googleButtonPannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils.firebaseLogEvent(0, "start_gg");
                if (showNetworkErrorToast()) {
                    selectedSignUpType = 1;
                    signInWithGoogle();
                }
            }
        });

        setTextViewHeightMarginByIphone4Inch(R.id.c_facebook_text, 70);
        setTextViewHeightMarginByIphone4Inch(R.id.c_google_text, 70);
        setResizeText(R.id.c_facebook_text, 48);
        setResizeText(R.id.c_google_text, 48);
        // Each provider button gets its normal colour plus a darker shade that shows while it is
        // pressed.
        setStateBack(cfacebookButtonPannel, "#3b5997", "#2f4b83");
        setStateBack(googleButtonPannel, "#db4336", "#c8291b");

        setTextViewHeightMargin(R.id.facebook_bottom_margin, 66);
        setTextViewHeightMargin(R.id.google_bottom_margin, 135);

        setResizeText(R.id.sign_up_with_email, 50);
        setTextViewHeightMargin(R.id.sign_up_with_email_bottom_margin, 135);

        ConstraintLayout emailInputPannel = (ConstraintLayout) findViewById(R.id.email_input_pannel);
        // Both input panels get the same rounded white outline.
        emailInputPannel.setBackground(getStrokeRadiusDrawable(70, "#ffffff", 2));

        ConstraintLayout pwInputPannel = (ConstraintLayout) findViewById(R.id.pw_input_pannel);
        pwInputPannel.setBackground(getStrokeRadiusDrawable(70, "#ffffff", 2));

        emailEditText = (EditText)findViewById(R.id.email_edittext);
        emailEditText.setHeight(getHeightByIphone4Inch(72));
        setResizeText(R.id.email_edittext, 48);

        emailPwEditText = (EditText)findViewById(R.id.email_pw_edittext);
        emailPwEditText.setHeight(getHeightByIphone4Inch(72));
        setResizeText(R.id.email_pw_edittext, 48);

        setTextViewHeightMargin(R.id.email_edittexts_margin, 58);

        setTextViewHeightMargin(R.id.policy_top_margin, 85);

        setResizeText(R.id.forgot_pw, 40);

        setResizeText(R.id.done, 50);
        setTextViewWidthMargin(R.id.done, 620);
        setTextViewHeightMargin(R.id.done, 160);
        loginTextView = (TextView) findViewById(R.id.done);

        setTextViewHeightMargin(R.id.done_bottom_margin, 85);

        setResizeText(R.id.policy_desc, 40);

        TextView policyTextView;

        TextView doneTextView = (TextView) findViewById(R.id.done);

        // Sign-up layout: the forgot-password link and its margin are collapsed, and the policy
        // sentence is built from plain text and two clickable spans.
        if (screenSignType == 0) {
            doneTextView.setText(getString(R.string.sign_up));
            setTextViewHeightMargin(R.id.forgot_pw_bottom_margin, 0);
            findViewById(R.id.forgot_pw).setVisibility(View.GONE);
            policyTextView = (TextView) findViewById(R.id.policy_desc);
            policyTextView.setLineSpacing(0, (float)1.5);

            // The Korean sentence follows Korean word order: a lead-in, the terms link, a
            // conjunction with a line break, the policy link, then a closing phrase. The English
            // branch has no closing phrase.
            if (localeType == 2) {
                // 한국어

                SpannableString[] linkSpannable = new SpannableString[2];
                ClickableSpan[] linkClick = new ClickableSpan[2];

                policyTextView.append("회원가입 시 ");

                // 이용약관
                linkSpannable[0] = new SpannableString(getString(R.string.new_terms));
                // Opens SettingsContentsActivity with mode 3, the mode used for the terms link.
                // The policy link uses mode 4.
                linkClick[0] = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent settingIntent = new Intent(CreateAccountOrLoginActivity.this, SettingsContentsActivity.class);
                        settingIntent.putExtra("mode", 3);
                        startActivity(settingIntent);
                    }
                };
                // The span covers the whole link text. SPAN_EXCLUSIVE_EXCLUSIVE stops the link
                // from growing over the plain text appended after it.
                linkSpannable[0].setSpan(linkClick[0], 0, linkSpannable[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                policyTextView.append(linkSpannable[0]);

                // 및
                policyTextView.append(" 및\n");

                // 개인정보취급방침
                linkSpannable[1] = new SpannableString(getString(R.string.new_policy));
                linkClick[1] = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent settingIntent = new Intent(CreateAccountOrLoginActivity.this, SettingsContentsActivity.class);
                        settingIntent.putExtra("mode", 4);
                        startActivity(settingIntent);
                    }
                };
                linkSpannable[1].setSpan(linkClick[1], 0, linkSpannable[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                policyTextView.append(linkSpannable[1]);

                // 에 동의한 것으로 간주됩니다.
                policyTextView.append("에 동의한 것으로 간주됩니다");

                // Without a LinkMovementMethod the TextView does not pass taps to the
                // ClickableSpans, so the links would do nothing.
                makeLinksFocusable(policyTextView);

            } else {
                // default (english)
                // 1. i accept hum_on's
                String fullString = "By Creating an account, I accept HumOn’s\n";

                SpannableString[] linkSpannable = new SpannableString[2];
                ClickableSpan[] linkClick = new ClickableSpan[2];

                policyTextView.append(fullString);

                //2. terms
                linkSpannable[0] = new SpannableString(getString(R.string.new_terms));
                linkClick[0] = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent settingIntent = new Intent(CreateAccountOrLoginActivity.this, SettingsContentsActivity.class);
                        settingIntent.putExtra("mode", 3);
                        startActivity(settingIntent);
                    }
                };

                linkSpannable[0].setSpan(linkClick[0], 0, linkSpannable[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                policyTextView.append(linkSpannable[0]);

                // 3. and
                String andString = " and ";
                policyTextView.append(andString);

                // 4. privacy policy
                linkSpannable[1] = new SpannableString(getString(R.string.new_policy));
                linkClick[1] = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent settingIntent = new Intent(CreateAccountOrLoginActivity.this, SettingsContentsActivity.class);
                        settingIntent.putExtra("mode", 4);
                        startActivity(settingIntent);
                    }
                };

                linkSpannable[1].setSpan(linkClick[1], 0, linkSpannable[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                policyTextView.append(linkSpannable[1]);

                makeLinksFocusable(policyTextView);

            }

        } else if (screenSignType == 1) {
            // Sign-in layout: the provider buttons are relabelled for login. The policy text is
            // made INVISIBLE, which keeps its space in the layout, unlike GONE. The
            // forgot-password link opens a dialog.
            TextView cfacebookText = (TextView) findViewById(R.id.c_facebook_text);
            cfacebookText.setText(getString(R.string.login_with_facebook));

            TextView cgoogleText = (TextView) findViewById(R.id.c_google_text);
            cgoogleText.setText(getString(R.string.login_with_google));

            doneTextView.setText(getString(R.string.sign_in));
            setTextViewHeightMargin(R.id.forgot_pw_bottom_margin, 85);
            findViewById(R.id.policy_desc).setVisibility(View.INVISIBLE);

            TextView forgotPwTextView = (TextView) findViewById(R.id.forgot_pw);
            forgotPwTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Inflated with no parent because the Dialog becomes its container. The dialog
                    // is not cancelable, so only the Cancel and OK buttons close it.
                    final View forgotpwPopupView = getLayoutInflater().inflate(R.layout.forgot_pw_popup, null);

                    // This local field shadows the emailEditText member. Clearing it affects only
                    // the popup, never the login form.
                    final EditText emailEditText = (EditText)forgotpwPopupView.findViewById(R.id.email_edittext);

                    final Dialog forgotpwDialog = new Dialog(CreateAccountOrLoginActivity.this, R.style.NewDialog);
                    forgotpwDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                    forgotpwDialog.setCancelable(false);
                    forgotpwDialog.setContentView(forgotpwPopupView);

                    WindowManager.LayoutParams params = forgotpwDialog.getWindow().getAttributes();
                    // The dialog is sized with the same width- and height-based scaling helpers as
                    // the rest of the screen, at 1120 by 740 units.
                    params.width = (int)getPxSizeByWidth(1120);
                    params.height = (int)getPxSizeByHeight(740);
                    forgotpwDialog.getWindow().setAttributes(params);

                    setResizeText(forgotpwPopupView, R.id.re_pw_text, 55);
                    setResizeText(forgotpwPopupView, R.id.enter_email_ok_text, 45);
                    setResizeText(forgotpwPopupView, R.id.email_edittext, 45);
                    setResizeText(forgotpwPopupView, R.id.cancel_text, 45);
                    setResizeText(forgotpwPopupView, R.id.ok_text, 45);

                    LinearLayout cancel = (LinearLayout) forgotpwPopupView.findViewById(R.id.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            emailEditText.setText("");
                            forgotpwDialog.dismiss();
                        }
                    });

                    LinearLayout ok = (LinearLayout) forgotpwPopupView.findViewById(R.id.ok);
                    ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Utils.firebaseLogEvent(ParentLibraryActivity.CURRENT_UID, "nav_password");
                            // The typed address is sent without a local format check. The dialog
                            // closes at once, and the outcome arrives later in
                            // emailTempRequestCallBack as a toast.
                            UserClient.emailTempPwRequest(emailEditText.getText().toString(), localeType, CreateAccountOrLoginActivity.this);

                            emailEditText.setText("");
                            forgotpwDialog.dismiss();
                        }
                    });

                    forgotpwDialog.show();

                }
            });
        }

        loginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the email route, so a RESP_003 retry or a duplicate-email popup in
                // loginCallBack uses type 0.
                selectedSignUpType = 0;

                String userEmail = emailEditText.getText().toString();
                String userPw = emailPwEditText.getText().toString();

                // The email is checked first, so when both fields are empty only the email toast
                // appears.
                if (userEmail != null && userPw != null && !"".equals(userEmail) && !"".equals(userPw)) {
                    try {
                        signUpName = userEmail.substring(0, userEmail.indexOf("@"));
                        signUpUserEmail = userEmail;

                        if (isValidAllForm()) {
                            // Sign-up sends the email as both the identifier and the email address
                            // with type 0. Sign-in goes through loginWithEmail, which checks the
                            // values again.
                            if (screenSignType == 0) {
                                Utils.firebaseLogEvent(0, "join_em");
                                UserClient.joinRequest(signUpName, 4, userEmail, userEmail, userPw, 0, CreateAccountOrLoginActivity.this);
                            } else if(screenSignType == 1) {
                                Utils.firebaseLogEvent(0, "login_em");
                                loginWithEmail(userEmail, userPw);
                            }
                        } else {
                            // Only the first failing field is reported, with email before
                            // password.
                            if (!isValidUserEmail()) {
                                Toast.makeText(CreateAccountOrLoginActivity.this, getString(R.string.please_fill_email_correct), Toast.LENGTH_SHORT).show();
                            } else if (!isValidUserPw()) {
                                Toast.makeText(CreateAccountOrLoginActivity.this, getString(R.string.please_fill_pw_correct), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(CreateAccountOrLoginActivity.this, getString(R.string.please_fill_email_correct), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if("".equals(userEmail)){
                        Toast.makeText(CreateAccountOrLoginActivity.this, getString(R.string.please_fill_email_correct), Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(CreateAccountOrLoginActivity.this, getString(R.string.please_fill_pw_correct), Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

        //email edittext validation check
        final Runnable mEmailFilterTask = new Runnable() {
            @Override
            public void run() {
                boolean isFormatValid =  isValidUserEmail();
                isValidFormat(isFormatValid, emailInputPannel);
            }
        };

        // Gaining focus also runs a check, so the button colours are refreshed when the user moves
        // between fields.
        emailEditText.setOnFocusChangeListener(getFocusChangeListener(1, emailInputPannel));

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mHandler.removeCallbacks(mEmailFilterTask);
                mHandler.postDelayed(mEmailFilterTask, 500);
            }
        });

        //email pw edittext validation check
        final Runnable mPwFilterTask = new Runnable() {
            @Override
            public void run() {
                boolean isFormatValid =  isValidUserPw();
                isValidFormat(isFormatValid, pwInputPannel);
            }
        };

        emailPwEditText.setOnFocusChangeListener(getFocusChangeListener(2, pwInputPannel));

        emailPwEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mHandler.removeCallbacks(mPwFilterTask);
                mHandler.postDelayed(mPwFilterTask, 500);
            }
        });

        // Sets the starting button look. isValidFormat bases its styling only on isValidAllForm,
        // so the false and null arguments are never read.
        isValidFormat(false, null);

        downloadCoverArtProgressView = findViewById(R.id.download_progress_cover_arts);
        downloadCoverArtErrorTextView = (TextView) findViewById(R.id.down_coverart_error_text);
        setResizeText(R.id.down_coverart_error_text, 48);
    }

    /**
     * Installs LinkMovementMethod only when the view has no such method yet and its links are
     * clickable, so an existing LinkMovementMethod is kept.
     */
    private void makeLinksFocusable(TextView tv) {
        MovementMethod m = tv.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (tv.getLinksClickable()) {
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Mode 1 checks the email and mode 2 checks the password, and only when focus is gained. Any
     * other mode leaves false, but the styling still comes from the whole form.
     */
    private View.OnFocusChangeListener getFocusChangeListener(final int mode, final ConstraintLayout pannel) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    boolean isFormatValid = false;
                    switch(mode) {
                        case 1:
                            isFormatValid =  isValidUserEmail();
                            break;
                        case 2:
                            isFormatValid =  isValidUserPw();
                            break;
                    }
                    isValidFormat(isFormatValid, pannel);
                }
            }
        };
    }

    /**
     * The current email text is checked with the inherited isValidEmail, so it always reflects
     * what is typed now.
     */
    private boolean isValidUserEmail() {
        String userEmail = emailEditText.getText().toString();

        return isValidEmail(userEmail);
    }

    /**
     * The password rule is defined in Utils.isValidPWRegular_e, which reads the field directly.
     */
    private boolean isValidUserPw() {
        return Utils.isValidPWRegular_e(emailPwEditText);
    }

    /**
     * Both fields must pass. Submit, the styling and the debounced checks all use this result.
     */
    private boolean isValidAllForm() {
        return isValidUserEmail() && isValidUserPw();
    }

    //changed signup button view
    private void isValidFormat(boolean isValidFormat, ConstraintLayout pannel) {

        if (isValidAllForm()) {
            loginTextView.setBackground(getRadiusDrawable(80, "#ed0080"));
            loginTextView.setTextColor(getResources().getColor(R.color.white));
            loginTextView.setEnabled(true);

        } else {
            loginTextView.setBackground(getRadiusDrawable(80, "#66ed0080"));
            loginTextView.setTextColor(getResources().getColor(R.color.white_50));
        }
    }

    /**
     * StateListDrawable uses the first state set that matches. The pressed entry has to come
     * first, because the empty set matches every state and would hide it if it were listed
     * earlier.
     */
    private void setStateBack(ConstraintLayout button, String color, String pressedColor) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[] {android.R.attr.state_pressed}, getRadiusDrawable(70, pressedColor));
        d.addState(new int[] {}, getRadiusDrawable(70, color));

        button.setBackground(d);
    }

    /**
     * Routing follows which button was tapped. A Google result also needs RC_SIGN_IN. Facebook
     * receives every result, and its CallbackManager passes it on to the callback registered in
     * signWithFacebook.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (selectedSignUpType ==1 ) {

            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            }
        } else if (selectedSignUpType == 2) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Google sign-in result
    private void handleSignInResult(GoogleSignInResult result) {

        if (result != null) {
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();

                signUpName = acct.getDisplayName();

                String email = acct.getEmail();

                String id = acct.getId();

                if (email == null) email = "";

                signUpUserEmail = email;
                if (screenSignType == 0) {
                    UserClient.joinRequest(signUpName, 4, id, signUpUserEmail, "gg:", 1, CreateAccountOrLoginActivity.this);
                } else if (screenSignType == 1) {
                    UserClient.loginRequest(id, email, "gg:", 1, CreateAccountOrLoginActivity.this);
                }

            } else {

                Utils.getPlanPopupDialogWithOk(CreateAccountOrLoginActivity.this, getString(R.string.failed_to_read_email_facebook), getString(R.string.failed_read_account_info)).show();
            }
        }
    }

    private void loginAdminWithUid(int uid, String userEmail) {
        UserClient.loginAdminRequest(uid, userEmail, this);
    }

    /**
     * Repeats the checks made on submit, then sends the email as both the identifier and the email
     * address with type 0.
     */
    private void loginWithEmail(String userEmail, String userPw) {
        if (isFilledWithString(userEmail) && isValidEmail(userEmail) && isFilledWithString(userPw)) {
            UserClient.loginRequest(userEmail, userEmail, userPw, 0, CreateAccountOrLoginActivity.this);
        } else {
            Toast.makeText(CreateAccountOrLoginActivity.this, "Check your email or password.", Toast.LENGTH_SHORT).show();
        }
    }

    //Sign in with Google
    private void signInWithGoogle() {
        try {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.google_api_not_connected_yet), Toast.LENGTH_SHORT).show();
        }
    }

    //Sign In with Facebook
    private void signWithFacebook() {

        FacebookSdk.sdkInitialize(getApplicationContext());

        Utils.logoutFacebookSession(getApplicationContext());

        mCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));

        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {

                        // Requests the id, name and email fields asynchronously. If the response
                        // has an error, the name and email keep their earlier values and the local
                        // email stays "". If "email" is missing, getString throws, and
                        // signUpUserEmail is then set to "".
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object,
                                                            GraphResponse response) {

                                        String email = "";
                                        if (response.getError() == null) {
                                            try {
                                                signUpName = object.getString("name");
                                                email = object.getString("email");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            signUpUserEmail = email;
                                        }

                                        // This only normalises the local email passed to the login
                                        // request. The join request uses signUpUserEmail, which
                                        // was set before this check.
                                        if (email == null || "null".equals(email)) {
                                            email = "";
                                        }

                                        if (screenSignType == 0) {
                                            UserClient.joinRequest(signUpName, 4, loginResult.getAccessToken().getUserId(), signUpUserEmail, "fb:", 2, CreateAccountOrLoginActivity.this);
                                        } else if (screenSignType == 1) {
                                            UserClient.loginRequest(loginResult.getAccessToken().getUserId(), email, "fb:", 2, CreateAccountOrLoginActivity.this);
                                        }
                                        // Marked OK as soon as the request is sent, whatever the
                                        // server later answers.
                                        setResult(RESULT_OK);
                                    }
                                });

                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    // Cancel and error send no request and show no message, so the screen stays as
                    // it was.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                    }
                });
    }

    /**
     * Replaces the OK button's action with a plain dismiss.
     */
    private void showPopup(String title, String message) {

        final Dialog alreadExistEmailDialog = Utils.getPlanPopupDialogWithOk(this, title, message);
        LinearLayout cancelBtn = (LinearLayout) alreadExistEmailDialog.findViewById(R.id.ok);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alreadExistEmailDialog.dismiss();
            }
        });
        alreadExistEmailDialog.show();
    }


    @Override
    public void loginCallBack(String result, int uid, String userHkidOrEmail, String userEmail, String password, String userName, int signUpType, int stage, int bornYear, int bornNo, String age, int revEmail, Map<String, BuyItem> mapBuyItem) {

        // On success, social sign-ins keep the provider id as user_hkid and the email separately,
        // while the email route stores its identifier as user_email. The password slot holds
        // whatever the server returned, which for social sign-ins is the marker sent with the
        // request.
        if ("RESP_000".equals(result)) {			// success

            SharedPreferences setting = getSharedPreferences("user_info", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = setting.edit();
            editor.putInt("signUpType", signUpType);
            editor.putInt("uid", uid);
            editor.putString("user_pw", password);
            editor.putInt("revEmail", revEmail);
            editor.putString("user_name", userName);

            if (signUpType == 0) {
                editor.putString("user_email", userHkidOrEmail);
            } else {
                editor.putString("user_hkid", userHkidOrEmail);

                // add email info
                editor.putString("user_email", userEmail);
            }
            // commit writes synchronously, so the saved values are stored before the pkv request
            // starts.
            editor.commit();

            //get pkvs

            UserClient.pkvRequest(uid, userHkidOrEmail, password, mapBuyItem, this);

        } else if ("RESP_003".equals(result)) {

            // On the sign-up screen the join is retried with the returned identifier and the
            // stored name, email and route type. On the sign-in screen an invalid-email popup is
            // shown instead.
            if (screenSignType == 0) {
                UserClient.joinRequest(signUpName, 4, userHkidOrEmail, signUpUserEmail, password, selectedSignUpType, CreateAccountOrLoginActivity.this);

            } else if (screenSignType == 1) {

                Utils.getPlanPopupDialogWithOk(CreateAccountOrLoginActivity.this, getString(R.string.notification), getString(R.string.email_is_invalid)).show();
            }

        } else if ("RESP_005".equals(result)) {

            // The popup depends on the type the server reports: 1 and 2 show "already signed up
            // with" Google or Facebook, and anything else shows the wrong-password message.
            if (signUpType == 1) {
                showPopup(getString(R.string.failed_to_read_email_facebook), getString(R.string.already_signed_with_gg));

            } else if (signUpType == 2) {
                showPopup(getString(R.string.failed_to_read_email_facebook), getString(R.string.already_signed_with_fb));

            } else {
                showPopup(getString(R.string.pw_incorrect), getString(R.string.pw_check));
            }
        } else if ("RESP_006".equals(result)) {

            // Only a notice is shown for this code; nothing is saved and no further request is
            // made.
            Utils.getPlanPopupDialogWithOk(CreateAccountOrLoginActivity.this, getString(R.string.notification), getString(R.string.deleted_account_noti_context)).show();

        } else if ("RESP_007".equals(result)) {

            // Passes the tapped route and the returned email to the shared duplicate-email dialog.
            // Result codes not listed here are ignored.
            Utils.showDuplicatedEmail(this, selectedSignUpType, userEmail);
        }
    }

    @Override
    public void emailTempRequestCallBack(String result, String email) {

        if ("RESP_000".equals(result)) { //success temp password to email
            final String displayMessage = getString(R.string.pw_reset_email_sent) + " " + email;
            Toast.makeText(this, (localeType == 2 ? (email + getString(R.string.pw_reset_email_sent)) : displayMessage), Toast.LENGTH_SHORT).show();

        } else if ("RESP_003".equals(result)) { // email format is wrong
            Toast.makeText(this, getString(R.string.email_is_invalid), Toast.LENGTH_SHORT).show();

        } else if ("RESP_004".equals(result)) {

        } else if ("RESP_009".equals(result)) {

        }
    }

    /**
     * Required by ResendEmailAuthCallBack; this screen does nothing with the result.
     */
    @Override
    public void resendEmailAuthCallBack(String result, String uid, String email) {

    }
}
