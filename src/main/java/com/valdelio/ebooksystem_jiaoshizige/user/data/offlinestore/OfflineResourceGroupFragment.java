/*
 * Shows the locally cached offline resources as one list row per group name, and lets the user
 * open a group's item screen or switch to an edit mode to pick groups and delete all their
 * resources. Data flows from OfflineResourceManager.queryOfflineResource into the adapter's
 * loadData, which buckets records by group name into OfflineResourceGroup objects and wraps each
 * with a selection flag and the row holder it was last drawn in. The current Mode lives in the
 * adapter, while the Edit label's text decides which way toggleEditMode switches. The adapter is
 * built in onCreate or initViews before the list is bound. Every onResume reloads the list, which
 * clears all selections, and subscribes to download events until onPause; a header bar also shows
 * external storage use.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.common.AppDef;
import com.valdelio.ebooksystem_jiaoshizige.data.downloader.Event.DownloadStateChangeEvent;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceSpace;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The adapter is built in onCreate only when the hosting activity has an intent; otherwise
 * initViews builds it once the list view is found, and onResume relies on one of the two having
 * done so.
 */
public class OfflineResourceGroupFragment extends Fragment
{
    private final String TAG = OfflineResourceGroupFragment.class.getSimpleName();
    /**
     * Page name given to both MobclickAgent.onPageStart and onPageEnd, so start and end are
     * reported under the same string.
     */
    private final String TAG_CH = "离线缓存分组页Fragment";

    // 标题区域
    private RelativeLayout goBackLayout = null;
    private ImageView goBackImageView = null;
    /**
     * Its label text also holds the edit state read by toggleEditMode, and the adapter's
     * notifyDataSetChanged hides it while the list is empty.
     */
    private TextView editTextView = null;

    // intro bar
    private ProgressBar deviceSpaceProgressBar = null;
    private TextView deviceSpaceTextView = null;

    // Body
    private ListView offlineResourceGroupListView = null;
    /**
     * Shared by the list, the click handlers, the edit bar and the event handler; set in onCreate
     * or initViews.
     */
    private OfflineResourceGroupListViewAdapter adapter = null;

    // Edit Bar
    private RelativeLayout editBarLayout = null;
    private ImageView selectAllImageView = null;
    private TextView selectAllTextView = null;
    private TextView selectedInfoTextView = null;
    private Button deleteButton = null;

    // Status Tags
    private String tagSelected = "selected";
    /**
     * Stored as the tag of a row's select image, where onGroupSelect reads it to decide which way
     * to flip; it must match the wrapper's selected flag, which getView keeps in step.
     */
    private String tagUnselected = "unselected";

    // Empty View
    private RelativeLayout noResourceLayout = null;
    private Button gotoLessonButton = null;

    /**
     * In VIEW a row click opens the group; in EDIT rows show a select box and a click toggles
     * selection instead.
     */
    private enum Mode
    {
        VIEW,
        EDIT,
    }

    /**
     * Feeds one row per offline resource group and holds the selection state used by the edit bar
     * and by deletion.
     */
    private class OfflineResourceGroupListViewAdapter extends BaseAdapter
    {
        private LayoutInflater inflater = null;
        private List<OfflineResourceGroupWrapper> dataSource = null;
        /**
         * Read both by getView for row layout and by the fragment's item click listener to choose
         * between selecting and opening.
         */
        private Mode curMode = Mode.VIEW;

        public OfflineResourceGroupListViewAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
            // Data is loaded at construction, so getActivity() must already return the host
            // activity when the adapter is created.
            loadData();
        }

        /**
         * Refreshes the list so every visible row reapplies the select box and arrow visibility
         * for the new mode.
         */
        private void setMode(Mode mode)
        {
            curMode = mode;
            notifyDataSetChanged();
        }

        private boolean hasOfflineResource()
        {
            if (dataSource != null && dataSource.size() > 0) return true;
            return false;
        }

