/*
 * Connects a Unity game to the Gigya accounts SDK on Android. Public methods start login,
 * social-provider connection, email registration, password reset and logout requests, and their
 * listeners report each outcome to Unity as a result code followed by a message. Most account
 * responses go through parseUserAccountDetails, which caches the successful response and rebuilds
 * the three provider-connected flags from its identities list. A failed parsed response is kept so
 * that storeErrorResponse can copy a registration token and profile fields from it, which
 * finishRegistrationSocial then needs. A flag set when the login UI opens, and cleared by any
 * message to Unity, lets HandleLauncherResume report a login flow that came back with no response.
 */
package com.callavia.bigbash2016.gigya;

import android.app.Activity;
import android.util.Log;

import com.gigya.socialize.GSArray;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSSession;
import com.gigya.socialize.android.event.GSAccountsEventListener;
import com.unity3d.player.UnityPlayer;

/**
 * Registers itself as the SDK's accounts event listener, but its onLogin and onLogout callbacks
 * only log; all state changes come from the per-request listeners below.
 */
public class GigyaClient implements GSAccountsEventListener {
    private static final String KEY_IDENTITIES = "identities";
    private static final String KEY_IDENTITY_PROVIDER = "provider";
    private static final String EMAIL_KEY = "email";
    private static final String FIRST_NAME_KEY = "firstName";
    private static final String LAST_NAME_KEY = "lastName";

    private static final String REG_TOKEN_KEY = "regToken";
    private static final String PROVIDER_FACEBOOK = "facebook";
    private static final String PROVIDER_GOOGLE = "googleplus";
    private static final String PROVIDER_TWITTER = "twitter";
    private static final String TAG = "GigyaClient";

    /**
     * Last successful response parsed by parseUserAccountDetails. It is null until one arrives,
     * and it is set back to null after a successful logout; needUserAccountDetails tests it.
     */
    private GSResponse accountResponse;
    /**
     * Last failed response seen by parseUserAccountDetails, kept until clearErrorResponse. Errors
     * from initRegistration, setAccountInfo and resetPassword go straight to Unity and do not
     * update it.
     */
    private GSResponse errorResponse;
    /**
     * These values are filled only by storeErrorResponse. A non-null token makes isRegTokenPending
     * true and is what finishRegistrationSocial and doFinalize send.
     */
    private String errorResponseRegToken;
    private String errorResponseFirstName;
    private String errorResponseLastName;
    private String errorResponseEmail;

	/**
	 * If the SDK already holds a valid session, the account is fetched at once, so the cache and
	 * provider flags fill without a new login.
	 */
	public GigyaClient(Activity curActivity) {
        parentActivity = curActivity;
        GSAPI.getInstance().setAccountsEventListener(this);
        if (isSessionValid()) {
            getUserAccountDetails();
        }
    }
    public void logout() {
        Log.d(TAG, "Logout");
        GSResponseListener logoutListener = new GSResponseListener() {
            @Override
            public void onGSResponse(String methodName, GSResponse response, Object context) {
                // On success the parse briefly caches the logout response and sends code 0 to
                // Unity; the else branch then drops that cache.
                if (parseUserAccountDetails(response) == false) {
                    Log.d(TAG, "Logout Error: " + response.getData().toJsonString());
                } else {
                    accountResponse = null;
                }
            }
        };
        GSAPI.getInstance().sendRequest("accounts.logout",null,logoutListener,null);
    }

