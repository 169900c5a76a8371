/*
 * An external link; acceptVisitor calls visitExternal with it.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

public class LinkInfoExternal extends LinkInfo {

	@Override
	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitExternal(this);
	}
}
