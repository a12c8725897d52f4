package com.pspdfkit.framework.text;

import android.speech.tts.TextToSpeech;

import com.pspdfkit.framework.utilities.PdfLog;

import rx.Subscriber;

/**
 * Shuts down the engine that is emitted after an utterance ends; it cannot be reused afterwards.
 */
public final class SpeechShutdownSubscriber extends Subscriber {
    @Override
    public void onNext(Object speech) {
        ((TextToSpeech) speech).shutdown();
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // Errors are only logged.
        PdfLog.log(6, "PSPDFKit.TTS", "Speaking failed: " + e.getMessage(), new Object[]{e});
    }
}
