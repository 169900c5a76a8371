/*
 * A page link, handled by passing a LinkInfoVisitor to acceptVisitor.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

/**
 * A link on a page.
 */
public abstract class LinkInfo {
	public abstract void acceptVisitor(LinkInfoVisitor visitor);
}