        /**
         * Rebuilds dataSource from the store: with records named A, B, A it yields two groups, A
         * with two resources and B with one. Records or names that are null are skipped, every new
         * wrapper starts unselected, and row order follows HashMap iteration, not query order.
         */
        private void loadData()
        {
            dataSource = new LinkedList<OfflineResourceGroupWrapper>();

            List<OfflineResource> offlineResources = OfflineResourceManager.queryOfflineResource(
                    getActivity(), // context
                    null, null, null, null, null, null,
                    null, null, null, null, null, null
            );
            // When the query gives null, dataSource stays the empty list just created, so the list
            // shows no rows.
            if (offlineResources == null) return;

            Map<String, OfflineResourceGroup> hashMap = new HashMap<String, OfflineResourceGroup>();

            for (OfflineResource offlineResource : offlineResources)
            {
                if (offlineResource == null) continue;

                String groupName = offlineResource.getGroupName();
                if (groupName == null) continue;

                // The first record of a name creates its group; later records with the same name
                // are appended to it.
                if (!hashMap.containsKey(groupName))
                {
                    OfflineResourceGroup group = new OfflineResourceGroup();
                    hashMap.put(groupName, group);
                }
                OfflineResourceGroup group = hashMap.get(groupName);
                group.groupName = groupName;
                group.addResource(offlineResource);
            }

            // add to data source
            for (OfflineResourceGroup group : hashMap.values())
            {
                dataSource.add(new OfflineResourceGroupWrapper(group, false));
            }
        }

        /**
         * Saves three sample VIDEO records, each paused with local size 0 and remote size 10240,
         * through OfflineResourceManager; it does not reload the list itself.
         */
        @SuppressWarnings({"unused"})
        private void addTestData()
        {
            String saveToDir = AppDef.appExternalDirForPlugins();
            OfflineResource offlineResource = null;

            offlineResource = new OfflineResource();
            offlineResource.setId("resource_1");
            offlineResource.setType(OfflineResource.OfflineResourceType.VIDEO);
            offlineResource.setResourceUrl("http://cdn.example/video/scholarship.mp4?e=1433560668&token=TOKEN_PLACEHOLDER");
            offlineResource.setTag1("TAG 1-1");
            offlineResource.setTag2("TAG 1-2");
            offlineResource.setTag3("TAG 1-3");
            offlineResource.setTag4("TAG 1-4");
            offlineResource.setTag5("TAG 1-5");
            offlineResource.setTag6("TAG 1-6");
            offlineResource.setStatus(OfflineResource.OfflineResourceStatus.DOWNLOAD_PAUSED);
            offlineResource.setLocalSize(0);
            offlineResource.setRemoteSize(10240);
            offlineResource.setResourceLocalPath(saveToDir + "scholarship.mp4");
            OfflineResourceManager.saveOfflineResource(getActivity(), offlineResource);

            offlineResource = new OfflineResource();
            offlineResource.setId("resource_2");
            offlineResource.setType(OfflineResource.OfflineResourceType.VIDEO);
            offlineResource.setResourceUrl("http://192.168.1.134:8000/10mb.test");
            offlineResource.setTag1("TAG 2-1");
            offlineResource.setTag2("TAG 2-2a");
            offlineResource.setTag3("TAG 2-3a");
            offlineResource.setTag4("TAG 2-4a");
            offlineResource.setTag5("TAG 2-5a");
            offlineResource.setTag6("TAG 2-6a");
            offlineResource.setStatus(OfflineResource.OfflineResourceStatus.DOWNLOAD_PAUSED);
            offlineResource.setLocalSize(0);
            offlineResource.setRemoteSize(10240);
            offlineResource.setResourceLocalPath(saveToDir + "/10mb.test");
            OfflineResourceManager.saveOfflineResource(getActivity(), offlineResource);

            offlineResource = new OfflineResource();
            offlineResource.setId("resource_3");
            offlineResource.setType(OfflineResource.OfflineResourceType.VIDEO);
            offlineResource.setResourceUrl("http://cdn.example/video/scholarship.mp4?e=1433560668&token=TOKEN_PLACEHOLDER");
            offlineResource.setTag1("TAG 2-1");
            offlineResource.setTag2("");
            offlineResource.setTag3("TAG 2-3b");
            offlineResource.setTag4("TAG 2-4b");
            offlineResource.setTag5("TAG 2-5b");
            offlineResource.setTag6("TAG 2-6b");
            offlineResource.setStatus(OfflineResource.OfflineResourceStatus.DOWNLOAD_PAUSED);
            offlineResource.setLocalSize(0);
            offlineResource.setRemoteSize(10240);
            offlineResource.setResourceLocalPath(saveToDir + "/scholarship.mp4.22222");
            OfflineResourceManager.saveOfflineResource(getActivity(), offlineResource);
        }

