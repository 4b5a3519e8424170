package com.velledex.host;

import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.device.BlacklistStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Provider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * For the host: prints what the app logged about its management-console agent, once it has
 * registered (with the GUID the console gave) and applied the console's config sync, and the
 * safe-web list the console sent as the app stored it.
 */
final class AgentLog {
    private static final Pattern CACHE_MODE = Pattern.compile("cacheMode=\\w+");
    /** The domain that the stand-in console's safe-web list holds as malware. */
    private static final String LISTED = "bad.example";

    private AgentLog() {
    }

    /**
     * Waits up to 30 s for the registration and the config sync, then prints both as logged; then
     * up to 30 s for the safe-web list in the app's store, and prints what it holds.
     */
    static void print() throws Exception {
        // Polls up to 300 × 100 ms = 30 s for both lines, then prints whatever was found, even if
        // fewer than two.
        for (int i = 0; i < 300 && lines().size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        for (String line : lines()) {
            System.out.println("== agent: " + line);
        }
        BlacklistStore store = blacklistStore();
        boolean stored = false;
        // The assignment in the condition keeps the last check for the message below; after 300
        // misses stored stays false.
        for (int i = 0; i < 300 && !(stored = store.containsAny(LISTED, Collections.singleton("malware"))); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println("== agent: safe-web list " + (stored ? "installed: " + LISTED + " is stored as malware"
                : "not installed (" + LISTED + " is not stored)"));
    }

    /** The app graph's one safe-web store, which the agent's list updater fills. */
    @SuppressWarnings("unchecked")
    private static BlacklistStore blacklistStore() throws Exception {
        Object graph = ((VpnApplication) RuntimeEnvironment.getApplication()).load();
        // Reads the generated graph's field by name, so renaming it in the graph breaks this
        // lookup.
        Field provider = graph.getClass().getDeclaredField("blacklistStoreProvider");
        provider.setAccessible(true);
        return ((Provider<BlacklistStore>) provider.get(graph)).get();
    }

    private static List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Skips log items with no message, on which startsWith would throw.
            if (item.msg == null) {
                continue;
            }
            if (item.msg.startsWith("MMC registration")) {
                lines.add(item.msg);
            } else if (item.msg.startsWith("Got settings")) {
                Matcher mode = CACHE_MODE.matcher(item.msg);
                // Keeps only the first "cacheMode=..." part of the settings line, or the whole
                // line when it has none.
                lines.add("config sync applied: " + (mode.find() ? mode.group() : item.msg));
            }
        }
        return lines;
    }
}
