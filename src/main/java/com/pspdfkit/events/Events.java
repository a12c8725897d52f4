package com.pspdfkit.events;

import android.support.annotation.NonNull;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.framework.text.SearchResult;

import java.util.List;

/**
 * Event bus events used in the view code.
 */
public class Events {

    /**
     * Root type for everything posted to EventBus. eventsWithType selects among its subclasses.
     */
    public abstract static class Event {
    }

    /**
     * Base for events that tell the views to do something, as opposed to events that carry data.
     */
    public abstract static class Commands extends Event {
    }

    public static class ShowPage extends Commands {
        private final int page;
        private final boolean quickSnap;

        /**
         * Create a new ShowPage event that lets the views display the requested page.
         *
         * @param page The page to show.
         */
        public ShowPage(int page) {
            this.page = page;
            // The one-argument form never requests a quick snap.
            this.quickSnap = false;
        }

        /**
         * Create a new ShowPage event that lets the views display the requested page.
         *
         * @param page     The page to show.
         * @param quickSnap Whether the page should be shown using a quick snap.
         */
        public ShowPage(int page, boolean quickSnap) {
            this.page = page;
            this.quickSnap = quickSnap;
        }

        /**
         * @return The page index.
         */
        public int getPage() {
            return page;
        }

        /**
         * @return Whether the page should be shown using a quick snap.
         */
        public boolean isQuickSnap() {
            return quickSnap;
        }
    }

    /**
     * Command used to instruct the view to handle special actions.
     */
    public static class ExecuteAction extends Commands {
        @NonNull public final Action action;

        public ExecuteAction(@NonNull final Action action) {
            this.action = action;
        }
    }

    /**
     * Event carrying new search results.
     */
    public static class NewSearchResults extends Event {
        @NonNull public final List<SearchResult> results;

        public NewSearchResults(@NonNull final List<SearchResult> results) {
            this.results = results;
        }
    }

    /**
     * action holds one of TOGGLE, SHOW or HIDE, but other values are not rejected here. The field
     * is public and not final, so any subscriber can change it for those that run after it.
     */
    public static class ToggleSystemBars extends Commands {
        public int action;
        public static final int TOGGLE = 0;
        public static final int SHOW = 1;
        public static final int HIDE = 2;

        public ToggleSystemBars(int action) {
            this.action = action;
        }
    }

    /**
     * Command used to instruct the view to clear all search results.
     */
    public static class ClearSearchResults extends Commands {

    }
}
