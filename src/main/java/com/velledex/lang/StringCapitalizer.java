package com.velledex.lang;

import org.apache.commons.lang3.StringUtils;

public final class StringCapitalizer {

    /**
     * <p>
     * Title-cases the first character of each word in a string; all other characters are left unchanged.
     * </p>
     * <p>
     * For purposes of this method, words are separated by whitespace; therefore the definition of whitespace affects
     * the results.
     * </p>
     * <p>
     * Examples:
     * <ul>
     * <li>"i am the walrus" = "I Am The Walrus"</li>
     * <li>"I aM the walrus" = "I AM The Walrus"</li>
     * </ul>
     * </p>
     * 
     * @param input the string to capitalize, may be <code>null</code>
     * @return capitalized String, <code>null</code> if null String input
     */
    public static String capitalizeWords(final String input) {
        // Null and "" are returned as given.
        if (StringUtils.isEmpty(input)) {
            return input;
        }

        char chars[] = input.toCharArray();
        boolean capitalize = true;
        for (int loop = 0; loop < chars.length; loop++) {
            char c = chars[loop];
            // Every whitespace character re-arms capitalization, so runs of spaces and leading
            // spaces still capitalize the next word.
            if (Character.isWhitespace(c)) {
                capitalize = true;
            } else if (capitalize) {
                // Title case differs from upper case only for a few digraph letters, where just
                // the first part is capitalized.
                chars[loop] = Character.toTitleCase(c);
                capitalize = false;
            }
        }
        return new String(chars);
    }
}
