package com.gigya.socialize.android;

/** Stand-in for the Gigya SDK's GSSession: valid until GSAPI signs its player out. */
public class GSSession {
    boolean valid = true;

    public boolean isValid() {
        return valid;
    }
}
