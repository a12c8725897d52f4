/*
 * Drives SpeechFlatMapper and SpeechSubscriber over a Robolectric TextToSpeech whose shadow
 * records the spoken text and the shutdown. The test steps the main looper one task at a time to
 * check that the engine outlives its utterance.
 */
package com.pspdfkit.framework.text;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Speaking selected text: the engine is shut down once it has spoken, not before. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    @Test
    public void shutsEngineDownOnlyAfterTheUtteranceIsDone() {
        TextToSpeech speech = new TextToSpeech(RuntimeEnvironment.getApplication(), status -> { });
        ShadowTextToSpeech shadow = shadowOf(speech);

        // Speaking happens during subscribe, so the spoken text is checked at once.
        Observable.just(speech).flatMap(new SpeechFlatMapper("Read this")).subscribe(new SpeechSubscriber());
        assertEquals("Read this", shadow.getLastSpokenText());

        // The engine reports the start of the utterance first, then its end.
        ShadowLooper.shadowMainLooper().runOneTask();
        assertFalse(shadow.isShutdown());
        // Running every queued task delivers the end of the utterance, after which shutdown must
        // have happened.
        ShadowLooper.idleMainLooper();
        assertTrue(shadow.isShutdown());
    }
}
