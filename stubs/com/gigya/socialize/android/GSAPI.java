/*
 * Keeps accounts, passwords, pending registrations and provider sign-ins only in memory, in the
 * one static instance, so a session lasts until logout or reset(). signInToProvider has no
 * counterpart in the SDK: it sets who login and addConnection find on a provider, where the SDK
 * would open that provider's page.
 */
package com.gigya.socialize.android;

import android.app.Activity;
import android.content.Context;

import com.gigya.socialize.GSArray;
import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.event.GSAccountsEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Gigya Android SDK's GSAPI and for Gigya's accounts service, which no registry
 * serves. It answers each request at once, on the calling thread, from a small in-memory account
 * store, so every answer follows from the calls before it. Error codes are Gigya's where known.
 */
public class GSAPI {
    private static final String UNAUTHORIZED = "Unauthorized user";
    private static final String INVALID = "Invalid parameter value";
    private static GSAPI instance = new GSAPI();

    private String apiKey;
    private GSAccountsEventListener accountsEventListener;
    private GSSession session;
    private GSObject signedIn;
    private int lastId;
    private final List<GSObject> accounts = new ArrayList<>();
    /** Passwords by email; account answers never carry them. */
    private final Map<String, String> passwords = new HashMap<>();
    /** Registrations waiting to be finished, by regToken. */
    private final Map<String, GSObject> pending = new HashMap<>();
    /** The profile of whoever is signed in to each social provider on this device. */
    private final Map<String, GSObject> providerUsers = new HashMap<>();

    public static GSAPI getInstance() {
        return instance;
    }

    /** Forgets every account, session and setting, as tests need between runs. */
    public static void reset() {
        instance = new GSAPI();
    }

