/*
 * Feeds a ListView with one plain TextView per shelf book, built in code. setBooks swaps the whole
 * list, bumps dataVersion and notifies the view. getView reads manageMode and each book's check
 * and update flags on every bind, so a change to manageMode appears only after a notify.
 */
package adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormedex.bean.BookInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The shelf's rows: name and author, an update mark, and the check in manage mode.
 */
public class ShelfAdapter extends BaseAdapter {

    /**
     * setBooks replaces this by reference and getBooks hands out the same list, so edits made
     * through that list do not bump dataVersion.
     */
    private List<BookInfo> books = new ArrayList<>();

    /**
     * Bumped on every change of the list.
     */
    public int dataVersion;

    public boolean manageMode;

    public List<BookInfo> getBooks() {
        return books;
    }

    public void setBooks(List<BookInfo> books) {
        this.books = books;
        dataVersion++;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public BookInfo getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow its book when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; padding, size, colour, text and background are all reset
        // below so nothing from the previous book carries over.
        TextView row = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
        BookInfo book = books.get(position);
        row.setPadding(32, 32, 32, 32);
        row.setTextSize(16);
        row.setTextColor(Color.BLACK);
        // Example: in manage mode, a checked book "A" by "B" with isUpdate 2 reads "☑ A · B
        // [更新]"; outside manage mode there is no box.
        row.setText((manageMode ? (book.blnIsChecked ? "☑ " : "☐ ") : "") + book.bookname + " · " + book.author
                + (book.isUpdate == 2 ? "  [更新]" : ""));
        row.setBackgroundColor(manageMode && book.blnIsChecked ? 0xFFFFE0B2 : Color.WHITE);
        return row;
    }
}
