/*
 * Wraps one UMeng social service so an activity can open a share panel for a title, text, image
 * URL and link. The first getInstance call builds the single instance and configures the service.
 * It clears the platforms the SDK reports, enables WeChat, WeChat Moments, QQ and QZone, and
 * registers SSO handlers, all bound to that first activity. share then fills a generic content
 * plus one content object per platform, and opens the panel in whichever activity last called
 * getInstance. Authorization results come back through onAuthorizeCallBack, which routes each one
 * to the handler matching its request code.
 */
package com.valdelio.ebooksystem_jiaoshizige.share;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SnsPlatform;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.List;

/**
 * 分享操作的封装类
 */
public class ShareManager {

    /**
     * The only instance is created lazily. Each call hands it the activity that asks, so a share
     * opens its panel there.
     */
    private static ShareManager INSTANCE = null;

    /**
     * Stores the activity before getInstance calls initUMeng, which reads this field to build
     * every platform handler.
     */
    private ShareManager(Activity activity) {
        this.activity = activity;
    }
    
    /**
     * Returns the shared instance. initUMeng runs only on the first call, so the handlers it
     * creates keep the first activity, while later calls only swap the activity that share uses.
     */
    public static ShareManager getInstance(Activity activity) {
        if (INSTANCE == null) {
            INSTANCE = new ShareManager(activity);
            INSTANCE.initUMeng();
        }
        // Runs on every call, so the UMImage objects and the panel in share use the most recent
        // caller; a second screen calling getInstance makes later shares open there.
        INSTANCE.activity = activity;
        return INSTANCE;
    }
    
    private final String weixinAppId = "YOUR_WEIXIN_APP_ID";
    private final String weixinAppSecret = "YOUR_WEIXIN_APP_SECRET";

    private final String qqAppId = "YOUR_QQ_APP_ID";
    private final String qqAppSecret = "YOUR_QQ_APP_SECRET";
    
    private Activity activity = null; 
    /**
     * Obtained under one fixed descriptor string; every method in the class configures or reads
     * this one service object.
     */
    private final UMSocialService umSocialService = UMServiceFactory.getUMSocialService("com.umeng.share");
    
    private void initUMeng() {
        // 配置需要分享的相关平台 
        Log.LOG = true;

        // Removes each platform the SDK reports before setPlatforms below, so the panel lists only
        // the four set there; a null or empty list skips the loop.
        List<SnsPlatform> platformList = umSocialService.getConfig().getAllPlatforms(activity, umSocialService);
        if (platformList != null && platformList.size() > 0) {
            for (SnsPlatform platform : platformList) {
                umSocialService.getConfig().removePlatform(platform.mPlatform); 
            }
        }
        umSocialService.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);//设置微信、微信朋友圈、QQ、QQ空间等允许分享到的相关平台
        // Registers an SSO handler for Sina Weibo on the config; onAuthorizeCallBack later looks
        // handlers up there by request code.
        umSocialService.getConfig().setSsoHandler(new SinaSsoHandler());//设置新浪微博SSO
        
