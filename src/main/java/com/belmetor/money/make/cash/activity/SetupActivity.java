/*
 * Hosts sign-in and registration. Tabs swap a login or signup fragment. The Google and Facebook
 * buttons obtain a server auth code or an access token, which sendAuthCodeToServer passes to User
 * with this activity as the response listener. onResponse then opens the referral screen or
 * finishes with a result code, and onError shows the error and may go down the permission and
 * hardware device id path. A reset-password link in the launching or a new intent starts token
 * verification; its response opens the reset screen.
 */
package com.belmetor.money.make.cash.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.R;
import com.belmetor.money.make.cash.analytic.IAnalyticsTracker;
import com.belmetor.money.make.cash.datalistener.IDataResponseEventListener;
import com.belmetor.money.make.cash.entity.User;
import com.belmetor.money.make.cash.exception.NotImplementedException;
import com.belmetor.money.make.cash.fragment.EnterRefCodeFragment;
import com.belmetor.money.make.cash.fragment.ForgotPasswordFragment;
import com.belmetor.money.make.cash.fragment.LoginFragment;
import com.belmetor.money.make.cash.fragment.ResetPasswordFragment;
import com.belmetor.money.make.cash.fragment.SignupFragment;
import com.belmetor.money.make.cash.network.NetworkManager;
import com.belmetor.money.make.cash.util.AppUtils;
import com.belmetor.money.make.cash.util.DeviceUtils;
import com.belmetor.money.make.cash.util.DialogUtils;
import com.belmetor.money.make.cash.util.LogUtil;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crash.FirebaseCrash;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SetupActivity extends AppCompatActivity implements
    GoogleApiClient.OnConnectionFailedListener, FacebookCallback<LoginResult>,
    View.OnClickListener, TabLayout.OnTabSelectedListener, IDataResponseEventListener, IAnalyticsTracker {


  public static final String TAG = SetupActivity.class.getSimpleName() ;
  private GoogleApiClient mGoogleApiClient;
  /**
   * Shared busy indicator: onSync shows it, onSyncSuccess and onSyncFailed dismiss it unless
   * finishing, and updateUI hides it.
   */
  ProgressDialog progressDialog;
  private FirebaseAuth mAuth;
  private FirebaseAuth.AuthStateListener mAuthListener;
  private CallbackManager mCallbackManager;
  /**
   * True only when the last intent carried a reset-password link that started token verification.
   */
  public boolean isRunningByIntent = false;
  /**
   * The labels are also the switch keys in onTabSelected, so changing a label's text changes which
   * fragment it maps to.
   */
  public static final String SIGNIN_TAB_LABEL = "SIGN IN";
  public static final String REGISTER_TAB_LABEL = "REGISTER";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_setup);
    // Selecting the sign-in tab here commits the login fragment and sends a tab event while the
    // activity is still being created.
    setupTabs();

    progressDialog = new ProgressDialog(this);
    initializeGoogleSignIn();
    // This also creates mAuth and mAuthListener, which onStart uses, so it must run in onCreate.
    initializeFacebookSignIn();
    isRunningByIntent = processIntent(getIntent());
    sendPage();
  }

  @Override
  public void onStart() {
    super.onStart();
    mAuth.addAuthStateListener(mAuthListener);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mAuthListener != null) {
      mAuth.removeAuthStateListener(mAuthListener);
    }
  }

  private void initializeGoogleSignIn(){
    // Without Play services the Google button is hidden and mGoogleApiClient stays null.
    // revokeAccess and updateUI check availability again before touching the client or the button.
    if(!DeviceUtils.isGooglePlayServicesAvailable()) {
      findViewById(R.id.google_sign_in_button).setVisibility(View.GONE);
      return;
    }

    findViewById(R.id.google_sign_in_button).setOnClickListener(this);
    setGooglePlusButtonText((SignInButton) findViewById(R.id.google_sign_in_button), getString(R.string.sign_in_google_text));

    String serverClientId = getString(R.string.server_client_id);

    // Asks for the email and a server auth code for the configured server client id;
    // onActivityResult later reads that code from the account.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
        .requestServerAuthCode(serverClientId)
        .requestEmail()
        .build();

    // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and reports
    // unresolvable failures to onConnectionFailed.
    mGoogleApiClient = new GoogleApiClient.Builder(this)
        .enableAutoManage(this, this)
        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
        .build();
  }

  /**
   * Sets the text on the first TextView child only, zeroes its left padding and stops. If no child
   * is a TextView, nothing changes.
   */
  protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
    for (int i = 0; i < signInButton.getChildCount(); i++) {
      View v = signInButton.getChildAt(i);

      if (v instanceof TextView) {
        TextView textView = (TextView) v;
        textView.setText(buttonText);
        textView.setPadding(0, textView.getPaddingTop(), textView.getCompoundPaddingRight(), textView.getCompoundPaddingBottom());

        return;
      }
    }
  }

  private void getGoogleAuthCode() {
    // Start a retrieve for a server auth code.  If the request succeeds, the code
    // will be returned in onActivityResult.
    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
    // onActivityResult matches request code 8 to read the Google sign-in result.
    startActivityForResult(signInIntent, 8);
  }
  private void signOut() {
    if (mGoogleApiClient.isConnected()) {
      Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
          new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
              LogUtil.d("signOut:onResult:" + status);
              updateUI(false);
            }
          }
      );
    }
  }

  /**
   * Called after every sync outcome. It revokes Google access when Play services exist and the
   * client is connected, and it logs out of Facebook unconditionally.
   */
  private void revokeAccess() {
    if(DeviceUtils.isGooglePlayServicesAvailable()) {
      if(mGoogleApiClient.isConnected()) {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
            new ResultCallback<Status>() {
              @Override
              public void onResult(@NonNull Status status) {
                LogUtil.d("revokeAccess:onResult:" + status);
                updateUI(false);
              }
            }
        );
      }
    }
    LoginManager.getInstance().logOut();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // On success the server auth code goes to the backend. On failure the buttons come back and
    // the generic error toast is shown.
    if (requestCode == 8) {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      LogUtil.d("onActivityResult:GET_AUTH_CODE:success:" + result.getStatus().isSuccess());
      if (result.isSuccess()) {
        GoogleSignInAccount acct = result.getSignInAccount();
        String authCode = acct.getServerAuthCode();
        LogUtil.i("Google server auth code received");
        sendAuthCodeToServer(authCode, AuthMethod.Google);
      } else {
        updateUI(false);
        onSyncFailed(getString(R.string.something_happened_error));
      }
    }
    // Facebook login result
    else if (requestCode == 64206) {
      // The callback manager turns the result into a call to onSuccess, onCancel or onError below.
      if(mCallbackManager != null) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    // An unresolvable error has occurred and Google APIs (including Sign-In) will not
    // be available.
    FirebaseCrash.report(new Exception("onConnectionFailed(): " + connectionResult.getErrorMessage()));
    LogUtil.e("onConnectionFailed:" + connectionResult);
  }

  /**
   * The Google button is touched only when Play services are available, because otherwise it stays
   * hidden from initializeGoogleSignIn.
   */
  private void updateUI(boolean signedIn) {

    progressDialog.hide();

    if(DeviceUtils.isGooglePlayServicesAvailable()) {
      findViewById(R.id.google_sign_in_button).setVisibility(signedIn ? View.GONE : View.VISIBLE);
    }
    findViewById(R.id.facebook_sign_in_button).setVisibility((signedIn ? View.GONE : View.VISIBLE));

  }
  /**
   * Form has no case, so nothing is sent for it. Each branch passes this activity as the listener
   * that receives onResponse or onError.
   */
  private void sendAuthCodeToServer(String authCode, AuthMethod authMethod) {
    switch (authMethod){
      case Google:
        User.getInstance().signInWithGoogle(this, authCode, this);
        break;
      case Facebook:
        User.getInstance().signInWithFacebook(this, authCode, this);
        break;
    }
  }

  /**
   * The UI is reset first. For the two sign-in requests, a message starting with the permission
   * text leads to the hardware id path, and one starting with "Unauthorized device" shows the
   * no-emulator popup. Other request ids only get the toast.
   */
  @Override
  public void onError(final NetworkManager.RequestId requestId, final String errorMsg) {

    onSyncFailed(errorMsg);

    switch (requestId) {
      case PostFacebookSignIn:
      case PostGoogleSignIn:
        if (StringUtils.startsWith(errorMsg, "Please grant security permission")) {
          handleDeviceWithFakeId(errorMsg);
        } else {
          if (StringUtils.startsWith(errorMsg, "Unauthorized device")) {
            DialogUtils.showNoEmulatorAllowedPopup(this);
          }
        }
        break;
    }
  }

  /**
   * Request code 7 is the one onRequestPermissionsResult handles. If the check returns false, the
   * failure path runs again; if it returns true, the hardware id is read right away.
   */
  public void handleDeviceWithFakeId(String errorMsg){
    if(!AppUtils.checkForPermission(this, Manifest.permission.READ_PHONE_STATE, 7)){
      onSyncFailed(errorMsg);
    } else {
      handleHardwareDeviceId();
    }
  }

  /**
   * Stores the id only when it is non-null, not exactly "0" and not ending in fifteen zeros. An id
   * such as "0", or one ending in that run of zeros, shows the no-emulator popup instead.
   */
  private void handleHardwareDeviceId(){
    String deviceId = DeviceUtils.getHardwareDeviceId();
    if(deviceId == null ) {
      DialogUtils.showNoEmulatorAllowedPopup(this);
    } else {
      if(!StringUtils.equals(deviceId, "0") && (!StringUtils.endsWith(deviceId, "000000000000000"))) {
        DeviceUtils.setDeviceId(deviceId);
      } else {
        DialogUtils.showNoEmulatorAllowedPopup(this);
      }
    }
  }

  public void onSync() {
    LogUtil.d("sync");
    progressDialog.setIndeterminate(true);

    progressDialog.setMessage(getString(R.string.auth_message));
    progressDialog.show();
  }

  public void onSyncSuccess() {
    if (!isFinishing()) {progressDialog.dismiss();}
    revokeAccess();
    updateUI(true);
  }

  /**
   * Does the same reset as success, with signed-out buttons, and then shows a toast only when a
   * message is given.
   */
  public void onSyncFailed(String errorMsg) {
    if (!isFinishing()) {progressDialog.dismiss();}
    revokeAccess();
    updateUI(false);

    if(errorMsg != null){
      AppUtils.showToast(this, errorMsg, Toast.LENGTH_LONG);
    }
  }

  private void initializeFacebookSignIn() {
    // Buttons
    findViewById(R.id.facebook_sign_in_button).setOnClickListener(this);

    // Initialize FirebaseAuth
    mAuth = FirebaseAuth.getInstance();

    mAuthListener = new FirebaseAuth.AuthStateListener() {
      @Override
      public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null) {
          // User is signed in
          LogUtil.d("onAuthStateChanged:signed_in:" + user.getUid());
        } else {
          // User is signed out
          LogUtil.d("onAuthStateChanged:signed_out");
        }
      }
    };

    // Initialize FacebookLogin
    mCallbackManager = CallbackManager.Factory.create();
    LoginButton loginButton = (LoginButton) findViewById(R.id.facebook_sign_in_button);
    // Registering this activity routes Facebook results to onSuccess, onCancel and onError. logOut
    // clears any current Facebook login before the button is pressed.
    loginButton.setReadPermissions("email", "public_profile");
    loginButton.registerCallback(mCallbackManager, this);

    LoginManager.getInstance().logOut();
  }

  @Override
  public void onSuccess(LoginResult loginResult) {
    LogUtil.d("facebook:onSuccess");
    onSync();
    sendAuthCodeToServer(loginResult.getAccessToken().getToken(), AuthMethod.Facebook);
  }

  @Override
  public void onCancel() {
    LogUtil.d("facebook:onCancel");
    // Cancel and error only sign out of Firebase. No progress dialog was shown, because onSync
    // runs only on Facebook success.
    mAuth.signOut();
  }

  @Override
  public void onError(FacebookException error) {
    LogUtil.d("facebook:onError " + error.toString());
    mAuth.signOut();
  }


  @Override
  public void onResponse(NetworkManager.RequestId requestId, final List<?> values) {
    if (isFinishing())
      return;

    switch (requestId) {
      case PostFacebookSignIn:
      case PostGoogleSignIn:
        onSyncSuccess();
        if(!User.getInstance().isRefCodeRedeemed()) {
          loadReferralScreen();
        } else {
          onFinishSetupProcess(22);
        }
        sendEvent(null, requestId == NetworkManager.RequestId.PostFacebookSignIn ? "Facebook" : "Google sign in succeed", null);
        break;

      case PostVerifyToken:
        loadResetPasswordScreen(StringUtils.substringAfter(values.get(0).toString(), "email:"),
            StringUtils.substringAfter(values.get(1).toString(), "token:"));
        break;

      default:

        throw new NotImplementedException();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    LogUtil.i("SetupActivity - onNewIntent()");

    isRunningByIntent = processIntent(intent);

  }

  private boolean processIntent(Intent intent){
    String scheme = intent.getScheme();
    if(scheme != null) {
      Uri intentUri = intent.getData();
      String url = intentUri.toString();
      LogUtil.d(StringUtils.substringBefore(url, "?"));
      if(url.contains("/reset_password?email=")) {
        String email = StringUtils.substringBefore(StringUtils.substringAfter(url, "email="), "&token");
        String token = StringUtils.substringAfter(url, "token=");
        User.getInstance().verifyResetToken(this, email, token, this);
        return true;
      }
    }
    return false;
  }
  @Override
  public void onClick(View v) {
    // The Google press opens the sign-in intent and shows the dialog. The Facebook case only sends
    // an event; its login result arrives through the callback registered in
    // initializeFacebookSignIn.
    switch (v.getId()) {

      case R.id.google_sign_in_button:
        sendEvent(null, "Google sign is pressed", null);
        getGoogleAuthCode();
        onSync();
        break;

      case R.id.facebook_sign_in_button:
        sendEvent(null, "Facebook sign is pressed", null);
        break;
    }
  }


  public enum AuthMethod {Form, Google, Facebook}

  private void setupTabs(){
    TabLayout tabs = ((TabLayout)findViewById(R.id.tabs));
    TabLayout.Tab signinTab = tabs.newTab();
    signinTab.setText(SIGNIN_TAB_LABEL);
    tabs.addTab(signinTab);

    TabLayout.Tab registrationTab = tabs.newTab();
    registrationTab.setText(REGISTER_TAB_LABEL);
    tabs.addTab(registrationTab);

    tabs.addOnTabSelectedListener(this);

    onTabSelected(signinTab);

  }

  /**
   * Replaces the main content with no back-stack entry. commitAllowingStateLoss lets this run even
   * after state was saved, as when a network response arrives late.
   */
  public void loadReferralScreen() {

    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    fragmentTransaction.replace(R.id.main_content, EnterRefCodeFragment.newInstance()).commitAllowingStateLoss();
  }

  public void loadForgotPasswordScreen() {

    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    // Added on top and put on the back stack, so onBackPressed pops it and returns to the screen
    // underneath.
    fragmentTransaction.add(R.id.main_content, ForgotPasswordFragment.newInstance()).addToBackStack(null).commitAllowingStateLoss();
  }


  public void loadResetPasswordScreen(String email, String token) {

    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

    ResetPasswordFragment resetPassFrag = ResetPasswordFragment.newInstance(email, token);
    fragmentTransaction.replace(R.id.main_content, resetPassFrag).commitAllowingStateLoss();
  }


  /**
   * Always reports RESULT_OK; the caller reads the outcome from the result_code extra.
   */
  public void onFinishSetupProcess(int resultCode){
    Bundle conData = new Bundle();
    conData.putInt("result_code", resultCode);
    Intent intent = new Intent();
    intent.putExtras(conData);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    Fragment fragment = null;
    // Matches the tab's displayed text against the label constants. An unknown label commits
    // nothing but still sends the event.
    switch (tab.getText().toString()){
      case SIGNIN_TAB_LABEL:
        fragment = LoginFragment.newInstance();
        break;

      case REGISTER_TAB_LABEL:
        fragment = SignupFragment.newInstance();
        break;
    }
    if(fragment != null) {
      fragmentTransaction.replace(R.id.fragment_content, fragment).commit();
    }

    sendEvent(null, tab.getText().toString() + " tab is pressed", null);
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {

  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {

  }

  /**
   * The label argument is not used, and a null category becomes "Action".
   */
  @Override public void sendEvent(String category, String action, String label) {
    Tracker tracker = ((ApplicationState) getApplication()).getDefaultTracker();
    tracker.send(new HitBuilders.EventBuilder()
        .setCategory((category == null) ? "Action" : category)
        .setAction(action)
        .build());
  }

  @Override public void sendPage() {
    Tracker tracker = ((ApplicationState) getApplication()).getDefaultTracker();
    tracker.setScreenName("Setup page");
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override
  public void onBackPressed() {

    // In this class only the forgot-password screen goes onto the back stack, so back pops it
    // first before leaving the activity.
    if(getFragmentManager().getBackStackEntryCount() > 0)
      getFragmentManager().popBackStack();
    else
      super.onBackPressed();
  }

  public void hideKeyboard() {
    // Check if no view has focus:
    View view = this.getCurrentFocus();
    if (view == null)
      return;
    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

  }


  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      // An empty result array means the request was cancelled, and it is treated like a denial by
      // showing the grant-permission popup.
      case 7: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          handleHardwareDeviceId();
        } else {
          DialogUtils.showGrantPhonePermissionPopup(this);
        }
        return;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

  }
}
