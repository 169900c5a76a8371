/*
 * Builds tracking requests for app, download, update, book-reading and video-playback events as
 * GET query strings against one fixed collector endpoint, and sends them without waiting for any
 * reply. Each public static method checks its key argument and returns early when it is null or
 * empty. It then builds the query, with t as event type, k as stage or key, v=1 and then the
 * event's fields, and hands the URL to a new StatisticsAsyncTask. The play-failure report takes a
 * different path: a background thread first probes the play URL through netAvailable, then sends
 * the request itself with WebUtil.httpGet. No state is kept between calls, so the methods can be
 * called in any order.
 */
package com.valdelio.ebooksystem_jiaoshizige.statistics;

import com.valdelio.ebooksystem_jiaoshizige.common.Def;
import com.valdelio.ebooksystem_jiaoshizige.utils.WebUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Holds only static methods and no fields, so each report is built and sent on its own.
 */
public class StatisticsManager {

	/**
	 * The text URL-encoded for a query, with null turned into "", so that a message holding a URL
	 * or a space still makes a well-formed request.
	 */
	private static String encode(String text) {
		try {
			// For example "disk full" becomes "disk+full" and "a&b" becomes "a%26b", so the text
			// stays inside a single parameter.
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run; if it does, the parameter is sent empty.
			return "";
		}
	}

