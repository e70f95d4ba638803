/*
 * Base for list fragments that show items in one of three modes and support multi-selection.
 * onCreate builds two image fetchers that share one set of cache parameters: one is thumbWidth by
 * thumbHeight and the other is square at thumbHeight. onViewCreated binds the list and picks the
 * empty-list text from mode, so setMode must be called before the view is created. Subclasses own
 * adapter and the selection logic behind the abstract methods, while refresh and setSelectMode
 * redraw through it. showPasswordDialog either checks an existing md5 password or sets a new one,
 * then opens PersonalVideoActivity.
 */
package com.rallero.video.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.activity.PersonalVideoActivity;
import com.rallero.video.displayingbitmaps.util.ImageCache;
import com.rallero.video.displayingbitmaps.util.ImageFetcher;
import com.rallero.video.utils.AlertDialog;
import com.rallero.video.utils.DisplayUtils;
import com.rallero.video.utils.PasswordUtils;
import com.rallero.video.utils.PrefsWriter;

import java.util.HashSet;

public abstract class BaseFragment extends Fragment {
	/**
	 * Mode values read by onViewCreated to choose the empty-list message; any other value leaves
	 * the text view with its layout text.
	 */
	public static final int MODE_DOWNLOADING = 0;
	public static final int MODE_DOWNLOAD = 1;
	public static final int MODE_LOCAL = 2;
	public static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Fetcher for rectangular thumbnails, thumbWidth by thumbHeight pixels.
	 */
	protected ImageFetcher imageLoader;
	/**
	 * Fetcher for square images, thumbHeight pixels on both sides.
	 */
	protected ImageFetcher gameImageFetcher;
	protected SelectListener selectionListener;
	protected BaseAdapter adapter;
	protected ListView listView;
	/**
	 * Starts at 0, which equals MODE_DOWNLOADING when setMode is never called.
	 */
	protected int mode;
	protected boolean isShowing;
	
	protected int thumbWidth;
	protected int thumbHeight;
	
	/**
	 * Holds the current multi-select picks. getSelectedCount reports its size, and it is emptied on
	 * every setSelectMode call.
	 */
	protected HashSet selectedIds = new HashSet();
	
	protected boolean multiSelectMode;
	
	/**
	 * Callback the owner registers through setSelectListener; this class only stores it for
	 * subclasses to call.
	 */
	public interface SelectListener{
		public void onSelectionChanged();
	}
	
	public abstract void toggleSelectAll();
	
	public abstract int getEpisodeCount();
	
	public abstract void onFooterAction();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pixel sizes are read once here and reused by both fetchers below.
		thumbWidth = getResources().getDimensionPixelSize(R.dimen.download_thumb_width);
		thumbHeight = getResources().getDimensionPixelSize(R.dimen.download_thumb_height);
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        // Memory cache share of 0.25 for both fetchers, against 0.1 in HomeFragment.
        cacheParams.setMemCacheSizePercent(0.25f); 

        imageLoader = new ImageFetcher(getActivity(), thumbWidth, thumbHeight);
        imageLoader.init();
        
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        
        gameImageFetcher = new ImageFetcher(getActivity(), thumbHeight, thumbHeight);
        gameImageFetcher.init();
        
        // Shares the same cache parameters object with imageLoader.
        gameImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.activity_group, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		listView = (ListView)view.findViewById(R.id.transfer);
		TextView emptyTextView = (TextView)view.findViewById(R.id.empty);
		
		if(mode == MODE_DOWNLOADING){
			emptyTextView.setText(R.string.download_no_downloading);
		}else if(mode == MODE_DOWNLOAD){
			emptyTextView.setText(R.string.download_no_download);
		}else if(mode == MODE_LOCAL){
			emptyTextView.setText(R.string.local_no_media);
		}
		
