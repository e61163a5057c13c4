/*
 * Drives the bookshelf screen. Background tasks read shelf books from DBUtils in the order stored
 * under "books_sort" and drop local books whose chapter files are gone. They carry selection flags
 * over from the current ShelfAdapter and push the list to the ShelfView. Other methods run on
 * TaskExecutor and report through EventBusUtils messages carrying a Bundle: update results, the
 * shelf list, a joined id string and a cached response. deleteCheckedBooks removes the adapter's
 * checked books from the database, config and storage, then reloads the list.
 */
package app.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import adapter.ShelfAdapter;
import executor.TaskExecutor;
import app.view.ShelfView;

import com.tormedex.bean.BookInfo;
import com.tormedex.bean.CatelogInfo;
import com.tormedex.bean.HttpCacheInfo;
import com.tormedex.bean.MakeUp231BeanInfo;
import com.tormedex.bean.ShelfBookUpdateBean;
import com.tormedex.event.EventBusUtils;
import com.tormedex.net.NetAsyncTask;
import com.tormedex.net.RequestApi;
import com.tormedex.net.UpdateNotificationTask;
import com.tormedex.service.MarketStatusUtils;
import com.tormedex.utils.BehaviorLogger;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.utils.DBUtils;
import com.tormedex.utils.FileUtils;
import com.tormedex.utils.alog;
import com.iss.view.common.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 介绍: 书架Presenter
 */
public class MainShelfPresenterImpl implements ShelfPresenter {
	private Activity activity;

	private final String tag = "MainShelfPresenterImpl";

	private ShelfView view;
	/**
	 * The last started MakeUpInfoTask, cancelled when loadMakeUp231Info starts another.
	 */
	private MakeUpInfoTask makeUpTask;
	/**
	 * The last started UpdateNotificationTask, cancelled when updateNotification starts another.
	 */
	public UpdateNotificationTask updateTask;
	public MainShelfPresenterImpl(Activity activity, ShelfView view) {
		this.view = view;
		this.activity = activity;
	}

	/**
	 * 删除书籍相关文件
	 *
	 * @param bookid 书ID
	 */
	private void deleteBookFiles(String bookid) {
		// A book's files sit in a directory named by its id under .ishugui/books on external
		// storage, and the whole path is deleted.
		File bookFile = new File(Environment.getExternalStorageDirectory() + "/.ishugui/books/" + bookid);
		FileUtils.deletePath(bookFile.getAbsolutePath());

	}


	/**
	 * 按照用户设置排序规则，获得书架上的数据
	 *
	 * @param context 上下文
	 * @return 书籍列表
	 */
	public List<BookInfo> getBooksBySort(Context context, String sort) {
		List<BookInfo> books = null;
		// Sort "0" uses the default shelf query, "1" orders by time and "2" uses the custom sort;
		// any other value, including null, returns null.
		if (TextUtils.equals(sort, "0")) {
			books = DBUtils.getShelfBooks(context);
		} else if (TextUtils.equals(sort, "1")) {
			books = DBUtils.getShelfBooksOrderBy(context, "time");
		} else if (TextUtils.equals(sort, "2")) {
			books = DBUtils.getShelfBooksCustomSort(context);
		}
		return books;
	}

