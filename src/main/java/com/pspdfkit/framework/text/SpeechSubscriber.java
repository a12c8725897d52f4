/*
 * Ends the speech chain: each engine it receives is released, completion needs no work, and an
 * error is written to the log.
 */
package com.pspdfkit.framework.text;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.pspdfkit.framework.utilities.PdfLog;

import rx.Subscriber;

/**
 * Shuts down the engine that is emitted after an utterance ends; it cannot be reused afterwards.
 */
public final class SpeechSubscriber extends Subscriber<TextToSpeech> {
    @Override
    public void onNext(TextToSpeech speech) {
        speech.shutdown();
    }

    /**
     * Nothing to do here, since onNext has already released the engine.
     */
    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // Errors are only logged.
        PdfLog.logErrorLevel(Log.ERROR, "PSPDFKit.TTS", "Speaking failed: " + e.getMessage(), new Object[]{e});
    }
}
