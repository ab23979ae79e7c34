package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;

/** Stand-in for the Gigya SDK's GSAccountsEventListener: told when a player signs in or out. */
public interface GSAccountsEventListener {
    void onLogin(GSObject account, Object context);

    void onLogout(Object context);
}