	/**
	 * 按照用户设置排序规则获得排序后的书架
	 *
	 * @return 书籍列表
	 */
	public synchronized List<BookInfo> buildShelfList(Context context, String sort, ShelfAdapter oldAdapter) {
		// The method is synchronized on the presenter, so only one build runs at a time per
		// instance.
		DBUtils.beginTrace(this);
		long start = DBUtils.getStartTime();
		List<BookInfo> books = null;
		boolean blnRefresh = false;

		books = getBooksBySort(context, sort);
		if (books != null && books.size() > 0) {
			for (BookInfo b : books) {
				// 本地书籍的章节文件已不存在时移除该书
				if (b.bookfrom == 2) {
					// Only the current chapter's path is checked; a missing catelog or an empty
					// path keeps the book.
					CatelogInfo catelog = DBUtils.getCatelog(context, b.bookid, b.currentCatelogId);
					if (catelog != null && !TextUtils.isEmpty(catelog.path)) {
						File file = new File(catelog.path);
						if (file.exists() == false) {
							blnRefresh = true;
							DBUtils.removeBook(context, b);
							DBUtils.deleteCatelogs(context, b.bookid);
						}
					}
				}
			}
		}
		if (blnRefresh) {
			// The list is queried again after any removal so removed books are not returned.
			books = getBooksBySort(context, sort);
		}
		// Checked and highlight flags are copied from adapter entries with the same bookid, so a
		// rebuild keeps the user's selection; for example, if book "b1" was checked in the
		// adapter, the fresh "b1" entry comes back checked.
		if (oldAdapter != null && oldAdapter.getBooks() != null && oldAdapter.getBooks().size() > 0) {
			List<BookInfo> adapterBooks = oldAdapter.getBooks();
			int size = adapterBooks.size();
			// The version is captured before matching and compared on every inner step below.
			int oldAdatperVersion = oldAdapter.dataVersion;


			if (books != null && books.size() > 0) {

				for (BookInfo bookInfo : books) {


					if (bookInfo != null && !TextUtils.isEmpty(bookInfo.bookid)) {
						for (int i = 0; i < size; i++) {
							// 适配器数据已变化，重新构建
							if (oldAdapter.dataVersion != oldAdatperVersion) {
								return buildShelfList(context, sort, oldAdapter);
							}
							BookInfo adapterBook = adapterBooks.get(i);

							if (adapterBook != null && bookInfo.bookid.equals(adapterBook.bookid)) {

								bookInfo.blnIsChecked = adapterBook.blnIsChecked;
								bookInfo.blnIsLightShow = adapterBook.blnIsLightShow;
								// The copy stops at the first adapter entry with a matching
								// bookid.
								break;
							}
						}
					}

				}
			}
		}

		DBUtils.endTrace(start, this);

		return books;
	}


	@Override
	public void resetUpdateMarks() {
		// The reset runs on a NetAsyncTask without a progress dialog; any Throwable is logged
		// through BehaviorLogger with a "dz:" prefix instead of being thrown.
		new NetAsyncTask(activity, false, false) {
			protected Void resetInBackground(Void... params) {
				try {
					List<BookInfo> bookList = DBUtils.getShelfBooks(activity);
					if (bookList != null && bookList.size() > 0) {
						for (BookInfo bookInfo : bookList) {
							if (bookInfo != null) {
								// 更新状态 3 的书籍重置为 1
								if (bookInfo.isUpdate == 3) {
									bookInfo.isUpdate = 1;
									DBUtils.updateBook(activity, bookInfo);
								}
							}
						}
					}
				} catch (Throwable e) {
					BehaviorLogger.logError(activity, "dz:" + alog.getStackTraceString(e));
				}
				return (Void) super.doInBackground(params);
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return resetInBackground((Void[]) params);
			}
		}.executeNew(new Void[0]);
	}


	@Override
	public void loadShelfBooks(String sortType, boolean refreshShelf) {
		// sortType goes to buildShelfList; refreshShelf makes the task call view.updateShelfBook
		// after the list is posted.
		ShelfLoadTask loadTask = new ShelfLoadTask(activity, sortType, refreshShelf);
		loadTask.executeNew(new Void[0]);
	}

	/**
	 * 请求书架书籍的补充信息
	 */
	public void loadMakeUp231Info(String baseUrlLimit) {
		// A running request is cancelled before the new one starts, so only the newest result is
		// expected.
		if (makeUpTask != null) {
			makeUpTask.cancel(true);
		}
		makeUpTask = new MakeUpInfoTask(activity, false, false);
		makeUpTask.executeNew(new String[]{baseUrlLimit});
	}

	/**
	 * 只重新加载本地书架列表
	 */
	public void reloadBooks() {

		// The sort order defaults to "1" (time order) when none is stored; refreshShelf is false,
		// so updateShelfBook is not triggered.
		String sort = BookStoreConfig.getInstance(activity).getString("books_sort", "1");
		loadShelfBooks(sort, false);
		view.setRecycleViewSelection();
	}



