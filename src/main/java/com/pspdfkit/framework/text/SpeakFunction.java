package com.pspdfkit.framework.text;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Maps an engine to an Observable that emits the engine back when its utterance finishes or fails.
 */
public final class SpeakFunction implements Func1<TextToSpeech, Object> {
    final String text;

    public SpeakFunction(String text) {
        this.text = text;
    }

    /**
     * Calls <code>speech.speak</code> and monitors the utterance progress.
     */
    @Override
    public Object call(final TextToSpeech speech) {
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
                            speech.stop();
                        }
                        subscriber.onCompleted();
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
                        subscriber.onNext(speech);
                        subscriber.onCompleted();
                    }
                });

                // The four-argument speak() exists only from API 21; older versions use the
                // three-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // QUEUE_FLUSH drops anything still queued.
                    speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                } else {
                    speech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
        });
    }
}
