/*
 * Shows the offline resources of one group, named by the hosting activity's "group_name" extra, as
 * a list in which each row can be downloaded, paused, opened or, in edit mode, selected for
 * deletion. The fragment owns the header, the storage bar and the edit bar. The inner adapter
 * loads the group through OfflineResourceManager into wrappers that carry a selected flag and the
 * row's view holder. The adapter's load also fills the fragment's offlineResourcesInGroup list, so
 * download events received between onResume and onPause change the same objects the rows show and
 * then redraw them. The header label's text decides whether the page is in edit or view mode, and
 * the adapter's mode decides whether a tap selects a row or opens its resource.
 */
package com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.data.downloader.Event.DownloadStateChangeEvent;
import com.valdelio.ebooksystem_jiaoshizige.mediaplay.custom.FullScreenVideoActivity;
import com.valdelio.ebooksystem_jiaoshizige.pdf.MuPDFActivity;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResource.OfflineResourceStatus;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResource.OfflineResourceType;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceSpace;
import com.valdelio.ebooksystem_jiaoshizige.utils.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class OfflineResourceItemFragment extends Fragment {

	private final String TAG = OfflineResourceItemFragment.class.getSimpleName();
	/**
	 * Page name passed to MobclickAgent.onPageStart in onResume and onPageEnd in onPause; both
	 * calls use this one string.
	 */
	private final String TAG_CH = "离线缓存条目页Fragment";
	
	private RelativeLayout goBackLayout = null;
	private ImageView goBackImageView = null;
	private TextView editTextView = null;
	
	private ProgressBar deviceSpaceProgressBar = null;
	private TextView deviceSpaceTextView = null;
	
	private String offlineResourceGroupName = "";
	private ListView offlineResourceItemListView = null;
	private OfflineResourceItemListViewAdapter adapter = null;
	
	private RelativeLayout editBarLayout = null;
	private ImageView selectAllImageView = null;
	private TextView selectAllTextView = null;
	private TextView selectedInfoTextView = null;
	private Button deleteButton = null;
	/**
	 * Tag values stored on select images. onItemSelect compares an image's tag with these to
	 * decide the row's new state, and setItemViewInfo writes the same literal strings.
	 */
	private String tagSelected = "selected";
	private String tagUnselected = "unselected";
	
	/**
	 * Filled by the adapter's loadData, not by the fragment. onEventMainThread walks this list to
	 * match download events by URL, and its objects are the ones wrapped in the adapter's
	 * dataSource.
	 */
	private List<OfflineResource> offlineResourcesInGroup;
	
	
	/**
	 * VIEW lets a row tap open the resource; EDIT shows select boxes and the edit bar and makes a
	 * tap toggle selection instead.
	 */
	private static enum Mode{
		VIEW,
		EDIT
	}
	
	
	
	/**
	 * loadData runs here, before onCreateView, so the adapter normally already exists when
	 * initViews attaches it to the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadData();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.offline_resource_item_fragment, container, false);
		initViews(layout);
		return layout;
	}
	
	
	/**
	 * Reads the group name from the hosting activity's intent; when the extra is absent the name
	 * stays empty and the adapter queries with an empty name. The adapter is built here only when
	 * the intent is non-null, and initViews creates it otherwise.
	 */
	private void loadData(){
		Intent intent = getActivity().getIntent();
		if(intent !=null){
			Bundle bundle = intent.getExtras();
			String key = "group_name";
			if(bundle!=null && bundle.containsKey(key)){
				this.offlineResourceGroupName = bundle.getString(key);
			}
			adapter = new OfflineResourceItemListViewAdapter(getActivity(), offlineResourceGroupName);
		}
	}
	
	
	private void initViews(View layout){
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// One listener serves both the back layout and the back image, so a tap on either
				// closes the activity.
				if(v==goBackLayout || v==goBackImageView){
					getActivity().finish();
				}
			}
		};
		goBackLayout = (RelativeLayout)layout.findViewById(R.id.go_back_layout);
		if(goBackLayout!=null){
			goBackLayout.setOnClickListener(onClickListener);
		}
		goBackImageView = (ImageView)layout.findViewById(R.id.go_back_image);
		if(goBackImageView != null){
			goBackImageView.setOnClickListener(onClickListener);
		}
		
		
		editTextView = (TextView)layout.findViewById(R.id.edit_text);
		if(editTextView != null){
			editTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleEditMode();
				}
			});
		}

		
		deviceSpaceProgressBar = (ProgressBar)layout.findViewById(R.id.device_space_progress_bar);
		deviceSpaceTextView = (TextView)layout.findViewById(R.id.device_space_text);
		
		offlineResourceItemListView = (ListView)layout.findViewById(R.id.offline_resource_item_list);
		if(offlineResourceItemListView != null){
			// Covers the case where loadData found no intent and left the adapter unset.
			if(adapter==null){
				adapter = new OfflineResourceItemListViewAdapter(getActivity(), offlineResourceGroupName);
			}
			offlineResourceItemListView.setAdapter(adapter);
			offlineResourceItemListView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Long-pressing any row toggles the mode in either direction, just like
					// tapping the edit label; returning true keeps the click listener from also
					// firing.
					toggleEditMode();
					return true;
				}
			});
			offlineResourceItemListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					if(adapter != null){
						// In edit mode a tap only flips the row's selection; resources are opened
						// only in view mode.
						if(adapter.curMode == Mode.EDIT){
							adapter.onItemSelect(position);
						}else{
							final OfflineResourceWrapper offlineResourceWrapper = (OfflineResourceWrapper) adapter.getItem(position);
							final OfflineResource resource = offlineResourceWrapper.resource;
							// A video opens only when the resource reports ready; its id is passed
							// to the player under the "video_id" key, and any exception is printed
							// and ignored.
							if(resource.getType() == OfflineResource.OfflineResourceType.VIDEO){
								try {
									if(resource.isReadyToUse()){
										String videoId = resource.getId();
										Intent intent = new Intent(getActivity(), FullScreenVideoActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("video_id", videoId);
										intent.putExtras(bundle);
										getActivity().startActivity(intent);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else if(resource.getType() == OfflineResource.OfflineResourceType.PDF && resource.isReadyToUse()){
								final Intent intent = new Intent(getActivity(), MuPDFActivity.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.setType("application/pdf");
								// Like a video, only a PDF that reports ready is opened; the viewer
								// gets a file Uri built from the resource's local path.
								intent.setData(Uri.fromFile(new File(resource.getResourceLocalPath())));
								getActivity().startActivity(intent);
							}
						}
					}
				}
				
			});
		}
		
		
		// Switches between select-all and select-none, then redraws the edit bar from the new
		// state so its icon and label offer the next action.
		OnClickListener selectAllClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if(adapter!=null){
						adapter.reverseSelectAll();
						updateEditBar(adapter.couldSelectAll());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		editBarLayout = (RelativeLayout)layout.findViewById(R.id.edit_bar_layout);
		selectAllImageView = (ImageView)layout.findViewById(R.id.select_all_image);
		if(selectAllImageView != null){
			// Brings the select-all icon, label and size text in line with the freshly loaded
			// data, in which every row starts unselected.
			if(adapter!=null){
				updateEditBar(adapter.couldSelectAll());
			}
			selectAllImageView.setOnClickListener(selectAllClickListener);
		}
		selectAllTextView = (TextView)layout.findViewById(R.id.select_all_text);
		selectAllTextView.setOnClickListener(selectAllClickListener);
	
		selectedInfoTextView = (TextView)layout.findViewById(R.id.selected_info_text);
		
		deleteButton = (Button)layout.findViewById(R.id.delete_resources_btn);
		if(deleteButton != null){
			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Order matters: files and rows are removed first, then toggleEditMode flips
					// the label from "完成" back to "编辑" and leaves edit mode, updateViews refreshes
					// the storage figures after the deletion, and updateEditBar clears the
					// selected size. An emptied group closes the activity.
					adapter.deleteSelectedItems();
					toggleEditMode();
					updateViews();
					updateEditBar(adapter.couldSelectAll());
					
					if(adapter.dataSource.size() == 0){
						getActivity().finish();
					}
				}
			});
		}
	}

	
	
	/**按编辑/完成状态，改变相关UI、逻辑以及adapter的内置状态（编辑状态、查看状态）
	 * 
	 */
	private void toggleEditMode(){
		// The current mode is read from the label's text. "编辑" means view mode, so the next state
		// is edit, with the label "完成" and the edit bar shown; any other text switches back to
		// view mode and hides the bar. adapter.setMode redraws the rows so their select boxes
		// appear or vanish.
		if(adapter!=null && editTextView!=null){
			String editText = editTextView.getText().toString();
			String nextEditText = "";
			Mode nextMode = Mode.EDIT;
			int editBarLayoutVisible = View.GONE;
			if(editText!=null && editText.equalsIgnoreCase("编辑")){
				nextEditText = "完成";
				nextMode = Mode.EDIT;
				editBarLayoutVisible = View.VISIBLE;
			}else{
				nextEditText = "编辑";
				nextMode = Mode.VIEW;
				editBarLayoutVisible = View.GONE;
			}
			adapter.setMode(nextMode);
			editTextView.setText(nextEditText);
			if(editBarLayout!=null){
				editBarLayout.setVisibility(editBarLayoutVisible);
			}
		}
	}
	
	
	
	/**
	 * A true couldSelectAll means at least one row is unselected, so the bar offers "全选" with the
	 * unselected icon; false offers "全不选" with the selected icon. The info text sums getLocalSize
	 * over selected rows, for example 1024 and 2048 give 3072, which byte2KB2MB then formats. The
	 * text is blanked when the sum is zero.
	 */
	private void updateEditBar(boolean couldSelectAll){
		
		String tag = couldSelectAll?tagUnselected:tagSelected;
		
		int resId = couldSelectAll?R.drawable.offline_resource_unselected:R.drawable.offline_resource_selected;
		
		String selectAllText = couldSelectAll?"全选":"全不选";
		if(selectAllImageView!=null){
			selectAllImageView.setTag(tag);
			selectAllImageView.setImageResource(resId);
		}
		if(selectAllTextView!=null){
			selectAllTextView.setText(selectAllText);
		}
		if(selectedInfoTextView!=null){
			
			float selectedSize = 0f;
			for(OfflineResourceWrapper offlineResourceWrapper : adapter.dataSource){
				if(offlineResourceWrapper.selected){
					selectedSize += offlineResourceWrapper.resource.getLocalSize();
				}
			}
			
			if(selectedSize>0){
				String info = "已选"+OfflineResource.byte2KB2MB(selectedSize);
				selectedInfoTextView.setText(info);
			}else{
				selectedInfoTextView.setText("");
			}
		}
		
	}
	

	/**
	 * Holds one wrapper per non-null resource in the group, in the order the manager returns them.
	 * The fragment reads curMode and dataSource directly.
	 */
	private class OfflineResourceItemListViewAdapter extends BaseAdapter{
		
		private LayoutInflater inflater = null;
		private String offlineResourceGroupName = "";
		
		private List<OfflineResourceWrapper> dataSource = null;
		private Mode curMode = Mode.VIEW;
		
		public OfflineResourceItemListViewAdapter(Context context, String offlineResourceGroupName) {
			super();
			this.inflater = LayoutInflater.from(context);
			this.offlineResourceGroupName = offlineResourceGroupName;
			// Loads synchronously, so getCount is already correct when the list first asks for
			// rows.
			loadData();
		}
		
		private void setMode(Mode mode){
			this.curMode = mode;
			notifyDataSetChanged();
		}
		
		/**
		 * Reloads the group, which rebuilds every wrapper unselected, so any current selection is
		 * dropped.
		 */
		public void setOfflineResourceGroupName(String offlineResourceGroupName){
			this.offlineResourceGroupName = offlineResourceGroupName;
			loadData();
			notifyDataSetChanged();
		}
		
		
		/**
		 * Rebuilds dataSource from a new query and also replaces the fragment's
		 * offlineResourcesInGroup, which the event handler walks. Null entries are skipped, so
		 * every wrapper has a resource.
		 */
		private void loadData(){
			this.dataSource = new LinkedList<OfflineResourceItemFragment.OfflineResourceWrapper>();
			offlineResourcesInGroup = OfflineResourceManager.queryOfflineResourcesInGroup(getActivity(), this.offlineResourceGroupName);
			if(OfflineResourceItemFragment.this.offlineResourcesInGroup!=null){
				for (OfflineResource offlineResource : offlineResourcesInGroup) {
					if(offlineResource!=null){
						OfflineResourceWrapper offlineResourceWrapper = new OfflineResourceWrapper(offlineResource, false);
						this.dataSource.add(offlineResourceWrapper);
					}
				}
			}
		}
		
		@Override
		public int getCount() {
			return dataSource==null ? 0 : dataSource.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null instead of throwing; getView skips a null result.
			return dataSource!=null && (position>=0 && position< dataSource.size()) ? dataSource.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OfflineResourceItemHolder listViewHolder = null;
			// A fresh row is inflated and its child views are looked up once, then stored in the
			// row's tag so recycled rows skip findViewById.
			if(convertView==null){
				convertView = this.inflater.inflate(R.layout.offline_resource_item_list_item, null);
				listViewHolder = new OfflineResourceItemHolder();
				listViewHolder.selectLayout = (RelativeLayout) convertView.findViewById(R.id.offline_resource_item_select_layout);
				listViewHolder.selectImageView = (ImageView) convertView.findViewById(R.id.offline_resource_item_select_image);
				listViewHolder.iconImageView = (ImageView) convertView.findViewById(R.id.offline_resource_item_icon_image);
				listViewHolder.resourceItemTitleTextView = (TextView) convertView.findViewById(R.id.offline_resource_item_title_text);
				listViewHolder.resourceItemStatusTextView = (TextView) convertView.findViewById(R.id.offline_resource_item_status_text);
				listViewHolder.resourceItemStatusDetailTextView = (TextView) convertView.findViewById(R.id.offline_resource_item_status_detail_text);
				listViewHolder.resourceSizeTextView = (TextView) convertView.findViewById(R.id.offline_resource_item_size_text);
				listViewHolder.operationImageView = (ImageView) convertView.findViewById(R.id.offline_resource_item_operation_image);
				
				convertView.setTag(listViewHolder);
			}else{
				listViewHolder = (OfflineResourceItemHolder)convertView.getTag();
			}
			
			if(listViewHolder!=null){
				OfflineResourceWrapper offlineResourceWrapper = (OfflineResourceWrapper)getItem(position);
				if(offlineResourceWrapper!=null && offlineResourceWrapper.resource!=null){
					// The wrapper remembers the holder it was last drawn into; onItemSelect uses
					// it to flip the select image without redrawing the whole list.
					offlineResourceWrapper.listViewHolder = listViewHolder;
					setItemViewInfo(offlineResourceWrapper);
				}
			}
			return convertView;
		}
		
		
		/**
		 * Fills one row from its wrapper: an icon by type, the title, then a status-specific mix
		 * of label, progress detail, size and action button, and finally the select box for the
		 * current mode and selection.
		 */
		private void setItemViewInfo(OfflineResourceWrapper offlineResourceWrapper){
			OfflineResourceItemHolder itemHolder = offlineResourceWrapper.listViewHolder;
			final OfflineResource resource =offlineResourceWrapper.resource;
			if(itemHolder.iconImageView!=null){
				// The video icon is the default, so AUDIO and any other type also show it.
				int resId = R.drawable.offline_resource_video_normal;
				if(resource!=null){
					if(resource.getType()==OfflineResourceType.PDF){
						resId = R.drawable.offline_resource_pdf_normal;
					}else if(resource.getType()==OfflineResourceType.VIDEO){
						resId = R.drawable.offline_resource_video_normal;
					}else if(resource.getType()==OfflineResourceType.AUDIO){
					}
				}
				itemHolder.iconImageView.setImageResource(resId);
			}
			if(itemHolder.resourceItemTitleTextView!=null){
				String resourceTitle = "";
				if(resource!=null && resource.getResourceName()!=null){
					resourceTitle = resource.getResourceName();
				}
				itemHolder.resourceItemTitleTextView.setText(resourceTitle);
			}
			if(itemHolder.resourceItemStatusDetailTextView!=null){
				if(resource!=null && resource.getResourceName()!=null){
					// This block runs only when the detail view exists and the resource has a
					// name. Each case sets the visibility of every status-related view, because a
					// recycled row may still show views left over from another status.
					switch (resource.getStatus()) {
					case NOT_DOWNLOAD:
						itemHolder.resourceItemStatusTextView.setText("未下载");
						itemHolder.resourceItemStatusTextView.setVisibility(View.VISIBLE);
						itemHolder.resourceItemStatusDetailTextView.setVisibility(View.GONE);
						
						itemHolder.resourceSizeTextView.setVisibility(View.GONE);
						itemHolder.operationImageView.setVisibility(View.VISIBLE);
						itemHolder.operationImageView.setImageResource(R.drawable.offline_resource_action_download);
						
						break;
					case DOWNLOAD_PENDING:
						itemHolder.resourceItemStatusTextView.setText("等待中");
						itemHolder.resourceItemStatusTextView.setVisibility(View.VISIBLE);
						itemHolder.resourceItemStatusDetailTextView.setVisibility(View.GONE);
						
						itemHolder.resourceSizeTextView.setVisibility(View.GONE);
						itemHolder.operationImageView.setVisibility(View.VISIBLE);
						itemHolder.operationImageView.setImageResource(R.drawable.offline_resource_action_waiting);
						
						break;
					case DOWNLOAD_RUNNING:
						itemHolder.resourceItemStatusTextView.setText("正在缓存");
						itemHolder.resourceItemStatusTextView.setVisibility(View.VISIBLE);
						itemHolder.resourceItemStatusDetailTextView.setText(resource.getDownloadProgressDetail());
						itemHolder.resourceItemStatusDetailTextView.setVisibility(View.VISIBLE);
						
						itemHolder.resourceSizeTextView.setVisibility(View.GONE);
						itemHolder.operationImageView.setVisibility(View.VISIBLE);
						itemHolder.operationImageView.setImageResource(R.drawable.offline_resource_action_pause);
						
						break;
					case DOWNLOAD_PAUSED:
						itemHolder.resourceItemStatusTextView.setText("已暂停");
						itemHolder.resourceItemStatusTextView.setVisibility(View.VISIBLE);
						itemHolder.resourceItemStatusDetailTextView.setText(resource.getDownloadProgressDetail());
						itemHolder.resourceItemStatusDetailTextView.setVisibility(View.VISIBLE);
						
						itemHolder.resourceSizeTextView.setVisibility(View.GONE);
						itemHolder.operationImageView.setVisibility(View.VISIBLE);
						itemHolder.operationImageView.setImageResource(R.drawable.offline_resource_action_download);
						
						break;
					// A finished download shows only its local size and hides the action button,
					// so no tap can start or pause it.
					case DOWNLOAD_SUCCESSFUL:
						itemHolder.resourceItemStatusTextView.setVisibility(View.GONE);
						itemHolder.resourceItemStatusDetailTextView.setVisibility(View.GONE);
						
						itemHolder.resourceSizeTextView.setText(resource.getLocalSizeStr());
						itemHolder.resourceSizeTextView.setVisibility(View.VISIBLE);
						itemHolder.operationImageView.setVisibility(View.GONE);
						
						break;

					case DOWNLOAD_FAILED:
						itemHolder.resourceItemStatusTextView.setText("重新缓存");
						itemHolder.resourceItemStatusTextView.setVisibility(View.VISIBLE);
						itemHolder.resourceItemStatusDetailTextView.setVisibility(View.GONE);

						itemHolder.resourceSizeTextView.setVisibility(View.GONE);
						itemHolder.operationImageView.setVisibility(View.VISIBLE);
						itemHolder.operationImageView.setImageResource(R.drawable.offline_resource_action_download);
						
						break;
					default:
						break;
					}
				}
			}
			if(itemHolder.selectLayout!=null){
				// Select boxes show in any mode other than VIEW.
				int visibility = (curMode!=Mode.VIEW) ? View.VISIBLE : View.GONE;
				itemHolder.selectLayout.setVisibility(visibility);
			}
			if(itemHolder.selectImageView!=null){
				int resId = offlineResourceWrapper.selected ? R.drawable.offline_resource_selected : R.drawable.offline_resource_unselected;
				itemHolder.selectImageView.setImageResource(resId);
				// onItemSelect compares this tag with tagSelected, so it must match the wrapper's
				// selected flag.
				itemHolder.selectImageView.setTag(offlineResourceWrapper.selected ? "selected" : "unselected");
			}
			
			if(itemHolder.operationImageView != null){
				// A new listener is attached on each bind so it acts on the resource now drawn in
				// this recycled row. Not-downloaded, paused and failed items become pending and
				// start downloading; pending and running items are paused. Any other status, such
				// as a finished download, does nothing.
				itemHolder.operationImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (resource.getStatus()) {
						case NOT_DOWNLOAD:
						case DOWNLOAD_PAUSED:
						case DOWNLOAD_FAILED:
							// The status is set locally before the manager call so the row shows
							// "等待中" at once; later download events overwrite it.
							resource.setStatus(OfflineResourceStatus.DOWNLOAD_PENDING);
							notifyDataSetChanged();
							OfflineResourceManager.downloadOfflineResource(getActivity().getApplicationContext(), resource);
							break;

						case DOWNLOAD_PENDING:
						case DOWNLOAD_RUNNING:
							resource.setStatus(OfflineResourceStatus.DOWNLOAD_PAUSED);
							OfflineResourceManager.pauseDownloadOfflineResource(getActivity().getApplicationContext(), resource);
							notifyDataSetChanged();
							break;
						default:
							break;
						}
					}
				});
			}
		}
		
		
		/**
		 * Returns true when some non-null wrapper is unselected, and also when there is no list.
		 * An empty list, or one in which every wrapper is selected, returns false. Example: three
		 * rows with two selected give true, so the bar offers select-all.
		 */
		private boolean couldSelectAll(){
			if(this.dataSource!=null){
				boolean hasUnselected = false;
				for(OfflineResourceWrapper offlineResourceWrapper : dataSource){
					if(offlineResourceWrapper!=null){
						if(offlineResourceWrapper.selected){
							continue;
						}
						hasUnselected = true;
						break;
					}
				}
				return hasUnselected;
			}
			return true;
		}
		
		private void reverseSelectAll(){
			if(this.dataSource != null){
				// If any row is unselected, every row becomes selected; only when all rows are
				// already selected are they all cleared.
				boolean target = couldSelectAll();
				for(OfflineResourceWrapper offlineResourceWrapper : dataSource){
					if(offlineResourceWrapper!=null){
						offlineResourceWrapper.selected = target;
					}
				}
				notifyDataSetChanged();
			}
		}
		
		
		/**
		 * Flips one row by reading its select image's tag rather than the wrapper's flag: a
		 * "selected" tag becomes unselected, and any other tag becomes selected. If the holder or
		 * image is missing, targetSelected stays false and the row ends up unselected. The edit
		 * bar is then redrawn from the new state.
		 */
		private void onItemSelect(int listItemPosition){
			try {
				OfflineResourceWrapper offlineResourceWrapper = (OfflineResourceWrapper)getItem(listItemPosition);
				boolean targetSelected = false;
				OfflineResourceItemHolder listViewHolder = offlineResourceWrapper.listViewHolder;
				if(listViewHolder!=null){
					if(listViewHolder.selectImageView!=null){
						ImageView selectImageView=listViewHolder.selectImageView;
						int resId = R.drawable.offline_resource_selected; 
						String tag = (String)selectImageView.getTag();
						String newTag = tagSelected;
						if(tag!=null && tag.equalsIgnoreCase(tagSelected)){
							resId = R.drawable.offline_resource_unselected;
							newTag = tagUnselected;
						}
						selectImageView.setTag(newTag);
						selectImageView.setImageResource(resId);
						if(resId==R.drawable.offline_resource_selected){
							targetSelected = true;
						}else{
							targetSelected = false;
						}
					}
				}
				if(offlineResourceWrapper!=null){
					offlineResourceWrapper.selected = targetSelected;
				}
				
				updateEditBar(couldSelectAll());
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		/**从本地、从列表删除所有选中的条目
		 * 
		 */
		public void deleteSelectedItems(){
			// Removing through the iterator lets rows be dropped from the list being walked
			// without a ConcurrentModificationException. Each selected resource's local data is
			// deleted through the manager before its row is removed.
			Iterator<OfflineResourceWrapper> it = dataSource.iterator();
			boolean refresh = false;
			while(it.hasNext()){
				OfflineResourceWrapper offlineResourceWrapper = it.next();
				if(offlineResourceWrapper.selected){
					OfflineResource offlineResource = offlineResourceWrapper.resource;
					// 删除本地存储
					OfflineResourceManager.deleteDownloadOfflineResource(getActivity().getApplicationContext(), offlineResource);
					// 从列表移除
					it.remove();
					refresh = true;
				}
			}
			if(refresh){
				notifyDataSetChanged();
			}
		}
		

		@Override
		public void notifyDataSetChanged() {
			// Every refresh also hides the edit label when the list is empty, keeping its space in
			// the layout, so edit mode cannot be entered with no rows.
			super.notifyDataSetChanged();
			editTextView.setVisibility(dataSource.size()>0?View.VISIBLE:View.INVISIBLE);
		}
	}
	

	/**
	 * Pairs a resource with its selection flag for this screen and the holder of the row it was
	 * last drawn in; selection is kept only here, not in OfflineResource.
	 */
	private class OfflineResourceWrapper{
		private OfflineResource resource = null;
		private boolean selected = false;
		
		private OfflineResourceItemHolder listViewHolder = null;
		
		/* 
		 * @param resource
		 * @param selected : should be false initially, since the list items must be not __SELECTED__ by the user
		 */
		OfflineResourceWrapper(OfflineResource resource, boolean selected) {
			super();
			this.resource = resource;
			this.selected = selected;
		}
	}
	
	
	
	/**
	 * Cached child views of one row layout, filled once in getView and kept in the row's tag.
	 */
	private class OfflineResourceItemHolder{
		private RelativeLayout selectLayout = null;
		private ImageView selectImageView = null;
		private ImageView iconImageView = null;
		private TextView resourceItemTitleTextView = null;
		private TextView resourceItemStatusTextView = null;
		private TextView resourceItemStatusDetailTextView = null;
		private ImageView operationImageView = null;
		private TextView resourceSizeTextView = null;
	}
	
	
	
	/**
	 * Shows used and free external storage and sets the bar to the used percentage: with 25 units
	 * free of 100 in total, 25*100/100 gives 25 and the progress is 75. Any exception is printed
	 * and the views are left as they were.
	 */
	private void updateViews(){
		try {
			if(deviceSpaceTextView!=null){
				DeviceSpace deviceSpace = DeviceUtil.getDeviceSpace();
				if(deviceSpace != null){
					StringBuilder deviceSpaceTextViewTextBuilder = new StringBuilder();
					
					deviceSpaceTextViewTextBuilder.append("已用").append(deviceSpace.externalUsedSizeStr())
							.append(", ").append("剩余").append(deviceSpace.externalAvailSizeStr());
					deviceSpaceTextView.setText(deviceSpaceTextViewTextBuilder.toString());
				}
			}
			if(deviceSpaceProgressBar!=null){
				DeviceSpace deviceSpace = DeviceUtil.getDeviceSpace();
				deviceSpaceProgressBar.setProgress(100 - (int)((deviceSpace.externalAvailSize*100l)/(deviceSpace.externalTotalSize)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * EventBus calls this on the main thread while the fragment is registered. Each resource whose
	 * URL equals the event's URL gets a status from the event state: 2004 sets successful, 2005
	 * failed, and 2007 running, with the remote and local sizes copied from the event. Other
	 * states change nothing but still redraw the list, and the redraw shows any change because the
	 * rows wrap these same objects.
	 */
	public void onEventMainThread(DownloadStateChangeEvent event){
		for(OfflineResource offlineResource : offlineResourcesInGroup){
			if(offlineResource.getResourceUrl().equals(event.getUrl())){
				switch (event.getState()) {
				case 2004:
					offlineResource.setStatus(OfflineResourceStatus.DOWNLOAD_SUCCESSFUL);
					break;
				case 2005:
					offlineResource.setStatus(OfflineResourceStatus.DOWNLOAD_FAILED);
					break;
				case 2007:
					offlineResource.setStatus(OfflineResourceStatus.DOWNLOAD_RUNNING);
					offlineResource.setRemoteSize(event.getRemoteSize());
					offlineResource.setLocalSize(event.getLocalSize());
					break;
				default:
					break;
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with unregister in onPause, so events arrive only while the page is visible;
		// registering twice without unregistering makes EventBus throw.
		EventBus.getDefault().register(this);
		MobclickAgent.onPageStart(TAG_CH);
		
		// Redraws the rows and storage figures on every return, because downloads may have
		// progressed while the page was paused and received no events.
		adapter.notifyDataSetChanged();
		updateViews();
	};
	
	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
		MobclickAgent.onPageEnd(TAG_CH);
	};
	
	
}
