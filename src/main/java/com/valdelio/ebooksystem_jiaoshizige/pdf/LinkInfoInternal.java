/*
 * An internal link; acceptVisitor calls visitInternal with it.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

public class LinkInfoInternal extends LinkInfo {

	@Override
	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitInternal(this);
	}
}
