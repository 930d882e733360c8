/*
 * Throwable carrying an error code; the captcha and redirect fields stay null until callers fill
 * them.
 */
package dev.garsator.music.API;

public class VKError extends Throwable {

	public int errorCode;
	public String captcha_sid;
	public String captcha_img;
	public String redirect_uri;

	public VKError(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	@Override
	public String toString() {
		return "VKError: " + errorCode;
	}
}
