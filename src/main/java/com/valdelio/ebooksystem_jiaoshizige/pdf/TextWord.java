/*
 * RectF coordinates give the word's box; w starts empty, not null.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

import android.graphics.RectF;

/**
 * A word of a page's text and its box.
 */
public class TextWord extends RectF {
	public String w = "";
}
