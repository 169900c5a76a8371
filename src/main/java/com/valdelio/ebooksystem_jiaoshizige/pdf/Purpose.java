/*
 * Two cases saying which kind of file a pick request is for.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

enum Purpose
{
	PickPDF,
	PickKeyFile,
}
