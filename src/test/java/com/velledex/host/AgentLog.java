package com.velledex.host;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * For the host: prints what the app logged about its management-console agent, once it has
 * registered (with the GUID the console gave) and applied the console's config sync.
 */
final class AgentLog {
    private static final Pattern CACHE_MODE = Pattern.compile("cacheMode=\\w+");

    private AgentLog() {
    }

    /** Waits up to 30 s for the registration and the config sync, then prints both as logged. */
    static void print() throws InterruptedException {
        for (int i = 0; i < 300 && lines().size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        for (String line : lines()) {
            System.out.println("== agent: " + line);
        }
    }

    private static List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg == null) {
                continue;
            }
            if (item.msg.startsWith("MMC registration")) {
                lines.add(item.msg);
            } else if (item.msg.startsWith("Got settings")) {
                Matcher mode = CACHE_MODE.matcher(item.msg);
                lines.add("config sync applied: " + (mode.find() ? mode.group() : item.msg));
            }
        }
        return lines;
    }
}
