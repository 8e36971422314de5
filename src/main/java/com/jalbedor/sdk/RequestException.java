package com.jalbedor.sdk;

public class RequestException extends Exception {

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