    public void showLoginUI(String provider) {

        // Set before the request so that, if the activity resumes and no listener has reported
        // anything, HandleLauncherResume sends a failure. Any message to Unity clears it again.
        needSendFailMessage = true;

        GSObject parms = new GSObject();
        parms.put(KEY_IDENTITY_PROVIDER, provider);
        parms.put("regSource", "com.callavia.bigbash2016");

        // With a live session the provider is linked to the current account through addConnection
        // rather than used for a fresh login; for example, after an email login,
        // showLoginUI("twitter") adds a twitter identity.
        if(isSessionValid()) {
            Log.d(TAG, "Adding connection " + provider);
            GSResponseListener addConnectionListener = new GSResponseListener() {
                @Override
                public void onGSResponse(String methodName, GSResponse response, Object context) {
                    if (parseUserAccountDetails(response) == false) {
                        Log.d(TAG, "Add Connection Error: " + response.getData().toJsonString());
                    }
                }
            };
            GSAPI.getInstance().addConnection(parentActivity, parms, addConnectionListener, null);
        } else {
            Log.d(TAG, "Logging in using " + provider);
            GSResponseListener loginListener = new GSResponseListener() {
                @Override
                public void onGSResponse(String methodName, GSResponse response, Object context) {
                    if (parseUserAccountDetails(response) == false) {
                        Log.d(TAG, "Login Error: " + response.getData().toJsonString());
                    }
                }
            };
            // Only the login call is guarded. A thrown exception is just logged and sends nothing
            // to Unity, so needSendFailMessage stays true and the next resume reports the failure.
            try {
                GSAPI.getInstance().login(parentActivity, parms, loginListener, null);
            } catch(Exception e) {
                Log.e(TAG, "Exception on login attempt " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void disconnectProvider(String provider) {
        Log.d(TAG, "Disconnecting " + provider);

        GSObject parms = new GSObject();
        parms.put(KEY_IDENTITY_PROVIDER, provider);
        // Asking for all identities lets parseUserAccountDetails rebuild the flags from the
        // response, so the removed provider reads as disconnected afterwards.
        parms.put("include", "profile, data, identities-all");
        GSResponseListener disconnectListener = new GSResponseListener() {
            @Override
            public void onGSResponse(String methodName, GSResponse response, Object context) {
                if (parseUserAccountDetails(response) == false) {
                    Log.d(TAG, "Disconnect Error: " + response.getData().toJsonString());
                }
            }
        };
        GSAPI.getInstance().removeConnection(parms, disconnectListener, null);
    }

    public void loginEmail(String emailAddress, String password) {
        GSObject parms = new GSObject();
        parms.put("loginID", emailAddress);
        parms.put("password", password);
        parms.put("include", "profile, data, identities-all");

        GSResponseListener loginEmailListener = new GSResponseListener() {
            @Override
            public void onGSResponse(String methodName, GSResponse response, Object context) {
                if (parseUserAccountDetails(response) == false) {
                    Log.d(TAG, "Login Email Error: " + response.getData().toJsonString());
                }
            }
        };

        // A failed login passes through parseUserAccountDetails, so its response is kept in
        // errorResponse for a later storeErrorResponse.
        GSAPI.getInstance().sendRequest("accounts.login", parms, loginEmailListener, null);
    }

    // Native sign up is done in 2 steps. Initiate registration using "accounts.initRegistration"
    // first and only then "accounts.register". (which is called from the finalizeRegistration)
    public void registerEmail(String firstName, String lastName, String emailAddress, String password, String bblTeam, boolean subscribe) {
        GSObject parms = new GSObject();
        parms.put("apiKey", GSAPI.getInstance().getAPIKey());

        GSResponseListener initRegisterListener = new GSResponseListener() {
            @Override
            public void onGSResponse(String methodName, GSResponse response, Object context) {
                // Errors here go directly to Unity without passing through
                // parseUserAccountDetails, so errorResponse keeps whatever it held before.
                if (response.getErrorCode() != 0) {
                    GigyaUnitySendMessage(response.getErrorCode(), response.getErrorMessage());
                }
                else {
                    // Defaults to null when the response has no token; the value is forwarded
                    // unchanged into the register request.
                    String regToken = response.getString(REG_TOKEN_KEY, null);
                    finalizeRegistration(firstName, lastName, emailAddress, password, bblTeam, subscribe, regToken);
                }
            }

        };
        GSAPI.getInstance().sendRequest("accounts.initRegistration", parms, true, initRegisterListener, null);
    }

    private void finalizeRegistration(String firstName, String lastName, String emailAddress, String password, String bblTeam, boolean subscribe, String regToken) {
        GSObject parms = new GSObject();
        parms.put("regSource", "com.callavia.bigbash2016");
        parms.put(REG_TOKEN_KEY, regToken);
        parms.put(EMAIL_KEY, emailAddress);
        parms.put("password", password);
        // Registration is completed within this single register call, unlike the social path,
        // which needs a separate doFinalize step.
        parms.put("finalizeRegistration", true);
        parms.put("include", "profile, data, identities-all");

        GSObject profile = new GSObject();
        profile.put(FIRST_NAME_KEY, firstName);
        profile.put(LAST_NAME_KEY, lastName);
        parms.put("profile", profile);

        GSObject data = new GSObject();
        // Terms acceptance is always sent as true; the team and subscription choice come straight
        // from the caller.
        data.put("terms", true);
        data.put("bbl_team", bblTeam);
        data.put("subscribe", subscribe);
        parms.put("data", data);

        GSResponseListener finalizeRegistrationListener = new GSResponseListener() {
            @Override
            public void onGSResponse(String methodName, GSResponse response, Object context) {
                if (parseUserAccountDetails(response) == false) {
                    Log.d(TAG, "Registration Error: " + response.getData().toJsonString());
                }
            }
        };

        GSAPI.getInstance().sendRequest("accounts.register", parms, true, finalizeRegistrationListener, null);
    }

    /**
     * Precondition: storeErrorResponse must have copied a token from an earlier failed response;
     * otherwise errorResponseRegToken is null and that null is what gets sent. Here the email goes
     * inside the profile, unlike finalizeRegistration, which sends it at the top level.
     */
    public void finishRegistrationSocial(String firstName, String lastName, String emailAddress, String bblTeam, boolean subscribe) {
        GSObject parms = new GSObject();
        parms.put(REG_TOKEN_KEY, errorResponseRegToken);

        GSObject profile = new GSObject();
        profile.put(FIRST_NAME_KEY, firstName);
        profile.put(LAST_NAME_KEY, lastName);
        profile.put(EMAIL_KEY, emailAddress);
        parms.put("profile", profile);

        GSObject data = new GSObject();
        data.put("terms", true);
        data.put("bbl_team", bblTeam);
        data.put("subscribe", subscribe);
        parms.put("data", data);

        GSResponseListener setInfoListener = new GSResponseListener() {
            @Override
            public void onGSResponse(String methodName, GSResponse response, Object context) {
                if (response.getErrorCode() != 0) {
                    Log.d(TAG, "Set Account Info Error: " + response.getData().toJsonString());
                    GigyaUnitySendMessage(response.getErrorCode(), response.getErrorMessage());
                }
                else {
                    // Finalizing runs only after the account info is saved, and it reuses the same
                    // stored token.
                    doFinalize();
                }
            }

        };
        GSAPI.getInstance().sendRequest("accounts.setAccountInfo", parms, true, setInfoListener, null);
    }

    /**
     * Sends the stored registration token to accounts.finalizeRegistration, and routes the result
     * through parseUserAccountDetails so a success caches the account and updates the flags.
     */
    private void doFinalize() {
        GSObject parms = new GSObject();
        parms.put(REG_TOKEN_KEY, errorResponseRegToken);
        parms.put("include", "profile, data, identities-all");

        GSResponseListener finalizeRegistrationListener = new GSResponseListener() {
            @Override
            public void onGSResponse(String methodName, GSResponse response, Object context) {
                if (parseUserAccountDetails(response) == false) {
                    Log.d(TAG, "Finalize Registration Error: " + response.getData().toJsonString());
                }
            }
        };

        GSAPI.getInstance().sendRequest("accounts.finalizeRegistration", parms, true, finalizeRegistrationListener, null);
    }

    public void resetPassword(String emailAddress) {
        GSObject parms = new GSObject();
        parms.put("loginID", emailAddress);

        GSResponseListener resetPasswordListener = new GSResponseListener() {
            @Override
            public void onGSResponse(String methodName, GSResponse response, Object context) {
                if (response.getErrorCode() != 0) {
                    GigyaUnitySendMessage(response.getErrorCode(), response.getErrorMessage());
                }
                else {
                    // Success sends code 0 with an empty message; the response is not parsed, so
                    // the cache and flags stay as they were.
                    GigyaUnitySendMessage(0, "");
                }
            }

        };
        GSAPI.getInstance().sendRequest("accounts.resetPassword", parms, true, resetPasswordListener, null);
    }

    /**
     * A missing session counts as invalid, the same as one the SDK reports as no longer valid.
     */
    private boolean isSessionValid() {
        boolean isValid;
        GSSession session = GSAPI.getInstance().getSession();
        if (session == null || session.isValid() == false) {
            Log.d(TAG, "Session Invalid");
            isValid = false;
        } else {
            Log.d(TAG, "Session Valid");
            isValid = true;
        }
        return isValid;
    }

    /**
     * Names other than the three known providers fall through and return false. The flags reflect
     * only the most recent successful parse.
     */
    public boolean isProviderConnected(String providerName) {
        boolean isActive = false;
        switch(providerName) {
            case PROVIDER_FACEBOOK:
                isActive = facebookConnected;
                break;
            case PROVIDER_GOOGLE:
                isActive = googleConnected;
                break;
            case PROVIDER_TWITTER:
                isActive = twitterConnected;
                break;
        }
        return isActive;
    }

    public boolean needUserAccountDetails() {
        // True while a session exists but no account has been cached yet, for example after the
        // constructor has sent getAccountInfo and before it answers.
        return isSessionValid() && accountResponse == null;
    }

    private void getUserAccountDetails() {
        GSObject parms = new GSObject();
        parms.put("include", "profile, data, identities-all");
        GSResponseListener resListener = new GSResponseListener() {

            @Override
            public void onGSResponse(String methodName, GSResponse response, Object context) {
                if (parseUserAccountDetails(response) == false) {
                    Log.d(TAG, "Account Get Error: " + response.getData().toJsonString());
                }
            }
        };

        GSAPI.getInstance().sendRequest("accounts.getAccountInfo",
                parms,
                resListener,
                null);
    }

    /**
     * On failure it stores the response and reports its code and message. On success it reports 0
     * with an empty message, caches the response and recomputes the flags, and returns true.
     */
    private boolean parseUserAccountDetails(GSResponse response)  {
        boolean isOk = false;
        if (response.getErrorCode() != 0) {
            errorResponse = response;
            GigyaUnitySendMessage(response.getErrorCode(), response.getErrorMessage());
        } else {
            GigyaUnitySendMessage(0, "");
            accountResponse = response;

            // Update connect status
            twitterConnected = false;
            googleConnected = false;
            facebookConnected = false;

            GSArray idps = response.getArray(KEY_IDENTITIES, null);
            if(idps != null) {
                for(int i = 0; i < idps.length(); ++i) {
                    // Each identity entry supplies its provider name, with null as the default
                    // when the key is absent.
                    String provider = idps.getObject(i).getString(KEY_IDENTITY_PROVIDER, null);
                    setProviderActive(provider);
                }
            }
            Log.d(TAG, "Updated Account Response");
            isOk = true;
        }
        return isOk;
    }

    private void setProviderActive(String providerName) {
        Log.d(TAG,"Provider " + providerName + " is connected");
        // Unrecognised provider names are logged but change no flag.
        switch(providerName) {
            case PROVIDER_FACEBOOK:
                facebookConnected = true;
                break;
            case PROVIDER_GOOGLE:
                googleConnected = true;
                break;
            case PROVIDER_TWITTER:
                twitterConnected = true;
                break;
        }
    }

    /**
     * Sends two separate messages to Unity's "SocialManager" object, the code as a decimal string
     * first and then the text. Clearing needSendFailMessage on every report, success or failure,
     * prevents HandleLauncherResume from reporting the same flow twice.
     */
    private void  GigyaUnitySendMessage(int resultCode, String resultMessage) {
        UnityPlayer.UnitySendMessage("SocialManager", "BridgeGigyaResponseCode", Integer.toString(resultCode));
        UnityPlayer.UnitySendMessage("SocialManager", "BridgeGigyaResponseMessage", resultMessage);
        needSendFailMessage = false;
    }

    private boolean facebookConnected;
    private boolean googleConnected;
    private boolean twitterConnected;
    private Activity parentActivity;
    private boolean needSendFailMessage = false;

    public void HandleLauncherResume()
    {
        // Reaches Unity only when nothing has been reported since the last showLoginUI call.
        if(needSendFailMessage) {
            // The login flow returned without any response; report it to Unity as failed.
            GigyaUnitySendMessage(99999999, "Operation Failed");
        }
    }

    /**
     * Clears both the raw error response and the copied fields, so isRegTokenPending returns false
     * afterwards.
     */
    public void clearErrorResponse() {
        errorResponse = null;
        errorResponseRegToken = null;
        errorResponseFirstName = null;
        errorResponseLastName = null;
        errorResponseEmail = null;
    }

    /**
     * Copies the token and profile fields out of the last failed response. If that response has no
     * profile, the name and email fields keep their earlier values rather than being reset.
     */
    public void storeErrorResponse() {
        if (errorResponse == null) {
            Log.d(TAG, "Can't store error response values if the error response is null");
        } else {
            errorResponseRegToken = errorResponse.getString(REG_TOKEN_KEY, null);
            GSObject profile = errorResponse.getObject("profile", null);
            if (profile != null) {
                errorResponseFirstName = profile.getString(FIRST_NAME_KEY, null);
                errorResponseLastName = profile.getString(LAST_NAME_KEY, null);
                errorResponseEmail = profile.getString(EMAIL_KEY, null);
            }
        }
    }

    public boolean isRegTokenPending() {
        return errorResponseRegToken != null;
    }

    public String getErrorResponseFirstName() {
        return errorResponseFirstName;
    }

    public String getErrorResponseLastName() {
        return errorResponseLastName;
    }

    public String getErrorResponseEmail() {
        return errorResponseEmail;
    }

    @Override
    public void onLogin(GSObject account, Object context) {
        Log.d(TAG, "AccountListener Login " + account + ":" + context);

    }

    @Override
    public void onLogout(Object context) {
        Log.d(TAG, "AccountListener Logout " + context);
    }

}
