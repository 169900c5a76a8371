/*
 * Gets a picture for a web page and sends it on: openCamera or openAlbum record the page's call id
 * and start a system screen, the host's result handling then calls getPhotoPath (and cropImage
 * when wanted), encodeBase64File gives the page the bytes, and uploadImage posts them and reports
 * through outsideHandler. One shared instance keeps the call id and picture path between these
 * calls, so a new request before the last one ends overwrites them. Camera and crop both write one
 * cache file, so each capture replaces the previous one.
 */
package com.valdelio.ebooksystem_jiaoshizige.main.channels.qa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

/**
 * A page's picture: taken with the camera (101) or picked from the album (102), optionally
 * cropped (103), handed back to the page in base64 and uploaded to the server.
 */
public class QAManager {

	public static final int REQUEST_CODE_CAMERA = 101;
	public static final int REQUEST_CODE_ALBUM = 102;
	public static final int REQUEST_CODE_CROP = 103;

	private static final String UPLOAD_URL = "http://www.app-host.example/index.php?c=upload_ctrl&m=upload_image&token=";

	/** The device's crop screen is not asked for. */
	public static boolean supportCrop = false;

	private static QAManager instance = null;

	private Context context;
	private Handler outsideHandler;
	private String pageName = "";
	private String picPath = null;

	/**
	 * Returns the one instance but swaps in the given context on every call; the open and crop
	 * methods cast it to Activity, so the last caller must be one.
	 */
	public static synchronized QAManager getInstance(Context context) {
		if (instance == null) {
			instance = new QAManager();
		}
		instance.setContext(context);
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setOutsideHandler(Handler outsideHandler) {
		this.outsideHandler = outsideHandler;
	}

	/**
	 * The call id the page gave with its request ({"call_id":...}).
	 */
	public String getPageName() {
		return pageName;
	}

	public String getPicPath() {
		return picPath;
	}

	private File cameraFile() {
		// A fixed name in the cache directory, reused for every camera shot and every crop.
		return new File(context.getCacheDir(), "qa_photo.png");
	}

	/**
	 * The camera's app writes the picture through this content Uri of cameraFile().
	 */
	private Uri cameraUri() {
		// The authority is the package name plus ".fileprovider"; the grant flags on each intent
		// let the other app write through this Uri.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cameraFile());
	}

	private void readPageName(String data) {
		Map<String, String> args = data == null ? null : new Gson().<Map<String, String>>fromJson(data,
				new TypeToken<HashMap<String, String>>() {
				}.getType());
		// {"call_id":"c7"} gives "c7", while null data or a map without call_id gives "".
		pageName = args != null && args.get("call_id") != null ? args.get("call_id") : "";
	}

	public boolean openCamera(String data) {
		readPageName(data);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri());
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		((Activity) context).startActivityForResult(intent, REQUEST_CODE_CAMERA);
		return true;
	}

	public boolean openAlbum(String data) {
		readPageName(data);
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		((Activity) context).startActivityForResult(intent, REQUEST_CODE_ALBUM);
		return true;
	}

	/**
	 * Crops the picture; null is the camera's last one.
	 */
	public void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Without a uri the camera's own file is cropped in place, since the output is that same
		// file.
		intent.setDataAndType(uri != null ? uri : cameraUri(), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri());
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		((Activity) context).startActivityForResult(intent, REQUEST_CODE_CROP);
	}

	/**
	 * Finds the picture of a result and keeps its path; false when there is none.
	 */
	public boolean getPhotoPath(int requestCode, Intent data) throws Exception {
		// Camera and crop results are read from the cache file they wrote, so only the album
		// result needs the intent.
		File file = cameraFile();
		if (requestCode == REQUEST_CODE_ALBUM) {
			Uri uri = data.getData();
			// A file Uri already names a path; any other scheme is read through the content
			// resolver and copied to qa_album.png, replacing the last copy.
			if ("file".equals(uri.getScheme())) {
				file = new File(uri.getPath());
			} else {
				file = new File(context.getCacheDir(), "qa_album.png");
				try (InputStream in = context.getContentResolver().openInputStream(uri)) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Kept even when the check below fails, so getPicPath can name a missing or empty file.
		picPath = file.getAbsolutePath();
		// A missing or zero-byte file gives false.
		return file.isFile() && file.length() > 0;
	}

	public String encodeBase64File(String path) throws Exception {
		return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
	}

	/**
	 * Posts the picture to the server, then tells the page (message 3).
	 */
	public void uploadImage(String callId, String token) {
		// Stays -1 when anything fails before the reply is read, and the page then gets the fixed
		// failure message with it.
		int errorCode = -1;
		String errorMessage;
		try {
			// Blocking network I/O, so this must run off the main thread; a null token is sent as
			// empty, and the token is URL-encoded onto the query.
			HttpURLConnection conn = (HttpURLConnection) new URL(UPLOAD_URL + URLEncoder.encode(token == null ? "" : token, "UTF-8")).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "image/png");
			OutputStream out = conn.getOutputStream();
			// The whole picture at picPath is read into memory and sent as the raw body.
			out.write(Files.readAllBytes(new File(picPath).toPath()));
			out.close();
			JSONObject answer = new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
			// A reply without error_code throws into the catch, so the code stays -1.
			errorCode = answer.getInt("error_code");
			errorMessage = answer.optString("error_message");
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "上传图片失败";
		}
		// Without a handler the result is dropped; message 3 carries call_id, error_code and
		// error_message in its data bundle.
		if (outsideHandler != null) {
			Message msg = outsideHandler.obtainMessage(3);
			Bundle bundle = new Bundle();
			bundle.putString("call_id", callId);
			bundle.putInt("error_code", errorCode);
			bundle.putString("error_message", errorMessage);
			msg.setData(bundle);
			outsideHandler.sendMessage(msg);
		}
	}
}
