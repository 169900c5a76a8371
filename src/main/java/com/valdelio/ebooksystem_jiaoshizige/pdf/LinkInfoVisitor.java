/*
 * Abstract handler with one callback per link kind (internal, external and remote); every subclass
 * must implement all three.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

public abstract class LinkInfoVisitor
{
	public abstract void visitInternal(LinkInfoInternal li);
	public abstract void visitExternal(LinkInfoExternal li);
	public abstract void visitRemote(final LinkInfoRemote link);
}