		listView.setEmptyView(emptyTextView);
	}
	
	/**
	 * Posts notifyDataSetChanged to the UI thread so that callers on other threads can use it;
	 * does nothing while no adapter is set or the fragment has no activity.
	 */
	protected void refresh(){
		if(adapter != null){
			if(getActivity() != null){
				getActivity().runOnUiThread(
						
						new Runnable() {
					
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
	/**
	 * Returns this so it can be chained with setSelectListener right after construction.
	 */
	public BaseFragment setMode(int mode) {
		this.mode = mode;
		return this;
	}
	
	public BaseFragment setSelectListener(SelectListener selectListener){
		this.selectionListener = selectListener;
		return this;
	}
	
	/**
	 * @return the multiSelectMode
	 */
	public boolean isSelectMode() {
		return multiSelectMode;
	}

	/**
	 * @param multiSelectMode the multiSelectMode to set
	 */
	public void setSelectMode(boolean multiSelectMode) {
		
		this.multiSelectMode = multiSelectMode;
		// Redraws rows for the new mode; adapter may still be null if the subclass has not set it
		// yet.
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
		// Picks are dropped both on entering and on leaving select mode, so getSelectedCount
		// returns 0 after any call.
		selectedIds.clear();
	}
	
	/**
	 * Kept as a field so the button listeners below reach the dialog on screen; each
	 * showPasswordDialog call replaces it.
	 */
	AlertDialog alertDialog;
	
	/**
	 * password is the stored md5 string; when it is null or empty the dialog asks for a new
	 * password and its confirmation, otherwise for the existing one. Cancelling is disabled, so
	 * only the buttons close it.
	 */
	public void showPasswordDialog(final Context context, final  String password) {
		
		alertDialog = new AlertDialog(context);
		alertDialog.setEnableCancel(false);
		String title;
		if (!TextUtils.isEmpty(password)) {
			title = context.getString(R.string.input_pass);
			alertDialog.setPasswordHint(context.getString(R.string.password));
			// 20 dp margins on both sides, only in the enter-password layout.
			alertDialog.setEtPasswordMargin(DisplayUtils.dpToPx(getActivity(), 20.0f),
					DisplayUtils.dpToPx(getActivity(), 20.0f));
		}else{
			title = context.getString(R.string.setting_pass);
			alertDialog.setNewPasswordHint(context.getString(R.string.password));
			alertDialog.setConfirmPasswordHint(context.getString(R.string.confirm_pass));
		}
		
		alertDialog.setTitle(title);
		// This button carries the cancel text and only dismisses the dialog.
		alertDialog.setPositiveButton(context.getString(R.string.common_cancel),
				new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
		alertDialog.setNegativeButton(context.getString(R.string.common_ok),
				new View.OnClickListener() {
					public void onClick(View v) {
						// All inputs go through PasswordUtils.md5, so the stored password must be
						// in that form for the comparison below to match.
						String pass = PasswordUtils.md5(alertDialog.getPassword());
						// All three fields are hashed whichever branch runs, though each branch
						// reads only its own.
						String setPass = PasswordUtils.md5(alertDialog.getNewPassword());
						String setPassConfirm = PasswordUtils.md5(alertDialog.getConfirmPassword());
						
						if (!TextUtils.isEmpty(password)) {
							// A wrong entry shows a toast and leaves the dialog open for another
							// try.
							if (pass.equals(password)) {
								Intent intent = new Intent(context, PersonalVideoActivity.class);
								startActivity(intent);
								alertDialog.dismiss();
							} else {
								Toast.makeText(context,
										context.getString(R.string.pass_error),
										Toast.LENGTH_LONG).show();
							}
						}else{
							// Emptiness is tested on the raw entry, not on its md5 form.
							if(setPass.equals(setPassConfirm) && !TextUtils.isEmpty( alertDialog.getNewPassword() )){
								Toast.makeText(context,
										context.getString(R.string.pass_setting_success),
										Toast.LENGTH_LONG).show();
								// Saves the md5 form, the same form the check above compares
								// against.
								PrefsWriter.putString(context, "personal_video_password", setPass);
								Intent intent = new Intent(context, PersonalVideoActivity.class);
								startActivity(intent);
								alertDialog.dismiss();
							}else{
								// Reached when the two entries differ or the new one is empty; the
								// dialog stays open.
								Toast.makeText(context,
										getString(R.string.pass_compare_error),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				});
		alertDialog.show();
	}
	
	/**
	 * Counts distinct entries, since selectedIds is a set that subclasses fill.
	 */
	public int getSelectedCount(){
		return selectedIds.size();
	}
	
	/**
	 * 
	 * @return false, should activity onbackpress
	 */
	public boolean clearDirFilter(){
		// Nothing is filtered at this level, so false is returned and the activity goes on with
		// its own back handling.
		return false;
	}
	
	public void setShowing(boolean isShowing){
		this.isShowing = isShowing;
	}
}
