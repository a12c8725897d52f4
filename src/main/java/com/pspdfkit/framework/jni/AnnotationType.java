/*
 * Kinds of annotation that Annotation.getType reports and that the type-filtered page queries take
 * as filters.
 */
package com.pspdfkit.framework.jni;

public enum AnnotationType {
  NONE,
  UNDEFINED,
  LINK,
  HIGHLIGHT,
  STRIKEOUT,
  UNDERLINE,
  SQUIGGLY,
  FREETEXT,
  INK,
  SQUARE,
  CIRCLE,
  LINE,
  NOTE,
  STAMP,
  CARET,
  RICHMEDIA,
  SCREEN,
  WIDGET,
  FILE,
  SOUND,
  POLYGON,
  POLYLINE,
  POPUP,
  WATERMARK,
  TRAPNET,
  TYPE3D,
  REDACT
}
