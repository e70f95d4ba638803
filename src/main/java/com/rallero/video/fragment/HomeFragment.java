/*
 * Shows a list of hot videos, optionally mixed with games, under an optional banner ad.
 * onViewCreated builds the banner, list, adapter and progress dialog. loadLocal then fills the
 * adapter from HotListCache, and getList requests a fresh list through RequestManager, with
 * results going to listener objects that are given this fragment. The image fetcher made in
 * onCreate is paused, resumed, flushed and closed across the lifecycle methods. onPageSelected
 * retries the request once the view exists, if no load is running and success is false.
 */
package com.rallero.video.fragment;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.rallero.video.R;
import com.rallero.video.adapter.HotVideoAdapter;
import com.android.volley.toolbox.JsonArrayRequest;
import com.rallero.video.app.GlobalApp;
import com.rallero.video.displayingbitmaps.util.ImageCache;
import com.rallero.video.displayingbitmaps.util.ImageFetcher;
import com.rallero.video.game.DownloadManager;
import com.rallero.video.hot.HotListCache;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerView;
import com.server.RequestManager;

import java.util.List;

import org.json.JSONException;

public class HomeFragment extends Fragment {

	public static final int MSG_UPDATE = 0;
	public static final int MSG_NO_DATA = 1;

	ProgressDialog dialog;

	ImageFetcher imageFetcher;
	HotVideoAdapter listAdapter;
	boolean showGame;
	public static final String IMAGE_CACHE_DIR = "thumbs";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// True only when the value read for the key "showGame" is exactly "1"; it decides whether
		// games go to the adapter and are requested in getList.
		showGame = "1".equals( com.umeng.a.f.c(getActivity(), "showGame") );
		
		int thumbWidth = getResources().getDimensionPixelSize(R.dimen.hot_thumb_width);
		int thumbHeight = getResources().getDimensionPixelSize(R.dimen.hot_thumb_height);
		
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        // Memory cache share of 0.1, smaller than the 0.25 used by BaseFragment.
        cacheParams.setMemCacheSizePercent(0.1f); 

        imageFetcher = new ImageFetcher(getActivity(), thumbWidth, thumbHeight);
        imageFetcher.init();
		imageFetcher.setLoadingImage(GlobalApp.loadingImage);
        
        imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}
	
	private ListView listView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hot_video, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		bannerContainer = (ViewGroup)view.findViewById(R.id.bannerContainer);
		
		// Each flag is true only for the exact value "1", so a missing or different value leaves
		// the banner enabled.
		boolean dis_gdt = "1".equals(
				com.umeng.a.f.c(getActivity(), "dis_gdt"));
		
		boolean dis_hob = "1".equals(
                com.umeng.a.f.c(getActivity(), "dis_hob"));
		
		// The banner is built only when neither flag is "1". bannerView stays null otherwise, so
		// loadAD must stay inside this branch.
		if(!dis_gdt && !dis_hob){
			initBanner();
			bannerView.loadAD();
		}
		
		listView = (ListView)view.findViewById(R.id.list);
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.search_detail_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		
		listAdapter = new HotVideoAdapter(getActivity());
		listAdapter.setImageFetcher(imageFetcher);
		listView.setAdapter(listAdapter);
		// During a fling, image work pauses only below HONEYCOMB; any other scroll state resumes
		// it.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
					if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
						imageFetcher.setPauseWork(true);
					}
				}else{
					imageFetcher.setPauseWork(false);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
			}
		});
		
		// Runs after listAdapter and dialog exist, since loadLocal fills the adapter and getList
		// may show the dialog.
		loadLocal();
		
		// Tells onPageSelected that the list and dialog are ready before it may call getList.
		viewCreated = true;
	}
	
	ViewGroup bannerContainer;
	BannerView bannerView;
	
	private void initBanner() {
        this.bannerView = new BannerView(getActivity(), ADSize.BANNER, "YOUR_GDT_APP_ID", "YOUR_GDT_BANNER_POS_ID");
        // Refresh interval of 30 and a close button on the banner.
        bannerView.setRefresh(30);
        bannerView.setShowClose(true);
        
        bannerView.setADListener(new BannerAdListener(this));
        bannerContainer.addView(this.bannerView);
       
    }

	/**
	 * The cached list is shown first. On JSONException the trace is printed and the adapter keeps
	 * its current data. getList runs in every case, so the network request always follows.
	 */
	private void loadLocal(){
		List localList = null;
		try {
			localList = HotListCache.getCachedList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(localList != null){
			
			// games is null when showGame is false.
			List games =  showGame ? DownloadManager.getInstance().getGames() : null;
			listAdapter.setData( localList, games );
			
		}
		
		getList();
	}
	
	boolean detached = false;
	boolean isLoading;

	boolean success;
	
	private boolean viewCreated;

	private void getList() {
		// The progress dialog appears only when the adapter is empty, so a cached list stays
		// visible without it.
		if(listAdapter.isEmpty()){
			dialog.show();
		}
		isLoading = true;
		JsonArrayRequest request = new JsonArrayRequest(
				HotListCache.getUrl(),
				new HotListListener(this),
				new HotListErrorListener(this));
		request.setTag(getActivity().getApplicationContext());
		// Volley's response cache is skipped, so each call goes to the network.
		request.setShouldCache(false);
		RequestManager.getInstance().add(request);
		
		if(showGame){
			DownloadManager.getInstance().loadGames(new GameListCallback(this));
		}
	}

	public void onPageSelected() {
		// Skips the retry before onViewCreated has finished, after a success, or while a request
		// is in flight.
		if(viewCreated && !success && ! isLoading){
			getList();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		detached = true;
		// Clears isLoading so that a later onPageSelected is not blocked by a request that was
		// running at detach.
		isLoading = false;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Undoes the early-exit flag set in onPause and redraws rows whose images may have been
		// skipped.
		imageFetcher.setExitTasksEarly(false);
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		// Clears any fling pause, tells pending image tasks to exit early, and flushes the cache
		// while paused.
		imageFetcher.setPauseWork(false);
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// bannerView is null when either ad flag blocked initBanner.
		if (bannerView != null) {
			bannerView.destroy();
		}
	}

	public void onDestroy(){
		super.onDestroy();
		
		// Closes the cache that onCreate attached through addImageCache.
		imageFetcher.closeCache();
	}
	
}
