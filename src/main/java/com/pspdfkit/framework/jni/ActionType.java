/*
 * Kinds of action that Action.getType reports from native code, UNKNOWN among them.
 */
package com.pspdfkit.framework.jni;

public enum ActionType {
  UNKNOWN,
  GOTO,
  GOTOR,
  GOTOE,
  LAUNCH,
  THREAD,
  URI,
  SOUND,
  MOVIE,
  HIDE,
  NAMED,
  SUBMITFORM,
  RESETFORM,
  IMPORTDATA,
  JAVASCRIPT,
  SETOCGSTATE,
  RENDITION,
  TRANS,
  GOTO3DVIEW
}
