/*
 * Error type carrying the HTTP status and server result code separately.
 */
package cn.vellara.driverapp.utils.http;

public class HttpException extends Exception {
	public int httpCode;
	public int resultCode;
	public HttpException(String message) {
		super(message);
	}

	public HttpException() {
		super();
	}
}
