/*
 * Authorizes a username, password and domain against the user service in the background while a
 * progress dialog is shown. On success the authorized user becomes the global current user, its
 * details are saved to preferences, a metrics event is sent and the parent is told the user's
 * push-notification setting. On failure the exception's type and message choose an error code for
 * the parent. An SSL certificate error instead asks the user whether to continue; if they do, the
 * global ignore-SSL flag is set and the same task runs again.
 */
package com.fenvivik.mobility.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.controllers.LoginTaskParent;
import com.fenvivik.mobility.helpers.DateFormatHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.LaunchParamUtils;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.models.UserAuthRequiredException;
import com.fenvivik.mobility.services.MetricsService;
import com.fenvivik.mobility.services.Preferences;
import com.fenvivik.mobility.services.SyncService;
import com.fenvivik.mobility.services.UserService;

import java.net.SocketTimeoutException;

import roboguice.util.RoboAsyncTask;

public class LoginActionTask extends RoboAsyncTask<Void> {
    public ProgressDialog progressDialog;
    public UserService userService;
    public SyncService syncService;
    private Context context;

    private String username;
    private String password;
    private String domain;

    private MetricsService metrics;
    private Preferences userPreferences;

    private static final String TAG = "LoginTask";
    /**
     * Set only by call; onSuccess reads every saved preference from it.
     */
    private User authorizedUser;

    private LoginTaskParent loginTaskParent;

    public LoginActionTask(Context context, UserService userService, SyncService syncService, Preferences userPreferences, String username, String password, String domain, MetricsService metrics, LoginTaskParent loginTaskParent) {
        this.context = context;
        this.userService = userService;
        this.syncService = syncService;
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.userPreferences = userPreferences;
        this.metrics = metrics;
        this.loginTaskParent = loginTaskParent;
    }

    @Override
    protected void onPreExecute() throws Exception{
        // Kept in a field so that both onSuccess and onException can dismiss it.
        progressDialog = getAuthenticationDialog();
    }

    public ProgressDialog getAuthenticationDialog(){
        String title   = context.getResources().getString(R.string.please_wait_label);
        String message = context.getResources().getString(R.string.logging_in_msg);
        return ProgressDialog.show(context, title, message, true);
    }

    @Override
    public Void call() throws Exception {
        authorizedUser = userService.authorize(username, password, domain);
        return null;
    }

