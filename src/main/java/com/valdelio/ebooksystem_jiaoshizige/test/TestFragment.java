/*
 * Shows an expandable two-level list of test entries, where each child launches a screen or runs a
 * feature such as a web page, a query dialog, sharing or an APK download. The adapter builds a
 * fixed list of groups when it is constructed; each child is a GroupItem holding a TestAction, and
 * the child click listener looks the item up by position and calls its act(). Expanding a group
 * collapses all others, so at most one stays open. The Handler rewrites an item's detail text with
 * a downloaded/total byte count and redraws the list. The ApkUtil created in initViews has its
 * receiver registered in onResume and unregistered in onPause.
 */
package com.valdelio.ebooksystem_jiaoshizige.test;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.common.ui.CommonWebPageActivity;
import com.valdelio.ebooksystem_jiaoshizige.mediaplay.vitamio.VitamioListActivity;
import com.valdelio.ebooksystem_jiaoshizige.payment.PaymentActivity;
import com.valdelio.ebooksystem_jiaoshizige.pdf.ChoosePDFActivity;
import com.valdelio.ebooksystem_jiaoshizige.qrcode.create.ui.QRCodeCreateActivity;
import com.valdelio.ebooksystem_jiaoshizige.qrcode.scan.ui.QRCodeScanActivity;
import com.valdelio.ebooksystem_jiaoshizige.share.ShareManager;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResourceGroupActivity;
import com.valdelio.ebooksystem_jiaoshizige.user.data.offlinestore.OfflineResourceManager;
import com.valdelio.ebooksystem_jiaoshizige.utils.ApkUtil;

import java.util.LinkedList;
import java.util.List;

public class TestFragment extends Fragment {
	
	private final String TAG = "TestFragment";
	
	/**
	 * The back control; clicking it finishes the host activity.
	 */
	private RelativeLayout goBackLayout = null;
	
	private ExpandableListView testListView = null;
	
	private TestListViewAdapter testListViewAdapter = null;
	
	/**
	 * Set only at the end of initViews, so it is null until onCreateView has run; every use below
	 * checks for null first.
	 */
	ApkUtil apkUtil = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View resultView = inflater.inflate(R.layout.test_fragment, container, false);
		
