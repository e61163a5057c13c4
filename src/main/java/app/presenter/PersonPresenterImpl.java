/*
 * Handles the person centre header. A tap on the head picture opens the system image picker; login
 * and level-rule taps open CenterDetailActivity with a server URL and a title. The hosting
 * fragment must forward its onActivityResult here. That method copies the picked image into
 * AppContext.IMAGE_FILE_PATH and then asks the view to refresh.
 */
package app.presenter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.tormedex.AppContext;
import com.tormedex.activity.CenterDetailActivity;
import com.tormedex.activity.person.PersonTopView;
import com.tormedex.net.ServerUrls;
import com.tormedex.utils.FileUtils;
import com.tormedex.utils.alog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PersonPresenterImpl implements PersonPresenter {

    /**
     * onActivityResult matches this code to tell the picker's reply from other results.
     */
    public static final int REQUEST_PICK_PICTURE = 1001;

    private final Fragment fragment;
    private final PersonTopView view;

    public PersonPresenterImpl(Fragment fragment, PersonTopView view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onHeadClick() {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_PICK_PICTURE);
    }

    /**
     * The picked picture becomes the user's own head picture.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel, another request or an empty reply leaves the stored picture untouched.
        if (requestCode != REQUEST_PICK_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // Both streams close when the block ends; the whole image is read into memory and
        // overwrites the previous file.
        try (InputStream in = fragment.getActivity().getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(AppContext.IMAGE_FILE_PATH)) {
            out.write(FileUtils.readBytes(in));
        } catch (Exception e) {
            alog.printStackTrace(e);
            // After a failure the view is not refreshed.
            return;
        }
        view.referenceView(false);
    }

    private void open(String url, String title) {
        // "url" and "notiTitle" are the extras CenterDetailActivity reads.
        Intent intent = new Intent(fragment.getActivity(), CenterDetailActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("notiTitle", title);
        fragment.startActivity(intent);
    }

    @Override
    public void onLoginClick(String loginText) {
        open(ServerUrls.getLoginUrl(), loginText);
    }

    @Override
    public void onRuleClick() {
        open(ServerUrls.getLevelCenterUrl(), "等级规则");
    }
}
