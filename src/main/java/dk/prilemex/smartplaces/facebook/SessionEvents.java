/*
 * Fans session events out to the listeners added to this instance. Login success and failure go to
 * the AuthListener list, and logout begin and finish go to the LogoutListener list, each in the
 * order the listeners were added. A listener added twice is called twice. Each dispatch loops over
 * a copy of its list, so a listener that adds another listener during a callback causes no
 * ConcurrentModificationException; the new listener is called from the next event on.
 */
package dk.prilemex.smartplaces.facebook;

import java.util.LinkedList;

/**
 * Passes login and logout events on to the listeners added to this instance, in the order they
 * were added.
 */
public class SessionEvents {

	private final LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private final LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public void onLoginSuccess() {
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthSucceed();
		}
	}

	public void onLoginError(String error) {
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthFail(error);
		}
	}

	public void onLogoutBegin() {
		for (LogoutListener listener : new LinkedList<LogoutListener>(mLogoutListeners)) {
			listener.onLogoutBegin();
		}
	}

	public void onLogoutFinish() {
		for (LogoutListener listener : new LinkedList<LogoutListener>(mLogoutListeners)) {
			listener.onLogoutFinish();
		}
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
