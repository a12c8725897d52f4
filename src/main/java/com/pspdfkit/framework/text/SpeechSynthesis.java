package com.pspdfkit.framework.text;

import android.content.Context;
import android.os.ConditionVariable;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class SpeechSynthesis {
    public static final class TtsInitException extends RuntimeException {}

    /**
     * Holds one engine and lets a caller wait for its asynchronous init callback.
     */
    static final class SpeechHolder implements TextToSpeech.OnInitListener {
        @Nullable
        private TextToSpeech speech;
        @NonNull
        private final ConditionVariable ready;
        private boolean failed;
        public SpeechHolder(Context context) {
            ready = new ConditionVariable(false);
            speech = new TextToSpeech(context, this);
        }

        @Override
        public void onInit(int status) {
            // A failed engine, also one that fails within its constructor, is reported by getSpeech
            // as null.
            if (status == TextToSpeech.ERROR) {
                failed = true;
            }
            // Opened on success and on failure alike. It stays open, so later getSpeech calls
            // return at once.
            ready.open();
        }

        /**
         * Blocks until the TTS engine has initialized, then returns it, or null if initialization failed.
         */
        @Nullable
        public TextToSpeech getSpeech() {
            ready.block();
            return failed ? null : speech;
        }
    }
}
