/*
 * Callback that receives text as lines, each delimited by start and end calls around its words.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

interface TextProcessor
{
	void onStartLine();
	void onWord(TextWord word);
	void onEndLine();
}
