/*
 * Binds one album search result into a composite card and turns taps on it into play, download,
 * source-switch, collect and vote actions. setInfo is the single rendering path: it filters and
 * sorts the album's play sources, picks one, fills the episode grid's adapter and sets every
 * panel's visibility. The click handlers mostly change fields on the shared SokuDetailInfo
 * (showAll, tabDown, mExpanded, sourceSiteIndex) and either redraw part of the card or call
 * setInfo again. Play and download requests go through doAction to the registered PlayCallback.
 * onFinishInflate and setImageFetcher must both run before the first setInfo call.
 */
package com.rallero.video.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.activity.SearchActivity;
import com.rallero.video.adapter.VideoSearchPageAdapter;
import com.rallero.video.displayingbitmaps.util.ImageFetcher;
import com.rallero.video.parser.common.DeviceInfo;
import com.rallero.video.parser.soku.SokuActor;
import com.rallero.video.parser.soku.SokuDetailInfo;
import com.rallero.video.parser.soku.SokuPlayAddressEntity;
import com.rallero.video.parser.soku.SokuPlayUrlEntity;
import com.rallero.video.player.PlayUrlChecker;
import com.rallero.video.settings.ValueHolder;
import com.umeng.analytics.MobclickAgent;
import com.video.sniffer.core.support.SupportChecker;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AlbumView extends RelativeLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
	public static final String TAG = AlbumView.class.getSimpleName();

	/**
	 * Set by setInfo and used for window metrics, animations, the source dialog and toasts, so
	 * clicks before the first setInfo would find it null.
	 */
	Activity activity;

	/**
	 * The bound record is also the card's state store: this view writes sourceSiteIndex, tabDown,
	 * showAll, mExpanded, categories and desc back into it, so the state lasts when the same
	 * record is bound again.
	 */
	SokuDetailInfo albumInfo;
	/**
	 * Keeps the last index passed to setInfo that was not -1; calls with -1 reuse it as the
	 * description view's tag.
	 */
	private int position;

	private ImageFetcher imageFetcher;

	private ImageView thumb;
	private TextView title;
	private TextView subtitle;
	private TextView actors;
	private TextView desc;
	private TextView released;
	private ImageView moreIcon;

	private View pageContainer;
	private GridView gridView;
	private VideoSearchPageAdapter pageAdapter;

	private View pageTabs;
	private TextView pageTabsTips;
	private ImageView sourceIcon;
	private TextView updateTips;
	private TextView sourceSite;
	private View sourceDivider;
	private View sourceDividerLine;
	private View closeUp;
	private TextView closeText;
	private ImageView closeIcon;

	/**
	 * While no callback is registered, doAction does nothing at all, not even its toasts.
	 */
	private PlayCallback callback;

	private View onlyOnePanel;
	private View playButton;
	private View downButton;

	private View switchGroup;
	private View radioPlay;
	private View radioDown;
	private View dividerPanel;
	private View dividerLeft;
	private View dividerRight;
	private TextView playText;
	private TextView downText;
	private ImageView playIcon;
	private ImageView downIcon;
	private View footerDivider;
	/**
	 * Computed in setInfo and read in doAction to decide whether episode names are appended to
	 * their order labels.
	 */
	private boolean multiPart;

	private View supportBody;
	private View unsupportBody;
	ImageView supportIcon;
	ImageView unsupportIcon;
	TextView likeText;
	TextView dislikeText;
	TextView animationLike;
	TextView animationDislike;
	Animation likeAnimation;
	Animation dislikeAnimation;

	ImageView collectIcon;
	/**
	 * In read-only mode the collect icon is hidden, vote labels show counts, and the adapter is
	 * told through setShowAll.
	 */
	boolean readOnly;

	public AlbumView(Context context) {
		super(context);

	}

	/**
	 * Only the most recently registered callback receives requests.
	 */
	public void registerCallback(PlayCallback callback) {
		this.callback = callback;
	}

	public AlbumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AlbumView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before setInfo, which loads the thumbnail through this fetcher without a null
	 * check.
	 */
	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}

	/**
	 * Looks up every child once, attaches this view as the click listener for the interactive
	 * ones, and creates the grid adapter that setInfo refills on each call.
	 */
	@Override
	protected void onFinishInflate() {
		thumb = (ImageView) findViewById(R.id.thumb);
		moreIcon = (ImageView) findViewById(R.id.moreicon);
		title = (TextView) findViewById(R.id.title);
		subtitle = (TextView) findViewById(R.id.title2);
		actors = (TextView) findViewById(R.id.actors);
		desc = (TextView) findViewById(R.id.desc);
		released = (TextView) findViewById(R.id.released);

		pageTabs = findViewById(R.id.page_tabs);
		pageTabs.setOnClickListener(this);
		pageTabsTips = (TextView) findViewById(R.id.page_tabs_tips);
		sourceIcon = (ImageView) findViewById(R.id.source_icon);
		updateTips = (TextView) findViewById(R.id.update_tips);
		sourceSite = (TextView) findViewById(R.id.source_site);
		sourceDivider = findViewById(R.id.source_divider);
		sourceDividerLine = findViewById(R.id.source_divider_line);
		closeUp = findViewById(R.id.close_up);
		closeUp.setOnClickListener(this);
		closeText = (TextView) findViewById(R.id.close_txt);
		closeIcon = (ImageView) findViewById(R.id.close_icon);

		gridView = (GridView) findViewById(R.id.gridView);
		pageContainer = findViewById(R.id.page);
		pageAdapter = new VideoSearchPageAdapter(getContext());
		gridView.setAdapter(pageAdapter);
		gridView.setOnItemClickListener(this);

		playButton = findViewById(R.id.play_btn);
		downButton = findViewById(R.id.down_btn);
		onlyOnePanel = findViewById(R.id.only_one_panel);
		playButton.setOnClickListener(this);
		downButton.setOnClickListener(this);

		switchGroup = findViewById(R.id.switch_group);
		radioPlay = findViewById(R.id.radio_play);
		radioDown = findViewById(R.id.radio_down);

		radioDown.setOnClickListener(this);
		radioPlay.setOnClickListener(this);

		dividerPanel = findViewById(R.id.divider_panel);
		dividerLeft = findViewById(R.id.divider_left);
		dividerRight = findViewById(R.id.divider_right);

		playText = (TextView) findViewById(R.id.play_text);
		downText = (TextView) findViewById(R.id.down_text);
		playIcon = (ImageView) findViewById(R.id.play_icon);
		downIcon = (ImageView) findViewById(R.id.down_icon);

		footerDivider = findViewById(R.id.footer_divider);
		collectIcon = (ImageView) findViewById(R.id.collect_icon);

		supportBody = findViewById(R.id.support_body);
		unsupportBody = findViewById(R.id.unsupport_body);
		supportIcon = (ImageView) findViewById(R.id.support);
		unsupportIcon = (ImageView) findViewById(R.id.unsupport);
		likeText = (TextView) findViewById(R.id.like);
		dislikeText = (TextView) findViewById(R.id.dislike);
		animationLike = (TextView) findViewById(R.id.animation_like);
		animationDislike = (TextView) findViewById(R.id.animation_dislike);

		supportBody.setOnClickListener(this);
		unsupportBody.setOnClickListener(this);

		collectIcon.setOnClickListener(this);
		desc.setOnClickListener(this);

		super.onFinishInflate();
	}

	/**
	 * Binds with read-only mode off.
	 */
	public void setInfo(SokuDetailInfo info, Activity activity, int position) {
		setInfo(info, activity, position, false);
	}

	/**
	 * Renders the whole card from info, in this order: header text, description, release line,
	 * source selection, episode list, action panels and vote labels. Passing position -1 keeps the
	 * stored position and skips automatic source selection, which is how redraws from the
	 * expand/collapse toggle keep the user's chosen source.
	 */
	public void setInfo(SokuDetailInfo info, Activity activity, int position, boolean readOnly) {
		if (position != -1) this.position = position;
		this.readOnly = readOnly;

		// Only hides the icon here; the vote-area block further down can show it again when the
		// album id is present and the view is not read-only.
		if (readOnly)
			collectIcon.setVisibility(View.GONE);

		this.activity = activity;
		this.albumInfo = info;


		likeAnimation = AnimationUtils.loadAnimation(activity, R.anim.like_animation);
		dislikeAnimation = AnimationUtils.loadAnimation(activity, R.anim.dislike_animation);

		List<SokuPlayUrlEntity> list = new ArrayList<SokuPlayUrlEntity>();

		ValueHolder header = new ValueHolder();
		header.value = 0;
		thumb.setTag(header);

		// The collect icon mirrors the record's collect flag on every bind.
		if (info.collect) {
			collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.collect_selected));
		} else {
			collectIcon.setImageDrawable(getResources().getDrawable(R.drawable.albumview_collect));
		}

		imageFetcher.loadImage(info.picUrl, thumb);
		title.setText(info.getName());
		// Comma-separated categories become pipe-separated, for example "a,b" becomes "a | b"; the
		// result is written back, so a second bind finds no commas left.
		if (info.categories.contains(",")) {
			info.categories = info.categories.replaceAll(",", " | ");
		}

		// A literal "null" text is cleared so the label never prints it.
		if (TextUtils.equals("null", info.categories)) {
			info.categories = "";

		}
		subtitle.setText(getResources().getString(R.string.search_video_categories, info.categories));

		// Only the first three actor names are kept, each followed by a space, for example five
		// actors give "A B C ". The counter still advances past them.
		StringBuffer actorList = new StringBuffer();
		if (info.actors != null && info.actors.size() > 0) {
			int i = 0;
			for (SokuActor actor : info.actors) {
				if (i++ < 3) {
					actorList.append(actor.name);
					actorList.append(" ");
				}
			}
		}

		// The visibility test and the displayed text both use the trimmed list, so a list of blank
		// names hides the row.
		if (!TextUtils.isEmpty(actorList.toString().trim())) {
			actors.setVisibility(VISIBLE);
		} else {
			actors.setVisibility(GONE);
		}

		actors.setText(getResources().getString(R.string.search_video_actor, actorList.toString().trim()));

		// A trailing "view details" suffix is cut down to a plain "..." and stored back into the
		// record.
		info.desc = info.desc.endsWith("... 查看详情>>") ? info.desc.replaceAll("... 查看详情>>", "...") : info.desc;
		// The tag carries the card's list position for whoever reads the description view.
		desc.setTag(this.position);
		desc.setText(String.format(getResources().getString(R.string.search_video_desc), info.desc));
		desc.setVisibility(GONE);
		moreIcon.setVisibility(GONE);

		if (!TextUtils.isEmpty(info.desc.trim())) {
			desc.setVisibility(VISIBLE);

			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

			// A rough width estimate: text size times character count divided by three. With a 42
			// px text size and 100 characters this gives 1400 px, which is wider than a 1080 px
			// screen, so the expand icon is shown.
			float estimatedWidth = desc.getTextSize() * info.desc.length() / 3;

			// Below the threshold the icon stays hidden and the line limit is left as it was.
			if (estimatedWidth > dm.widthPixels) {
				moreIcon.setVisibility(VISIBLE);
				if (info.mExpanded) {
					moreIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_button_brief_up));
					desc.setMaxLines(Integer.MAX_VALUE);
				} else {
					desc.setMaxLines(3);
					moreIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_button_brief_more));
				}
		     }
		} else {
			// With an empty description the icon is already hidden, so this only presets its
			// drawable.
			moreIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_button_brief_up));
			desc.setVisibility(GONE);
		}

		released.setVisibility(GONE);

		// The release value is read as epoch milliseconds and formatted as year-month-day. Values
		// that are non-numeric or not positive leave the row hidden, and parse errors are
		// swallowed.
		if (!TextUtils.isEmpty(info.released)) {
			try {
				long time = Long.parseLong(info.released);
				if (time > 0) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = new Date(time);
					released.setText(String.format(getResources().getString(R.string.search_video_released), sdf.format(date)));
					released.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}
		}

		// For documentaries without a release date, the production station is shown in the same
		// row instead, if one exists.
		if (released.getVisibility() != VISIBLE && "纪录片".equals(info.sourceType)) {
			if (!TextUtils.isEmpty(info.tvStation)) {
				released.setText(String.format(getResources().getString(R.string.search_video_product), info.tvStation));
				released.setVisibility(View.VISIBLE);
			}
		}

		// A fresh filtered and sorted list; sourceSiteIndex is an index into this ordering, and
		// the source dialog and doAction rebuild it the same way.
		List<SokuPlayAddressEntity> addresses = getSupportSite();

		pageContainer.setVisibility(View.GONE);

		// Source switching is enabled, with dark text and dividers, only when more than one
		// supported source exists; a single source shows grey text and a disabled tab.
		if (addresses.size() > 0) {
			if (addresses.size() > 1) {
				pageTabs.setEnabled(true);
				sourceSite.setTextColor(Color.parseColor("#000000"));
				sourceDivider.setVisibility(VISIBLE);
				sourceDividerLine.setVisibility(VISIBLE);
			} else {
				sourceSite.setTextColor(Color.parseColor("#999999"));
				pageTabs.setEnabled(false);
				sourceDivider.setVisibility(GONE);
				sourceDividerLine.setVisibility(GONE);
			}

			int tipsId;
			if (addresses.size() > 1) {
				tipsId = R.string.search_video_switch_source_tips;
			} else {
				tipsId = R.string.search_video_source_tips;
			}

			pageTabsTips.setText(getResources().getString(tipsId));

			/******************************确保播放列表不为空*******************************/

			if (albumInfo.sourceSiteIndex == 0 && position != -1) {
				// Runs only on a first bind, where the stored index is 0 and position is not -1.
				// It moves the index to the first source whose first URL passes PlayUrlChecker, so
				// a playable source is preferred.
				for (SokuPlayAddressEntity address : addresses) {
					if (address.getPlayUrls() != null && address.getPlayUrls().size() > 0
							&& PlayUrlChecker.canPlay(address.getPlayUrls().get(0).getUrl())) {
						albumInfo.sourceSiteIndex = addresses.indexOf(address);
						break;
					}
				}
			}

			// Guards against a stale index after the source list shrinks, for example index 3 with
			// only 2 sources falls back to 0.
			if (albumInfo.sourceSiteIndex > addresses.size() - 1) {
				albumInfo.sourceSiteIndex = 0;
			}

			SokuPlayAddressEntity item = addresses.get(albumInfo.sourceSiteIndex);

			// The header icon starts as a generic drawable and is replaced by a site-specific one
			// only when the source has site info.
			if (item != null) {
				int resId = R.drawable.cache_icon;
				String siteName = null;
				if (item.getSourceSite() != null) {
					siteName = getSourceSiteName(item);
					// When no URL has text, the name falls back to the site field carried by the
					// source itself.
					if (siteName.equals("Unknown")) siteName = item.getSourceSite().sourceSite;
					resId = R.drawable.cache_source_icon_cache;
					// The first matching substring wins, so the order of tests matters. Only the
					// first test is case-insensitive; the others compare as written.
					if (!TextUtils.isEmpty(siteName)) {
						if (siteName.toLowerCase().contains("pptv")) {
							resId = R.drawable.cache_source_icon_pptv;
						} else if (siteName.contains("优酷")) {
							resId = R.drawable.cache_source_icon_youku;
						} else if (siteName.contains("土豆")) {
							resId = R.drawable.cache_source_tudou;
						} else if (siteName.contains("新浪")) {
							resId = R.drawable.cache_source_icon_sina;
						} else if (siteName.contains("搜狐") || siteName.contains("搜狐视频")) {
							resId = R.drawable.cache_source_icon_sohu;
						} else if (siteName.contains("腾讯") || siteName.contains("腾讯视频")) {
							resId = R.drawable.cache_source_icon_tencent;
						} else if (siteName.contains("爱奇艺")) {
							resId = R.drawable.cache_source_icon_qiy;
						} else if (siteName.contains("华数TV")) {
							resId = R.drawable.cache_source_icon_waso;
						} else if (siteName.contains("PPS")) {
							resId = R.drawable.cache_source_icon_pps;
						} else if (siteName.contains("风行")) {
							resId = R.drawable.cache_source_icon_fengxing;
						} else if (siteName.contains("乐视")) {
							resId = R.drawable.cache_source_icon_letv;
						} else if (siteName.contains("迅雷看看")) {
							resId = R.drawable.cache_source_icon_xunlei;
						} else if (siteName.contains("芒果TV")) {
							resId = R.drawable.cache_source_icon_imgo;
						} else if (siteName.contains("电影网")) {
							resId = R.drawable.cache_icon_1905;
						} else if (siteName.contains("56")) {
							resId = R.drawable.cache_source_icon_56;
						} else if (siteName.contains("ku6")) {
							resId = R.drawable.cache_source_icon_ku6;
						} else if (siteName.contains("CNTV")) {
							resId = R.drawable.cache_source_icon_cntv;
						}
					}
				}

				// siteName stays null when the source has no site info, which leaves the label
				// empty.
				sourceSite.setText(siteName);
				sourceIcon.setImageDrawable(getResources().getDrawable(resId));
				sourceIcon.setVisibility(VISIBLE);

				// The grid works on a copy of the chosen source's URLs, so the reversal below does
				// not change the record's list.
				list.addAll(item.getPlayUrls());

				// The page container appears only for more than one entry; a single entry is
				// handled by the one-item panel later on.
				if (list.size() > 1) {
					pageContainer.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// With no supported source, the card shows the empty-source tip and hides the icon and
			// dividers.
			sourceSite.setText(null);
			pageTabs.setEnabled(false);
			pageTabsTips.setText(getResources().getString(R.string.search_source_empty));
			sourceIcon.setVisibility(GONE);
			sourceDivider.setVisibility(GONE);
			sourceDividerLine.setVisibility(GONE);
		}

		if (TextUtils.isEmpty(info.updateTip)) {
			updateTips.setVisibility(View.GONE);
		} else {
			// The update label is built as HTML: the fixed prefix in grey and the record's tip in
			// red.
			String fmtString = "<font color='#999999'>" + getResources().getString(R.string.search_source_update) + "</font><font color='#FF6666'>" + info.updateTip + "</font>";
			updateTips.setText(Html.fromHtml(fmtString));
			updateTips.setVisibility(View.VISIBLE);
		}

		// Reset on every bind so a previous record's layout choice does not carry over.
		multiPart = false;

		boolean hasOrder = false;

		if (list.size() > 0) {

			// Multi-part layout is chosen when the first entry has a name and there are several
			// entries, or when its order text is longer than four characters.
			String serialName = list.get(0).getName();
			String serialOrder = list.get(0).getOrder();

			if (!TextUtils.isEmpty(serialName) && list.size() > 1) {
				multiPart = true;
			} else if (!TextUtils.isEmpty(serialOrder) && serialOrder.length() > 4) {
				multiPart = true;
			}

			// The same long-order test marks the list as already ordered; source type "3" also
			// counts as ordered.
			if (!TextUtils.isEmpty(serialOrder) && serialOrder.length() > 4) {
				hasOrder = true;
			}

			if (info.sourceType.equals("3")) {
				hasOrder = true;
			}
		}

		// 正序排列

		if ((info.sourceType.equals("1") ||
				info.sourceType.equals("电视剧") ||
				info.sourceType.equals("动漫") ||
				activity instanceof SearchActivity) && list.size() > 0) {
			// Lists from the listed source types, or any list shown in SearchActivity, are
			// reversed unless already ordered. doAction later reads positions from this reversed
			// order.
			if (!hasOrder) {
				Collections.reverse(list);
			}
		}

		pageAdapter.setData(list, info.downOrders);

		// Passes the expand state, layout mode and read-only flag to the adapter before the data
		// is set again.
		pageAdapter.setShowAll(info.showAll, multiPart, readOnly);
		pageAdapter.setData(list, info.downOrders);

		// Multi-part entries get one full-width column; plain episode numbers use five columns.
		// The grid height is then sized to the row count.
		if (multiPart) {
			gridView.setNumColumns(1);
			setGridViewHeight(1);
		} else {
			gridView.setNumColumns(5);
			setGridViewHeight(5);
		}

		if (info.showAll) {
			closeIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_common_more_arrow_close));
			closeText.setText(getResources().getString(R.string.search_video_close));

		} else {
			closeIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_common_more_arrow_open));
			closeText.setText(getResources().getString(R.string.search_video_open));
		}

		// The expand/collapse control appears only when the list is longer than the adapter's
		// collapsed size.
		if (list.size() > VideoSearchPageAdapter.COLLAPSED_COUNT) {
			closeUp.setVisibility(View.VISIBLE);
		} else {
			closeUp.setVisibility(View.GONE);
		}

		// All action panels are reset first so each bind starts from the same layout.
		switchGroup.setVisibility(View.GONE);
		onlyOnePanel.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		dividerPanel.setVisibility(View.GONE);

		// No entries leaves the empty grid showing; one entry uses the standalone play/download
		// buttons; more entries use the play/download switch.
		if (pageAdapter.getCount() == 0) {

		} else if (pageAdapter.getCount() == 1) {
			onlyOnePanel.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		} else {
			switchGroup.setVisibility(View.VISIBLE);
			dividerPanel.setVisibility(View.VISIBLE);
			// If the first entry cannot be played, the switch is forced onto download mode.
			String url = pageAdapter.getItem(0).getUrl();

			if (!PlayUrlChecker.canPlay(url)) {
				albumInfo.tabDown = true;
			}

			// false only redraws the switch from the current tabDown value without flipping it.
			setTabStatus(false);
		}
		//电影不支持多集播放
		if ("电影".equals(info.channel) && pageAdapter.getCount() > 1) {
			// Movies with several entries get the same single-item panel layout, with the grid and
			// expand control hidden.
			switchGroup.setVisibility(View.GONE);
			dividerPanel.setVisibility(View.VISIBLE);
			dividerRight.setVisibility(View.VISIBLE);
			onlyOnePanel.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
			closeUp.setVisibility(View.GONE);
			pageContainer.setVisibility(View.GONE);
		}

		// like container
		if (TextUtils.isEmpty(info.albumId)) {
			// INVISIBLE keeps the vote buttons' space in the layout, while the collect icon is
			// removed from it.
			supportBody.setVisibility(INVISIBLE);
			unsupportBody.setVisibility(INVISIBLE);
			collectIcon.setVisibility(View.GONE);
		} else if (!readOnly) {
			// In read-only mode with an album id, the visibility is left as it was.
			supportBody.setVisibility(VISIBLE);
			unsupportBody.setVisibility(VISIBLE);
			collectIcon.setVisibility(VISIBLE);
		}


		// These strings may be adjusted below by the user's own vote and, in read-only mode, by
		// abbreviation.
		String likeStr = String.valueOf(info.like);  //喜欢数
		String dislikeStr = String.valueOf(info.disLike);  //不喜欢数

		// likeFlag -1 means no vote, 1 means liked and 0 means disliked. The user's own vote is
		// added to the displayed count, for example 41 shows as 42. Both icons start unselected.
		supportIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_common_like));
		unsupportIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_common_dislike));
		if (info.likeFlag != -1) {
			if (info.likeFlag == 1) {
				likeStr = String.valueOf(info.like + 1);
				supportIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_player_tab_like_selected));
			} else if (info.likeFlag == 0) {
				dislikeStr = String.valueOf(info.disLike + 1);
				unsupportIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_player_tab_dislike_selected));
			}
		}

		/*******************************展示喜欢与不喜欢标题********************************/
		if (!readOnly) {
			// In editable mode the labels show no counts, so the computed strings go unused.
			likeText.setText(getResources().getString(R.string.like));
			dislikeText.setText(getResources().getString(R.string.dislike));
		} else {
			// Only Chinese-language locales abbreviate large counts.
			Locale locale = Locale.getDefault();
			if (locale.getLanguage().contains("zh")) {
				// Counts above 100000 are shown as whole ten-thousands, for example 234567 becomes
				// 23 with the ten-thousand suffix. This replaces the vote-adjusted value.
				if (info.like > 100000) {
					likeStr = info.like / 10000 + "万";
				}
				if (info.disLike > 100000) {
					dislikeStr = info.disLike / 10000 + "万";
				}
			}
			likeText.setText(getResources().getString(R.string.like) + "(" + likeStr + ")");
			dislikeText.setText(getResources().getString(R.string.dislike) + "(" + dislikeStr + ")");
		}
	}

	/**
	 * Keeps each source that has at least one non-empty URL accepted by SupportChecker, then sorts
	 * the kept sources with SupportSiteComparator. It returns an empty list when there is no
	 * record or no play addresses, and builds a new list on every call.
	 */
	private List<SokuPlayAddressEntity> getSupportSite() {
		List<SokuPlayAddressEntity> addresses = new ArrayList<SokuPlayAddressEntity>();
		if (albumInfo == null || albumInfo.playAddress == null || albumInfo.playAddress.size() <= 0) {
			return addresses;
		}

		//去除不支持的视频源
		for (SokuPlayAddressEntity item : albumInfo.playAddress) {
			// The inner loop stops at the first supported URL, so each source is added at most
			// once and weighted by that URL.
			if (item.getPlayUrls() != null && item.getPlayUrls().size() > 0) {
				for (SokuPlayUrlEntity entity : item.getPlayUrls()) {
					if (!TextUtils.isEmpty(entity.getUrl()) && SupportChecker.getInstance(getContext()).isSupported(entity.getUrl().trim())) {
						// The weight is stored on the source object itself, where it can be read
						// during the sort that follows.
						item.weight = DeviceInfo.getWeight(entity.getUrl().trim());
						addresses.add(item);
						break;
					}
				}
			}
		}
		Collections.sort(addresses, new SupportSiteComparator(this));
		return addresses;
	}

	/**
	 * Uses the first URL that has text to look up a site name, and returns "Unknown" when there
	 * are no URLs or all of them are empty.
	 */
	private static String getSourceSiteName(SokuPlayAddressEntity item) {
		if (item.getPlayUrls() != null && item.getPlayUrls().size() > 0) {
			for (SokuPlayUrlEntity entity : item.getPlayUrls()) {
				if (!TextUtils.isEmpty(entity.getUrl())) {
					return DeviceInfo.getSiteName(entity.getUrl());
				}
			}
		}
		return "Unknown";
	}

	/**
	 * Sets the grid's height explicitly to rows times (page height plus margin). For example, 12
	 * adapter items in 5 columns give ceil(12/5) = 3 rows. An empty adapter gives height 0.
	 */
	private void setGridViewHeight(int columns) {
		int totalHeight = 0;
		if (pageAdapter.getCount() > 0) {
			int rows = (int) Math.ceil((double) pageAdapter.getCount() / columns);
			totalHeight += rows * getResources().getDimensionPixelSize(R.dimen.video_page_height);
			totalHeight += rows * getResources().getDimensionPixelSize(R.dimen.video_page_margin);
		}

		// The cast assumes the grid's direct parent is a RelativeLayout.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
		params.height = totalHeight;
		gridView.setLayoutParams(params);
	}

	/**
	 * A grid tap does exactly one action: download when the switch is on download mode, otherwise
	 * play.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		boolean isPlay = !albumInfo.tabDown;
		doAction(albumInfo.tabDown, isPlay, position);
	}

	/**
	 * Dispatches each wired child. Most branches either update state on albumInfo and redraw, or
	 * hand off to doAction, a dialog or a background task.
	 */
	@Override
	public void onClick(View v) {
		if (v == pageTabs) {
			// The dialog lists the same filtered, sorted sources as setInfo, so its indices line
			// up with sourceSiteIndex.
			DmListSelectSourceDialog dialog =  new DmListSelectSourceDialog(activity);
			dialog.setDialogTitle(getResources().getString(R.string.search_video_select_source_title));
			dialog.setSelectedIndex(albumInfo.sourceSiteIndex);

			List<SokuPlayAddressEntity> addresses = getSupportSite();

			for (SokuPlayAddressEntity item : addresses) {
				String siteName = getSourceSiteName(item);

				int resId = R.drawable.cache_icon;

				// Same first-match substring chain as the header, but with the dialog's own icon
				// set. Sources whose name is "Unknown" keep the generic icon.
				if (!TextUtils.isEmpty(siteName)) {
					if (siteName.toLowerCase().contains("pptv")) {
						resId = R.drawable.cache_icon_pptv;
					} else if (siteName.contains("优酷")) {
						resId = R.drawable.cache_icon_youku;
					} else if (siteName.contains("土豆")) {
						resId = R.drawable.cache_icon_tudou;
					} else if (siteName.contains("新浪")) {
						resId = R.drawable.cache_icon_sina;
					} else if (siteName.contains("搜狐") || siteName.contains("搜狐视频")) {
						resId = R.drawable.cache_icon_sohu;
					} else if (siteName.contains("腾讯") || siteName.contains("腾讯视频")) {
						resId = R.drawable.cache_icon_tencent;
					} else if (siteName.contains("爱奇艺")) {
						resId = R.drawable.cache_icon_iqiyi;
					} else if (siteName.contains("华数TV")) {
						resId = R.drawable.cache_icon_huashu;
					} else if (siteName.contains("PPS")) {
						resId = R.drawable.cache_icon_pps;
					} else if (siteName.contains("风行")) {
						resId = R.drawable.cache_icon_fengxing;
					} else if (siteName.contains("乐视")) {
						resId = R.drawable.cache_icon_letv;
					} else if (siteName.contains("迅雷看看")) {
						resId = R.drawable.cache_icon_xunlei;
					} else if (siteName.contains("芒果TV")) {
						resId = R.drawable.ic_imogo;
					} else if (siteName.contains("电影网")) {
						resId = R.drawable.cache_icon_m1905;
					} else if (siteName.contains("56")) {
						resId = R.drawable.cache_icon_56;
					} else if (siteName.contains("ku6")) {
						resId = R.drawable.cache_icon_ku6;
					} else if (siteName.contains("CNTV")) {
						resId = R.drawable.cache_icon_cntv;
					}
				}

				dialog.addSource(siteName, resId);
			}

			dialog.setOnSourceSelectedListener(new SourceSelectListener(this));
			dialog.show();

			// Records an analytics event each time the source dialog is opened.
			MobclickAgent.onEvent(getContext(), "switchSource");
		} else if (v == closeUp) {
			// Toggles the full or collapsed list and rebinds with -1, which keeps the stored
			// position and the current source choice.
			albumInfo.showAll = !albumInfo.showAll;
			setInfo(albumInfo, activity, -1, readOnly);
		} else if (v == playButton) {
			// Plays the first entry only if it passes the playability check, which shows its own
			// toast on failure; download has no such check.
			if (isPlayable())
			doAction(false, true, 0);
		} else if (v == downButton) {
			doAction(true, false, 0);
		} else if (v == radioDown) {
			// Switching to download mode is always allowed.
			if (!albumInfo.tabDown) {
				setTabStatus(true);
			}
		} else if (v == radioPlay) {
			// Switching back to play mode requires the first entry to be playable.
			if (albumInfo.tabDown) {
				if (isPlayable())
					setTabStatus(true);
			}
		} else if (v == collectIcon) {
			// Collecting needs an album id; otherwise a warning toast is shown.
			if(albumInfo.albumId != null) {
				CollectTask collectTask = new CollectTask(this);
				collectTask.execute();
			} else {
				Toast.makeText(activity, activity.getResources().getString(R.string.collect_item_warning),
						Toast.LENGTH_SHORT).show();
			}
		} else if ( v == desc ) {
			// Toggles between three lines and unlimited lines, and stores the state in the record
			// so a rebind restores it.
			if (albumInfo.mExpanded) {
				albumInfo.mExpanded = false;
				desc.setMaxLines(3);
				moreIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_button_brief_more));
			} else {
				desc.setMaxLines(Integer.MAX_VALUE);
				albumInfo.mExpanded = true;
				moreIcon.setImageDrawable(getResources().getDrawable(R.drawable.cache_button_brief_up));
			}
		} else if (v.getId() == R.id.support_body) {    //喜欢按钮
			submitLikeVote(1);
		} else if (v.getId() == R.id.unsupport_body) {    //不喜欢按钮
			submitLikeVote(0);
		}
	}

	/**
	 * True when the adapter has an entry and its first URL passes PlayUrlChecker; otherwise it
	 * shows a toast and returns false.
	 */
	private boolean isPlayable() {
		boolean result = false;

		if (pageAdapter.getCount() > 0 && PlayUrlChecker.canPlay(pageAdapter.getItem(0).getUrl())) {
			result = true;
		} else {
			Toast.makeText(getContext(), R.string.not_support_play, Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	/**
	 * Passing true flips tabDown first. Either way the switch's dividers, text colours,
	 * backgrounds and icons are redrawn to match the resulting mode.
	 */
	private void setTabStatus(boolean reverse) {
		if (reverse) {
			albumInfo.tabDown = !albumInfo.tabDown;
		}

		dividerLeft.setVisibility(View.GONE);
		dividerRight.setVisibility(View.GONE);

		if (albumInfo.tabDown) {
			dividerRight.setVisibility(View.VISIBLE);

			playText.setTextColor(Color.parseColor("#4c000000"));
			downText.setTextColor(Color.parseColor("#ffffff"));

			radioPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.cache_button_left_normal));
			radioDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.cache_button_rignt_pressed));

			playIcon.setImageResource(R.drawable.cache_button_play_normal);
			downIcon.setImageResource(R.drawable.cache_button_download_pressed);
		} else {
			dividerLeft.setVisibility(View.VISIBLE);

			downText.setTextColor(Color.parseColor("#4c000000"));
			playText.setTextColor(Color.parseColor("#ffffff"));

			radioPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.cache_button_left_pressed));
			radioDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.cache_button_right_normal));

			playIcon.setImageResource(R.drawable.cache_button_play_pressed);
			downIcon.setImageResource(R.drawable.cache_button_download_normal);
		}
	}

	/**
	 * Sends a download and/or play request for the entry at position, using the adapter's current
	 * order.
	 */
	public void doAction(boolean download, boolean play, int position) {
		// Out-of-range positions are ignored silently.
		if (callback != null && position < pageAdapter.getCount()) {
			String url = pageAdapter.getItem(position).getUrl();

			// An empty URL gets a toast instead, with an added hint to pick another site when more
			// than one supported source exists.
			if (TextUtils.isEmpty(url)) {
				String hint = "";

				if (getSupportSite().size() > 1)
					hint = getResources().getString(R.string.video_toast_select_site);

				String message = download ? getResources().getString(R.string.video_can_not_down) : getResources().getString(R.string.video_can_not_play);
				Toast.makeText(getContext(), message + hint, Toast.LENGTH_LONG).show();
			} else {
				if (download) {
					// The payment notice is only informational; the request still goes ahead.
					if (albumInfo.needMoney) {
						Toast.makeText(getContext(), R.string.video_need_money_down, Toast.LENGTH_LONG).show();
					}
					SokuPlayUrlEntity item = pageAdapter.getItem(position);
					String name = pageAdapter.getItem(position).getName();

					if (TextUtils.isEmpty(name)) {
						name = albumInfo.getName();
					}
					String serial;
					// The label is the entry name, or the album name when the entry has none,
					// followed by the order text if present.
					serial = !TextUtils.isEmpty(item.getOrder()) ? name + " " + item.getOrder() : name;
					// The episode number counts from the end of the list, for example 10 entries
					// at position 2 give 8, which matches the order before the reversal in
					// setInfo.
					callback.onCrackUrl(url, serial, albumInfo.albumId, albumInfo.picUrl, albumInfo.getName(), pageAdapter.getData().size() - position, albumInfo.sourceType);
				}

				if (play) {
					if (albumInfo.needMoney) {
						Toast.makeText(getContext(), R.string.video_need_money_play, Toast.LENGTH_LONG).show();
					}
					// Builds parallel lists of labels and URLs for every entry, so index i of each
					// refers to the same episode.
					List<String> urls = new ArrayList<String>();
					List<String> names = new ArrayList<String>();
					for (SokuPlayUrlEntity entity : pageAdapter.getData()) {
						String name = entity.getName();
						String order = entity.getOrder();

						// Multi-part entries are labelled with their order followed by their name.
						if (!TextUtils.isEmpty(name) && multiPart) {
							order = order + " " + name;
						}

						names.add(order);
						urls.add(entity.getUrl());
					}
					// Passes the whole playlist, the tapped index and the episode number counted
					// from the end.
					callback.onSelectUrlPlay(urls, names, albumInfo, position, pageAdapter.getData().size() - position);
				}
			}
		}
	}

	/**
	 * Votes without an album id are dropped silently; otherwise a background task submits the
	 * vote, with 1 for like and 0 for dislike.
	 */
	private void submitLikeVote(final int likeValue) {
		if (albumInfo == null || TextUtils.isEmpty(albumInfo.albumId)) {
			return;
		}
		LikeTask likeTask = new LikeTask(this, likeValue);
		likeTask.execute();
	}
}
