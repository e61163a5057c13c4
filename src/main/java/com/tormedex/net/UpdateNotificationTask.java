/*
 * Runs the shelf update request in the background, collects the names of the shelf books it
 * reports, and posts one notification listing them. A failure anywhere in the request is logged
 * and ends the collection with the names gathered so far. An empty list posts nothing.
 */
package com.tormedex.net;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.tormedex.bean.BookInfo;
import com.tormedex.bean.MakeUp231BeanInfo;
import com.tormedex.bean.ShelfBookUpdateBean;
import com.tormedex.utils.BookStoreConfig;
import com.tormedex.utils.DBUtils;
import com.tormedex.utils.alog;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server which shelf books have new chapters and tells the user in a notification.
 */
public class UpdateNotificationTask extends NetAsyncTask {

    public UpdateNotificationTask(Activity activity, boolean progress, boolean cancelable) {
        super(activity, progress, cancelable);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        List<String> names = new ArrayList<>();
        try {
            MakeUp231BeanInfo info = RequestApi.getInstance(activity).getMakeUp231Info(BookStoreConfig.getInstance(activity).getString("base_url_limit", ""));
            if (info.shelfBookUpdateBean != null) {
                for (ShelfBookUpdateBean.ShelfBookStatus status : info.shelfBookUpdateBean.shelfBookStatus) {
                    BookInfo book = DBUtils.getBook(activity, status.bookid);
                    // A name is added only when the status reports newChapter 0 and the book is
                    // still in the local database. Two such statuses give two bracketed titles.
                    if (status.newChapter == 0 && book != null) {
                        names.add("《" + book.bookname + "》");
                    }
                }
            }
        } catch (Exception e) {
            alog.printStackTrace(e);
        }
        return names;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        @SuppressWarnings("unchecked")
        List<String> names = (List<String>) result;
        // doInBackground always returns a list, so the only early exit is an empty one.
        if (names.isEmpty()) {
            return;
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from API 26 on, and the builder then needs a channel id;
        // older systems use the plain builder.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("book_update", "书籍更新", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(activity, "book_update");
        } else {
            builder = new Notification.Builder(activity);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(names.size() + "本书有更新")
                .setContentText(android.text.TextUtils.join("、", names))
                .setAutoCancel(true);
        // Uses a fixed id, so each run replaces the previous update notification instead of adding
        // another.
        manager.notify(10002, builder.build());
    }
}
