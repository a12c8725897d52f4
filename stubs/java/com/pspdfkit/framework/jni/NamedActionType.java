/*
 * Stands in for the native PDF engine: its named-action enum. Written from its callers.
 */
package com.pspdfkit.framework.jni;

/**
 * Converters maps this enum by ordinal onto annotations.actions.NamedAction.NamedActionType, so
 * both declare the same constants in the same order.
 */
public enum NamedActionType {
    UNKNOWN,
    NEXTPAGE,
    PREVIOUSPAGE,
    FIRSTPAGE,
    LASTPAGE,
    GOBACK,
    GOFORWARD,
    GOTOPAGE
}
