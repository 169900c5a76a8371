/*
 * Callbacks for three click-result kinds (text, choice and signature) that every subclass must
 * implement.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

abstract class PassClickResultVisitor
{
	public abstract void visitText(PassClickResultText result);
	public abstract void visitChoice(PassClickResultChoice result);
	public abstract void visitSignature(PassClickResultSignature result);
}
