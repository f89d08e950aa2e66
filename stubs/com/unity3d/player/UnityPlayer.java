// Stands in for Unity's UnityPlayer, which no registry serves: each message goes to stdout on one
// line and into a list that a test can read and clear.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    private static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        System.out.println(line.replace("\n", "\\n"));
        messages.add(line);
    }

    public static List<String> getMessages() {
        return messages;
    }
}
