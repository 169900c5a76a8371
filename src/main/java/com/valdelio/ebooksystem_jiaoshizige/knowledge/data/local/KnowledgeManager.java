/*
 * Manages the books from the catalogue to the files on the device. A book's row in knowledge_meta,
 * through KnowledgeMetaManager, ties the two: saveCatalogue merges the server's list into the
 * rows, startDownload fetches a package through DLManager and on its end unpacks it into
 * knowledge_data/<book id> and marks the row DOWNLOADED, and the reading methods serve only rows
 * in that state. Row writes that can race run under the singleton's lock. The current study type,
 * kept in the app state, picks which catalogue is fetched and listed.
 */
package com.valdelio.ebooksystem_jiaoshizige.knowledge.data.local;

import android.content.Context;

import com.google.gson.Gson;
import com.valdelio.ebooksystem_jiaoshizige.app.AppState;
import com.valdelio.ebooksystem_jiaoshizige.app.AppStateStorageHelper;
import com.valdelio.ebooksystem_jiaoshizige.common.KnowledgeDataDef;
import com.valdelio.ebooksystem_jiaoshizige.common.StudyDef;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.bizs.DLManager;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.interfaces.DLTaskListener;
import com.valdelio.ebooksystem_jiaoshizige.data.mtdownloader.utils.DownloadException;
import com.valdelio.ebooksystem_jiaoshizige.statistics.StatisticsManager;
import com.valdelio.ebooksystem_jiaoshizige.utils.AlarmManagerUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.DataUtil;
import com.valdelio.ebooksystem_jiaoshizige.utils.WebUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The books: the catalogue of the current study type, fetched from the server and kept in
 * knowledge_meta, and the packages fetched to the device (a zip holding render/*.html and
 * data/<query id>.json).
 */
public class KnowledgeManager {

	private static final String CATALOGUE_URL = "http://www.ebook-app.example/index.php?c=book_ctrl&m=get_book_list&study_type=";
	/**
	 * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000, well within int range.
	 */
	private static final int HOUSE_KEEPING_INTERVAL_MS = 6 * 60 * 60 * 1000;

	/** Book status in queryBookStatus answers. */
	private static final String STATUS_NOT_DOWNLOADED = "0";
	private static final String STATUS_DOWNLOADING = "1";
	private static final String STATUS_DOWNLOADED = "2";

	/**
	 * Receives the ids checkDataUpdate marked; the list is empty, never null, when nothing is
	 * newer or the catalogue cannot be fetched.
	 */
	public interface DataUpdateListener {
		void onDataUpdateChecked(List<String> bookIdsToUpdate);
	}

	private static KnowledgeManager instance = null;

	/**
	 * The context is not used; one instance serves the whole process, and its monitor is the lock
	 * the row writes share.
	 */
	public static synchronized KnowledgeManager getInstance(Context context) {
		if (instance == null) {
			instance = new KnowledgeManager();
		}
		return instance;
	}

	/**
	 * Arms the alarm whose receiver saves the fetched catalogue.
	 */
	public static void startHouseKeeping(Context context) {
		AlarmManagerUtil.sendDataSaveBroadcastRepeat(context, HOUSE_KEEPING_INTERVAL_MS);
	}

	public static void resetDataUpdateStatus(Context context) {
		try {
			// Clears need_update on every row that has it; a failure stops the loop, leaving the
			// rows already saved cleared.
			for (KnowledgeMeta meta : KnowledgeMetaManager.dao(context).queryForEq("need_update", true)) {
				meta.needUpdate = false;
				KnowledgeMetaManager.saveMeta(context, meta);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static StudyDef.StudyType getCurStudyType(Context context) {
		AppState appState = AppStateStorageHelper.getCurAppState(context);
		// No saved state, or a state without a type, gives STUDY_TYPE_UNKNOWN, whose value
		// "unknown" then goes into catalogue queries.
		return appState == null || appState.curStudyType == null ? StudyDef.StudyType.STUDY_TYPE_UNKNOWN : appState.curStudyType;
	}

	public static boolean setCurStudyType(Context context, StudyDef.StudyType studyType) {
		AppState appState = AppStateStorageHelper.getOrNewCurAppState(context);
		appState.curStudyType = studyType;
		return AppStateStorageHelper.saveAppState(context, appState);
	}

	/**
	 * An unknown value is refused.
	 */
	public static boolean setCurStudyType(Context context, String studyTypeValue) {
		StudyDef.StudyType studyType = StudyDef.StudyType.fromStudyTypeValue(studyTypeValue);
		// The && short-circuits, so an unknown value saves nothing: "kaoyan" saves
		// STUDY_TYPE_POSTGRADUATE, while "abc" returns false.
		return studyType != StudyDef.StudyType.STUDY_TYPE_UNKNOWN && setCurStudyType(context, studyType);
	}

	/**
	 * The server's catalogue of the current study type, or null when it cannot be had.
	 */
	private List<KnowledgeMeta> fetchCatalogue(Context context) {
		try {
			String url = CATALOGUE_URL + URLEncoder.encode(getCurStudyType(context).studyTypeValue(), "UTF-8");
			// Gson gives null for an empty or null body, which becomes null here; a network,
			// encoding or parse failure also ends in null.
			KnowledgeMeta[] metas = new Gson().fromJson(WebUtil.httpGet(url), KnowledgeMeta[].class);
			return metas == null ? null : Arrays.asList(metas);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fetches the catalogue and keeps it: new books are added, known ones get the catalogue's
	 * name, tags, cover and package; what is on the device stays as it is. The rows are saved under
	 * the manager's lock, as a download's end is, so that neither overwrites what the other saved.
	 */
	public boolean saveCatalogue(Context context) {
		List<KnowledgeMeta> remote = fetchCatalogue(context);
		// A catalogue that cannot be fetched changes no row, so the old rows stay in use.
		if (remote == null) {
			return false;
		}
		// Only the merge takes the lock here; the fetch above runs outside it, except when
		// startDownload calls this while already holding the lock.
		synchronized (this) {
			for (KnowledgeMeta book : remote) {
				KnowledgeMeta local = KnowledgeMetaManager.getMeta(context, book.bookId);
				if (local == null) {
					// A new book starts not downloaded, with no local path and the current time as
					// its creation time.
					book.status = KnowledgeMeta.Status.NOT_DOWNLOADED;
					book.localPath = "";
					book.createTime = System.currentTimeMillis();
					local = book;
				} else {
					local.name = book.name;
					local.studyType = book.studyType;
					local.tags = book.tags;
					local.cover = book.cover;
					local.packageUrl = book.packageUrl;
					// A book on the device keeps the version of its files, so checkDataUpdate can
					// still compare it with the catalogue's: local 3 against catalogue 4 stays 3
					// until the book is fetched again.
					if (local.status != KnowledgeMeta.Status.DOWNLOADED) {
						local.version = book.version;
					}
				}
				KnowledgeMetaManager.saveMeta(context, local);
			}
		}
		return true;
	}

	/**
	 * The current study type's books with the tag (all for an empty tag), as a JSON array.
	 */
	public String getBookList(Context context, String tag) {
		// The catalogue is refreshed first; when that fails, the rows already saved are listed.
		saveCatalogue(context);
		List<KnowledgeMeta> books = new ArrayList<KnowledgeMeta>();
		try {
			for (KnowledgeMeta meta : KnowledgeMetaManager.dao(context).queryForEq("study_type", getCurStudyType(context).studyTypeValue())) {
				// tags is a comma list matched whole: tag "math" matches "math,english" but not
				// "mathematics". A query failure is logged and gives the books found before it.
				if (tag == null || tag.equals("") || Arrays.asList(meta.tags.split(",")).contains(tag)) {
					books.add(meta);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Gson().toJson(books);
	}

	public String getBookCover(Context context, String bookId) {
		KnowledgeMeta meta = KnowledgeMetaManager.getMeta(context, bookId);
		return meta == null ? "" : meta.cover;
	}

	public boolean fetchBookToLocal(Context context, String bookId) {
		return startDownload(context, bookId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
	}

	public boolean getOneBook(Context context, String bookId) {
		return startDownload(context, bookId, KnowledgeDataDef.DataType.DATA_TYPE_DATA_SOURCE);
	}

	private static File booksDir(Context context) {
		// Packages are saved here as <book id>.zip and unpacked into a folder named by the book
		// id.
		return new File(context.getFilesDir(), "knowledge_data");
	}

	/**
	 * Starts fetching the book's package and unpacking it; false for a book the catalogue does
	 * not know. A book fetched again takes the catalogue's version of the package it fetches now,
	 * and keeps the one it had when the fetch fails.
	 */
	public synchronized boolean startDownload(final Context context, final String bookId, KnowledgeDataDef.DataType dataType) {
		KnowledgeMeta meta = KnowledgeMetaManager.getMeta(context, bookId);
		// An unknown id triggers one catalogue refresh before the book is given up.
		if (meta == null && saveCatalogue(context)) {
			meta = KnowledgeMetaManager.getMeta(context, bookId);
		}
		if (meta == null || meta.packageUrl == null || meta.packageUrl.equals("")) {
			return false;
		}
		final DLManager dlManager = DLManager.getInstance(context.getApplicationContext());
		// A download of the same package already running counts as started, and no second one is
		// begun.
		if (dlManager.isDownloading(meta.packageUrl)) {
			return true;
		}
		// The state and version are read before the row is set to DOWNLOADING, since onError needs
		// them to restore a book already on the device.
		boolean fetchedBefore = meta.status == KnowledgeMeta.Status.DOWNLOADED;
		final int versionOnDevice = meta.version;
		meta.status = KnowledgeMeta.Status.DOWNLOADING;
		// saveCatalogue rereads the row from storage, so the DOWNLOADING state must be saved
		// before it is called.
		KnowledgeMetaManager.saveMeta(context, meta);
		if (fetchedBefore) {
			saveCatalogue(context); // no longer DOWNLOADED, the row takes the catalogue's version
		}
		StatisticsManager.sendStatisticsForStartDownload(bookId);
		final File bookDir = new File(booksDir(context), bookId);
		// Both callbacks reread the row under the lock, since saveCatalogue may have saved it
		// again while the download ran.
		dlManager.dlStart(meta.packageUrl, booksDir(context).getAbsolutePath(), bookId + ".zip", -1, new DLTaskListener() {
			@Override
			public void onFinish(File file) {
				synchronized (KnowledgeManager.this) {
					KnowledgeMeta book = KnowledgeMetaManager.getMeta(context, bookId);
					try {
						// The old folder is removed before unpacking, so files dropped from the
						// new package do not linger.
						DataUtil.delete(bookDir.getAbsolutePath());
						unzip(file, bookDir);
						// The zip is deleted only after a full unpack; on any failure the zip
						// stays and the row is marked NOT_DOWNLOADED.
						file.delete();
						book.status = KnowledgeMeta.Status.DOWNLOADED;
						book.localPath = bookDir.getAbsolutePath();
						book.needUpdate = false;
						StatisticsManager.sendStatisticsForDownloadResult(bookId, true, 0, "");
					} catch (Exception e) {
						e.printStackTrace();
						book.status = KnowledgeMeta.Status.NOT_DOWNLOADED;
						StatisticsManager.sendStatisticsForDownloadResult(bookId, false, -1, e.toString());
					}
					// The row is saved in both branches, so it leaves DOWNLOADING whether the
					// unpack worked or not.
					KnowledgeMetaManager.saveMeta(context, book);
				}
			}

			@Override
			public void onError(DownloadException e) {
				synchronized (KnowledgeManager.this) {
					KnowledgeMeta book = KnowledgeMetaManager.getMeta(context, bookId);
					// A folder from an earlier fetch means the book is still readable, so it goes
					// back to DOWNLOADED; otherwise it returns to NOT_DOWNLOADED.
					book.status = bookDir.exists() ? KnowledgeMeta.Status.DOWNLOADED : KnowledgeMeta.Status.NOT_DOWNLOADED;
					if (bookDir.exists()) {
						book.version = versionOnDevice; // the files fetched before stay, and so does their version
					}
					KnowledgeMetaManager.saveMeta(context, book);
				}
				// Statistics are sent outside the lock, with the error kind's code and the
				// developer message.
				StatisticsManager.sendStatisticsForDownloadResult(bookId, false, e.getErrorType().errorCode(), e.getErrorMsgForDev());
			}
		});
		return true;
	}

	private static void unzip(File zip, File dir) throws Exception {
		// Each entry is written under dir by its own relative path; an existing file is
		// overwritten.
		ZipFile zipFile = new ZipFile(zip);
		try {
			for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parents are made first, since a zip need not list a directory entry before the
				// files in it.
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			zipFile.close();
		}
	}

	private static String statusOf(KnowledgeMeta meta) {
		// A missing row counts as not downloaded; any state other than these two counts as
		// downloaded.
		if (meta == null || meta.status == KnowledgeMeta.Status.NOT_DOWNLOADED) {
			return STATUS_NOT_DOWNLOADED;
		}
		return meta.status == KnowledgeMeta.Status.DOWNLOADING ? STATUS_DOWNLOADING : STATUS_DOWNLOADED;
	}

	/**
	 * ["id",...] answers [{"book_id":"id","status":"0|1|2"},...]: not downloaded, downloading, downloaded.
	 */
	public String queryBookStatus2(Context context, String bookIdsJson) {
		JSONArray result = new JSONArray();
		try {
			// A parse failure, or ids read as null, is logged and answers the entries built so
			// far, at worst []; ["b1"] with b1 downloading answers
			// [{"book_id":"b1","status":"1"}].
			String[] ids = new Gson().fromJson(bookIdsJson, String[].class);
			for (String id : ids) {
				result.put(new JSONObject().put("book_id", id).put("status", statusOf(KnowledgeMetaManager.getMeta(context, id))));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	public String queryBookStatus(Context context, String bookIdsJson) {
		return queryBookStatus2(context, bookIdsJson);
	}

	private static List<KnowledgeMeta> downloadedBooks(Context context) {
		List<KnowledgeMeta> books = new ArrayList<KnowledgeMeta>();
		try {
			for (KnowledgeMeta meta : KnowledgeMetaManager.dao(context).queryForEq("status", KnowledgeMeta.Status.DOWNLOADED)) {
				// A row marked DOWNLOADED whose folder is gone is left out, so it is neither
				// searched nor counted as data on the device.
				if (new File(meta.localPath).isDirectory()) {
					books.add(meta);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return books;
	}

	public boolean knowledgeDataInited(Context context) {
		return !downloadedBooks(context).isEmpty();
	}

	/**
	 * A URL the WebView loads the book's pages under, or null when the book is not on the device.
	 */
	public String getDataPathById(Context context, String bookId) {
		KnowledgeMeta meta = KnowledgeMetaManager.getMeta(context, bookId);
		if (meta == null || meta.status != KnowledgeMeta.Status.DOWNLOADED) {
			return null;
		}
		return "file://" + meta.localPath;
	}

	private static String readEntry(File bookDir, String queryId) {
		try {
			// Query id q7 reads <book folder>/data/q7.json as UTF-8; a missing file or a read
			// failure gives null.
			File entry = new File(new File(bookDir, "data"), queryId + ".json");
			return entry.isFile() ? new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The book's entry of that query id, or null.
	 */
	public String getDataByIdAndQueryId(Context context, String bookId, String queryId) {
		KnowledgeMeta meta = KnowledgeMetaManager.getMeta(context, bookId);
		if (meta == null || meta.status != KnowledgeMeta.Status.DOWNLOADED) {
			return null;
		}
		return readEntry(new File(meta.localPath), queryId);
	}

	/**
	 * The entries of the books on the device whose text holds the condition.
	 */
	public List<String> searchData(Context context, String condition) {
		List<String> result = new ArrayList<String>();
		for (KnowledgeMeta meta : downloadedBooks(context)) {
			String[] names = new File(meta.localPath, "data").list();
			// A book whose data folder is missing lists nothing, since list() then gives null.
			for (String name : names == null ? new String[0] : names) {
				// The .json suffix is stripped so readEntry can add it back; the regex is anchored
				// at the end, so only a final suffix goes.
				String entry = readEntry(new File(meta.localPath), name.replaceAll("\\.json$", ""));
				// A null condition matches nothing; matching is a case-sensitive substring search
				// over the raw JSON text.
				if (entry != null && condition != null && entry.contains(condition)) {
					result.add(entry);
				}
			}
		}
		return result;
	}

	/**
	 * Deletes the books' files and rows; false for an empty list or when one could not go.
	 */
	public boolean removeLocalBooks(Context context, String bookIdsJson) {
		String[] ids = new Gson().fromJson(bookIdsJson, String[].class);
		// Gson gives null for an empty string, so both that and [] are refused.
		if (ids == null || ids.length == 0) {
			return false;
		}
		boolean ok = true;
		for (String id : ids) {
			KnowledgeMeta meta = KnowledgeMetaManager.getMeta(context, id);
			try {
				if (meta != null) {
					// Files go before the row; a failure on either is logged, makes the result
					// false and moves on to the next id, while an unknown id is skipped without
					// affecting the result.
					DataUtil.delete(meta.localPath);
					KnowledgeMetaManager.dao(context).delete(meta);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * Marks the books on the device (only the given one, when not null) that the catalogue has in a
	 * newer version.
	 */
	public void checkDataUpdate(Context context, String bookId, DataUpdateListener listener) {
		List<String> toUpdate = new ArrayList<String>();
		// A catalogue that cannot be fetched marks nothing, and the listener still gets an empty
		// list.
		List<KnowledgeMeta> remote = fetchCatalogue(context);
		if (remote != null) {
			for (KnowledgeMeta book : remote) {
				KnowledgeMeta local = KnowledgeMetaManager.getMeta(context, book.bookId);
				if ((bookId == null || bookId.equals(book.bookId)) && local != null
						&& local.status == KnowledgeMeta.Status.DOWNLOADED && book.version > local.version) {
					local.needUpdate = true;
					KnowledgeMetaManager.saveMeta(context, local);
					toUpdate.add(book.bookId);
				}
			}
		}
		if (listener != null) {
			listener.onDataUpdateChecked(toUpdate);
		}
	}
}
