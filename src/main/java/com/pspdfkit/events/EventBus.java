package com.pspdfkit.events;

import android.support.annotation.NonNull;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * An event bus implementation for our events.
 */
public class EventBus {

    /**
     * Serialized so post may be called from several threads while subscribers never get
     * overlapping onNext calls. A PublishSubject delivers only events posted after a subscriber
     * joined.
     */
    private final Subject<Events.Event, Events.Event> subject = new SerializedSubject<>(PublishSubject.create());

    /** Post an event to all subscribers */
    public void post(@NonNull Events.Event e) {
        subject.onNext(e);
    }

    /** Return an event-observable from this bus. */
    @NonNull
    public Observable<Events.Event> events() {
        return subject;
    }

    /** Return an event-observable from this bus that is observed on the main thread. */
    @NonNull
    public Observable<Events.Event> eventsMainThread() {
        return subject.observeOn(AndroidSchedulers.mainThread());
    }

    /** Return an base-type observable that returns all objects of type T that were send to the event bus. */
    @NonNull
    public <T extends Events.Event> Observable<T> eventsWithType(@NonNull final Class<T> type) {
        // Filtering before the cast means the cast never fails. Subclasses of type pass as well.
        return subject.filter(new Func1<Events.Event, Boolean>() {
            @Override
            public Boolean call(Events.Event event) {
                return type.isInstance(event);
            }
        }).cast(type);
    }

    /** Return an base-type observable that returns all objects of type T that were send to the event bus
     * and will receive them on the main thread. */
    @NonNull
    public <T extends Events.Event> Observable<T> eventsWithTypeMainThread(@NonNull final Class<T> type) {
        // Filtering and casting run on the posting thread. Only delivery moves to the main thread.
        return subject.filter(new Func1<Events.Event, Boolean>() {
            @Override
            public Boolean call(Events.Event event) {
                return type.isInstance(event);
            }
        }).cast(type).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Completes the subject for good. Current subscribers get onCompleted, later posts are
     * dropped, and new subscribers complete at once.
     */
    public void clearSubscriptions() {
        subject.onCompleted();
    }
}
