/*
 * Screen that lists one category of cloud files and opens them. The static openers start it with a
 * title, a category code and a MIME type. onCreate reads those extras, sets up the toolbar and
 * calls fetchClassFiles. The reply arrives in onSuccess, is parsed into album items and shown in
 * an AlbumFragment, whose selections come back to onItemSelected to open a photo wall or a video
 * player.
 */
package com.rentevio.smartclass.student;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.bdwmzz.student.R;
import com.rentevio.smartclass.student.album.AlbumFragment;
import com.rentevio.smartclass.student.album.AlbumItem;
import com.rentevio.smartclass.student.album.ImageSelectListener;
import com.rentevio.smartclass.student.api.FileOpener;
import com.rentevio.smartclass.student.api.SmartClassApi;

import java.util.ArrayList;
import java.util.List;

public class CloudMediaActivity extends BaseActivity implements ImageSelectListener, SmartClassApi.ApiCallback {
	private static final String fragmentTag = AlbumFragment.class.getName();
	private String resourceCategory, mimeType;

	static void openMicroVideo(Activity activity) {
		Intent intent = new Intent(activity, CloudMediaActivity.class);
		intent.putExtra("page_title", activity.getString(R.string.main_menu_micro_video));
		intent.putExtra("resource_category", "1");
		intent.putExtra("resource_mime_type", "video/mp4");
		activity.startActivity(intent);
	}

	static void openClassVideo(Activity activity) {
		Intent intent = new Intent(activity, CloudMediaActivity.class);
		intent.putExtra("page_title", activity.getString(R.string.main_menu_class_video));
		intent.putExtra("resource_category", "2");
		intent.putExtra("resource_mime_type", "video/mp4");
		activity.startActivity(intent);
	}

	static void openNotes(Activity activity) {
		Intent intent = new Intent(activity, CloudMediaActivity.class);
		intent.putExtra("page_title", activity.getString(R.string.main_menu_note));
		intent.putExtra("resource_category", "3");
		intent.putExtra("resource_mime_type", "image/*");
		activity.startActivity(intent);
	}

	private void loadResources() {
		SmartClassApi api = SmartClassApi.getInstance();
		// 1002 is passed as the message id; the callbacks receive it back, but none of them branch
		// on it.
		api.fetchClassFiles(1002, resourceCategory, this);
	}

	@Override
	public void onItemSelected(List<AlbumItem> list, int position) {
		// Images open as a wall of every item's uri, starting at the tapped one; tapping the third
		// of five, for example, shows all five from index 2. Any other MIME type plays only the
		// tapped item.
		if(mimeType.equals("image/*")) {
			String url[] = new String[list.size()];
			for(int i = 0; i < url.length; i ++) {
				url[i] = list.get(i).uri;
			}
			FileOpener.showPhotoWall(this, url, position);
		}else {
			FileOpener.playVideo(this, Uri.parse(list.get(position).uri));
		}
	}

	@Override
	public void onStart(int msgId) {

	}

	@Override
	public void onSuccess(int msgId, String rspText) {
		// A null reply is ignored and a parse error becomes a toast; only a clean parse replaces
		// the container, and that commit is handed to runWhenResumed rather than made directly,
		// since fragment commits after state is saved throw.
		if(rspText != null) {
			final ArrayList<AlbumItem> items = new ArrayList<AlbumItem>();
			String errText = SmartClassApi.getInstance().parseAlbum(rspText, items);
			if(errText != null) {
				Toast.makeText(this, errText, Toast.LENGTH_SHORT).show();
			}else {
				runWhenResumed(new Runnable() {
					@Override
					public void run() {
						getSupportFragmentManager().beginTransaction()
								.replace(com.stfalcon.chatkit.R.id.container, AlbumFragment.newInstance(items), fragmentTag)
								.commit();
					}
				});
			}
		}
	}

	@Override
	public void onFailure(int msgId, String errText) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// String.valueOf turns a missing extra into the text "null"; for the MIME type that is a
		// non-image value, so a selection would take the video path.
		setTitle(String.valueOf(intent.getStringExtra("page_title")));
		resourceCategory = intent.getStringExtra("resource_category");
		mimeType = String.valueOf(intent.getStringExtra("resource_mime_type"));

		setContentView(R.layout.student_activity_cloud_media);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// The built-in title is hidden, and the activity title is copied into the toolbar's
			// own title view instead.
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			TextView toolbarTitle = toolbar.findViewById(com.stfalcon.chatkit.R.id.title);
			toolbarTitle.setText(getTitle());
		}

		loadResources();
	}
}