        // 微信 appId appSecret
        final UMWXHandler wxHandler = new UMWXHandler(activity, weixinAppId, weixinAppSecret);
        wxHandler.addToSocialSDK();
        // 添加微信朋友圈 
        final UMWXHandler wxCircleHandler = new UMWXHandler(activity, weixinAppId, weixinAppSecret);
        // Both WeChat handlers use the same app id and secret; setToCircle(true) makes this second
        // one the Moments target, and each handler is added to the SDK separately.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        // The QQ and QZone handlers reuse one QQ app id and secret pair.
        final UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, qqAppId, qqAppSecret);
        qqSsoHandler.addToSocialSDK();
        final QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity,qqAppId, qqAppSecret);
        qZoneSsoHandler.addToSocialSDK();
        umSocialService.getConfig().setSsoHandler(new TencentWBSsoHandler());
    }
    
    /**
     * 分享
     * 
     * @param title 分享的标题
     * @param content 分享的内容
     * @param imageUrl 分享的图片地址
     * @param targetUrl 分享的目标地址
     */
    public void share(String title, String content, String imageUrl, String targetUrl) {
//         设置分享内容.
        umSocialService.setShareContent(title);
//         设置分享图片, 参数2为图片的url地址
        umSocialService.setShareImage(new UMImage(activity, imageUrl));
//         设置分享图片
        umSocialService.setShareMedia(new UMImage(activity, imageUrl));

        // 设置微信好友分享内容
        setWeixinShareContent(title, content, imageUrl, targetUrl);
        //设置微信朋友圈分享内容
        setWeixinCircleShareContent(title, content, imageUrl, targetUrl);
        //设置QQ分享内容
        setQQShareContent(title, content, imageUrl, targetUrl);
        //设置QQ空间分享内容
        setQZoneShareContent(title, content, imageUrl, targetUrl);
        // 设置腾讯微博分享内容
        setTencentWeiboShareContent(title, content, imageUrl, targetUrl);
        // 设置新浪微博分享内容
        setSinaWeiboShareContent(title, content, imageUrl, targetUrl);

        // 打开分享面板
        umSocialService.openShare(activity, false);
    }

    /**
     * @param title 分享的标题
     * @param content 分享的内容
     * @param imageUrl 分享的图片
     * @param targetUrl 分享的目标地址
     */
    private void setSinaWeiboShareContent(String title, String content, String imageUrl, String targetUrl) {
       // Every platform helper follows this pattern: it builds its own content object, creates a
       // fresh UMImage from imageUrl for the current activity, and passes the object to
       // setShareMedia.
       final SinaShareContent sinaShareContent = new SinaShareContent();
       sinaShareContent.setTitle(title);
       sinaShareContent.setShareContent(content);
       sinaShareContent.setShareImage(new UMImage(activity, imageUrl));
       sinaShareContent.setTargetUrl(targetUrl);
       umSocialService.setShareMedia(sinaShareContent);
    }
    
    /**
     * @param title 分享的标题
     * @param content 分享的内容
     * @param imageUrl 分享的图片
     * @param targetUrl 分享的目标地址
     */
    private void setTencentWeiboShareContent(String title, String content, String imageUrl, String targetUrl) {
        // Carries the same four fields as the other helpers, packed as Tencent Weibo content.
        final TencentWbShareContent tencentWeiboShareContent = new TencentWbShareContent();
        tencentWeiboShareContent.setTitle(title);
        tencentWeiboShareContent.setShareContent(content);
        tencentWeiboShareContent.setShareImage(new UMImage(activity, imageUrl));
        tencentWeiboShareContent.setTargetUrl(targetUrl);
        umSocialService.setShareMedia(tencentWeiboShareContent);
    }
    
    /**
     * @param title 分享的标题
     * @param content 分享的内容
     * @param imageUrl 分享的图片
     * @param targetUrl 分享的目标地址
     */
    private void setWeixinShareContent(String title, String content, String imageUrl, String targetUrl) {
        // The friend-chat content keeps the given title, unlike the Moments content below.
        final WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setTitle(title);
        weixinContent.setShareContent(content);
        // 设置分享图片
        weixinContent.setShareImage(new UMImage(activity, imageUrl));
        // 设置微信好友分享内容跳转URL
        weixinContent.setTargetUrl(targetUrl);
        umSocialService.setShareMedia(weixinContent);
    }
    
    /**
     * @param title 分享的标题（未使用，朋友圈标题取分享内容）
     * @param content 分享的内容
     * @param imageUrl 分享的图片
     * @param targetUrl 分享的目标地址
     */
    private void setWeixinCircleShareContent(String title, String content, String imageUrl, String targetUrl) {
        // Built like the WeChat friend content but aimed at the handler added with
        // setToCircle(true).
        final CircleShareContent circleMedia = new CircleShareContent();
        // 设置朋友圈title
        circleMedia.setTitle(content);
        circleMedia.setShareContent(content);
        circleMedia.setShareImage(new UMImage(activity, imageUrl));
        circleMedia.setTargetUrl(targetUrl);
        umSocialService.setShareMedia(circleMedia);
    }
    
    /**
     * @param title 分享的标题
     * @param content 分享的内容
     * @param imageUrl 分享的图片
     * @param targetUrl 分享的目标地址
     */
    private void setQZoneShareContent(String title, String content, String imageUrl, String targetUrl) {
        // QZone gets the full title, text, image and link set.
        final QZoneShareContent qzone = new QZoneShareContent();
        qzone.setTitle(title);
        qzone.setShareContent(content);
        qzone.setShareImage(new UMImage(activity, imageUrl));
        qzone.setTargetUrl(targetUrl);
        umSocialService.setShareMedia(qzone);
    }
    
    /**
     * @param title 分享的标题
     * @param content 分享的内容
     * @param imageUrl 分享的图片
     * @param targetUrl 分享的目标地址
     */
    private void setQQShareContent(String title, String content, String imageUrl, String targetUrl) {
        // QQ gets the same four fields as QZone.
        final QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setTitle(title);
        qqShareContent.setShareContent(content);
        qqShareContent.setShareImage(new UMImage(activity, imageUrl));
        qqShareContent.setTargetUrl(targetUrl);
        umSocialService.setShareMedia(qqShareContent);
    }

    /**
     * 授权回调方法
     */
    public void onAuthorizeCallBack(int requestCode, int resultCode, Intent data) {
        //根据授权选择页面返回的requestCode得到对应平台的SsoHandler，
        //然后调用SsoHandler的authorizeCallBack方法
        if(umSocialService != null) {
            // Finds the handler registered for the returned request code; a code with no handler
            // leaves the result unhandled here.
            UMSsoHandler ssoHandler = umSocialService.getConfig().getSsoHandler(requestCode);
            if(ssoHandler != null) {
               ssoHandler.authorizeCallBack(requestCode, resultCode, data);
           }
        }        
    }
}
