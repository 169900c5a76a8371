/*
 * Three states of signature support and presence.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

enum SignatureState
{
	NoSupport,
	Unsigned,
	Signed,
}