    @Override
    protected void onSuccess(Void aVoid) throws Exception{
        Logx.d(TAG, "Login task successful");
        progressDialog.dismiss();
        Globals.setCurrentUser(authorizedUser);

        userPreferences.setUsername(authorizedUser.userId);
        userPreferences.setDomain(domain);
        userPreferences.setLmsName(authorizedUser.lmsName);
        userPreferences.setLmsVersion(authorizedUser.lmsVer);
        userPreferences.setUserAuthRequired(authorizedUser.userAuthRequired);
        userPreferences.setAuthenticationDuration(authorizedUser.authenticationDuration);
        userPreferences.setLastResponseDate(DateFormatHelper.format(authorizedUser.responseDate));
        // The default "7" is written only when nothing is stored, so an existing setting survives
        // each login; the stored value is then mirrored into Globals.
        if(!userPreferences.hasApprovalsIndicatorDays()) {
            userPreferences.setApprovalsIndicatorDays("7");
        }
        Globals.setApprovalsIndicatorDays(userPreferences.getApprovalsIndicatorDays());

        metrics.sendAuthenticatedUserEvent();

        // Called last, after preferences are written and metrics are sent, so the parent can rely
        // on the saved session.
        loginTaskParent.onLoginSuccess(authorizedUser.pushNotifications);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException{
        Logx.d("LoginActionTask", "Unable to login");
        progressDialog.dismiss();

        // The exception type is checked before any message check, and a null message is handled
        // before the later branches call methods on getMessage(), which would otherwise throw a
        // NullPointerException.
        if(e instanceof UserAuthRequiredException) {
            Logx.d("LoginActionTask", "userAuthRequired conflict");
            Globals.setOnlineAutomaticLogin(false);
            loginTaskParent.onLoginFailed(0);
        } else if (e.getMessage() == null) {
            Logx.d("LoginActionTask", "Login Error");
            Globals.setOnlineAutomaticLogin(false);

            // With no message, a socket timeout is reported as no server connection, and any other
            // exception as invalid credentials or mobile not enabled.
            if(e instanceof SocketTimeoutException)
                loginTaskParent.onLoginFailed(LoginTaskParent.ERROR_CODE_NO_SERVER_CONNECTION_OFFLINE_LOGIN_FAILED);
            else
                loginTaskParent.onLoginFailed(LoginTaskParent.ERROR_CODE_SERVER_INVALID_CREDENTIALS_OR_MOBILE_NOT_ENABLED);

            userPreferences.resetAuthentication();
            LaunchParamUtils.clearAll();
        } else if (e.getMessage().toLowerCase().contains("certificate")) {
            String title = context.getResources().getString(R.string.ssl_error_label);
            // The format string gets two arguments: a fixed product name and the domain being
            // logged into.
            String message = String.format(context.getResources().getString(R.string.ssl_error_msg), "SumTotal",domain);
            String continueMsg = context.getResources().getString(R.string.continue_button_text);
            String cancelMsg = context.getResources().getString(R.string.cancel_button_text);

            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(continueMsg, sslContinueListener)
                    .setNegativeButton(cancelMsg, sslCancelListener)
                    .create().show();
        }
        else {
            Globals.setOnlineAutomaticLogin(false);
            // These substring checks are case-sensitive, unlike the certificate check; "User not
            // found" takes its error code from the global offline-login reason.
            if (e.getMessage().contains("User not found")) {
                Logx.d("LoginActionTask", "Login Error: " + e.getMessage());

                // Only the exact reason "NoNetworkConnection" maps to the no-network code; any
                // other reason maps to no server connection.
                if(Globals.getOfflineLoginReason().equals("NoNetworkConnection"))
                    loginTaskParent.onLoginFailed(LoginTaskParent.ERROR_CODE_NO_NETWORK_CONNECTION_OFFLINE_LOGIN_FAILED);
                else
                    loginTaskParent.onLoginFailed(LoginTaskParent.ERROR_CODE_NO_SERVER_CONNECTION_OFFLINE_LOGIN_FAILED);

            } else if (e.getMessage().contains("Unauthorized login")){
                Logx.d("LoginActionTask", "Login Error: " + e.getMessage());
                loginTaskParent.onLoginFailed(LoginTaskParent.ERROR_CODE_SERVER_INVALID_CREDENTIALS_OR_MOBILE_NOT_ENABLED);
            } else {
                Logx.d("LoginActionTask", "Login Error:", e);
                loginTaskParent.onLoginFailed(LoginTaskParent.ERROR_CODE_SERVER_INVALID_CREDENTIALS_OR_MOBILE_NOT_ENABLED);
            }

            // Runs after the parent is notified, for every message-bearing failure other than the
            // certificate case.
            userPreferences.resetAuthentication();
            LaunchParamUtils.clearAll();
        }
    }

    private DialogInterface.OnClickListener sslContinueListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            Globals.setShouldIgnoreSSLError(true);
            dialog.dismiss();
            // Runs this same task instance again, now with the ignore-SSL flag set.
            LoginActionTask.this.execute();
        }
    };

    private DialogInterface.OnClickListener sslCancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Cancelling clears the ignore flag and turns off automatic login before reporting the
            // failure.
            Globals.setShouldIgnoreSSLError(false);
            dialog.dismiss();
            Globals.setOnlineAutomaticLogin(false);
            loginTaskParent.onLoginFailed(0);
        }
    };
}
