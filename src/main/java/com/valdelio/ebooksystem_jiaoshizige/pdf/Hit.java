/*
 * Three-way outcome, Nothing, Widget or Annotation, with no data attached.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

enum Hit { Nothing, Widget, Annotation }
