/*
 * Loads a page's annotations from the document model and turns each native annotation into a
 * public wrapper object chosen by its type, emitted as an Observable. The model is queried only
 * when a subscriber arrives, on a render executor scheduler. The per-item conversion and the null
 * filtering run downstream in the same chain.
 */
package com.pspdfkit.framework.annotations;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.FreeTextAnnotation;
import com.pspdfkit.annotations.HighlightAnnotation;
import com.pspdfkit.annotations.InkAnnotation;
import com.pspdfkit.annotations.LinkAnnotation;
import com.pspdfkit.annotations.NoteAnnotation;
import com.pspdfkit.annotations.SquigglyAnnotation;
import com.pspdfkit.annotations.StrikeOutAnnotation;
import com.pspdfkit.annotations.UnderlineAnnotation;
import com.pspdfkit.annotations.UnknownAnnotation;
import com.pspdfkit.framework.model.PdfDocumentModel;
import com.pspdfkit.framework.utilities.ExecutorHolder;

import java.util.List;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;

/**
 * Serves for [possibly] asynchronous loading and creation of annotations.
 */
public final class AnnotationLoader {

    public static Observable<Annotation> loadAnnotations(final PdfDocumentModel model, final int pageIndex) {
        // defer postpones model.getAnnotations until subscription, so each subscription reads the
        // page again and the blocking call runs on the scheduler set by subscribeOn, not on the
        // caller's thread.
        return Observable.defer(new Func0<Observable<com.pspdfkit.framework.jni.Annotation>>() {
            @Override
            public Observable<com.pspdfkit.framework.jni.Annotation> call() {
                // List of annotations for requested page.
                final List<com.pspdfkit.framework.jni.Annotation> jniAnnotations =
                        model.getAnnotations(pageIndex);

                // We transform that list into a sequence.
                return Observable.from(jniAnnotations);
            }
        }).subscribeOn(ExecutorHolder.ThreadPools.getRenderExecutor().createScheduler(5)).map(
                new Func1<com.pspdfkit.framework.jni.Annotation, Annotation>() {
                    @Override
                    public Annotation call(final com.pspdfkit.framework.jni.Annotation jniAnnotation) {
                        // Null annotations are filtered out below.
                        if (jniAnnotation == null) {
                            // A null entry in the native list becomes null here and is removed by
                            // the filter, so subscribers never see null; for a list of link, null
                            // and ink they get a LinkAnnotation and an InkAnnotation.
                            return null;
                        }

                        // Switch on types and return appropriate annotation object.
                        switch (jniAnnotation.getType()) {
                            case LINK:
                                return new LinkAnnotation(jniAnnotation);
                            case STRIKEOUT:
                                return new StrikeOutAnnotation(jniAnnotation);
                            case UNDERLINE:
                                return new UnderlineAnnotation(jniAnnotation);
                            case NOTE:
                                return new NoteAnnotation(jniAnnotation);
                            case HIGHLIGHT:
                                return new HighlightAnnotation(jniAnnotation);
                            case SQUIGGLY:
                                return new SquigglyAnnotation(jniAnnotation);
                            case FREETEXT:
                                return new FreeTextAnnotation(jniAnnotation);
                            case INK:
                                return new InkAnnotation(jniAnnotation);
                            default:
                                // Any type without a case above is wrapped as UnknownAnnotation
                                // rather than dropped, so the output count matches the count of
                                // non-null inputs.
                                return new UnknownAnnotation(jniAnnotation);
                        }
                    }
                }).filter(new Func1<Annotation, Boolean>() {
            @Override
            public Boolean call(Annotation annotation) {
                // Drops the nulls produced by the mapping step, so only real wrapper objects reach
                // subscribers.
                return annotation != null;
            }
        });
    }

}
