/*
 * A click result for a choice field; acceptVisitor calls visitChoice, and changed goes to the
 * parent.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

class PassClickResultChoice extends PassClickResult {

	public PassClickResultChoice(boolean changed) {
		super(changed);
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitChoice(this);
	}
}
