package com.pspdfkit.framework.document;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.annotations.actions.NamedAction;
import com.pspdfkit.annotations.actions.URIAction;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.utilities.PdfLog;
import com.pspdfkit.framework.views.document.DocumentView;
import com.pspdfkit.ui.PSPDFMediaDialog;
import com.pspdfkit.ui.PSPDFYouTubeActivity;

import rx.functions.Action1;

/**
 * Handles actions within a document - GoToAction, URIAction and NamedAction.
 */
public final class DocumentEventHandler {
    @NonNull
    protected final DocumentView documentView;
    @NonNull
    protected final Context context;
    @NonNull
    protected final EventBus eventBus;

    public DocumentEventHandler(@NonNull Context context, @NonNull DocumentView documentView, @NonNull EventBus eventBus) {
        this.documentView = documentView;
        this.context = context;
        this.eventBus = eventBus;

        // Registering in the constructor routes every ExecuteAction posted on this bus from then
        // on into handleAction.
        eventBus.eventsWithType(Events.ExecuteAction.class).subscribe(new Action1<Events.ExecuteAction>() {
            @Override
            public final void call(Events.ExecuteAction executeAction) {
                handleAction(executeAction.action);
            }
        });
    }

    public final void handleAction(@NonNull Action action) {
        switch (action.getType()) {
            case GOTO:
                // Inside document goto page action.
                int goToPage = ((GoToAction) action).getPage();
                // The GoTo page is posted without clamping, unlike the named page actions below.
                eventBus.post(new Events.ShowPage(goToPage));
                break;
            case URI:
                URIAction uriAction = (URIAction) action;
                // A URI action with a null URI does nothing.
                if (uriAction.getUri() != null) {
                    String url = uriAction.getUri();
                    if (url.startsWith("pspdfkit://")) {
                        // PSPDFKit specific URL.
                        String cleanedUrl = url.replace("pspdfkit://", "");
                        if (cleanedUrl.contains("youtube.com/")) {
                            // Special case for YouTube videos.
                            try {
                                // Class.forName checks whether the YouTube activity class can be
                                // loaded; if it cannot, or the activity is not declared, control
                                // falls through to the media dialog below.
                                Class.forName("com.pspdfkit.ui.PSPDFYouTubeActivity");
                                Intent intent = new Intent(context, PSPDFYouTubeActivity.class);
                                intent.putExtra("youtube_url", cleanedUrl);
                                context.startActivity(intent);
                                // On success this break leaves the switch, so the media dialog is
                                // not opened as well.
                                break;
                            } catch (ClassNotFoundException e) {
                                PdfLog.logInfoThrowable("PSPDFKit.ActionResolver", e,
                                        "YouTube API dependency not found, opening video with PSPDFKitMediaDialog.");
                            } catch (ActivityNotFoundException e) {
                                PdfLog.logInfoThrowable("PSPDFKit.ActionResolver", e,
                                        "PSPDFKitYouTubeActivity not found - make sure it's declared in manifest, opening video with PSPDFKitMediaDialog.");
                            }
                        }

                        Intent intent = new Intent(context, PSPDFMediaDialog.class);
                        intent.putExtra("PSPDFKit.URI", cleanedUrl);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            PdfLog.logErrorWithThrowable("PSPDFKit.ActionResolver", e,
                                    "Activity PSPDFKitMediaDialog doesn't exist (make sure it's declared in manifest).");
                        }
                    } else {
                        // Standard URL handler.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // ActivityNotFoundException is logged here instead of propagating to the
                        // caller.
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            PdfLog.logErrorWithThrowable("PSPDFKit.ActionResolver", e,
                                    "Could not find an activity to open " + url);
                        }
                    }
                }
                break;
            case NAMED:
                // Named action.
                NamedAction namedAction = (NamedAction) action;

                // Named actions are ignored while the view has no document, since the page and
                // page count come from it.
                if (documentView.getDocument() != null) {
                    switch (namedAction.getNamedActionType()) {
                        case GOFORWARD:
                        case NEXTPAGE:
                            // GOFORWARD shares this branch; clampPage keeps the result inside the
                            // document, e.g. page 9 of 10 gives clampPage(10, 10) = 9, so moving
                            // forward on the last page stays there.
                            eventBus.post(new Events.ShowPage(clampPage(documentView.getPage() + 1, documentView.getPageCount())));
                            break;
                        case GOBACK:
                        case PREVIOUSPAGE:
                            // On the first page, 0 - 1 = -1 is clamped back to 0.
                            eventBus.post(new Events.ShowPage(clampPage(documentView.getPage() - 1, documentView.getPageCount())));
                            break;
                        case FIRSTPAGE:
                            // Page 0 is posted directly without clamping.
                            eventBus.post(new Events.ShowPage(0));
                            break;
                        case LASTPAGE:
                            eventBus.post(new Events.ShowPage(clampPage(documentView.getPageCount() - 1, documentView.getPageCount())));
                            break;
                        case GOTOPAGE:
                            try {
                                // The action string is parsed as a page number and clamped, e.g.
                                // "25" in a 10-page document becomes 9 and "-3" becomes 0; a
                                // non-numeric string is logged and no page is shown.
                                int page = Integer.parseInt(namedAction.getActionString());
                                eventBus.post(new Events.ShowPage(clampPage(page, documentView.getPageCount())));
                            } catch (NumberFormatException e) {
                                PdfLog.logErrorWithThrowable("PSPDFKit.ActionResolver", e,
                                        "Invalid GOTOPAGE named action page: " + namedAction.getActionString());
                            }
                            break;
                        default:
                            PdfLog.logWarn("PSPDFKit.ActionResolver",
                                    "Unknown named action type: " + namedAction.getNamedActionType());
                    }
                }
                break;
            default:
                PdfLog.logWarn("PSPDFKit.ActionResolver",
                        "Unknown action " + action + " of type " + action.getType());
                break;
        }
    }

    /**
     * Bounds page to the range 0 through pageCount - 1; the outer max makes an empty document
     * (pageCount 0) give 0 instead of -1.
     */
    private static int clampPage(int page, int pageCount) {
        return Math.max(Math.min(page, pageCount - 1), 0);
    }

}
