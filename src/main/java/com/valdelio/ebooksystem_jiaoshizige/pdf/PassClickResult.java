/*
 * Records whether a click changed something; the base acceptVisitor calls no visitor method.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

class PassClickResult
{
	public PassClickResult(boolean _changed)
	{
		changed = _changed;
	}

	public void acceptVisitor(PassClickResultVisitor visitor) { }

	public final boolean changed;
}
