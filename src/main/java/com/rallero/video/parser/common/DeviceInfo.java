package com.rallero.video.parser.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rallero.video.download.DownloadUtils;

import org.apache.http.client.HttpClient;

/**
 * Device and app values for reports, network state, and the site list of the sites tab.
 */
public final class DeviceInfo {

	/** The sites, in the order the sites tab lists them; the first is the most preferred source. */
	public static final SiteInfo[] SITES = {
		new SiteInfo(1, "优酷", "youku", "youku.com", "http://www.youku.com/"),
		new SiteInfo(2, "爱奇艺", "qiyi", "iqiyi.com", "http://m.iqiyi.com/"),
		new SiteInfo(3, "腾讯视频", "qq", "v.qq.com", "http://m.v.qq.com/"),
		new SiteInfo(4, "乐视", "letv", "le.com", "http://m.le.com/"),
		new SiteInfo(5, "土豆", "tudou", "tudou.com", "http://www.tudou.com/"),
		new SiteInfo(6, "搜狐视频", "sohu", "sohu.com", "http://m.tv.sohu.com/"),
		new SiteInfo(7, "芒果TV", "hunan", "mgtv.com", "http://m.mgtv.com/"),
		new SiteInfo(8, "PPTV", "pptv", "pptv.com", "http://m.pptv.com/"),
		new SiteInfo(9, "风行", "fengxing", "funshion.com", "http://m.funshion.com/index"),
		new SiteInfo(10, "PPS", "pps", "pps.tv", "http://m.pps.tv/"),
		new SiteInfo(11, "迅雷看看", "xunlei", "kankan.com", "http://m.kankan.com/"),
		new SiteInfo(12, "华数TV", "wasu", "wasu.cn", "http://www.wasu.cn/wap/"),
		new SiteInfo(13, "56网", "56", "56.com", "http://m.56.com/"),
		new SiteInfo(14, "酷6", "ku6", "ku6.com", "http://m.ku6.com/"),
		new SiteInfo(15, "激动网", "joy", "joy.cn", "http://v.joy.cn/"),
	};

	private static final String UNKNOWN = "Unknown";

	/** The site with this id, or null. */
	public static SiteInfo getSite(int id) {
		for (SiteInfo site : SITES) {
			if (site.id == id) {
				return site;
			}
		}
		return null;
	}

	/** The site whose host the url is on, or null. */
	public static SiteInfo findSite(String url) {
		String host = url == null ? null : Uri.parse(url.trim()).getHost();
		if (host != null) {
			for (SiteInfo site : SITES) {
				if (host.equals(site.host) || host.endsWith("." + site.host)) {
					return site;
				}
			}
		}
		return null;
	}

	/** The name of the url's site, or "Unknown". */
	public static String getSiteName(String url) {
		SiteInfo site = findSite(url);
		return site == null ? UNKNOWN : site.name;
	}

	/** Higher for sites earlier in the list; 0 for a url on no listed site. */
	public static int getWeight(String url) {
		SiteInfo site = findSite(url);
		return site == null ? 0 : SITES.length - site.id + 1;
	}

	/** The tag of the url's site for reports, or "Unknown". */
	public static String getSource(String url) {
		SiteInfo site = findSite(url);
		return site == null ? UNKNOWN : site.tag;
	}

	public static String getSourceType(String url) {
		return getSource(url);
	}

	public static String getImei(Context context) {
		try {
			String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			// No phone service or no permission to read it.
			return "";
		}
	}

	public static String getDeviceId(Context context) {
		return getImei(context);
	}

	public static String getMac(Context context) {
		try {
			String mac = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	/** The channel from the manifest meta-data UMENG_CHANNEL, or "default". */
	public static String getChannel(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Object channel = info.metaData == null ? null : info.metaData.get("UMENG_CHANNEL");
			if (channel != null) {
				return channel.toString();
			}
		} catch (Exception e) {
		}
		return "default";
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getModel(Context context) {
		return Build.MODEL;
	}

	public static String getDeviceModel(Context context) {
		return getModel(context);
	}

	/** The device part of a download report. */
	public static String getExtra(Context context) {
		return getModel(context);
	}

	public static boolean isNetworkAvailable(Context context) {
		return DownloadUtils.getActiveNetworkType(context) != null;
	}

	public static boolean isMobileNetwork(Context context) {
		Integer type = DownloadUtils.getActiveNetworkType(context);
		return type != null && type == ConnectivityManager.TYPE_MOBILE;
	}

	/** The app's shared HTTP client (30-second timeouts). */
	public static HttpClient newHttpClient() {
		return DownloadUtils.getHttpClient();
	}
}
