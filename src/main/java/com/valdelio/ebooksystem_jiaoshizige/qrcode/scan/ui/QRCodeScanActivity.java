/*
 * Starts the camera once, decodes a QR code from the small picture it returns, and opens an http
 * or https text in the app's web page screen or shows any other text in a toast. The screen
 * finishes after every result.
 */
package com.valdelio.ebooksystem_jiaoshizige.qrcode.scan.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageActivity;

/**
 * Takes a picture with the device camera and opens the URL of the QR code in it.
 */
public class QRCodeScanActivity extends Activity {

	private static final int REQUEST_CODE_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation, so a recreated screen does not start a second capture.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAPTURE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without an output Uri the camera returns a small bitmap in the "data" extra; a cancel or
		// no extra leaves null and the screen just closes.
		Bitmap picture = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
		if (picture != null) {
			String text = decode(picture);
			if (text == null) {
				Toast.makeText(this, "没有找到二维码", Toast.LENGTH_SHORT).show();
			} else if (text.startsWith("http://") || text.startsWith("https://")) {
				Intent intent = new Intent(this, CommonWebPageActivity.class);
				intent.putExtra("url", text);
				startActivity(intent);
			} else {
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}

	/**
	 * The text of the QR code in the picture, or null.
	 */
	static String decode(Bitmap picture) {
		int width = picture.getWidth();
		int height = picture.getHeight();
		int[] pixels = new int[width * height];
		picture.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			// Any failure, such as no code found, gives null.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