	public static void sendStatisticsForAppStart() {
		// A fixed URL with no arguments; app start and main tab show differ only in the page
		// value.
		String url = "http://stats.collector.example/pv.gif?t=device&k=start&v=1&page=app";
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	public static void sendStatisticsForMainTabShow() {
		String url = "http://stats.collector.example/pv.gif?t=device&k=start&v=1&page=main_tab";
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	public static void sendStatisticsForStartDownload(String dataId) {
		// A null or empty id sends nothing. The id is appended as given, without encoding.
		if (dataId == null || dataId.equals("")) {
			return;
		}
	
		String url = "http://stats.collector.example/pv.gif?t=download&k=start&v=1&book_id=" + dataId;
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	public static void sendStatisticsForStartDownloadOfflineResource(String dataId) {
		if (dataId == null || dataId.equals("")) {
			return;
		}
	
		// Differs from sendStatisticsForStartDownload only in the parameter name
		// offline_resource_id instead of book_id.
		String url = "http://stats.collector.example/pv.gif?t=download&k=start&v=1&offline_resource_id=" + dataId;
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	public static void sendStatisticsForDownloadResult(String dataId, boolean downloadSucc, int errorCode, String errorMessage) {
		if (dataId == null || dataId.equals("")) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		// The success flag only switches k between succ and fail; error_code and error_message are
		// sent in both cases. Example: id 42, success false, code 3, message "disk full" gives
		// ...t=download&k=fail&v=1&book_id=42&error_code=3&error_message=disk+full.
		sb.append(downloadSucc ? "http://stats.collector.example/pv.gif?t=download&k=succ&v=1&book_id=" : "http://stats.collector.example/pv.gif?t=download&k=fail&v=1&book_id=");
		sb.append(dataId);
		sb.append("&error_code=").append(errorCode);
		sb.append("&error_message=").append(encode(errorMessage));

		String url = sb.toString();
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	public static void sendStatisticsForDownloadOfflineResourceResult(String dataId, boolean downloadSucc, int errorCode, String errorMessage) {
		if (dataId == null || dataId.equals("")) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		// Same layout as sendStatisticsForDownloadResult, with offline_resource_id in place of
		// book_id.
		sb.append(downloadSucc ? "http://stats.collector.example/pv.gif?t=download&k=succ&v=1&offline_resource_id=" : "http://stats.collector.example/pv.gif?t=download&k=fail&v=1&offline_resource_id=");
		sb.append(dataId);
		sb.append("&error_code=").append(errorCode);
		sb.append("&error_message=").append(encode(errorMessage));

		String url = sb.toString();
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	public static void sendStatisticsForStartUpdate(String dataId) {
		if (dataId == null || dataId.equals("")) {
			return;
		}
		
		// Same form as the download start event, under t=update.
		String url = "http://stats.collector.example/pv.gif?t=update&k=start&v=1&book_id=" + dataId;
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}

	public static void sendStatisticsForUpdateResult(String dataId, boolean downloadSucc, int errorCode, String errorMessage) {
		if (dataId == null || dataId.equals("")) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		// Reuses the download result layout under t=update; the parameter named downloadSucc picks
		// succ or fail here as well.
		sb.append(downloadSucc ? "http://stats.collector.example/pv.gif?t=update&k=succ&v=1&book_id=" : "http://stats.collector.example/pv.gif?t=update&k=fail&v=1&book_id=");
		sb.append(dataId);
		sb.append("&error_code=").append(errorCode);
		sb.append("&error_message=").append(encode(errorMessage));

		String url = sb.toString();
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	public static void sendStatisticsForAppUpgrade(Def.Statistics.AppUpgradeTrigger appUpgradeTrigger, Def.Statistics.AppUpgradeMethod appUpgradeMethod, Def.Statistics.AppUpgradeState appUpgradeState, String newVerCode) {
		// The three values are appended in trigger, method, state order through their string
		// forms, so any separators or keys between them must come from those strings.
		String url = "http://stats.collector.example/pv.gif?t=app_upgrade" + appUpgradeTrigger + appUpgradeMethod + appUpgradeState;
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	public static void sendStatisticsForReadBook(String dataId, String pageType) {
		if (dataId == null || dataId.equals("")) {
			return;
		}
		
		// Here k carries the book id rather than a stage, and a null page type is sent as an empty
		// page_type.
		String url = "http://stats.collector.example/pv.gif?t=book_click&v=1&k=" + dataId + "&page_type=" + (pageType == null ? "" : pageType);
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}

	/**
	 * t="video_play" k="player_prepared" play_url="play url" play_session_id="xxxxx" tm="timestamp"
	 */
	public static void sendStatisticsForVideoPlayerPrepared(String playUrl, String sessionIdForPlay) {
		// Video events are keyed on the play URL; without one, nothing is sent.
		if (playUrl == null || playUrl.equals("")) {
			return;
		}
		
		String url = null;
		try {
			// A null session id becomes empty, because string concatenation would otherwise write
			// the text "null" into the query.
			if (sessionIdForPlay == null)
				sessionIdForPlay = "";
			// The play URL is encoded because it is itself a URL whose ? and & would otherwise
			// split this query. tm is the current time in milliseconds since the epoch, taken when
			// the request is built.
			url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=player_prepared&play_url="+URLEncoder.encode(playUrl, "utf-8")+"&play_session_id=" + sessionIdForPlay + "&tm=" + new java.util.Date().getTime();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// url stays null only if the encoding threw, and in that case the event is dropped.
		if (url == null || url.equals("")) {
			return;
		}
		
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	/**
	 * t="video_play" k="buffer_start" play_url="play url" play_session_id="xxxxx" tm="timestamp"
	 */
	public static void sendStatisticsForVideoBufferStart(String playUrl, String sessionIdForPlay) {
		if (playUrl == null || playUrl.equals("")) {
			return;
		}
		
		String url = null;
		try {
			if (sessionIdForPlay == null)
				sessionIdForPlay = "";
			// Same steps as sendStatisticsForVideoPlayerPrepared, with k=buffer_start.
			url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=buffer_start&play_url="+URLEncoder.encode(playUrl, "utf-8")+"&play_session_id=" + sessionIdForPlay + "&tm=" + new java.util.Date().getTime();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (url == null || url.equals("")) {
			return;
		}
		
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	/**
	 * t="video_play" k="buffer_end" play_url="play url" play_session_id="xxxxx" tm="timestamp"
	 */
	public static void sendStatisticsForVideoBufferEnd(String playUrl, String sessionIdForPlay) {
		if (playUrl == null || playUrl.equals("")) {
			return;
		}
		
		String url = null;
		try {
			if (sessionIdForPlay == null)
				sessionIdForPlay = "";
			// Same steps, with k=buffer_end.
			url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=buffer_end&play_url="+URLEncoder.encode(playUrl, "utf-8")+"&play_session_id=" + sessionIdForPlay + "&tm=" + new java.util.Date().getTime();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (url == null || url.equals("")) {
			return;
		}
		
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}

	/**
	 * t="video_play" k="buffer_download_rate_change" play_url="play url" download_rate="" play_session_id="xxxxx" tm="timestamp"
	 */
	public static void sendStatisticsForVideoBufferDownloadRateChange(String playUrl, int curDownloadRate, String sessionIdForPlay) {
		if (playUrl == null || playUrl.equals("")) {
			return;
		}
		
		String url = null;
		try {
			if (sessionIdForPlay == null)
				sessionIdForPlay = "";
			// The rate is written with a kb suffix: a rate of 350 gives download_rate=350kb.
			url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=buffer_download_rate_change&play_url="+URLEncoder.encode(playUrl, "utf-8")+"&download_rate="+curDownloadRate+"kb&play_session_id=" + sessionIdForPlay + "&tm=" + new java.util.Date().getTime();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (url == null || url.equals("")) {
			return;
		}
		
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}

	/**
	 * t="video_play" k="play_start" play_url="play url" play_session_id="xxxxx" tm="timestamp"
	 */
	public static void sendStatisticsForVideoPlayStart(String playUrl, String sessionIdForPlay) {
		if (playUrl == null || playUrl.equals("")) {
			return;
		}
		
		String url = null;
		try {
			if (sessionIdForPlay == null)
				sessionIdForPlay = "";
			// Same steps as the other video events, with k=play_start.
			url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=play_start&play_url="+URLEncoder.encode(playUrl, "utf-8")+"&play_session_id=" + sessionIdForPlay + "&tm=" + new java.util.Date().getTime();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (url == null || url.equals("")) {
			return;
		}
		
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}

	/**
	 * t="video_play" k="play_in_progress" play_url="play url" play_session_id="xxxxx" tm="timestamp"
	 */
	public static void sendStatisticsForVideoIsPlaying(String playUrl, String sessionIdForPlay) {
		if (playUrl == null || playUrl.equals("")) {
			return;
		}
		
		String url = null;
		try {
			if (sessionIdForPlay == null)
				sessionIdForPlay = "";
			// Same steps, with k=play_in_progress; each call sends one request, with its own tm.
			url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=play_in_progress&play_url="+URLEncoder.encode(playUrl, "utf-8")+"&play_session_id=" + sessionIdForPlay + "&tm=" + new java.util.Date().getTime();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (url == null || url.equals("")) {
			return;
		}
		
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	/**
	 * t="video_play" k="play_complete" play_url="play url" play_session_id="xxxxx" tm="timestamp"
	 */
	public static void sendStatisticsForVideoPlaySucc(String playUrl, String sessionIdForPlay) {
		if (playUrl == null || playUrl.equals("")) {
			return;
		}
		
		String url = null;
		try {
			if (sessionIdForPlay == null)
				sessionIdForPlay = "";
			// Same steps, with k=play_complete.
			url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=play_complete&play_url="+URLEncoder.encode(playUrl, "utf-8")+"&play_session_id=" + sessionIdForPlay + "&tm=" + new java.util.Date().getTime();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (url == null || url.equals("")) {
			return;
		}
		
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}

	/**
	 * t="video_play" k="play_fail" play_url="play url" error_detail="error details" net_avail="1/0" play_session_id="xxxxx" tm="timestamp"
	 */
	public static void sendStatisticsForVideoPlayFail(String playUrl, String errorDetail, String sessionIdForPlay) {
		// The report is sent when either the play URL or the error detail is present, and skipped
		// only when both are missing. A missing one of the two is encoded as an empty value.
		if ((playUrl == null || playUrl.equals("")) && (errorDetail == null || errorDetail.equals(""))) {
			return;
		}
		
		if (sessionIdForPlay == null)
			sessionIdForPlay = "";
		final String finalSessionIdForPlay = sessionIdForPlay;

		String url = null;
		try {
			// net_avail, play_session_id and tm are left off here and appended on the worker
			// thread, because net_avail is only known after the probe; tm therefore records the
			// time after probing.
			url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=play_fail&play_url="+URLEncoder.encode(playUrl == null ? "" : playUrl, "utf-8")+"&error_detail="+URLEncoder.encode(errorDetail == null ? "" : errorDetail, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (url == null || url.equals("")) {
			return;
		}
		
		// Probe the play URL on a background thread and report whether the network was reachable
		final String finalPlayUrl = playUrl;
		final String finalUrl = url;
		// The probe can block for up to 10 s to connect plus 10 s of read timeout, so it runs off
		// the caller's thread and the caller returns at once.
		new Thread(new Runnable() {	
			@Override
			public void run() {
				try {
					// With a null play URL, which is allowed when only errorDetail is given,
					// building the request throws inside netAvailable, so the report carries
					// net_avail=0.
					boolean netAvail = netAvailable(finalPlayUrl);
					String statUrl = finalUrl + "&net_avail="+(netAvail?"1":"0") + "&play_session_id=" + finalSessionIdForPlay +"&tm=" + new java.util.Date().getTime();
					// Any failure while sending is printed and otherwise ignored.
					WebUtil.httpGet(statUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Issues a real GET to path and returns true only for status 200. Any other status, including
	 * other 2xx codes such as 204, a timeout, or any exception, including one from a null or
	 * malformed path, gives false.
	 */
	private static boolean netAvailable(String path) {
	        boolean netResult = false;
	        try {
	            HttpParams httpParams = new BasicHttpParams();
	            // 10 * 1000 ms: 10 s to establish the connection, and 10 s as the socket read
	            // timeout.
	            HttpConnectionParams.setConnectionTimeout(httpParams,
	                    10 * 1000);
	            HttpConnectionParams.setSoTimeout(httpParams,
	                    10 * 1000);
	            HttpClient client = new DefaultHttpClient(httpParams);
	            HttpGet get = new HttpGet(path);

	            HttpResponse response = client.execute(get);
	            if (response.getStatusLine().getStatusCode() == 200) { 
	            	netResult = true;
				} else {
					netResult = false;
				}
	        } catch (ClientProtocolException e) {
	        } catch (IOException e) {
	        } catch (Exception e) {
	        }
	        return netResult;
	}

	/**
	 * t="video_play" k="user_start_play" play_url="url" play_session_id="xxxxx" tm="timestamp"
	 */
	public static void sendStatisticsForUserStartVideoPlay(String playUrl, String sessionIdForPlay) {
		if (playUrl == null || playUrl.equals("")) {
			return;
		}
		
		String url = null;
		try {
			if (sessionIdForPlay == null)
				sessionIdForPlay = "";
			// Same steps as the other video events, with k=user_start_play.
			url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=user_start_play&play_url="+URLEncoder.encode(playUrl, "utf-8")+"&play_session_id=" + sessionIdForPlay + "&tm=" + new java.util.Date().getTime();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (url == null || url.equals("")) {
			return;
		}
		
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	/**
	 * t="video_play" k="user_stop_play" play_url="url" play_session_id="xxxxx" tm="timestamp"
	 */
	public static void sendStatisticsForUserStopVideoPlay(String playUrl, String sessionIdForPlay) {
		if (playUrl == null || playUrl.equals("")) {
			return;
		}
		
		String url = null;
		try {
			if (sessionIdForPlay == null)
				sessionIdForPlay = "";
			// Same steps, with k=user_stop_play.
			url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=user_stop_play&play_url="+URLEncoder.encode(playUrl, "utf-8")+"&play_session_id=" + sessionIdForPlay + "&tm=" + new java.util.Date().getTime();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (url == null || url.equals("")) {
			return;
		}
		
		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
	/**
	 * t="video_play" k="play_info" id="xxxx" accum="accum_time" total="total_time" start="start_time" end="end_time"
	 */
	public static void sendStatisticsForUserVideoPlayInfo(String id, long timeAccum, long totalLength, long start, long end) {
		try {
			// A null id (a video opened by URL alone) is sent empty. If the encoding call fails,
			// the id is sent unencoded.
			id = URLEncoder.encode(id == null ? "" : id, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		// Times are sent as raw long values with no conversion; for example accum 5000 and total
		// 60000 give &accum=5000&total=60000. Unlike the other video events, there is no early
		// return and no tm parameter.
		String url = "http://stats.collector.example/pv.gif?t=video_play&v=1&k=play_info&id="+id+"&accum="+timeAccum+"&total="+totalLength+"&start="+start+"&end="+end;

		StatisticsAsyncTask task = new StatisticsAsyncTask();
		task.execute(url);
	}
	
}
