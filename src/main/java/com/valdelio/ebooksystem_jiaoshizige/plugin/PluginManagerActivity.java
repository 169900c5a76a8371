/*
 * Screen that lists plugins and lets the user download them or remove installed ones. onCreate
 * builds the list, registers with EventBus and, if the launching intent names a URL, downloads the
 * matching plugin at once. The download listener turns callbacks into DownloadStateChangeEvents.
 * onEventMainThread receives those events on the main thread, stores the progress in the matching
 * Plugin and refreshes the list. It also closes the screen when the requested plugin finishes.
 * Installed rows carry a swipe delete item that uninstalls the plugin.
 */
package com.valdelio.ebooksystem_jiaoshizige.plugin;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.data.downloader.Event.DownloadStateChangeEvent;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.bizs.DLManager;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.interfaces.DLTaskListener;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils.DownloadException;
import com.valdelio.ebooksystem_jiaoshizige.utils.ScreenDensityUtil;
import com.valdelio.ebooksystem_jiaoshizige.widget.swipemenulistview.SwipeMenu;
import com.valdelio.ebooksystem_jiaoshizige.widget.swipemenulistview.SwipeMenuCreator;
import com.valdelio.ebooksystem_jiaoshizige.widget.swipemenulistview.SwipeMenuItem;
import com.valdelio.ebooksystem_jiaoshizige.widget.swipemenulistview.SwipeMenuListView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class PluginManagerActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SwipeMenuListView.OnMenuItemClickListener
{
    /**
     * Intent extra key. When it is present, the screen starts that plugin's download immediately
     * and closes itself once the download completes.
     */
    public static String TO_DOWNLOAD_PLUGIN_URL = "to_download_plugin_url"; // 需要下载的插件的url

    private String toDownloadPluginUrl = "";
    SwipeMenuListView pluginListView;
    private ArrayList<Plugin> pluginArrayList;
    private BaseAdapter pluginListViewAdapter;

    /**
     * Every plugin whose URL equals the event's is updated, not just the first one. Unknown states
     * leave the progress unchanged but still refresh the row.
     */
    public void onEventMainThread(DownloadStateChangeEvent event)
    {
        for(Plugin pluginItem : pluginArrayList)
        {
            // Calling equals on the event URL avoids a null check on pluginUrl, which stays null
            // on unsupported CPUs.
            if (event.getUrl().equals(pluginItem.pluginUrl))
            {
                switch (event.getState())
                {
                    case 2004: // download finished
                        pluginItem.downloadProgress = 100;
                        // This closes the screen only for the plugin requested through the intent;
                        // downloads started by a tap leave it open.
                        if (toDownloadPluginUrl != null && toDownloadPluginUrl.equals(pluginItem.pluginUrl))
                        {
                            finish();
                        }
                        break;
                    case 2005: // download error
                        pluginItem.downloadProgress = -1;
                        break;
                    case 2007: // progress changed
                        pluginItem.downloadProgress = event.getProgress();
                        break;
                }

                // The adapter recomputes the view type on refresh, so a finished download moves
                // the row to its installed layout and swipe menu.
                pluginListViewAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plugin_manager);
        pluginListView = (SwipeMenuListView)this.findViewById(R.id.pluginListView);
        initPlugins();
        // registered before the download starts, so that its end is not missed
        EventBus.getDefault().register(this);

        // Null when the intent carries no such extra; the check below and the equality test in the
        // event handler both allow for that.
        toDownloadPluginUrl = this.getIntent().getStringExtra(TO_DOWNLOAD_PLUGIN_URL);
        if (toDownloadPluginUrl != null && !toDownloadPluginUrl.isEmpty())
        {
            downloadSpecifiedPlugin(toDownloadPluginUrl);
        }


        SwipeMenuCreator creator = new SwipeMenuCreator()
        {
            @Override
            public void create(SwipeMenu menu)
            {
                // View type 1 means installed (see getItemViewType), so only installed rows get a
                // delete item. Rows that are not yet installed cannot be swiped open.
                if(menu.getViewType() == 1)
                {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                            0x3F, 0x25)));
                    // 90 dp is converted to pixels for the current screen density.
                    deleteItem.setWidth(ScreenDensityUtil.dip2px(getApplicationContext(), 90));
                    deleteItem.setTitleColor(Color.WHITE);
                    deleteItem.setTitle("删除");
                    deleteItem.setTitleSize(18);
                    menu.addMenuItem(deleteItem);
                }
            }
        };

        pluginListView.setMenuCreator(creator);
        pluginListViewAdapter = new PluginListAdapter();
        pluginListView.setAdapter(pluginListViewAdapter);

        pluginListView.setOnItemClickListener(this);
        pluginListView.setOnItemLongClickListener(this);
        pluginListView.setOnMenuItemClickListener(this);

    }

    /**
     * The first entry uses the path and URL derived from the device's CPU. The next three override
     * name and URL and append a digit to the derived path, so each one checks a different file for
     * its installed state.
     */
    public void initPlugins()
    {
        pluginArrayList = new ArrayList<Plugin>();
        MuPDFPlugin muPDFPlugin  = new MuPDFPlugin();
        pluginArrayList.add(muPDFPlugin);

        muPDFPlugin = new MuPDFPlugin();
        muPDFPlugin.pluginName = "armeabi";
        muPDFPlugin.pluginUrl = "http://192.168.1.134:8000/armeabi/libmupdf.so";
        muPDFPlugin.pluginPath = muPDFPlugin.getLibPath() + "1";
        pluginArrayList.add(muPDFPlugin);

        muPDFPlugin = new MuPDFPlugin();
        muPDFPlugin.pluginName = "mips";
        muPDFPlugin.pluginUrl = "http://192.168.1.134:8000/mips/libmupdf.so";
        muPDFPlugin.pluginPath = muPDFPlugin.getLibPath() + "2";
        pluginArrayList.add(muPDFPlugin);


        muPDFPlugin = new MuPDFPlugin();
        muPDFPlugin.pluginName = "x86";
        muPDFPlugin.pluginUrl = "http://192.168.1.134:8000/x86/libmupdf.so";
        muPDFPlugin.pluginPath = muPDFPlugin.getLibPath() + "3";
        pluginArrayList.add(muPDFPlugin);
    }

    /**
     * Picks the first plugin whose URL matches exactly. An empty URL, or one that matches no
     * plugin, is ignored without any message.
     */
    public void downloadSpecifiedPlugin(String url)
    {
        if (url == null || url.isEmpty())
        {
            return;
        }

        Plugin pluginToDownload = null;
        for(Plugin pluginItem : pluginArrayList)
        {
            if (pluginItem.pluginUrl.equals(url))
            {
                pluginToDownload = pluginItem;
                break;
            }
        }

        if (pluginToDownload ==  null)
        {
            return;
        }
        else
        {
            downloadPlugin(pluginToDownload);
        }
    }

    private class PluginListAdapter extends BaseAdapter
    {
        @Override
        public int getItemViewType(int position)
        {
            // The result is used for view recycling and for deciding whether the swipe menu
            // appears, which is why there are exactly two types.
            boolean isPluginInstalled = pluginArrayList.get(position).isPluginInstalled();
            return isPluginInstalled ? 1 : 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getCount()
        {
            return pluginArrayList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled views come only from rows of the same type, but every text is set again
            // each time, so the type does not affect the content.
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.plugin_list_item, null);
            }
            View view = convertView;
            Plugin plugin = pluginArrayList.get(position);
            ((TextView)view.findViewById(R.id.pluginName)).setText(plugin.pluginName);
            if (plugin.isPluginInstalled())
            {
                ((TextView)view.findViewById(R.id.pluginProgress)).setText("已安装");
            }
            else
            {
                ((TextView)view.findViewById(R.id.pluginProgress)).setText("" + plugin.downloadProgress);
            }
            return view;
        }
    }

    protected void onDestroy()
    {
        // Pairs with the register call in onCreate, so events stop reaching the finished screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Plugin pluginToDownload = pluginArrayList.get(position);
        // Taps on installed rows, or on rows with no path, fall through, because downloadPlugin
        // ignores them.
        downloadPlugin(pluginToDownload);
    }

    public void downloadPlugin(Plugin pluginToDownload)
    {
        // Skips installed plugins, and plugins with no path on an unsupported CPU, so no download
        // goes to a missing destination.
        if (!pluginToDownload.isPluginInstalled() && pluginToDownload.pluginPath != null)
        {
            // Made final so the listener can tag every event with this plugin's URL; the handler
            // uses that URL to find the row.
            final String url = pluginToDownload.pluginUrl;
            File lib = new File(pluginToDownload.pluginPath);
            // The path is split into parent directory and file name, so the library is saved
            // exactly at pluginPath and isPluginInstalled will find it.
            DLManager.getInstance(getApplicationContext()).dlStart(url, lib.getParent(), lib.getName(), -1, new DLTaskListener()
            {
                @Override
                public void onProgress(int progress)
                {
                    // Posting through EventBus hands the update to onEventMainThread on the main
                    // thread, whatever thread the downloader calls from.
                    EventBus.getDefault().post(new DownloadStateChangeEvent(2007, progress, url, 0, 0));
                }

                @Override
                public void onFinish(File file)
                {
                    EventBus.getDefault().post(new DownloadStateChangeEvent(url, 2004));
                }

                @Override
                public void onError(DownloadException e)
                {
                    EventBus.getDefault().post(new DownloadStateChangeEvent(url, 2005));
                }
            });
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Returning true consumes the long press, so onItemClick does not also start a download.
        pluginListView.smoothOpenMenu(position);
        return true;
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {
        Plugin pluginToUninstall = pluginArrayList.get(position);
        // The delete result is ignored. The refresh shows the real state, because the row's type
        // and text are recomputed from the file's existence.
        pluginToUninstall.uninstall();
        pluginListViewAdapter.notifyDataSetChanged();
        return false;
    }
}
