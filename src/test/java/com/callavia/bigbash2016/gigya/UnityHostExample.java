/*
 * Drives GigyaClient from a plain-text script, so its calls can be tried without Unity. run() sets
 * up the same Robolectric Activity and GSAPI as the tests, then turns each non-blank line into one
 * reflective call through call(). A line "new" replaces the client, a line starting with "GSAPI"
 * calls the GSAPI singleton (such as signInToProvider), and any other line names a client method
 * followed by its arguments. Arguments are split on whitespace, so none of them can contain a
 * space.
 */
package com.callavia.bigbash2016.gigya;

import android.app.Activity;

import com.gigya.socialize.android.GSAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Plays Unity's part for GigyaClient, on a Robolectric Activity: reads a calls file, one call a
 * line, and calls each by name as AndroidJavaObject.Call does. Run it with
 * mvn -q test -Dtest=UnityHostExample [-Dcalls=FILE].
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String API_KEY = "example-api-key";
    private static final String SAMPLE_CALLS = "src/test/java/com/callavia/bigbash2016/gigya/sample-calls.txt";

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GSAPI.getInstance().initialize(activity, API_KEY);
        GigyaClient client = new GigyaClient(activity);
        // Without -Dcalls, the sample file is read from a path relative to the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", SAMPLE_CALLS)))) {
            String[] words = line.trim().split("\\s+");
            // A blank or all-space line trims to "", and splitting "" gives one empty word.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println(line.trim());
            if (words[0].equals("new")) {
                client = new GigyaClient(activity);
            } else if (words[0].equals("GSAPI")) {
                call(GSAPI.getInstance(), words[1], Arrays.copyOfRange(words, 2, words.length));
            } else {
                call(client, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
    }

    /** Calls the public method of that name and arity, with String and boolean parameters. */
    private static void call(Object target, String name, String[] args) throws Exception {
        // The first public method with that name and argument count is used, so of two overloads
        // with equal counts, whichever getMethods lists first wins. A line "registerEmail A B c d
        // e true" passes five Strings and Boolean.TRUE. Boolean.valueOf is true only for "true" in
        // any case, so "yes" passes false. A parameter of any other type still gets a String, and
        // invoke throws IllegalArgumentException.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = method.getParameterTypes()[i] == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                }
                Object result = method.invoke(target, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("  = " + result);
                }
                return;
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }
}