    public void initialize(Context context, String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAPIKey() {
        return apiKey;
    }

    public GSSession getSession() {
        return session;
    }

    public void setAccountsEventListener(GSAccountsEventListener listener) {
        accountsEventListener = listener;
    }

    /** The user's input on a social provider's page: who is signed in to it on this device. */
    public void signInToProvider(String provider, String firstName, String lastName, String email) {
        GSObject profile = new GSObject();
        profile.put("firstName", firstName);
        profile.put("lastName", lastName);
        profile.put("email", email);
        providerUsers.put(provider, profile);
    }

    public void sendRequest(String method, GSObject params, GSResponseListener listener, Object context) {
        sendRequest(method, params, true, listener, context);
    }

    /**
     * useHTTPS is ignored and nothing goes over a network, unlike the SDK; request() builds the
     * answer from the account store, and the listener hears it before this method returns.
     */
    public void sendRequest(String method, GSObject params, boolean useHTTPS, GSResponseListener listener, Object context) {
        GSSession before = session;
        send(before, method, request(method, params == null ? new GSObject() : params), listener, context);
    }

    /** Nobody signed in to the provider: no answer, as when the player leaves its page. */
    public void login(Activity activity, GSObject params, GSResponseListener listener, Object context) {
        // Unlike the SDK, no provider page opens. The profile set by signInToProvider decides the
        // answer: a sign-in for a known provider identity, otherwise 206001 with a new regToken
        // and that profile.
        GSSession before = session;
        String provider = params.getString("provider", null);
        GSObject user = providerUsers.get(provider);
        if (user == null) {
            return;
        }
        String providerUID = user.getString("email", null);
        GSObject account = findByIdentity(provider, providerUID);
        GSResponse response;
        if (account != null) {
            response = signIn(account);
        } else {
            response = error(206001, "Account Pending Registration");
            response.getData().put("regToken", newRegistration(identity(provider, providerUID), new GSObject(user.toJsonString())));
            response.getData().put("profile", user);
        }
        send(before, "login", response, listener, context);
    }

    public void addConnection(Activity activity, GSObject params, GSResponseListener listener, Object context) {
        String provider = params.getString("provider", null);
        GSObject user = providerUsers.get(provider);
        // As with login, no page opens; when someone is signed in but nobody is on the provider,
        // the listener gets no answer at all.
        if (signedIn == null) {
            listener.onGSResponse("addConnection", error(403005, UNAUTHORIZED), context);
        } else if (user != null) {
            if (indexOf(signedIn, provider) < 0) {
                signedIn.getArray("identities", null).add(identity(provider, user.getString("email", null)));
            }
            listener.onGSResponse("addConnection", accountAnswer(), context);
        }
    }

    public void removeConnection(GSObject params, GSResponseListener listener, Object context) {
        int index = signedIn == null ? -1 : indexOf(signedIn, params.getString("provider", null));
        GSResponse response;
        if (index < 0) {
            response = signedIn == null ? error(403005, UNAUTHORIZED) : error(400006, INVALID + ": provider not connected");
        } else {
            signedIn.getArray("identities", null).remove(index);
            response = accountAnswer();
        }
        listener.onGSResponse("removeConnection", response, context);
    }

    private GSResponse request(String method, GSObject params) {
        String regToken = params.getString("regToken", "");
        String loginID = params.getString("loginID", "");
        GSObject registration = pending.get(regToken);
        switch (method) {
            case "accounts.initRegistration":
                if (apiKey == null || !apiKey.equals(params.getString("apiKey", null))) {
                    return error(400093, "Invalid ApiKey parameter");
                }
                GSObject answer = new GSObject();
                answer.put("regToken", newRegistration(identity("site", null), new GSObject()));
                return ok(answer);
            case "accounts.register":
                String email = params.getString("email", "");
                String password = params.getString("password", "");
                if (registration == null) {
                    return error(400006, INVALID + ": regToken");
                } else if (email.isEmpty() || password.isEmpty()) {
                    return error(400002, "Missing required parameter");
                } else if (findByEmail(email) != null) {
                    return error(400003, "Unique identifier exists");
                }
                merge(registration, params);
                registration.getObject("profile", null).put("email", email);
                passwords.put(email, password);
                return finish(regToken);
            case "accounts.login":
                String known = passwords.get(loginID);
                if (known == null || !known.equals(params.getString("password", null))) {
                    return error(403042, "Invalid LoginID");
                }
                return signIn(findByEmail(loginID));
            case "accounts.logout":
                if (signedIn == null) {
                    return error(403005, UNAUTHORIZED);
                }
                session.valid = false;
                session = null;
                signedIn = null;
                return ok(new GSObject());
            case "accounts.getAccountInfo":
                return signedIn == null ? error(403005, UNAUTHORIZED) : accountAnswer();
            case "accounts.resetPassword":
                return passwords.containsKey(loginID) ? ok(new GSObject()) : error(403047, "Login identifier does not exist");
            case "accounts.setAccountInfo":
                if (registration == null) {
                    return error(400006, INVALID + ": regToken");
                }
                merge(registration, params);
                return ok(new GSObject());
            case "accounts.finalizeRegistration":
                if (registration == null) {
                    return error(400006, INVALID + ": regToken");
                } else if (!registration.getObject("data", null).getBoolean("terms", false)) {
                    return error(206001, "Account Pending Registration");
                }
                return finish(regToken);
            default:
                return error(400006, INVALID + ": method " + method);
        }
    }

    /** Answers the listener, then tells the accounts event listener of a sign-in or sign-out. */
    private void send(GSSession before, String method, GSResponse response, GSResponseListener listener, Object context) {
        listener.onGSResponse(method, response, context);
        if (accountsEventListener != null && session != before) {
            if (session != null) {
                accountsEventListener.onLogin(response.getData(), context);
            } else {
                accountsEventListener.onLogout(context);
            }
        }
    }

    private String newRegistration(GSObject identity, GSObject profile) {
        GSObject registration = new GSObject();
        GSArray identities = new GSArray();
        identities.add(identity);
        registration.put("identities", identities);
        registration.put("profile", profile);
        registration.put("data", new GSObject());
        // regTokens and UIDs come from one counter, so a first initRegistration gives regToken1
        // and finishing that registration gives UID2, where the service would issue its own
        // values.
        String regToken = "regToken" + ++lastId;
        pending.put(regToken, registration);
        return regToken;
    }

    private static void merge(GSObject registration, GSObject params) {
        for (String part : new String[] {"profile", "data"}) {
            GSObject given = params.getObject(part, null);
            if (given != null) {
                registration.getObject(part, null).putAll(given);
            }
        }
    }

    private GSResponse finish(String regToken) {
        GSObject account = pending.remove(regToken);
        account.put("UID", "UID" + ++lastId);
        accounts.add(account);
        return signIn(account);
    }

    private GSResponse signIn(GSObject account) {
        signedIn = account;
        session = new GSSession();
        return accountAnswer();
    }

    private GSResponse accountAnswer() {
        return ok(new GSObject(signedIn.toJsonString()));
    }

    private GSObject findByEmail(String email) {
        for (GSObject account : accounts) {
            if (email.equals(account.getObject("profile", null).getString("email", null))) {
                return account;
            }
        }
        return null;
    }

    private GSObject findByIdentity(String provider, String providerUID) {
        for (GSObject account : accounts) {
            int index = indexOf(account, provider);
            if (index >= 0 && providerUID.equals(account.getArray("identities", null).getObject(index).getString("providerUID", null))) {
                return account;
            }
        }
        return null;
    }

    private static int indexOf(GSObject account, String provider) {
        GSArray identities = account.getArray("identities", null);
        for (int i = 0; i < identities.length(); i++) {
            if (identities.getObject(i).getString("provider", "").equals(provider)) {
                return i;
            }
        }
        return -1;
    }

    private static GSObject identity(String provider, String providerUID) {
        GSObject identity = new GSObject();
        identity.put("provider", provider);
        identity.put("providerUID", providerUID);
        return identity;
    }

    private static GSResponse ok(GSObject data) {
        return new GSResponse(0, "OK", data);
    }

    private static GSResponse error(int code, String message) {
        return new GSResponse(code, message, new GSObject());
    }
}
