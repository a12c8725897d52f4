/*
 * Supplies an Observable of one freshly built text-to-speech engine, or throws when the engine
 * could not be built.
 */
package com.pspdfkit.framework.text;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import rx.Observable;
import rx.functions.Func0;

public final class SpeechObservableFactory implements Func0<Observable<TextToSpeech>> {
    final Context context;

    public SpeechObservableFactory(Context context) {
        this.context = context;
    }

    /**
     * Builds a new engine on every call and blocks until it has initialized; a failure surfaces as
     * TtsInitException.
     */
    @Override
    public Observable<TextToSpeech> call() {
        SpeechSynthesis.SpeechHolder holder = new SpeechSynthesis.SpeechHolder(context);
        // A null engine means initialization failed.
        if (holder.getSpeech() == null) {
            // This is thrown from call() itself, not emitted as an Observable error.
            throw new SpeechSynthesis.TtsInitException();
        }
        // This second getSpeech() returns at once because the condition is already open.
        return Observable.just(holder.getSpeech());
    }
}
