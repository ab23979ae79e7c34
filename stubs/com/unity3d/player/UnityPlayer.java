package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which the game brings. It prints each message and
 * keeps it, as "gameObject method message", for tests and the example to read.
 */
public class UnityPlayer {
    public static final List<String> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + " " + methodName + " " + message;
        System.out.println("  -> " + line);
        sentMessages.add(line);
    }
}