	/**
	 * 发送更新结果
	 */
	public void sendUpdateResult(final Context context, final int handleType, final String tag, final ShelfBookUpdateBean shelfBookUpdateBean, final ShelfAdapter homeShelfAdapter) {
		// Runs through TaskExecutor. Status entries are skipped when their local book is missing
		// or its isUpdate is 3; the rest are merged into their BookInfo and written back in one
		// updateBooks call. The method then re-reads the sorted shelf when an adapter is given and
		// saves the base URLs. Last, it posts a Bundle with books, updateBookNum, bigTextBuffer
		// and smallText under handleType and tag.
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {

				int updateBookNum = 0;
				String smallText = "";
				StringBuffer buffer = new StringBuffer();
				ArrayList<BookInfo> books = null;


				if (shelfBookUpdateBean != null) {

					DBUtils.beginTrace(this);
					List<ShelfBookUpdateBean.ShelfBookStatus> shelfBooks = shelfBookUpdateBean.shelfBookStatus;

					if (shelfBooks != null && shelfBooks.size() > 0) {
						List<BookInfo> set = new ArrayList<>();
						for (int i = 0; i < shelfBooks.size(); i++) {
							ShelfBookUpdateBean.ShelfBookStatus shelfBookStatus = shelfBooks.get(i);
							BookInfo bookInfo = DBUtils.getBook(context, shelfBookStatus.bookid);
							if (bookInfo != null && bookInfo.isUpdate != 3) {
								// A newChapter of 0 sets isUpdate to 2 and counts the book;
								// smallText keeps only the first such book's name.
								if (shelfBookStatus.newChapter == 0) {
									bookInfo.isUpdate = 2;
									if (TextUtils.isEmpty(smallText)) {
										smallText = bookInfo.bookname;
									}
									updateBookNum = updateBookNum + 1;

									// A newline between entries, e.g. books A and B give
									// "《A》有更新\n《B》有更新".
									if (buffer.length() == 0) {
										buffer.append("《").append(bookInfo.bookname).append("》有更新");
									} else {
										buffer.append("\n").append("《").append(bookInfo.bookname).append("》有更新");

									}
								}

								// The local marketStatus wins when MarketStatusUtils.isValidStatus
								// accepts it; otherwise the server's status is taken.
								int updatedStatus = 0;
								if (MarketStatusUtils.isValidStatus(bookInfo.marketStatus)) {
									updatedStatus = bookInfo.marketStatus;
								} else {
									updatedStatus = shelfBookStatus.marketStatus;
								}
								boolean localShelfBookHasPaied = MarketStatusUtils.isPaidStatus(bookInfo.marketStatus);
								boolean intervalShelfHasPaied = MarketStatusUtils.isPaidStatus(updatedStatus);

								// payStatus and confirmStatus become 1 only when the local status
								// counts as paid and the chosen one does not.
								if (!intervalShelfHasPaied && localShelfBookHasPaied) {
									bookInfo.payStatus = 1;
									bookInfo.confirmStatus = 1;
								}

								bookInfo.marketStatus = updatedStatus;
								// An empty marketId from the server leaves the stored one
								// unchanged.
								if (!TextUtils.isEmpty(shelfBookStatus.marketId)) {
									bookInfo.marketId = shelfBookStatus.marketId;
								}
								set.add(bookInfo);
							}
						}
						if (set != null && set.size() > 0) {
							DBUtils.updateBooks(context, set);
						}
						// Without an adapter, books stays null in the Bundle.
						if (homeShelfAdapter != null) {

							String sort = BookStoreConfig.getInstance(context).getString("books_sort", "1");
							if (sort.equals("0")) {
								books = (ArrayList<BookInfo>) DBUtils.getShelfBooks(context);
							} else if (sort.equals("1")) {
								books = (ArrayList<BookInfo>) DBUtils.getShelfBooksOrderBy(context, "time");
							} else if (sort.equals("2")) {
								books = (ArrayList<BookInfo>) DBUtils.getShelfBooksCustomSort(context);
							}
						}
					}
					// Base URLs are saved whenever a bean arrives, even one with no status
					// entries.
					MarketStatusUtils.saveBaseUrl(context, shelfBookUpdateBean.baseUrl, shelfBookUpdateBean.baseUrlLimit);

				}

				// A null bean still posts a message, with a count of 0 and empty texts.
				Bundle bundle = new Bundle();
				bundle.putSerializable("books", books);
				bundle.putInt("updateBookNum", updateBookNum);
				bundle.putString("bigTextBuffer", buffer.toString());
				bundle.putString("smallText", smallText);
				EventBusUtils.getInstance().sendMessage(handleType, tag, bundle);
			}
		});
	}



	/**
	 * Posts the default-order shelf list under "books" from the executor's runnable.
	 */
	public void sendBookList(final Context context, final int handleType, final String tag) {
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();

				List<BookInfo> bookList = DBUtils.getShelfBooks(context);
				bundle.putSerializable("books", (ArrayList<BookInfo>) bookList);

				EventBusUtils.getInstance().sendMessage(handleType, tag, bundle);
			}
		});
	}

	/**
	 * Builds one string from every book in DBUtils.getAllBooks. Each entry is the book id, then
	 * "-def" when isdefautbook is 2, then ":" plus the last-read catelogid when hasRead is 1, then
	 * a comma. For example, a default book "7" read up to chapter "12" gives "7-def:12,".
	 */
	public void sendBookIds(final Context context, final int handleType, final String tag) {
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bundle bundle = new Bundle();

				List<BookInfo> bookList = DBUtils.getAllBooks(context);
				String idStrs = "";
				for (int i = 0; i < bookList.size(); i++) {
					BookInfo bookInfo = bookList.get(i);
					if (bookInfo != null) {
						String bookId = bookInfo.bookid;
						idStrs += bookId;

						if (2 == bookInfo.isdefautbook) {
							idStrs += "-def";//如果是默认书籍，则在其id后添加-def标识
						}
						if (1 == bookInfo.hasRead) {
							//获取阅读过的章节Id
							CatelogInfo catelogInfo = null;
							try {
								catelogInfo = DBUtils.getLastReadCatelog(context, bookId);
							} catch (Exception e) {
								alog.printStackTrace(e);
								break;
							}
							if (null != catelogInfo) {
								idStrs += ":" + catelogInfo.catelogid;
							}

						}

						idStrs += ",";
					}
				}
				bundle.putString("idStrs", idStrs);
				EventBusUtils.getInstance().sendMessage(handleType, tag, bundle);
			}
		});

	}

	/**
	 * Posts the cached response stored under "231" as message 10009; nothing is sent when the
	 * cache row is missing or its response is empty.
	 */
	public void sendCacheInfo(final Context context, final String tag) {
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {

				Bundle bundle = new Bundle();

				HttpCacheInfo cacheInfo = DBUtils.getHttpCacheInfo(context, "231");
				if (cacheInfo == null || TextUtils.isEmpty(cacheInfo.response)) {
					return;
				}
				bundle.putSerializable("cacheInfo", cacheInfo);
				EventBusUtils.getInstance().sendMessage(10009, tag, bundle);
				alog.info("DBEngine: EventBus Send Message NOTIFICATION");
			}
		});

	}

	/**
	 * Collects the adapter's checked books that have a non-empty bookid and clears their stored
	 * record and settings in BookStoreConfig. It then removes their database rows and records,
	 * deletes their files, and reloads the shelf.
	 */
	public void deleteCheckedBooks() {
		List<BookInfo> checkedBook = new ArrayList<>();
		List<BookInfo> bookList = view.getHomeShelfAdapter().getBooks();
		if (bookList != null) {
			for (BookInfo bookInfo : bookList) {
				if (bookInfo != null && !TextUtils.isEmpty(bookInfo.bookid) && bookInfo.blnIsChecked) {
					alog.debug("准备删除书籍名称:" + bookInfo.bookname);
					checkedBook.add(bookInfo);

					BookStoreConfig.getInstance(activity).clearBookRecord(bookInfo.bookid);
					BookStoreConfig.getInstance(activity).clearBookSetting(bookInfo.bookid);
				}
			}
			/**
			 * 删除该书相关信息
			 */
			DBUtils.removeBooks(activity, checkedBook);
			DBUtils.deleteBookRecords(activity, checkedBook);
			/**
			 * 根据ID删除文件
			 */
			for (BookInfo bookInfo : checkedBook) {
				deleteBookFiles(bookInfo.bookid);
			}

			// 重新构建书架数据
			if (view.getHomeShelfAdapter() != null) {
				// Here the sort defaults to "0", while reloadBooks and sendUpdateResult default to
				// "1".
				String sort = BookStoreConfig.getInstance(activity).getString("books_sort", "0");
				if (sort.equals("0")) {
					bookList = DBUtils.getShelfBooks(activity);
				} else if (sort.equals("1")) {
					bookList = DBUtils.getShelfBooksOrderBy(activity, "time");
				} else if (sort.equals("2")) {
					bookList = DBUtils.getShelfBooksCustomSort(activity);
				}
				if (bookList != null && bookList.size() >= 0) {

					view.setDataAndNotifyForAdapter(bookList);
					ToastUtils.showToast(activity, "删除书籍成功！", Toast.LENGTH_SHORT);
				}
			} else {
				ToastUtils.showToast(activity, "书架书籍不能为空！", Toast.LENGTH_SHORT);
			}

		}
	}


	/**
	 * Cancels any running UpdateNotificationTask before starting a new one and keeps the newest in
	 * the public updateTask field.
	 */
	public void updateNotification() {
		alog.info("MainShelfPresenterImplcall updateNotificaiton");
		if (updateTask != null) {
			updateTask.cancel(true);
		}
		updateTask = new UpdateNotificationTask(activity, false, false);
		updateTask.executeNew(new Void[0]);
	}




	private class ShelfLoadTask extends NetAsyncTask {
		private String sortType;
		private boolean refreshShelf;

		public ShelfLoadTask(Activity activity, String sortType, boolean refreshShelf) {
			super(activity, true, false);
			this.sortType = sortType;
			this.refreshShelf = refreshShelf;
		}

		/**
		 * Records of books not on the shelf are deleted on every run, but their rows are removed
		 * only when shelf sync is enabled. The shelf list is then built from the current adapter.
		 * Any Throwable is logged, and null is returned.
		 */
		protected List<BookInfo> loadShelfInBackground(Void... params) {
			List<BookInfo> shelfList = null;
			try {
				/***
				 * 查询不在书架的书籍
				 */
				ArrayList<BookInfo> bks = DBUtils.getBooksNotOnShelf(activity);
				if (bks != null && bks.size() > 0) {
					for (BookInfo b : bks) {
						alog.debug("图书:" + b.bookname + "作者:" + b.author + " 书籍id:" + b.bookid + "不在书架   ");
					}
					if (BookStoreConfig.getInstance(activity).isShelfSyncEnabled()) {
						DBUtils.removeBooks(activity, bks);
					}
					DBUtils.deleteBookRecords(activity, bks);
				}
				shelfList = buildShelfList(activity, sortType, view.getHomeShelfAdapter());
			} catch (Throwable e) {
				BehaviorLogger.logError(activity, "dz:" + alog.getStackTraceString(e));
			}
			return shelfList;
		}

		protected void onShelfLoaded(List<BookInfo> shelfList) {
			super.onPostExecute(shelfList);
			// A null list leaves the adapter untouched, yet updateShelfBook still runs when
			// refreshShelf is set.
			if (shelfList != null) {
				view.setDataAndNotifyForAdapter(shelfList);
			}
			if (refreshShelf) {
				view.updateShelfBook();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadShelfInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onShelfLoaded((List<BookInfo>) result);
		}
	}

	private class MakeUpInfoTask extends NetAsyncTask {

		public MakeUpInfoTask(Activity activity, boolean mProgress, boolean canCancelable) {
			super(activity, mProgress, canCancelable);
		}

		/**
		 * params[0] is the baseUrlLimit passed by loadMakeUp231Info; request failures are logged
		 * and yield null.
		 */
		protected MakeUp231BeanInfo fetchMakeUpInfo(String... params) {
			MakeUp231BeanInfo makeUp231BeanInfo = null;
			try {
				makeUp231BeanInfo = RequestApi.getInstance(activity).getMakeUp231Info(params[0]);
			} catch (Exception e) {
				alog.printStackTrace(e);
			}
			return makeUp231BeanInfo;
		}

		protected void onMakeUpInfoLoaded(MakeUp231BeanInfo makeUp231BeanInfo) {
			// Update results are forwarded only for a public status of "0" with an update bean
			// present, while setShelfBookTaskUIHandle is called in every case.
			if (makeUp231BeanInfo != null && makeUp231BeanInfo.publicBean != null && TextUtils.equals(makeUp231BeanInfo.publicBean.getStatus(), "0")) {
				if (makeUp231BeanInfo.shelfBookUpdateBean != null) {
					sendUpdateResult(activity, 10002, tag, makeUp231BeanInfo.shelfBookUpdateBean, view.getHomeShelfAdapter());
				}
			}
			view.setShelfBookTaskUIHandle();
			super.onPostExecute(makeUp231BeanInfo);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchMakeUpInfo((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onMakeUpInfoLoaded((MakeUp231BeanInfo) result);
		}
	}

	
	
}
