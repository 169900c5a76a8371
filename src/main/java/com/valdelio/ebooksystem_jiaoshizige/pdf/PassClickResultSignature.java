/*
 * A click result for a signature field; acceptVisitor calls visitSignature, and changed goes to
 * the parent.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

class PassClickResultSignature extends PassClickResult {

	public PassClickResultSignature(boolean changed) {
		super(changed);
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitSignature(this);
	}
}
