/*
 * Builds a link from a native annotation, converting its native action when the link extension is
 * present. A press sets a flag that makes draw use the highlight colors. A tap clears the flag and
 * posts an ExecuteAction event on the bus, for whatever carries out actions.
 */
package com.pspdfkit.annotations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.annotations.actions.Action;
import com.pspdfkit.configuration.rendering.AnnotationRenderConfiguration;
import com.pspdfkit.events.EventBus;
import com.pspdfkit.events.Events;
import com.pspdfkit.framework.jni.Converters;
import com.pspdfkit.framework.jni.LinkAnnotationExt;
import com.pspdfkit.framework.utilities.ViewUtils;

/**
 * <p>A link: an area of the page that carries out an {@link Action} when tapped. It is drawn with
 * the link colors of the {@link AnnotationRenderConfiguration}, highlighted while pressed.</p>
 */
public class LinkAnnotation extends Annotation {

    @Nullable private final Action action;
    /**
     * The same paint is reused for both the fill and the border in every draw call.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by onTouchDown and cleared only by onTap.
     */
    private boolean pressed = false;

    public LinkAnnotation(@NonNull com.pspdfkit.framework.jni.Annotation annotation) {
        super(annotation);
        final LinkAnnotationExt link = annotation.extLink();
        // Without the link extension, the action is null.
        this.action = link == null ? null : Converters.nativeActionToAction(link.getAction());
    }

    /**
     * Get the action carried out when the link is tapped.
     *
     * @return the action, or null if the link has none the library supports
     */
    @Nullable
    public Action getAction() {
        return action;
    }

    @Override
    public void draw(@NonNull Context context, @NonNull AnnotationRenderConfiguration configuration, @NonNull Canvas canvas) {
        // The fill is drawn first so that the border lands on top of it.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? configuration.getLinkAnnotationHighlightBackgroundColor() : configuration.getLinkAnnotationBackgroundColor());
        canvas.drawRect(getPagePosition().bounds, paint);

        paint.setStyle(Paint.Style.STROKE);
        // One dp wide, so the border has the same physical thickness at any screen density.
        paint.setStrokeWidth(ViewUtils.dpToPx(context, 1));
        paint.setColor(pressed ? configuration.getLinkAnnotationHighlightBorderColor() : configuration.getLinkAnnotationBorderColor());
        canvas.drawRect(getPagePosition().bounds, paint);
    }

    @Override
    public boolean onTouchDown(@NonNull EventBus eventBus) {
        pressed = true;
        // Returning true asks for a redraw, so the highlight colors appear.
        return true;
    }

    @Override
    public boolean onTap(@NonNull EventBus eventBus) {
        pressed = false;
        if (action != null) {
            eventBus.post(new Events.ExecuteAction(action));
        }
        // A tap counts as handled even when there is no action, so a link without one still takes
        // the tap.
        return true;
    }

    @Override
    public String toString() {
        return "LinkAnnotation{" +
                "action=" + action +
                '}';
    }
}
