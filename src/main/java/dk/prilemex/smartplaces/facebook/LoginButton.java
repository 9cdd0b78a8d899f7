package dk.prilemex.smartplaces.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import dk.prilemex.smartplaces.CustomImageButton;
import dk.prilemex.smartplaces.PermissionRevoker;
import dk.prilemex.smartplaces.PlacesMapActivity;
import dk.prilemex.smartplaces.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A button that can be added to an Activity to automatically handle facebook
 * authorization and logouts.
 * 
 */
public class LoginButton extends CustomImageButton {

	private Handler mHandler;
	private Activity mActivity;
	private String[] mPermissions;
	public Facebook mFb;

	private SessionListener mSessionListener = new SessionListener();

	// Receives the result of the login dialog
	public Facebook.DialogListener mDialogListener = null;
	
	private SessionEvents mSessionEvents = null;

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginButton(Context context) {
		super(context);
	}

	/**
	 * Stores the application Activity and the facebook instance, and
	 * updates the button icon based on login status.
	 * 
	 * @param activity
	 *            The Activity that the Facebook login button is displayed
	 *            within.
	 */
	public void init(Activity activity, Facebook fb,
			SessionEvents sessionEvents) {
		// Requests no extra permissions.
		init(activity, fb, new String[0], sessionEvents);
	}

	/**
	 * Stores the application Activity and the facebook instance, and
	 * updates the button icon based on login status.
	 * 
	 * @param activity
	 *            The Activity that the Facebook login button is displayed
	 *            within.
	 * @param permissions
	 *            A list of permissions that the button will request authorizing
	 *            a user for.
	 */
	public void init(Activity activity, Facebook fb, String[] permissions,
			SessionEvents sessionEvents) {
		mActivity = activity;
		mFb = fb;
		mPermissions = permissions;
		mSessionEvents = sessionEvents;
		// The Handler binds to the Looper of the calling thread, so init must run on the UI
		// thread.
		mHandler = new Handler();
		mDialogListener = new LoginDialogListener();

		updateLabel();

		mSessionEvents.addAuthListener(mSessionListener);
		mSessionEvents.addLogoutListener(mSessionListener);
		
		// The click handler is set only here, so the button does nothing before init.
		setOnClickListener(new ButtonOnClickListener());
	}

	public void updateLabel() {
		// Show the login or logout icon depending on login status
		this.setText("");
		// Needs mFb from init; calling this before init throws a NullPointerException.
		if (mFb.isSessionValid()) {
			setBitmaps(R.drawable.logout_button_icon, 0, PlacesMapActivity.mIconPaddingTopBottom);	
		} else {
			setBitmaps(R.drawable.login_button_icon, 0, PlacesMapActivity.mIconPaddingTopBottom);
		}	
		drawableStateChanged();
	}

	public void loginNoSignleSignon() {
		// Activity code -1 skips single sign-on and logs in through the dialog
		mFb.authorize(mActivity, mPermissions, -1, mDialogListener);
	}

	private final class ButtonOnClickListener implements View.OnClickListener {
		public void onClick(View arg0) {
			if (mFb.isSessionValid()) {
				// Listeners hear that logout began before the revoke and logout requests are sent.
				mSessionEvents.onLogoutBegin();	
				
				 // The revoke call runs in the background; logout starts only in onPostExecute,
				 // after the revoke has returned, back on the UI thread.
				 AsyncTask<Void, Void, Void> revoker = new AsyncTask<Void, Void, Void>() {
					 @Override
					protected Void doInBackground(Void... pars) {
						 PermissionRevoker permissionRevoker = new PermissionRevoker();
						 permissionRevoker.revokePermission(mFb, "offline_access", getContext());
						return null;
					}
					 
					@Override
					protected void onPostExecute(Void pars) {
						AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFb);
						asyncRunner.logout(getContext(), new LogoutRequestListener());
					}
				 };
				 revoker.execute((Void) null);
					                 
			} else {
				// Unlike loginNoSignleSignon, this call leaves single sign-on available.
				mFb.authorize(mActivity, mPermissions, mDialogListener);
			}
		}
	}

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			Log.d("Smart Places", "LOGINDIALOGLISTENER.ONCOMPLETE");
			mSessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			Log.d("Smart Places", "LOGINDIALOGLISTENER.ONERROR: " + error);
			mSessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			Log.d("Smart Places", "LOGINDIALOGLISTENER.ONERROR: " + error);
			mSessionEvents.onLoginError(error.getMessage());		
		}

		public void onCancel() {
			Log.d("Smart Places", "LOGINDIALOGLISTENER.ONCANCEL");
			// A cancelled dialog is reported as a login error with a fixed message.
			mSessionEvents.onLoginError("Action Canceled");
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		private void doComplete() {
			// Logout callbacks arrive off the UI thread, so onLogoutFinish is posted to the
			// Handler made in init, which runs it on the thread that called init.
			mHandler.post(new Runnable() {
				public void run() {
					mSessionEvents.onLogoutFinish();
				}
			});
		}

		public void onComplete(String response, final Object state) {
			// Every outcome, including each failure below, ends the logout, so listeners always
			// receive onLogoutFinish and the stored session is cleared even when the request
			// fails.
			doComplete();
		}

		public void onIOException(IOException e, final Object state) {
			doComplete();
		}

		public void onFileNotFoundException(FileNotFoundException e,
				final Object state) {
			doComplete();
		}

		public void onMalformedURLException(MalformedURLException e,
				final Object state) {
			doComplete();
		}

		public void onFacebookError(FacebookError e, final Object state) {
			doComplete();
		}
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
		public void onAuthSucceed() {
			// The session is saved before the icon is redrawn.
			SessionStore.save(mFb, getContext());
			updateLabel();
		}

		public void onAuthFail(String error) {
		}

		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			SessionStore.clear(getContext());
			updateLabel();
		}
	}
}
