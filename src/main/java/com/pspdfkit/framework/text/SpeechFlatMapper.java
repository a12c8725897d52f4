/*
 * Turns each engine it is given into a cold Observable. On subscription, that Observable stops
 * current speech, installs a progress listener and speaks the stored text under a fixed utterance
 * id. The listener ends the stream the same way on success and on failure: it emits the engine and
 * completes. Downstream code therefore always gets the engine back to release it. Each new
 * subscription speaks the text again.
 */
package com.pspdfkit.framework.text;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Maps an engine to an Observable that emits the engine back when its utterance finishes or fails.
 */
public final class SpeechFlatMapper implements Func1<TextToSpeech, Observable<TextToSpeech>> {
    final String text;

    public SpeechFlatMapper(String text) {
        this.text = text;
    }

    /**
     * Calls <code>speech.speak</code> and monitors the utterance progress.
     */
    @Override
    public Observable<TextToSpeech> call(final TextToSpeech speech) {
        // Nothing is spoken until a subscriber arrives.
        return Observable.create(new Observable.OnSubscribe<TextToSpeech>() {
            @Override
            public void call(final Subscriber<? super TextToSpeech> subscriber) {
                // Stop last text to speech.
                speech.stop();

                // Replaces any earlier listener, so only this subscriber is told about this
                // utterance.
                speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        // 已取消订阅时停止朗读
                        if (subscriber.isUnsubscribed()) {
                            // The check runs only when speech starts; unsubscribing after that
                            // does not stop it.
                            speech.stop();
                        }
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Emits the engine so a downstream subscriber can shut it down, then
                        // completes.
                        subscriber.onNext(speech);
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onError(String utteranceId) {
                        // A failed utterance is not passed on as onError, so downstream it looks
                        // the same as success.
                        subscriber.onNext(speech);
                        subscriber.onCompleted();
                    }
                });

                // The four-argument speak() exists only from API 21; older versions use the
                // three-argument form. The engine calls the progress listener only for an
                // utterance that has an id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops anything still queued.
                    speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "PSPDFKit.TTS");
                } else {
                    // On older versions the utterance id travels in a params map under the
                    // engine's id key.
                    HashMap<String, String> params = new HashMap<>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "PSPDFKit.TTS");
                    speech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
                }
            }
        });
    }
}
