/*
 * Shows a swipeable first-run guide: a ViewPager of full-screen images, a row of dots with a
 * sliding cursor dot, and a start image that appears on the last page and opens MainTabActivity.
 * onCreate builds everything through initViews, which must find the views before it adds dots and
 * pages. Each page selection animates the cursor and posts delayed messages to a Handler that
 * shows or hides the start image. curPos holds the previously selected page for both steps. The
 * back key is consumed, so the only way out is the start image.
 */
package com.valdelio.ebooksystem_jiaoshizige.userguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdelio.ebooksystem_jiaoshizige.R;
import com.valdelio.ebooksystem_jiaoshizige.main.ui.MainTabActivity;

import java.util.LinkedList;
import java.util.List;

public class UserGuideActivity extends Activity {

	/**
	 * The length of this array sets both the number of dots and the number of pages, so adding a
	 * drawable here adds both.
	 */
	private int[] userGuidePageIds = {R.drawable.user_guide_page_1
			,R.drawable.user_guide_page_2};
	private List<View> userGuidePages = new LinkedList<View>();

	private ViewPager viewPager;
	private ImageView curDotImageView;
	private LinearLayout dotsContainer;
    private int offset;// 动画图片偏移量
    private int curPos = 0;// 默认当前在的位置

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.user_guide_activity);
		
		initViews();
	}

	private void initViews() {
		findViews();
		
		initDots();
		
		// Clearing first means a repeated call does not duplicate the pages.
		userGuidePages.clear();
		for(int i = 0; i < userGuidePageIds.length; ++i) {
			ImageView imageView = buildImageView(userGuidePageIds[i]);
			userGuidePages.add(imageView);
		}

        // 在OnCreate方法中，Activity的layout尚未初始化好，因此此处必须使用OnPreDrawListener给当前ImageView初始化offset的值，否则offset值为0
        ViewTreeObserver vto = curDotImageView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The cursor moves by exactly its own width for each page step.
                offset = curDotImageView.getWidth();
                // Returning true lets the draw go ahead; the listener stays registered, so offset
                // is read again before every draw.
                return true;
            }
        });

		UserGuideViewPagerAdapter adapter = new UserGuideViewPagerAdapter(userGuidePages);
		viewPager.setAdapter(adapter);
		viewPager.clearAnimation();
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The modulo keeps pos in 0..size-1; with getCount equal to the list size it
				// leaves the position unchanged.
				int pos = position % userGuidePages.size();
				// Must run before curPos is updated, because the animation starts from curPos.
				moveCursorTo(pos);
				
				if (pos == userGuidePages.size() - 1)
				{
					// 设置setVisible时，间隔500毫秒再显示(比滑动的时间略慢)，这样视觉体验更好
					handler.sendEmptyMessageDelayed(TO_THE_END, 500);
				}
				else if (curPos == userGuidePages.size() - 1)
				{
					// 隐藏"开始使用"图片，延迟100ms再隐藏（比滑动的时间快），这样视觉效果更好
					handler.sendEmptyMessageDelayed(LEAVE_FROM_END, 100);
				}
				
				// Saved only after the checks above so the else branch sees the page being left;
				// with two pages, going from page 1 back to 0 hides the start image.
				curPos = pos;
				super.onPageSelected(position);
			}
		});
		
	}
	
	/**
	 * Each page is a full-screen image stretched with FIT_XY, so the drawable's aspect ratio is
	 * not kept.
	 */
	private ImageView buildImageView(int id) {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(id);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(layoutParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imageView;
	}

	private void findViews() {
		dotsContainer = (LinearLayout) findViewById(R.id.user_guide_dots);
		viewPager = (ViewPager) findViewById(R.id.user_guide_content_view_pager);
		curDotImageView = (ImageView) findViewById(R.id.user_guide_cur_dot);
        // The start image is looked up here, before any page change can post a message that
        // touches it.
        startAppImageView = (ImageView) findViewById(R.id.user_guide_enter_app);
        startAppImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoMainTabActivity();
            }
        });
	}
    private void gotoMainTabActivity() {
        Intent i = new Intent(this, MainTabActivity.class);
        // REORDER_TO_FRONT brings an existing MainTabActivity forward instead of stacking a new
        // one, and finish removes the guide from the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        UserGuideActivity.this.finish();
    }

    /**
     * Returns false and adds no dots when there are no pages; initViews ignores the return value.
     */
    private boolean initDots() {
		boolean ret = false;
		if (userGuidePageIds.length > 0) {
			ret = true;
		} else {
			return ret;
		}

		// 创建并显示引导页的点
		for (int i = 0; i < userGuidePageIds.length; i++) {
			ImageView dot = new ImageView(this);
			dot.setImageResource(R.drawable.user_guide_background_dot);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			dot.setLayoutParams(params);
			dotsContainer.addView(dot);
		}
		
		return ret;
	}
	
    private void moveCursorTo(int position) {
        // 1 构造一个Animation对象 参数决定了动画的类型是平移动画
        AnimationSet animationSet = new AnimationSet(true);
        // Slides from curPos to position in steps of offset; with offset 20 px, going from page 0
        // to page 1 moves x from 0 to 20.
        TranslateAnimation tAnim = new TranslateAnimation(offset*curPos, offset*position,
                0, 0);
        animationSet.addAnimation(tAnim);
        // 2 设置动画的执行的时间
        animationSet.setDuration(300);
        // 3设置动画执行之后的状态
        animationSet.setFillAfter(true);
        // 4启动动画
        curDotImageView.startAnimation(animationSet);
    }
    
	/**
	 * Adapter over the prebuilt page list. It adds and removes the same View objects instead of
	 * creating new ones, which lets isViewFromObject compare by identity.
	 */
	class UserGuideViewPagerAdapter extends PagerAdapter {

		private List<View> views;

		public UserGuideViewPagerAdapter(List<View> views) {
			super();
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}


		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position%views.size()), 0);
			return views.get(position%views.size());
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position%views.size()));
		}

	}

    /**
     * Message codes for the handler below: one shows the start image, the other hides it.
     */
    private static final int TO_THE_END = 0;
    private static final int LEAVE_FROM_END = 1;
    private ImageView startAppImageView;
    /**
     * Created during construction on the main thread, so its messages are handled there and may
     * change view visibility.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TO_THE_END)
            {
                startAppImageView.setVisibility(View.VISIBLE);
            }
            else if (msg.what == LEAVE_FROM_END)
            {
                startAppImageView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming back keeps the user in the guide until the start image is tapped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
