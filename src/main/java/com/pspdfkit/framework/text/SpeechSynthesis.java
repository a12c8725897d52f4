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
        public SpeechHolder(Context context) {
            speech = new TextToSpeech(context, this);
            ready = new ConditionVariable(false);
        }

        @Override
        public void onInit(int status) {
            // A failed engine is dropped, so getSpeech reports the failure as null.
            if (status == TextToSpeech.ERROR) {
                speech = null;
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
            return speech;
        }
    }
}
