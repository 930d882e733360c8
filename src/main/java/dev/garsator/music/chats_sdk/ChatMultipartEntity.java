package dev.garsator.music.chats_sdk;

import android.support.v4.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * A multipart/form-data body holding one file as the part "photo". getContentLength is exactly
 * what writeTo writes.
 */
public class ChatMultipartEntity {
	private final File file;
	private final boolean flag;
	/**
	 * Random, so it is unlikely to occur in the file. The head, the tail and the Content-Type
	 * header all use this one value.
	 */
	private final String boundary = "----ChatBoundary" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString(Double.doubleToLongBits(Math.random()));
	private final byte[] head;
	private final byte[] tail;

	public ChatMultipartEntity(File file, boolean flag) throws Exception {
		this.file = file;
		// Always true at the only caller; what it switches is not known, so it is only kept.
		this.flag = flag;
		String type = URLConnection.guessContentTypeFromName(file.getName());
		// Encoded as UTF-8, so a non-ASCII file name is counted in bytes in head.length, as
		// getContentLength needs.
		head = ("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"photo\"; filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: " + (type == null ? "image/jpeg" : type) + "\r\n\r\n").getBytes("UTF-8");
		tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
	}

	public long getContentLength() {
		// The file length is read at each call, so the file must not change before writeTo ends.
		return head.length + file.length() + tail.length;
	}

	public Pair<String, String> getContentType() {
		return new Pair<String, String>("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	/**
	 * Streams the body and reports the percent written whenever it changes.
	 */
	public void writeTo(OutputStream os, ChatUploadPhoto.OnSendPhoto onSendPhoto) throws Exception {
		long total = getContentLength();
		// The head counts as already written, so the first percent reported is above 0.
		long done = head.length;
		int percent = -1;
		os.write(head);
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				os.write(buffer, 0, count);
				done += count;
				// total always includes the head and tail, so an empty file causes no division by
				// zero.
				if (percent != (int) (done * 100 / total)) {
					percent = (int) (done * 100 / total);
					onSendPhoto.onProgress(percent);
				}
			}
		} finally {
			in.close();
		}
		os.write(tail);
		os.flush();
		// The loop never reaches 100 because the tail is not counted yet. An empty file reports
		// only this 100.
		onSendPhoto.onProgress(100);
	}
}
