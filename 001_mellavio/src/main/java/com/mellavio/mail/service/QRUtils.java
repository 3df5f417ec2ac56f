/*
 * Encodes text as a 250 by 250 pixel QR code with ZXing and writes it to the caller's stream as
 * PNG. Encoding and write errors propagate to the caller, as sendQr expects.
 */
package com.mellavio.mail.service;

import java.io.OutputStream;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public final class QRUtils {

	private static final int SIZE = 250;

	private QRUtils() {
	}

	/** Writes a PNG QR code of the text. */
	public static void createQr(String text, OutputStream out) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
		MatrixToImageWriter.writeToStream(m, "PNG", out);
	}
}