		loadData();
		initViews(resultView);
		return resultView;
	}

	private boolean loadData() {
		return true;
	}
	
	/**
	 * Each findViewById result is null-checked, so a layout lacking one of these ids just skips
	 * wiring that part instead of crashing.
	 */
	private void initViews(View rootView) {
		goBackLayout = (RelativeLayout) rootView.findViewById(R.id.go_back_layout);
		if(goBackLayout != null) {
			goBackLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finish first, then overridePendingTransition: 0 means no animation for the
					// screen being revealed, and the closing screen uses activity_finish_out; the
					// override only applies when called right after finish.
					getActivity().finish();
					getActivity().overridePendingTransition(0, R.anim.activity_finish_out);
				}
			});
		}
		
		testListView = (ExpandableListView) rootView.findViewById(R.id.test_list_view);
		if(testListView != null) {
			// The adapter fills its groups in its constructor, so the list already has data when
			// setAdapter runs.
			testListViewAdapter = new TestListViewAdapter(getActivity());
			testListView.setAdapter(testListViewAdapter);
			testListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					// Collapses every group other than the one just expanded; e.g. with group 0
					// open, expanding group 2 collapses 0, leaving only 2 open.
					for (int i = 0; i < testListViewAdapter.getGroupCount(); i++) {
						if (groupPosition != i) {// 不是当前展开的组
							testListView.collapseGroup(i);// 关闭指定的组
						}
					}
				}
			});
			// The click listener reads this local copy rather than the field, so it keeps using
			// the adapter created here.
			final TestListViewAdapter finalAdapter = testListViewAdapter;
			testListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					boolean result = false;
					// Returning false tells the list the click was not handled.
					if(v == null) {
						result = false;
					} else {
						// Positions index straight into the adapter's lists; act() runs the item's
						// TestAction, and returning true marks the click as consumed.
						Group group = (Group) finalAdapter.getGroup(groupPosition);
						GroupItem groupItem = group.groupItems.get(childPosition);
						if(groupItem != null) {
							groupItem.act();
						}
						
						result = true;
					}
					
					return result;
				}
			});
		}
		
		updateUI();
		
		// The APK item reads this field when it is clicked, not when it is built, so it sees this
		// instance even though the adapter was created first.
		apkUtil = new ApkUtil(getActivity());
	}
	
	private boolean updateUI() {
		return true;
	}
	
	/**
	 * Built without an explicit Looper, so it runs messages on the looper of the thread that
	 * creates the fragment.
	 */
	private Handler insideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Reads title, downloaded_size and total_size from the message data; a missing int key
			// yields 0 and a missing title yields null, which matches no item.
			case 3100:
				Bundle bundle = msg.getData();
				if(bundle != null) {
					String title = bundle.getString("title");
					int downloadedSize = bundle.getInt("downloaded_size");
					int totalSize = bundle.getInt("total_size");
					if(null != testListViewAdapter) {
						// The adapter's private list is reachable here because both classes are
						// nested in the same outer class.
						List<Group> groups = testListViewAdapter.groups;
						for(Group group : groups) {
							for(GroupItem item : group.groupItems) {
								if(null != item.itemName && item.itemName.equals(title)) {
									// Every item whose name equals the title gets the same text;
									// e.g. downloaded_size 512 and total_size 2048 give
									// "512/2048B".
									item.itemDetail = downloadedSize + "/" + totalSize + "B";
								}
							}
						}
						
						// Redraws the rows so getChildView reads the new itemDetail.
						testListViewAdapter.notifyDataSetChanged();
					}
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Exposes the groups list to the ExpandableListView; group and child positions are list
	 * indexes, and ids equal those positions.
	 */
	private class TestListViewAdapter extends BaseExpandableListAdapter {
	    
	    private LayoutInflater inflater = null;
	    /**
	     * Filled only by loadData; the order of adds sets every group and child position.
	     */
	    private List<Group> groups = new LinkedList<Group>();
	    
	    public TestListViewAdapter(Context context) {
	        inflater = LayoutInflater.from(context);
	        loadData();
	    }
	    
	    private boolean loadData() {
	    	// Cleared first so calling loadData again rebuilds the list instead of appending
	    	// duplicates.
	    	groups.clear();
	    	
	    	Group group;
	    	GroupItem item;
	    	String string;
	    	// start ----------------------------------------------------------------
	    	group = new Group();
	    	group.groupName = "阿里支付";
	    	// 支付宝 ----------------------------------------------------------------
	    	string = "快捷支付(无线) SDK";
	    	// Each item pairs a label with a TestAction; the action body runs only on click, so
	    	// getActivity() is evaluated then rather than while the list is being built.
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(getActivity(), PaymentActivity.class);
					startActivity(intent);
				}
			});
	    	// Children appear in the order they are added to the group.
	    	group.groupItems.add(item);
	    	string = "手机支付(wap)";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(getActivity(), CommonWebPageActivity.class);
					Bundle bundle = new Bundle();
					// CommonWebPageActivity receives the page address under the "url" key in the
					// intent extras.
					bundle.putString("url", "http://203.0.113.10:8296/alipay/wap/php/index.php");
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
	    	group.groupItems.add(item);
	    	// ------------------------------------------------------------------
	    	groups.add(group);
	    	
	    	// 视频播放 start -----------------------------------------------------
	    	group = new Group();
	    	group.groupName = "视频播放";
	    	// Vitamio
	    	string = "Vitamio";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(getActivity(), VitamioListActivity.class);
					// Extras set one by one with putExtra; these land in the same extras bundle
					// that putExtras would fill.
					intent.putExtra("url", "file:///android_asset/knowledge_data/kaoyan^book_list_page^politics-htmlcssjs/index.html");
					intent.putExtra("get_args", "&data_id=2a8ceed5e71a0ff16bafc9f082bceeec&");
					intent.putExtra("post_args", "");
					startActivity(intent);
				}
			});
	    	group.groupItems.add(item);
	    	// ------------------------------------------------------------------
	    	groups.add(group);
	    	
	    	// 直播 start ---------------------------------------------------------
	    	group = new Group();
	    	group.groupName = "直播";
	    	// 直播
	    	string = "开始";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(getActivity(), CommonWebPageActivity.class);
					Bundle bundle = new Bundle();
					String url = "http://live.example/webcast/site/entry/join-8d5261f20870499782fb74be021a7e49?nickName=test_user";
					bundle.putString("url", url);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
	    	group.groupItems.add(item);
	    	// ------------------------------------------------------------------
	    	groups.add(group);
	    	
	    	// QRCodeID start -----------------------------------------------------
	    	group = new Group();
	    	group.groupName = "二维码";
	    	// 二维码扫描
	    	string = "二维码扫描";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(getActivity(), QRCodeScanActivity.class);
					startActivity(intent);
				}
			});
	    	group.groupItems.add(item);
	    	// 二维码生成
	    	string = "二维码生成";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(getActivity(), QRCodeCreateActivity.class);
					startActivity(intent);
				}
			});
	    	group.groupItems.add(item);
	    	// ------------------------------------------------------------------
	    	groups.add(group);
	    	
	    	// 离线缓存 start -----------------------------------------------------
	    	group = new Group();
	    	group.groupName = "离线缓存";
	    	// 查看
	    	string = "查看离线缓存";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(getActivity(), OfflineResourceGroupActivity.class);
					startActivity(intent);
				}
			});
	    	group.groupItems.add(item);
	    	// 查询
	    	string = "查询";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					// The EditText is prefilled with a JSON array of id objects, which the user
					// can edit before querying.
					final EditText editText = new EditText(getActivity());  
					editText.setText("[{\"id\": \"resource_3\"},{\"id\": \"resource_1\"}]");
					new AlertDialog.Builder(getActivity()).setTitle("查询离线缓存").setView(editText)
							.setPositiveButton("查询", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The text is read when the button is pressed, so edits made
									// in the dialog are used.
									String argsInjson = editText.getText().toString();
									// The query takes the activity and the JSON text, and its
									// result is shown in a long toast.
									Toast.makeText(getActivity(), OfflineResourceManager.queryOfflineResource(getActivity(), argsInjson), Toast.LENGTH_LONG).show();
								}
							}).create().show();
				}
			});
	    	group.groupItems.add(item);
	    	// 测试
	    	string = "测试";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(getActivity(), CommonWebPageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", "http://www.app.example/index.php?c=cache_ctrl&m=show_cache_select_page&frurl=%2Findex.php%3Fc%3Dsaoma_ctrl%26m%3Dshow_saoma_page%26book_id%3D00103001%26page_id%3D1%26weike_fr%3Dweikechannelv");
					// Besides "url", this entry passes auto_refresh false and empty data_id,
					// page_id, get_args and post_args.
					bundle.putBoolean("auto_refresh", false);
					bundle.putString("data_id", "");
					bundle.putString("page_id", "");
					bundle.putString("get_args", "");
					bundle.putString("post_args", "");
					intent.putExtras(bundle);
					// Launched through the activity rather than the fragment; either call starts
					// the same intent.
					getActivity().startActivity(intent);
				}
			});
	    	group.groupItems.add(item);
	    	// ------------------------------------------------------------------
	    	groups.add(group);
	    	
	    	// PDF start ----------------------------------------------------------
	    	group = new Group();
	    	group.groupName = "PDF";
	    	// PDF查看
	    	string = "PDF查看";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(getActivity(), ChoosePDFActivity.class);
					startActivity(intent);
				}
			});
	    	group.groupItems.add(item);
	    	// PDF缓存
	    	string = "PDF缓存";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					Intent intent = new Intent(getActivity(), CommonWebPageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", "http://autobuild.app.example:9600/android-app/pdfTest/");
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
	    	group.groupItems.add(item);
	    	// ------------------------------------------------------------------
	    	groups.add(group);
	    	
	    	// 共享 start ----------------------------------------------------------
	    	group = new Group();
	    	group.groupName = "共享";
	    	// 共享
	    	string = "开始共享";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					String title = "分享功能测试";
					String content = "欢迎使用示例应用!";
					String imageUrl = "http://www.baidu.com/img/bd_logo1.png";
					String targetUrl = "http://www.app.example";
					// Hands the title, text, image address and target address to the ShareManager
					// instance obtained with the activity.
					ShareManager.getInstance(getActivity()).share(title, content, imageUrl, targetUrl);
				}
			});
	    	group.groupItems.add(item);
	    	// ------------------------------------------------------------------
	    	groups.add(group);
	    	
	    	// APK start ----------------------------------------------------------
	    	group = new Group();
	    	group.groupName = "APK";
	    	// APK下载与安装
	    	string = "APK下载与安装";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					String apkUrl = "http://sdata.app.example/kaoyan/android-app/app-website-2.0.8.16.apk";
					String apkFilename = "app_website-2.0.8.16.apk";
					// Skips the download if the ApkUtil has not been created.
					if(apkUtil != null) {
						apkUtil.downloadApk(getActivity(), apkUrl, apkFilename);
					}
				}
			});
	    	group.groupItems.add(item);
	    	// ------------------------------------------------------------------
	    	groups.add(group);
	    	
	    	// WebView start ----------------------------------------------------------
	    	group = new Group();
	    	group.groupName = "WebView与TitleBar";
	    	// 带有TitleBar的WebView
	    	string = "带有TitleBar的WebView";
	    	item = new GroupItem(string, new TestAction() {
				@Override
				public void act() {
					// One context is used both to build the intent and to start it.
					Context context = getActivity();
					Intent intent = new Intent(context, CommonWebPageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("orientation", "");
					bundle.putBoolean("auto_refresh", false);
					// need_titlebar true is what sets this entry apart from the other web page
					// entries, which omit it.
					bundle.putBoolean("need_titlebar", true);
					bundle.putBoolean("disable_back_key", false);
					bundle.putString("url", "http://www.163.com");
					bundle.putString("data_id", "");
					bundle.putString("page_id", "");
					bundle.putString("get_args", "");
					bundle.putString("post_args", "");
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
	    	group.groupItems.add(item);
	    	// ------------------------------------------------------------------
	    	groups.add(group);
	    	
	    	
	    	// end ----------------------------------------------------------------

	        return true;
	    }

	    /**
	     * 按组的位置获取组中指定位置的小项的对象
	     * @param groupPosition 小项所在组的位置
	     * @param childPosition 小项的位置
	     * @return 返回小项对象
	     */
	    @Override
	    public Object getChild(int groupPosition, int childPosition) {
	    	// Returns null instead of throwing for any group or child position out of range, and
	    	// getChildView handles that null.
	    	Object child = null;
	        
	        if(groups != null && groups.size() > 0 && groupPosition >= 0 && groupPosition < groups.size()) {
	            Group group = groups.get(groupPosition);
	            if(group != null) {
	                List<GroupItem> currentGroupItems = group.groupItems;
	            	if(currentGroupItems != null && currentGroupItems.size() > 0 && childPosition >= 0 && childPosition < currentGroupItems.size()) {
	            		child = currentGroupItems.get(childPosition);
					}
	            }
	        }
	        
	        return child;
	    }

	    /**
	     * 按组的位置获取组中指定位置的小项的ID
	     * @param groupPosition 小项所在组的位置
	     * @param childPosition 小项的位置
	     * @return 返回小项的ID
	     */
	    @Override
	    public long getChildId(int groupPosition, int childPosition) {
	    	// The child id is its position; with hasStableIds true this holds because the list is
	    	// not reordered after loadData.
	    	return childPosition;
	    }

	    /**
	     * 把小项渲染到View并显示
	     * @param groupPosition 小项所在组的位置
	     * @param childPosition 小项的位置
	     * @param isLastChild 是否是最后的小项，如果到底${@code true}是，否则${@code false}
	     * @return 返回小项的View对象
	     */
		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
	        // Holder pattern: a new row is inflated once and its TextViews cached in the tag;
	        // recycled rows reuse them.
	        ListViewHolderForChild listViewHolder = null;
	        if (convertView == null) {
	            // Inflated with a null parent, so the row is not attached here; the list attaches
	            // it.
	            convertView = inflater.inflate(R.layout.test_fragment_list_child, null);
	            
	            listViewHolder = new ListViewHolderForChild();
	            listViewHolder.childNameTextView = (TextView) convertView.findViewById(R.id.test_item_title_text);
	            listViewHolder.childDetailTextView = (TextView) convertView.findViewById(R.id.test_item_detail_text);
	            
	            convertView.setTag(listViewHolder);
	        } else {
	            listViewHolder = (ListViewHolderForChild) convertView.getTag();
	        }
	        
	        if (listViewHolder != null) {
	            if (listViewHolder.childNameTextView != null) {
		            String string = "";
	                GroupItem groutItem = (GroupItem) getChild(groupPosition, childPosition);
	                // A null item or null field shows as empty text, so a recycled row never keeps
	                // its previous text.
	                if(groutItem != null && groutItem.itemName != null) {
	                    string = groutItem.itemName;
	                }
	                listViewHolder.childNameTextView.setText(string);
	            }
	            
	            if (listViewHolder.childDetailTextView != null) {
	                String string = "";
	                GroupItem groutItem = (GroupItem) getChild(groupPosition, childPosition);
	                if(groutItem != null && groutItem.itemDetail != null) {
	                    string = groutItem.itemDetail;
	                }
	                listViewHolder.childDetailTextView.setText(string);
	            }
	            
	        }

	        return convertView;
	    }

	    /**
	     * 取得指定分组的子元素数。
	     * @param groupPosition 组项Id
	     * @return 指定分组的子元素数
	     */
	    @Override
	    public int getChildrenCount(int groupPosition) {
	        int result = 0;
	        
	        // Expects groupPosition in range, as the list view supplies; get() on an out-of-range
	        // index throws.
	        Group group = groups.get(groupPosition);
	        if(group != null && group.groupItems != null) {
	            result = group.groupItems.size();
	        }
	        
	        return result;
	    }

	    /**
	     * 按组ID获取组
	     * @param groupId 组ID
	     * @return 指定的组
	     */
	    @Override
	    public Object getGroup(int groupId) {
	        // The position indexes the groups list directly, with the same range precondition as
	        // getChildrenCount.
	        return groups.get(groupId);
	    }

	    /**
	     * 取得组的数量
	     * @return 组的数量
	     */
	    @Override
	    public int getGroupCount() {
	        return groups.size();
	    }

	    /**
	     * 取得组的ID
	     * @param groupId 组ID
	     * @return 组的ID
	     */
	    @Override
	    public long getGroupId(int groupId) {
	        // The group id is its position in the list.
	        return groupId;
	    }

	    /**
	     * 把组渲染到View并显示
	     * @param groupId 组ID
	     * @param isExpanded 组是否已经展开
	     * @param convertView 重用已有的视图对象
	     * @param parent 返回的视图对象始终依附于的视图组
	     * @return 返回组的View对象
	     */
	    @Override
	    public View getGroupView(int groupId, boolean isExpanded, View convertView, ViewGroup parent) {
	        ListViewHolderForGroup listViewHolder = null;
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.test_fragment_list_group, null);

	            listViewHolder = new ListViewHolderForGroup();
	            listViewHolder.groupNameTextView = (TextView) convertView.findViewById(R.id.test_group_title_text);
	            listViewHolder.foldingImageView = (ImageView) convertView.findViewById(R.id.test_group_folding);
	            
	            convertView.setTag(listViewHolder);
	        } else {
	            listViewHolder = (ListViewHolderForGroup) convertView.getTag();
	        }
	        
	        if (listViewHolder != null) {
	            if (listViewHolder.groupNameTextView != null) {
	                String string = "";
	                Group group = (Group) getGroup(groupId);
	                if(group != null && group.groupName != null) {
	                    string = group.groupName;
	                }
	                listViewHolder.groupNameTextView.setText(string);
	            }
	            if (listViewHolder.foldingImageView != null) {
	                // Picks the arrow image from isExpanded, so the icon flips each time the row
	                // is redrawn after a toggle.
	                int resourceId = isExpanded ? R.drawable.english_word_detail_fold_arrow_pic : R.drawable.english_word_detail_unfold_arrow_pic;
	                listViewHolder.foldingImageView.setImageResource(resourceId);
	            }
	        }

	        return convertView;
	    }

	    /**
	     * 组和子项的ID是否稳定
	     */
	    @Override
	    public boolean hasStableIds() {
	        // True is consistent because ids are positions and the list does not change order once
	        // built.
	        return true;
	    }

	    /**
	     * 判断指定的组项是否可以选择
	     * @param groupId 组项Id
	     * @param childId 组项子项Id
	     * @return ${@code true}允许选择，${@code false}不允许选择
	     */
	    @Override
	    public boolean isChildSelectable(int groupId, int childId) {
	        // Returning true keeps every child enabled, which the list needs before it will
	        // deliver onChildClick.
	        return true;
	    }
	    
	    /**
	     * Cached views of a group row, stored in the row's tag.
	     */
	    private class ListViewHolderForGroup {
	        private TextView groupNameTextView = null;
	        private ImageView foldingImageView = null;
	    }
	    
	    /**
	     * Cached views of a child row, stored in the row's tag.
	     */
	    private class ListViewHolderForChild {
	        private TextView childNameTextView = null;
	        private TextView childDetailTextView = null;
	    }
	}
	
	/**
	 * One group header with its ordered children; getGroupView reads groupName.
	 */
	private class Group {
	    private String groupName = "";
	    private List<GroupItem> groupItems = new LinkedList<GroupItem>();
	}
	
	/**
	 * itemName is the label, and also the key the Handler matches a download title against;
	 * itemDetail starts empty and is filled only by the Handler.
	 */
	private class GroupItem {
	    private String itemName = "";
	    private String itemDetail = "";
	    private TestAction testAction = null;
	    
	    /**
	     * itemDetail is left at its empty default.
	     */
	    GroupItem(String itemName, TestAction testAction) {
	    	this.itemName = itemName;
	    	this.testAction = testAction;
	    }
	    
	    /**
	     * A null action makes clicking the item do nothing.
	     */
	    public void act() {
	    	if(testAction != null) {
	    		testAction.act();
	    	}
	    }
	}
	
	/**
	 * The work a child runs when clicked; each item gets its own anonymous implementation in
	 * loadData.
	 */
	private interface TestAction {
		public void act();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on resume and unregistered on pause, so the ApkUtil receiver is active only
		// while the fragment is resumed.
		if(apkUtil != null) {
        	apkUtil.registerReceiver(getActivity());
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors the registration in onResume, so each register call is paired with an
		// unregister.
		if(apkUtil != null) {
        	apkUtil.unregisterReceiver(getActivity());
        }
	}
}
