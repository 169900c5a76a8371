/*
 * Ties every download failure to one Conf.DownloadError, giving a user message from the kind and a
 * developer message from the whole cause chain.
 */
package com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils;

import com.valdelio.ebooksystem_jiaoshizige.data.downloader.Conf;

import java.io.IOException;

/**
 * A failed download with its kind of error. Wrapping another DownloadException keeps its kind;
 * an I/O failure is a network error.
 */
public class DownloadException extends Exception {

	private final Conf.DownloadError errorType;

	public DownloadException(Conf.DownloadError errorType, String detail) {
		super(detail);
		this.errorType = errorType;
	}

	public DownloadException(Exception cause, String detail) {
		super(detail, cause);
		// The kind is taken from the cause's class alone; a cause of any other type is UNKNOWN.
		if (cause instanceof DownloadException) {
			errorType = ((DownloadException) cause).getErrorType();
		} else if (cause instanceof IOException) {
			errorType = Conf.DownloadError.DOWNLOAD_ERROR_NETWORK;
		} else {
			errorType = Conf.DownloadError.DOWNLOAD_ERROR_UNKNOWN;
		}
	}

	public Conf.DownloadError getErrorType() {
		return errorType;
	}

	public String getErrorMsgForUser() {
		return errorType.messageForUser();
	}

	public String getErrorMsgForDev() {
		// For example a network error with detail "read" caused by a SocketTimeoutException
		// without a message gives "DOWNLOAD_ERROR_NETWORK: read; java.net.SocketTimeoutException",
		// plus any deeper causes.
		StringBuilder sb = new StringBuilder(errorType.name()).append(": ").append(getMessage());
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			sb.append("; ").append(cause);
		}
		return sb.toString();
	}
}