        @Override
        public int getCount()
        {
            return dataSource == null ? 0 : dataSource.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Out-of-range positions give null, which every caller in this class checks before
            // reading the group.
            return (dataSource == null || position < 0 || position >= dataSource.size()) ? null : dataSource.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are plain positions, so they shift whenever a reload or a deletion changes the
            // list.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            OfflineResourceGroupHolder listViewHolder = null;

            // A new row caches its child views in a holder stored as the view's tag, so recycled
            // rows skip findViewById.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.offline_resource_group_list_item, null);

                listViewHolder = new OfflineResourceGroupHolder();

                listViewHolder.selectLayout = (RelativeLayout)convertView.findViewById(R.id.offline_resource_group_select_layout);
                listViewHolder.selectImageView = (ImageView) convertView.findViewById(R.id.offline_resource_group_select_image);
                listViewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.offline_resource_item_icon_image);
                listViewHolder.resourceGroupTitleTextView = (TextView) convertView.findViewById(R.id.offline_resource_item_title_text);
                listViewHolder.resourceGroupDetailTextView = (TextView) convertView.findViewById(R.id.offline_resource_group_detail_text);
                listViewHolder.expandImageView = (ImageView) convertView.findViewById(R.id.offline_resource_group_status_image);

                convertView.setTag(listViewHolder);
            }
            else
            {
                listViewHolder = (OfflineResourceGroupHolder)convertView.getTag();
            }

            if (listViewHolder != null)
            {
                OfflineResourceGroupWrapper groupWrapper = (OfflineResourceGroupWrapper)getItem(position);
                OfflineResourceGroup group = null;
                if (groupWrapper != null)
                {
                    group = groupWrapper.group;
                    // The wrapper remembers the holder it was last drawn in, so onGroupSelect can
                    // flip the select image in place without redrawing the list.
                    groupWrapper.listViewHolder = listViewHolder;
                }

                String title = "";
                if (group != null)
                {
                    if (group.groupName != null)
                        title = group.groupName;
                }
                listViewHolder.resourceGroupTitleTextView.setText(title);

                String detail = "";
                if (group != null)
                {
                    if (group.groupName != null)
                        detail = group.getStatusDetail();
                }
                listViewHolder.resourceGroupDetailTextView.setText(detail);

                // A group with an icon URL gets it loaded asynchronously by Picasso into the row
                // icon.
                if (group != null && group.getGroupIconUrl() != null)
                    Picasso.with(getActivity()).load(group.getGroupIconUrl()).into(listViewHolder.iconImageView);
                else {
                    // a recycled row keeps no icon of the group it showed before
                    Picasso.with(getActivity()).cancelRequest(listViewHolder.iconImageView);
                    listViewHolder.iconImageView.setImageResource(R.drawable.offline_resource_video_normal);
                }

                if (listViewHolder.selectLayout != null)
                {
                    // The select box takes no space in VIEW mode and shows in EDIT mode.
                    int visibility = curMode == Mode.VIEW ? View.GONE : View.VISIBLE;
                    listViewHolder.selectLayout.setVisibility(visibility);
                }

                if (listViewHolder.selectImageView != null)
                {
                    int res = R.drawable.offline_resource_unselected;
                    if (groupWrapper.selected) res = R.drawable.offline_resource_selected;
                    listViewHolder.selectImageView.setImageResource(res);
                    // The tag mirrors the wrapper's flag so that the next onGroupSelect flips from
                    // the model's state, not from a stale recycled row.
                    listViewHolder.selectImageView.setTag(groupWrapper.selected ? tagSelected : tagUnselected);
                }

                if (listViewHolder.expandImageView != null)
                {
                    // A new listener is set on each bind so it captures this row's position; the
                    // wrapper is looked up again when clicked.
                    listViewHolder.expandImageView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            OfflineResourceGroup group = null;
                            OfflineResourceGroupWrapper groupWrapper = (OfflineResourceGroupWrapper)getItem(position);
                            if (groupWrapper != null)
                                group = groupWrapper.group;
                            gotoOfflineResourceItemActivity(group);
                        }
                    });

                    // INVISIBLE rather than GONE keeps the arrow's space in edit mode, so the row
                    // layout does not shift when toggling.
                    int visibility = curMode == Mode.EDIT ? View.INVISIBLE : View.VISIBLE;
                    listViewHolder.expandImageView.setVisibility(visibility);
                }
            }

            return convertView;
        }

        /**
         * True when any non-null wrapper is unselected and false when all are selected; a non-null
         * empty list gives false, a null list true. For [selected, unselected] it is true, for
         * [selected, selected] false.
         */
        private boolean couldSelectAll()
        {
            if (dataSource != null)
            {
                for (OfflineResourceGroupWrapper groupWrapper : dataSource)
                {
                    if (groupWrapper != null)
                    {
                        if (!groupWrapper.selected) return true;
                    }
                }
                // everything is already selected
                return false;
            }

            return true;
        }

        /**
         * Selects every group when at least one is unselected, otherwise clears them all; e.g.
         * [selected, unselected] becomes all selected, and [selected, selected] becomes all
         * unselected.
         */
        private void reverseSelectAll()
        {
            if (dataSource != null)
            {
                boolean selected = couldSelectAll();
                for (OfflineResourceGroupWrapper groupWrapper : dataSource)
                {
                    if (groupWrapper != null)
                    {
                        groupWrapper.selected = selected;
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Toggles one group from the tag on its last bound select image, then copies the result
         * into the wrapper. If the wrapper has no holder or select image, selected stays false and
         * the group is left unselected. Exceptions are printed and swallowed.
         */
        private void onGroupSelect(int position)
        {
            try
            {
                // fetch wrapper
                OfflineResourceGroupWrapper groupWrapper = (OfflineResourceGroupWrapper)getItem(position);

                // change icon
                OfflineResourceGroupHolder holder = groupWrapper.listViewHolder;
                boolean selected = false;
                if (holder != null && holder.selectImageView != null)
                {
                    // update image
                    ImageView imageView = holder.selectImageView;
                    int res = R.drawable.offline_resource_selected;
                    String tag = (String)imageView.getTag();
                    if (tag != null && tag.equalsIgnoreCase(tagSelected))
                    {
                        res = R.drawable.offline_resource_unselected;
                        tag = tagUnselected;
                    }
                    else
                    {
                        tag = tagSelected;
                    }
                    imageView.setImageResource(res);
                    imageView.setTag(tag);

                    selected = (res == R.drawable.offline_resource_selected);
                }
                // change state
                if (groupWrapper != null)
                {
                    groupWrapper.selected = selected;
                }
                // update edit bar
                updateEditBar(couldSelectAll());
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Deletes every resource of each selected group through OfflineResourceManager and drops
         * the group's row; once something is removed, the list is rebuilt from the store, which
         * also resets every selection flag.
         */
        public void deleteSelectedItems()
        {
            Iterator<OfflineResourceGroupWrapper> iterator = dataSource.iterator();
            boolean listViewDirty = false;
            while (iterator.hasNext())
            {
                OfflineResourceGroupWrapper groupWrapper = iterator.next();
                if (groupWrapper.selected)
                {
                    for (OfflineResource offlineResource : groupWrapper.group.resources)
                    {
                        OfflineResourceManager.deleteDownloadOfflineResource(getActivity().getApplicationContext(), offlineResource);
                    }
                    listViewDirty = true;
                    iterator.remove();
                }

                if (listViewDirty)
                {
                    loadData();
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Keeps the Edit label visible only while there are rows; editTextView must already be
         * bound by initViews before this runs.
         */
        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
            editTextView.setVisibility(dataSource.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The adapter is built here so data is ready before the views are created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // load data
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.offline_resource_group_fragment, container, false);

        // initViews
        initViews(view);

        return view;
    }

    /**
     * The intent is only checked for null and not otherwise read.
     */
    private void loadData()
    {
        Intent intent = getActivity().getIntent();
        if (intent != null)
        {
            adapter = new OfflineResourceGroupListViewAdapter(getActivity());
        }
    }

    /**
     * Finds and wires the header, storage bar, list, edit bar and empty-state views; the back
     * layout and the back image share one listener that finishes the activity.
     */
    private void initViews(View view)
    {
        // go back layout
        View.OnClickListener goBackListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().finish();
            }
        };

        // go back
        goBackLayout = (RelativeLayout)view.findViewById(R.id.go_back_layout);
        if (goBackLayout != null)
        {
            goBackLayout.setOnClickListener(goBackListener);
        }

        goBackImageView = (ImageView)view.findViewById(R.id.go_back_image);
        if (goBackImageView != null)
        {
            goBackImageView.setOnClickListener(goBackListener);
        }

        // menu
        View.OnClickListener editTextClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleEditMode();
            }
        };
        editTextView = (TextView)view.findViewById(R.id.edit_text);
        if (editTextView != null)
        {
            editTextView.setOnClickListener(editTextClickListener);
        }

        // intro bar
        deviceSpaceProgressBar = (ProgressBar)view.findViewById(R.id.device_space_progress_bar);
        deviceSpaceTextView = (TextView)view.findViewById(R.id.device_space_text);

        // body
        offlineResourceGroupListView = (ListView)view.findViewById(R.id.offline_resource_item_list);
        if (offlineResourceGroupListView != null)
        {
            // Builds the adapter when onCreate did not.
            if (adapter == null)
            {
                adapter = new OfflineResourceGroupListViewAdapter(getActivity());
            }
            offlineResourceGroupListView.setAdapter(adapter);
            // A long press on any row switches edit mode either way and consumes the event, so no
            // click follows.
            offlineResourceGroupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    toggleEditMode();
                    return true;
                }
            });
            offlineResourceGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // In EDIT mode the click toggles that group's selection; otherwise it opens
                    // the group's item screen.
                    if (adapter != null)
                    {
                        if (adapter.curMode == Mode.EDIT)
                        {
                            adapter.onGroupSelect(position);
                        }
                        else
                        {
                            OfflineResourceGroup group = null;
                            OfflineResourceGroupWrapper groupWrapper = (OfflineResourceGroupWrapper)adapter.getItem(position);
                            if (groupWrapper != null)
                                group = groupWrapper.group;
                            gotoOfflineResourceItemActivity(group);
                        }
                    }
                }
            });
        }

        // edit bar
        View.OnClickListener selectAllClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (adapter != null)
                    {
                        adapter.reverseSelectAll();
                        // Runs after reverseSelectAll so the label and size reflect the new flags.
                        updateEditBar(adapter.couldSelectAll());
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };
        editBarLayout = (RelativeLayout)view.findViewById(R.id.edit_bar_layout);
        selectAllImageView = (ImageView)view.findViewById(R.id.select_all_image);
        if (selectAllImageView != null)
        {
            if (adapter != null)
            {
                // Sets the starting select-all state: with rows and nothing selected it offers
                // select all; with an empty list couldSelectAll is false, so the deselect-all
                // label shows.
                updateEditBar(adapter.couldSelectAll());
            }
            selectAllImageView.setOnClickListener(selectAllClickListener);
        }
        selectAllTextView = (TextView)view.findViewById(R.id.select_all_text);
        selectAllTextView.setOnClickListener(selectAllClickListener);
        selectedInfoTextView = (TextView)view.findViewById(R.id.selected_info_text);
        deleteButton = (Button)view.findViewById(R.id.delete_resources_btn);
        if (deleteButton != null)
        {
            deleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Deleting happens in edit mode, where the label reads "完成", so the toggle
                    // returns to VIEW and hides the bar; updateViews then refreshes storage
                    // figures and the empty-state hint.
                    adapter.deleteSelectedItems();
                    toggleEditMode();
                    updateViews();
                }
            });
        }

        // no offline resource layout
        noResourceLayout = (RelativeLayout)view.findViewById(R.id.no_resource_hint_layout);
        gotoLessonButton = (Button)view.findViewById(R.id.goto_lesson_btn);
        if (gotoLessonButton != null)
        {
            gotoLessonButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Index 0 is passed as the "tab_index" extra so MainTabActivity opens on
                        // that tab.
                        final int tabHomeIndex = 0;
                        Intent intent = new Intent(getActivity(), MainTabActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("tab_index", tabHomeIndex);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The label text decides the switch: "编辑" (any case) moves to EDIT, changes the label to "完成"
     * and shows the edit bar; any other text moves to VIEW, restores "编辑" and removes the bar with
     * GONE. Selection flags are left as they were.
     */
    private void toggleEditMode()
    {
        if (adapter != null && editTextView != null)
        {
            String text = editTextView.getText().toString();
            Mode mode = Mode.EDIT;
            int visibility = View.VISIBLE;
            if (text != null && text.equalsIgnoreCase("编辑"))
            {
                text = "完成";
                mode = Mode.EDIT;
                visibility = View.VISIBLE;
            }
            else
            {
                text = "编辑";
                mode = Mode.VIEW;
                visibility = View.GONE;
            }

            adapter.setMode(mode);
            editTextView.setText(text);

            if (editBarLayout != null)
            {
                editBarLayout.setVisibility(visibility);
            }
        }
    }

    /**
     * Only registered between onResume and onPause; events with state 2004 or 2005 reload the list
     * from the store, which clears current selections.
     */
    public void onEventMainThread(DownloadStateChangeEvent event)
    {
        if (event.getState() == 2004 ||
            event.getState() == 2005)
        {
            adapter.loadData();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When couldSelect is true the bar offers "全选" with the unselected icon and tag, otherwise
     * "全不选" with the selected ones. The info text sums getLocalSize over selected groups, e.g.
     * 1024 plus 2048 gives 3072 for byte2KB2MB; a total of 0 clears the text.
     */
    private void updateEditBar(boolean couldSelect)
    {
        String tag = couldSelect ? tagUnselected : tagSelected;
        int res = couldSelect ? R.drawable.offline_resource_unselected : R.drawable.offline_resource_selected;
        String text = couldSelect ? "全选" : "全不选";

        if (selectAllImageView != null)
        {
            selectAllImageView.setTag(tag);
            selectAllImageView.setImageResource(res);
        }

        if (selectAllTextView != null)
        {
            selectAllTextView.setText(text);
        }

        if (selectedInfoTextView != null)
        {
            float selectedSize = 0.0f;
            for (OfflineResourceGroupWrapper groupWrapper : adapter.dataSource)
            {
                if (groupWrapper.selected)
                {
                    selectedSize += groupWrapper.group.getLocalSize();
                }
            }
            if (selectedSize > 0)
                selectedInfoTextView.setText("已选" + OfflineResource.byte2KB2MB(selectedSize));
            else
                selectedInfoTextView.setText("");
        }
    }

    /**
     * Pairs a group with its selection flag and the holder of the row it was last drawn in.
     */
    private class OfflineResourceGroupWrapper
    {
        private OfflineResourceGroup group = null;
        private boolean selected = false;
        /**
         * Set by getView; with recycled rows it can point at a row now showing another group.
         */
        private OfflineResourceGroupHolder listViewHolder = null;

        OfflineResourceGroupWrapper(OfflineResourceGroup group, boolean selected)
        {
            this.group = group;
            this.selected = selected;
        }
    }

    /**
     * Caches one row's child views so binding does not search the view tree again.
     */
    private class OfflineResourceGroupHolder
    {
        private RelativeLayout selectLayout = null;
        private ImageView selectImageView = null;
        private ImageView iconImageView = null;
        private TextView resourceGroupTitleTextView = null;
        private TextView resourceGroupDetailTextView = null;
        private ImageView expandImageView = null;
    }

    /**
     * Each part sits in its own try block so a storage failure does not stop the empty-state hint
     * from updating.
     */
    private void updateViews()
    {
        try
        {
            if (deviceSpaceTextView != null)
            {
                DeviceSpace deviceSpace = DeviceUtil.getDeviceSpace();
                if (deviceSpace != null)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("已用").append(deviceSpace.externalUsedSizeStr()).append(", 剩余").append(deviceSpace.externalAvailSizeStr());
                    deviceSpaceTextView.setText(sb.toString());
                }
            }
            if (deviceSpaceProgressBar != null)
            {
                DeviceSpace deviceSpace = DeviceUtil.getDeviceSpace();
                long availSize = deviceSpace.externalAvailSize;
                long totalSize = deviceSpace.externalTotalSize;
                // Integer math gives the free share: avail 25 of total 100 gives 25, so 75 is
                // shown as used; avail 1 of 3 truncates to 33, showing 67. A zero total throws
                // ArithmeticException, which the catch below absorbs, leaving the bar unchanged.
                int percent = (int)(availSize * 100 / totalSize);
                percent = 100 - percent; // 已用空间百分比
                deviceSpaceProgressBar.setProgress(percent);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            if (noResourceLayout != null && adapter != null)
            {
                int visibility = View.INVISIBLE;
                // The empty-state hint shows only when the adapter has no groups.
                if (!adapter.hasOfflineResource())
                    visibility = View.VISIBLE;
                noResourceLayout.setVisibility(visibility);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A null group is ignored; otherwise the item screen receives the name as the "group_name"
     * extra.
     */
    private void gotoOfflineResourceItemActivity(OfflineResourceGroup group)
    {
        if (group != null)
        {
            Intent intent = new Intent(getActivity(), OfflineResourceItemActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("group_name", group.groupName);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Subscribes to download events, starts the analytics page, reloads the list so edits made on
     * other screens show, then refreshes storage and empty-state views; the subscription is undone
     * in onPause.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // register event bus
        EventBus.getDefault().register(this);

        // 与Umeng Analytics集成
        MobclickAgent.onPageStart(TAG_CH); // 手动统计页面

        // refresh listview
        adapter.loadData();
        adapter.notifyDataSetChanged();

        // updateViews
        updateViews();
    }

    @Override
    public void onPause()
    {
        // Unsubscribing here means download events arriving while the fragment is paused are not
        // delivered; the next onResume reloads instead.
        super.onPause();

        // unregister event bus
        EventBus.getDefault().unregister(this);

        // 与Umeng Analytics集成
        MobclickAgent.onPageEnd(TAG_CH); // 手动统计页面
    }
}
