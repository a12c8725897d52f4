/*
 * Turns objects from the native-binding package into public API types. A native Rect becomes an
 * Android RectF, a native action becomes a GoToAction, URIAction or NamedAction, and any List
 * becomes an ArrayList.
 */
package com.pspdfkit.framework.jni;

import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pspdfkit.annotations.actions.GoToAction;
import com.pspdfkit.annotations.actions.NamedAction;
import com.pspdfkit.annotations.actions.URIAction;
import com.pspdfkit.framework.utilities.PdfLog;

import java.util.ArrayList;
import java.util.List;

public class Converters
{
    private static final String LOG_TAG = "PSPDFKit";

    @NonNull
    public static RectF nativeRectToRectF(@NonNull Rect rect) {
        return new RectF(rect.mLeft, rect.mTop, rect.mRight, rect.mBottom);
    }
    
    @Nullable
    public static com.pspdfkit.annotations.actions.Action nativeActionToAction(@Nullable Action action) {
        com.pspdfkit.annotations.actions.Action outAction = null;

        if(action != null) {
            switch (action.getType()) {
                case GOTO:
                GoToActionExt gta = action.extGoTo();
                // The page index is narrowed to int by the cast.
                outAction = new GoToAction((int)gta.getPageIndex());
                break;
                case URI:
                URIActionExt uria = action.extURI();
                outAction = new URIAction(uria.getURI());
                break;
                case NAMED:
                NamedActionExt na = action.extNamed();
                // The constant is chosen by ordinal, so both named-action enums must list matching
                // constants in the same order.
                outAction = new NamedAction(NamedAction.NamedActionType.values()[na.getNamedActionType().ordinal()], na.getNamedAction());
                break;
                // Other action types are logged and give null, the same result as a null input.
                default:
                PdfLog.logError(LOG_TAG, "Unsupported action type: " + action.getType().toString());
                break;
            }
        }

        return outAction;
    }
    
    @Nullable
    public static <T> ArrayList<T> listToArrayList(List<T> list)
    {
        if(list == null) {
            return null;
        } else if(list instanceof ArrayList) {
            // An ArrayList input is returned as the same instance, so changes to the result affect
            // the caller's list. Any other list is copied.
            return (ArrayList<T>)list;
        } else {
            return new ArrayList<T>(list);
        }
    }
}
