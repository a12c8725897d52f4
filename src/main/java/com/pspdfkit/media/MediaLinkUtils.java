/*
 * Two independent parsers: one cuts a leading bracketed block off a link, and the other turns that
 * block's text into playback settings.
 */
package com.pspdfkit.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Reads media links. A media link is a path, optionally preceded by options in square brackets,
 * e.g. "[autoplay=true,offset=30]localhost/video.mp4" or "youtube.com/watch?v=VIDEO_ID".
 */
public final class MediaLinkUtils {

    /**
     * Playback settings read from the options of a media link.
     */
    public static final class VideoSettings {
        /** Whether playback starts at once. Defaults to false. */
        public boolean autoplay = false;
        /** The position to start at, in seconds. Defaults to 0. */
        public int offset = 0;
    }

    private MediaLinkUtils() {
    }

    /**
     * Splits a media link into its options and its path.
     *
     * @return The options at index 0 (empty if the link has none) and the path at index 1.
     */
    @NonNull
    public static String[] extractOptionsAndPath(@NonNull String link) {
        final int end = link.indexOf(']');
        // end > 0 rejects a missing closing bracket. Example: [offset=5]a.mp4 gives options
        // offset=5 and path a.mp4, while [offset=5 with no closing bracket comes back whole as the
        // path with empty options.
        if (link.startsWith("[") && end > 0) {
            return new String[]{link.substring(1, end), link.substring(end + 1)};
        }
        return new String[]{"", link};
    }

    /**
     * Reads the comma separated "key=value" options "autoplay" (true or false) and "offset"
     * (seconds). Unknown keys and unreadable values are skipped.
     *
     * @return The settings, never {@code null}. Missing options keep their defaults.
     */
    @NonNull
    public static VideoSettings getVideoSettingsFromOptions(@Nullable String options) {
        final VideoSettings settings = new VideoSettings();
        if (options == null) {
            return settings;
        }
        for (String option : options.split(",")) {
            // The limit of 2 keeps any later equals sign in the value, so offset=3=4 reads the
            // value 3=4, fails to parse and keeps the default. Parts with no equals sign,
            // including the single part of an empty string, are skipped.
            final String[] keyValue = option.split("=", 2);
            if (keyValue.length < 2) {
                continue;
            }
            final String key = keyValue[0].trim();
            final String value = keyValue[1].trim();
            // Keys are trimmed and matched ignoring case, and a key given twice takes its last
            // value.
            if ("autoplay".equalsIgnoreCase(key)) {
                // Boolean.parseBoolean gives true only for true in any case, so a value such as
                // yes sets autoplay to false rather than keeping it.
                settings.autoplay = Boolean.parseBoolean(value);
            } else if ("offset".equalsIgnoreCase(key)) {
                try {
                    // Negative offsets parse and are kept.
                    settings.offset = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    // The offset keeps its default.
                }
            }
        }
        return settings;
    }
}
