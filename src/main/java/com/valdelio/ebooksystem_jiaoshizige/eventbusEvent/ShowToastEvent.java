/*
 * Wraps a toast message in an event; toString returns the message unchanged, null included.
 */
package com.valdelio.ebooksystem_jiaoshizige.eventbusEvent;

/**
 * Asks App to show a toast; its string form is the message.
 */
public class ShowToastEvent {
	private final String msg;

	public ShowToastEvent(String msg) {
		this.msg = msg;
	}

	@Override
	public String toString() {
		return msg;
	}
}
