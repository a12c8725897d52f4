package com.pspdfkit.framework;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks whether the package name of the running app matches the allowed package patterns.
 */
public class L {

    /**
     * Returns true only when the app's package name fully matches one allowlist entry. Null
     * arguments, unparsable JSON or an error while reading entries give false. A payload without
     * the "b" array gives defaultResult, and an empty array gives false.
     */
    static boolean cp(final Context context, final String licensePayload, final boolean defaultResult) {
        // Sanity check.
        if (context == null || licensePayload == null) {
            return false;
        }

        // Get the package allowlist from the payload.
        final JSONArray packageAllowlist;
        try {
            JSONObject json = new JSONObject(licensePayload);
            packageAllowlist = json.optJSONArray("b");

            // Payloads without a package allowlist yield the default result.
            if (packageAllowlist == null) {
                return defaultResult;
            }
        } catch (JSONException e) {
            // Early exit for JSON parsing errors.
            return false;
        }

        try {
            // Loop through all strings checking if the package of the running app matches.
            final String packageName = context.getPackageName();
            for (int i = 0; i < packageAllowlist.length(); ++i) {
                // toString lets non-string entries be matched by their text form.
                String wildcardString = packageAllowlist.get(i).toString();
                String regex = wildcardStringToRegex(wildcardString);

                if (packageName.matches(regex)) {
                    return true;
                }
            }

            // No entry of the package allowlist matched.
            return false;
        } catch (JSONException e) {
            // Deny in case of unexpected errors.
            return false;
        }
    }

    /**
     * Translate a wildcard string to a regular expression.
     *
     * Valid wildcard characters are:
     * - * Matches any number (including none) of any characters.
     * - ? Matches a single character.
     *
     * @param wildcardString The input wildcard string.
     * @return A regular expression to match the input wildcard string.
     */
    private static String wildcardStringToRegex(String wildcardString) {
        // For example, "com.example.*" becomes "^com\.example\..*$". That matches
        // "com.example.app" but not "com.exampleXapp".
        final StringBuilder result = new StringBuilder(wildcardString.length() * 2);
        result.append('^'); // Force exact match.

        for (int i = 0, length = wildcardString.length(); i < length; i++) {
            char currentChar = wildcardString.charAt(i);
            switch (currentChar) {
                case '*':
                    result.append(".*");
                    break;
                case '?':
                    result.append(".");
                    break;
                case '$':
                case '(':
                case ')':
                case '.':
                case '[':
                case '\\':
                case ']':
                case '^':
                case '{':
                case '|':
                case '}':
                    // Escaped so these characters match literally instead of acting as regex
                    // syntax.
                    result.append("\\").append(currentChar);
                    break;
                default:
                    result.append(currentChar);
                    break;
            }
        }

        result.append('$'); // Force exact match.

        return result.toString();
    }
}
