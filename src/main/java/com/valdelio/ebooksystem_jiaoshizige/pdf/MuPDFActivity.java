/*
 * Opens the PDF in its intent with the plug-in library and shows the pages as a scrolling list of
 * bitmaps. onResume drives the flow: an open document is kept, a missing plug-in sends the user
 * once to the plug-in manager, and a plug-in still missing after that closes the screen.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.plugin.MuPDFPlugin;
import com.valdelio.ebooksystem_jiaoshizige.plugin.PluginManagerActivity;

/**
 * Shows the pages of the PDF file of its intent, one after another. Without the PDF plug-in it
 * first has the plug-in manager fetch it.
 */
public class MuPDFActivity extends Activity {

	/**
	 * Every page is drawn at 600 by 800 pixels.
	 */
	private static final int PAGE_WIDTH = 600;
	private static final int PAGE_HEIGHT = 800;

	private MuPDFCore core = null;
	private boolean pluginRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mupdf_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A document already open is kept when the screen comes back to the front.
		if (core != null) {
			return;
		}
		MuPDFPlugin plugin = new MuPDFPlugin();
		if (plugin.isPluginInstalled()) {
			openDocument(plugin.getLibPath());
		} else if (!pluginRequested) {
			// Set before leaving, so the next onResume after the manager screen closes instead of
			// asking again.
			pluginRequested = true;
			Intent intent = new Intent(this, PluginManagerActivity.class);
			intent.putExtra(PluginManagerActivity.TO_DOWNLOAD_PLUGIN_URL, plugin.getLibUrl());
			startActivity(intent);
		} else {
			Toast.makeText(this, "需要先安装PDF插件", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void openDocument(String libPath) {
		try {
			// A missing intent Uri fails here too, so any failure shows a message and closes the
			// screen.
			core = new MuPDFCore(libPath, getIntent().getData().getPath());
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "无法打开PDF文件", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((TextView) findViewById(R.id.pdf_page_count_text)).setText("共" + core.countPages() + "页");
		((ListView) findViewById(R.id.pdf_page_list)).setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return core.countPages();
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row, but each call draws its page anew on the UI thread.
				ImageView page = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(MuPDFActivity.this);
				page.setAdjustViewBounds(true);
				page.setImageBitmap(core.drawPage(position, PAGE_WIDTH, PAGE_HEIGHT));
				return page;
			}
		});
	}
}
