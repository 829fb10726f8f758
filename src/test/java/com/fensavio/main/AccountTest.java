/*
 * Robolectric tests that drive the real account screens, from the first screen through sign-up,
 * sign-in, password reset and Google or Facebook sign-in, against a local AccountServer whose URL
 * reaches the app through the server.url property. Each test clicks views and waits with waitFor
 * until the network work is done and its callbacks have run on the main looper. It then checks
 * what the server stored, what the user_info preferences hold, and which dialog or activity
 * appeared. The server is shared by all tests, so each test uses its own e-mail and clears
 * user_info itself whenever a later step must start signed out.
 */
package com.fensavio.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fensavio.stubs.AccountServer;
import com.fensavio.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Sign up, sign in, forgot password, Google/Facebook, and the rules beneath, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    // one stand-in for the run: UserClient reads server.url once
    private static AccountServer shared;
    AccountServer server;

    /**
     * Created on first use only; the method is synchronized so two callers cannot start two
     * servers, and the property is set before it returns.
     */
    static synchronized AccountServer server() throws Exception {
        if (shared == null) {
            shared = new AccountServer(0);
            System.setProperty("server.url", shared.getUrl());
        }
        return shared;
    }

    @Before
    public void startServer() throws Exception {
        server = server();
        // Dialogs from earlier tests are forgotten, so getLatestDialog only sees dialogs this test
        // opens.
        ShadowDialog.reset();
    }

    /**
     * Polls every 10 ms, idling the main looper each time so callbacks posted from network threads
     * run. On timeout it returns quietly and leaves the failure to the next assertion.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // up to 60 s: the requests run on the HTTP client's threads, slower on a loaded machine
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs callbacks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the account screen from the first screen as the user does (create an account / sign in). */
    static CreateAccountOrLoginActivity openFromFirstScreen(boolean signIn) {
        // Starting from the first screen gives the account screen exactly the intent, with its
        // extras, that the button click produces.
        SignInOrSignUpActivity first = Robolectric.buildActivity(SignInOrSignUpActivity.class).setup().get();
        first.findViewById(signIn ? R.id.sign_in : R.id.create_an_account).performClick();
        Intent next = shadowOf(first).getNextStartedActivity();
        return Robolectric.buildActivity(CreateAccountOrLoginActivity.class, next).setup().get();
    }

    static void submit(CreateAccountOrLoginActivity screen, String email, String pw) {
        ((EditText) screen.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) screen.findViewById(R.id.email_pw_edittext)).setText(pw);
        screen.findViewById(R.id.done).performClick();
    }

    static SharedPreferences userInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_info", 0);
    }

    /**
     * peek leaves the intent queued, so repeated checks inside waitFor keep seeing it; null means
     * nothing was started.
     */
    static String startedClass(Activity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void signUpThenSignInByEmailStoresTheUser() throws Exception {
        CreateAccountOrLoginActivity signUp = openFromFirstScreen(false);
        submit(signUp, "ann@example.org", "tune2go!");
        waitFor(() -> startedClass(signUp) != null);
        AccountServer.User user = server.findByEmail("ann@example.org");
        assertNotNull(user);
        // The user name is the part of the e-mail before the @.
        assertEquals("ann", user.userName);
        assertEquals(user.uid, userInfo().getInt("uid", -1));
        // A successful sign-up continues to SplashActivity.
        assertEquals(SplashActivity.class.getName(), startedClass(signUp));

        // Clearing user_info signs the app out, so the sign-in below starts with nothing stored.
        userInfo().edit().clear().commit();
        CreateAccountOrLoginActivity signIn = openFromFirstScreen(true);
        submit(signIn, "ann@example.org", "wrong-pw1");
        // A wrong password shows a dialog and stores no uid.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(-1, userInfo().getInt("uid", -1));

        submit(signIn, "ann@example.org", "tune2go!");
        waitFor(() -> userInfo().getInt("uid", -1) != -1);
        assertEquals(user.uid, userInfo().getInt("uid", -1));
        assertEquals("ann@example.org", userInfo().getString("user_email", null));
        // signUpType 0 marks an e-mail account; the Google test below expects 1.
        assertEquals(0, userInfo().getInt("signUpType", -1));
    }

    @Test
    public void forgotPasswordMailsATemporaryPasswordThatSignsIn() throws Exception {
        GuestAndAccountChangeTest.signUp(server, "bo@example.org", "first-pw9");

        CreateAccountOrLoginActivity signIn = openFromFirstScreen(true);
        signIn.findViewById(R.id.forgot_pw).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email_edittext)).setText("bo@example.org");
        dialog.findViewById(R.id.ok).performClick();
        // The mail goes out from a network thread. The body is element 1 of the recorded mail, and
        // the temporary password is its last word.
        waitFor(() -> !server.sentMails.isEmpty());
        String mail = server.sentMails.get(0)[1];
        String tempPw = mail.substring(mail.lastIndexOf(' ') + 1);
        assertFalse("first-pw9".equals(tempPw));

        userInfo().edit().clear().commit();
        submit(signIn, "bo@example.org", tempPw);
        waitFor(() -> userInfo().getInt("uid", -1) != -1);
        // After sign-in the stored password becomes the temporary one that just worked.
        assertEquals(tempPw, userInfo().getString("user_pw", null));
    }

    @Test
    public void googleAndFacebookSignUpWithTheAccountTheHostReturns() throws Exception {
        CreateAccountOrLoginActivity google = openFromFirstScreen(false);
        google.findViewById(R.id.google_button_pannel).performClick();
        // The Google sign-in activity is not run; its result is faked with the extras the screen
        // reads.
        Intent signInIntent = shadowOf(google).getNextStartedActivityForResult().intent;
        shadowOf(google).receiveResult(signInIntent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-4711").putExtra("email", "cy@example.org").putExtra("display_name", "Cy"));
        waitFor(() -> userInfo().getInt("uid", -1) != -1);
        assertEquals("g-4711", userInfo().getString("user_hkid", null));
        assertEquals(1, userInfo().getInt("signUpType", -1));

        userInfo().edit().clear().commit();
        CreateAccountOrLoginActivity facebook = openFromFirstScreen(true);
        facebook.findViewById(R.id.facebook_button_pannel).performClick();
        // no account of this user yet: the sign-in screen says the e-mail is not known
        Intent loginIntent = shadowOf(facebook).getNextStartedActivityForResult().intent;
        shadowOf(facebook).receiveResult(loginIntent, Activity.RESULT_OK,
                new Intent().putExtra("user_id", "f-99").putExtra("name", "Di").putExtra("email", "di@example.org"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // No uid is stored and no account is created for the Facebook user.
        assertEquals(-1, userInfo().getInt("uid", -1));
        assertNull(server.findByEmail("di@example.org"));
    }

    @Test
    public void aGoogleAccountCannotSignInByPassword() throws Exception {
        CreateAccountOrLoginActivity google = openFromFirstScreen(false);
        google.findViewById(R.id.google_button_pannel).performClick();
        shadowOf(google).receiveResult(shadowOf(google).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "g-1").putExtra("email", "ed@example.org").putExtra("display_name", "Ed"));
        waitFor(() -> userInfo().getInt("uid", -1) != -1);
        userInfo().edit().clear().commit();

        submit(openFromFirstScreen(true), "ed@example.org", "guess-pw1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The expected text comes from the same string resource the app shows.
        String gg = RuntimeEnvironment.getApplication().getString(R.string.already_signed_with_gg);
        assertTrue(dialogText().contains(gg));
        assertEquals(-1, userInfo().getInt("uid", -1));
    }

    @Test
    public void aDuplicateEmailIsRefusedAndADeletedAccountCannotSignIn() throws Exception {
        int uid = GuestAndAccountChangeTest.signUp(server, "fay@example.org", "pw-of-fay1").uid;
        userInfo().edit().clear().commit();

        CreateAccountOrLoginActivity again = openFromFirstScreen(false);
        submit(again, "fay@example.org", "other-pw22");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The refusal quotes the e-mail, and the first password stays stored on the server.
        assertTrue(dialogText().contains("fay@example.org"));
        assertEquals("pw-of-fay1", server.findByEmail("fay@example.org").pw);
        assertEquals(-1, userInfo().getInt("uid", -1));

        server.deleteAccount("fay@example.org");
        // The reset makes the following wait depend on the new dialog rather than the
        // duplicate-e-mail one.
        ShadowDialog.reset();
        // The password is still correct, so only the deletion can explain the refusal.
        submit(openFromFirstScreen(true), "fay@example.org", "pw-of-fay1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText().contains(RuntimeEnvironment.getApplication().getString(R.string.deleted_account_noti_context)));
        // The stored uid must not be the deleted account's.
        assertFalse(userInfo().getInt("uid", -1) == uid);
    }

    @Test
    public void passwordRuleAndEmailRule() {
        EditText pw = new EditText(RuntimeEnvironment.getApplication());
        // Accepted lengths include 6 and 16 characters; 4 and 17 are refused, as are a space and a
        // non-ASCII letter.
        for (String ok : new String[]{"abc123", "Tune2go!", "0123456789abcdef"}) {
            pw.setText(ok);
            assertTrue(ok, Utils.isValidPWRegular_e(pw));
        }
        for (String bad : new String[]{"", "ab12", "0123456789abcdefg", "with space1", "ümlaut12"}) {
            pw.setText(bad);
            assertFalse(bad, Utils.isValidPWRegular_e(pw));
        }
        // the sign-up button stays off while the e-mail is malformed
        CreateAccountOrLoginActivity signUp = openFromFirstScreen(false);
        submit(signUp, "ann@example", "tune2go!");
        shadowOf(Looper.getMainLooper()).idle();
        // An e-mail without a domain suffix creates no account and starts no activity.
        assertNull(server.findByEmail("ann@example"));
        assertNull(startedClass(signUp));
    }

    static String dialogText() {
        StringBuilder text = new StringBuilder();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Depth-first walk that adds each TextView's text as one line; EditText and Button are
     * TextViews, so their text counts too.
     */
    static void collect(android.view.View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }

    @Test
    public void failedAutoLoginLeavesTheFirstScreenUsable() throws Exception {
        // The stored credentials are of type 0 but match no account on the server, so the first
        // screen's automatic sign-in fails.
        userInfo().edit().clear().putInt("signUpType", 0).putString("user_email", "nobody@example.org")
                .putString("user_pw", "no-such-pw1").commit();
        SignInOrSignUpActivity first = Robolectric.buildActivity(SignInOrSignUpActivity.class).setup().get();
        // Sign-in becoming enabled marks the end of the failed attempt; the auto_login_back view
        // must then be hidden.
        waitFor(() -> first.findViewById(R.id.sign_in).isEnabled());
        assertTrue(first.findViewById(R.id.sign_in).isEnabled());
        assertEquals(View.GONE, first.findViewById(R.id.auto_login_back).getVisibility());
    }
}
