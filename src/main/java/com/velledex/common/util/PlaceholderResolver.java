/*
 * Fills %%NAME%% placeholders in text. buildPlaceholderMap gathers the values: the AOID
 * preference, the app name, and every String field of the configured ExternalLinks, keyed by its
 * field name. replacePlaceholders then swaps each key in the text for its value.
 */
package com.velledex.common.util;

import org.apache.commons.lang3.StringUtils;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.TextUtils2;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class PlaceholderResolver {

    public static String getAppName(final String defaultName) {
        // The localized appName string takes priority over the config brand. A null or empty value
        // at either step falls through, so defaultName is returned only when both are empty.
        String appName = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.appName.name());
        if (!StringUtils.isEmpty(appName)) {
            return appName;
        }

        appName = MoboConfigInstance.get().getGlobal().getBrand();
        if (!StringUtils.isEmpty(appName)) {
            return appName;
        }

        return defaultName;
    }

    public static Map<String, String> buildPlaceholderMap(final Preferences prefs) {
        Map<String, String> replacements = new HashMap<String, String>();
        replacements.put("%%AOID%%", String.valueOf(prefs.getLong(PreferenceKey.AOID)));

        // Passing null as the default means %%APPNAME%% is left out of the map when no name is
        // configured, so that placeholder stays unreplaced in text.
        String appname = getAppName(null);
        if (!StringUtils.isEmpty(appname)) {
            replacements.put("%%APPNAME%%", appname);
        }

        ExternalLinks links = MoboConfigInstance.get().getGlobal().getExternalLinks();

        // getDeclaredFields reads fields declared on the runtime class only, not inherited ones. A
        // null field value is stored as an empty string.
        for (Field f : links.getClass().getDeclaredFields()) {
            if (f.getType().equals(String.class)) {
                f.setAccessible(true);
                try {
                    replacements.put("%%" + f.getName() + "%%", TextUtils2.nullToEmpty((String) f.get(links)));
                } catch (IllegalAccessException e) {
                    // could not add to map
                }
            }
        }

        return replacements;
    }

    public static String replacePlaceholders(final String text, final Map<String, String> replacements) {
        if (text == null) {
            return "";
        }

        String replaced = text;
        // Each key is replaced in the output of earlier replacements, in HashMap order, which is
        // unspecified. A value that itself contains a placeholder may therefore be expanded or
        // left as is.
        for (Map.Entry<String, String> pair : replacements.entrySet()) {
            replaced = replaced.replace(pair.getKey(), pair.getValue());
        }

        return replaced;
    }

}
