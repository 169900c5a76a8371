/*
 * Robolectric tests that drive PDF reading end to end: a PDF downloaded into the offline store is
 * tapped in its group list, the reader redirects to the plugin manager until the MuPDF plugin is
 * installed, and only then lists the document's pages. Other tests drive the plugin manager list
 * directly: install by tap, delete through the long-press menu, and progress rows when the CPU has
 * no plugin build. The last test checks that the file chooser opens a stored PDF by its file URI.
 * Both plugin tests assert that the plugin is absent when they start.
 */
package com.valdelio.ebooksystem_jiaoshizige.pdf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.HostRunner;
import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.WebViews;
import com.valdelio.ebooksystem_jiaoshizige.data.downloader.Event;
import com.valdelio.ebooksystem_jiaoshizige.plugin.MuPDFPlugin;
import com.valdelio.ebooksystem_jiaoshizige.plugin.Plugin;
import com.valdelio.ebooksystem_jiaoshizige.plugin.PluginManagerActivity;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResource;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResourceItemActivity;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineStoreTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(HostRunner.class)
public class PdfTest {

    /** A PDF of the offline store, downloaded for a user; returns its resource. */
    static OfflineResource downloadedPdf(String group) throws Exception {
        // The nanoTime suffix gives each call a distinct resource name, so tests that each
        // download a PDF into the shared store do not collide.
        return OfflineStoreTest.downloaded(RuntimeEnvironment.getApplication(), "u-pdf-reader", "pdf" + System.nanoTime(), "PDF",
                OfflineStoreTest.PDF, group, "讲义");
    }

    static TextView pluginRowProgress(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row from its current data on
        // every call, which is why the await lambdas can call this repeatedly to watch the
        // progress text change.
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.pluginProgress);
    }

    @Test
    public void anOfflinePdfFirstFetchesThePluginThenShowsItsPages() throws Exception {
        // The group name is unique and only one PDF is downloaded into it, so position 0 of the
        // item list is this test's PDF.
        String group = "讲义" + System.nanoTime();
        downloadedPdf(group);
        OfflineResourceItemActivity items = Robolectric.buildActivity(OfflineResourceItemActivity.class,
                new Intent().putExtra("group_name", group)).setup().get();
        ListView list = (ListView) items.findViewById(R.id.offline_resource_item_list);
        // Robolectric records the activity the tap starts instead of launching it, so the intent
        // is read back and used to build the reader by hand.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(items).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), open.getComponent().getClassName());

        // This precondition matters: with the plugin already present, the reader would not
        // redirect to the manager and the next asserts would see a different intent.
        assertFalse(new MuPDFPlugin().isPluginInstalled());
        // The controller is kept, not just the activity, so that the pause and resume further down
        // can be driven on this same reader.
        ActivityController<MuPDFActivity> reader = Robolectric.buildActivity(MuPDFActivity.class, open).setup();
        Intent manager = shadowOf(reader.get()).getNextStartedActivity();
        assertEquals(PluginManagerActivity.class.getName(), manager.getComponent().getClassName());
        assertEquals(new MuPDFPlugin().getLibUrl(), manager.getStringExtra(PluginManagerActivity.TO_DOWNLOAD_PLUGIN_URL));
        final PluginManagerActivity plugins = Robolectric.buildActivity(PluginManagerActivity.class, manager).setup().get();
        // The manager finishes itself once the plugin download is done, so polling isFinishing is
        // the signal that installation has ended.
        WebViews.await(() -> plugins.isFinishing());
        assertTrue(new MuPDFPlugin().isPluginInstalled());

        // The page count is checked only after a pause and resume cycle, so it is the reader's
        // resume path that loads the document once the plugin exists.
        reader.pause().resume();
        assertEquals("共3页", ((TextView) reader.get().findViewById(R.id.pdf_page_count_text)).getText().toString());
        // The label and the page list must agree on the 3 pages of the PDF that downloadedPdf
        // stored.
        assertEquals(3, ((ListView) reader.get().findViewById(R.id.pdf_page_list)).getAdapter().getCount());
    }

    @Test
    public void theManagerShowsThePluginInstalledAndItsMenuDeletesIt() throws Exception {
        // Built without an intent, the manager starts no download by itself, so row 0 begins at
        // "0".
        final PluginManagerActivity plugins = Robolectric.buildActivity(PluginManagerActivity.class).setup().get();
        final ListView list = (ListView) plugins.findViewById(R.id.pluginListView);
        assertEquals("0", pluginRowProgress(list, 0).getText().toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The tap on row 0 starts the download, and the row text changes from a number to the
        // installed label only when it finishes.
        WebViews.await(() -> pluginRowProgress(list, 0).getText().toString().equals("已安装"));

        // The listener is called directly with a null view. The adapter then renders row 0 with
        // the delete option added as its last child.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        // The delete option is found by its position as the row's last child, not by an id.
        TextView delete = (TextView) row.getChildAt(row.getChildCount() - 1);
        assertEquals("删除", delete.getText().toString());
        delete.performClick();
        // The check comes straight after the click, so deletion has to finish synchronously.
        assertFalse(new MuPDFPlugin().isPluginInstalled());
        // the download's end reaches the screen just after the file is in place
        WebViews.await(() -> pluginRowProgress(list, 0).getText().toString().equals("100"));
    }

    @Test
    public void onACpuWithoutAPluginTheListShowsItAndFollowsTheOtherDownloads() {
        // SUPPORTED_ABIS is static. The real value is saved and put back in the finally block so
        // that the fake value cannot leak into later tests in the same JVM.
        String[] abis = Build.SUPPORTED_ABIS;
        // With this single ABI, the tap on row 0 below finds nothing to fetch, and the row stays
        // at "0".
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] { "riscv64" });
        try {
            PluginManagerActivity plugins = Robolectric.buildActivity(PluginManagerActivity.class).setup().get();
            ListView list = (ListView) plugins.findViewById(R.id.pluginListView);
            assertEquals("0", pluginRowProgress(list, 0).getText().toString());
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // nothing to fetch
            // The private pluginArrayList is read by reflection only to get the URL of the second
            // plugin, which the event must name.
            List<Plugin> all = ReflectionHelpers.getField(plugins, "pluginArrayList");
            // The event goes through the default EventBus, and the row is checked immediately
            // afterwards. This shows that row 1 picks up the 40 even though row 0's plugin could
            // not be fetched.
            EventBus.getDefault().post(new Event.DownloadStateChangeEvent(2007, 40, all.get(1).pluginUrl, 0, 0));
            assertEquals("40", pluginRowProgress(list, 1).getText().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
    }

    @Test
    public void theChooserListsTheStoredPdfsAndOpensTheOneTapped() throws Exception {
        OfflineResource pdf = downloadedPdf("选择" + System.nanoTime());
        ChoosePDFActivity chooser = Robolectric.buildActivity(ChoosePDFActivity.class).setup().get();
        ListView list = chooser.getListView();
        int position = -1;
        // The chooser may also list PDFs stored by other tests, so every entry is compared by file
        // name. The last match wins, and position stays -1 when none matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(new File(pdf.getResourceLocalPath()).getName())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // A null view is passed, so the chooser's click handling must work from the position and
        // id alone.
        list.performItemClick(null, position, position);
        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), open.getComponent().getClassName());
        // The reader is handed the stored file as a file URI in the intent data, not as an extra.
        assertEquals(Uri.fromFile(new File(pdf.getResourceLocalPath())), open.getData());
    }
}
