/*
 * Walks the app's offline directory tree for PDF files, lists their names, and opens a tapped one
 * in MuPDFActivity. The files list is filled once in onCreate, and its order is the list's order.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valdelio.ebooksystem_jiaoshizige.common.AppDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the PDF files the app has stored and opens the one chosen.
 */
public class ChoosePDFActivity extends ListActivity {

	/**
	 * Always PickPDF, so every PDF found is collected.
	 */
	private final Purpose purpose = Purpose.PickPDF;
	private final List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		collect(new File(AppDef.appExternalDirForOffline()));
		List<String> names = new ArrayList<String>();
		for (File file : files) {
			names.add(file.getName());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void collect(File dir) {
		File[] children = dir.listFiles();
		// listFiles gives null for a missing or unreadable directory, which counts as empty.
		for (File child : children == null ? new File[0] : children) {
			if (child.isDirectory()) {
				collect(child);
			} else if (purpose == Purpose.PickPDF && isPdf(child)) {
				files.add(child);
			}
		}
	}

	/**
	 * Offline files are named by their resource id, so a PDF is known by its header.
	 */
	private static boolean isPdf(File file) {
		byte[] header = new byte[4];
		try (FileInputStream in = new FileInputStream(file)) {
			// Needs four bytes reading as %PDF; shorter files and files that fail to open give
			// false.
			return in.read(header) == 4 && new String(header, "ISO-8859-1").equals("%PDF");
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, MuPDFActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// A row's position indexes files directly because names were added in the same order.
		intent.setData(Uri.fromFile(files.get(position)));
		startActivity(intent);
	}
}
