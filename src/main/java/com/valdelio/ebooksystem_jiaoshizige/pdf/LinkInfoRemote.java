/*
 * A remote link; acceptVisitor calls visitRemote with it.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

public class LinkInfoRemote extends LinkInfo {

	@Override
	public void acceptVisitor(LinkInfoVisitor visitor) {
		visitor.visitRemote(this);
	}
}
