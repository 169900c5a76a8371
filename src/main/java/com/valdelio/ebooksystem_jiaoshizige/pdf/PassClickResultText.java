/*
 * A click result for a text field; acceptVisitor calls visitText, and changed goes to the parent.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

class PassClickResultText extends PassClickResult {

	public PassClickResultText(boolean changed) {
		super(changed);
	}

	@Override
	public void acceptVisitor(PassClickResultVisitor visitor) {
		visitor.visitText(this);
	}
}
