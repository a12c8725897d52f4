package com.pspdfkit.framework.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

public final class ViewUtils {

    /**
     * The cast truncates, e.g. 10 dp at density 1.5 gives 15 px but 1 dp at density 0.75 gives 0
     * px.
     */
    public static int dpToPx(@NonNull Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Sets the layout direction to left to right.
     *
     * @param view The view to set the direction on.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setLayoutDirectionLtr(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * Remove a global layout listener in a version safe way.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeOnGlobalLayoutListener(listener);
        } else {
            observer.removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Create a GradientDrawable fading from a translucent grey to transparent.
     */
    public static GradientDrawable createGradientDrawable(GradientDrawable.Orientation orientation) {
        // Alpha 70 of 255 gives roughly 27% opacity at the start of the gradient.
        int colors[] = { Color.argb(70, 80, 80, 80), Color.TRANSPARENT };
        return new GradientDrawable(orientation, colors);
    }

    /**
     * Maps the specified `sourceRect` through the specified matrices and returns the enclosing
     * rectangle.
     *
     * @param firstMatrix The first transformation matrix.
     * @param secondMatrix The second transformation  matrix.
     * @param sourceRect The rectangle to transform.
     * @param mappedRect The rectangle where the result of the transformation are written to.
     */
    public static void mapRectThroughMatrices(@NonNull Matrix firstMatrix, @NonNull Matrix secondMatrix, @NonNull RectF sourceRect, @NonNull RectF mappedRect) {
        // The first matrix applies before the second; sourceRect itself is not modified.
        firstMatrix.mapRect(mappedRect, sourceRect);
        // mapRect stores the axis-aligned bounding box, so rotations enlarge the rectangle.
        secondMatrix.mapRect(mappedRect);
    }

    /**
     * Transform a coordinates rect from view space back to page space, in place.
     */
    public static void transformRectToPage(@NonNull Matrix pageToScreenMatrix, @NonNull Matrix viewSpaceMatrix, @NonNull RectF rectF) {
        // One matrix object holds both inverses in turn, to avoid a second allocation.
        Matrix viewSpaceMatrixInverse = new Matrix();
        rectF.set(rectF);
        boolean didInvertSuccessfully = viewSpaceMatrix.invert(viewSpaceMatrixInverse);
        if (!didInvertSuccessfully) {
            throw new AssertionError("Draw matrix must be invertible.");
        }
        // Undoing the view-space transform comes first, reversing the order page-to-screen then
        // view-space.
        viewSpaceMatrixInverse.mapRect(rectF);

        // This overwrites the first inverse, which is no longer needed after rectF has been
        // mapped.
        didInvertSuccessfully = pageToScreenMatrix.invert(viewSpaceMatrixInverse);
        if (!didInvertSuccessfully) {
            throw new AssertionError("Page to screen matrix must be invertible");
        }
        viewSpaceMatrixInverse.mapRect(rectF);
    }

}
