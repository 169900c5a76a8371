/*
 * Encodes the typed text as a 400 by 400 QR code with a UTF-8 hint and shows it; empty text clears
 * the image instead.
 */
package com.valdelio.ebooksystem_jiaoshizige.qrcode.create.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valdelio.ebooksystem_jiaoshizige.R;

import java.util.Collections;

/**
 * Turns the typed text into a QR code image.
 */
public class QRCodeCreateActivity extends Activity {

	private static final int SIZE = 400;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_create_activity);
		final EditText textEdit = (EditText) findViewById(R.id.qrcode_text_edit);
		final ImageView image = (ImageView) findViewById(R.id.qrcode_image);
		findViewById(R.id.qrcode_create_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = textEdit.getText().toString();
				// Empty input never reaches the encoder.
				if (text.length() == 0) {
					image.setImageDrawable(null);
				} else {
					image.setImageBitmap(encode(text));
				}
			}
		});
	}

	/**
	 * Copies the matrix pixel by pixel, black for set modules and white otherwise, 160,000
	 * setPixel calls at SIZE 400; an encoding failure returns null, which also clears the image.
	 */
	static Bitmap encode(String text) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
			Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
			for (int y = 0; y < SIZE; y++) {
				for (int x = 0; x < SIZE; x++) {
					bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			return bitmap;
		} catch (WriterException e) {
			return null;
		}
	}
}
