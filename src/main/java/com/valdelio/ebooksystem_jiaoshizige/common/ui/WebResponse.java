/*
 * Holds the fields of an answer to a page; a new one already means success with empty fields.
 */
package com.valdelio.ebooksystem_jiaoshizige.common.ui;

/**
 * The answer to a page's HTTP call, handed back to the page as JSON. status "0" is success,
 * "-1" failure.
 */
public class WebResponse {
	public String status = "0";
	public String message = "";
	public String httpCode = "";
	public String serverResponse = "";
}
