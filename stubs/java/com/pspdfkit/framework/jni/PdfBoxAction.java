/*
 * Stands in for the native PDF engine: the actions of links and outline entries, read with
 * Apache PDFBox. Written from the callers of Action.
 */
package com.pspdfkit.framework.jni;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionNamed;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;

import java.io.IOException;
import java.util.Locale;

/**
 * An action read from a document. Its parts are read when it is created, so it may be used
 * outside PdfMutex.
 */
final class PdfBoxAction extends Action {
    @NonNull private final ActionType type;
    @Nullable private final GoToActionExt goTo;
    @Nullable private final URIActionExt uri;
    @Nullable private final NamedActionExt named;

    private PdfBoxAction(@NonNull ActionType type, @Nullable GoToActionExt goTo, @Nullable URIActionExt uri, @Nullable NamedActionExt named) {
        this.type = type;
        this.goTo = goTo;
        this.uri = uri;
        this.named = named;
    }

    /**
     * Reads an action, or a destination that stands for a go-to action (as links and outline
     * entries may carry one instead of an action).
     *
     * @return the action, or null if there is none or a go-to target is not a page of the document
     */
    @Nullable
    static Action create(@Nullable PDAction action, @Nullable PDDestination destination, @NonNull Document.CppProxy document, @NonNull PDDocument source) {
        try {
            if (action == null && destination == null) {
                return null;
            }
            if (action == null || action instanceof PDActionGoTo) {
                final int page = document.pageIndexOf(source, action == null ? destination : ((PDActionGoTo) action).getDestination());
                return page < 0 ? null : new PdfBoxAction(ActionType.GOTO, new GoToActionExt(page), null, null);
            }
            if (action instanceof PDActionURI) {
                final String uri = ((PDActionURI) action).getURI();
                return uri == null ? null : new PdfBoxAction(ActionType.URI, null, new URIActionExt() {
                    @Override
                    public String getURI() {
                        return uri;
                    }
                }, null);
            }
            if (action instanceof PDActionNamed) {
                final String name = ((PDActionNamed) action).getN();
                return name == null ? null : new PdfBoxAction(ActionType.NAMED, null, null, new NamedActionExt(name));
            }
            return new PdfBoxAction(typeOf(action.getSubType()), null, null, null);
        } catch (IOException e) {
            // A target that can't be read is no action.
            return null;
        }
    }

    /**
     * The PDF action names match the constants in upper case, e.g. GoToR and JavaScript.
     */
    @NonNull
    private static ActionType typeOf(@Nullable String subType) {
        try {
            return ActionType.valueOf(String.valueOf(subType).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return ActionType.UNKNOWN;
        }
    }

    @NonNull
    @Override
    public ActionType getType() {
        return type;
    }

    @Nullable
    @Override
    public GoToActionExt extGoTo() {
        return goTo;
    }

    @Nullable
    @Override
    public URIActionExt extURI() {
        return uri;
    }

    @Nullable
    @Override
    public GoToRemoteActionExt extGoToRemote() {
        return type == ActionType.GOTOR ? new GoToRemoteActionExt() : null;
    }

    @Nullable
    @Override
    public NamedActionExt extNamed() {
        return named;
    }
}
