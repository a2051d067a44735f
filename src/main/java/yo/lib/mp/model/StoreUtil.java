/*
 * Chooses store-specific page URLs and app constants from the build's store in
 * LocationIdResolver.store and from the edition. Each URL getter tests stores in a fixed order,
 * and the first match wins. The edition matters only for stores that have separate free and
 * unlimited pages. The public ids and keys are exposed for use outside these methods.
 */
package yo.lib.mp.model;

import j9.BuildInfo;
import j9.Edition;
import app.core.LocationIdResolver;
import app.core.Store;

public final class StoreUtil {
	private static final String PLAY_STORE_FREE_URL = "https://play.google.com/store/apps/details?id=yo.app.free";
	private static final String SHARE_DOWNLOAD_FREE_URL = "https://download.example/free";
	private static final String AMAZON_FREE_URL = "http://www.amazon.com/gp/mas/dl/android?p=yo.app.free";
	private static final String AMAZON_UNLIMITED_URL = "http://www.amazon.com/gp/mas/dl/android?p=yo.app";
	private static final String AMAZON_FREE_URL_SHORT = "http://goo.gl/2M6zJI";
	private static final String SAMSUNG_FREE_URL = "samsungapps://ProductDetail/yo.app.free";
	private static final String SAMSUNG_UNLIMITED_URL = "samsungapps://ProductDetail/yo.app";
	public static final String HUAWEI_FREE_URL = "https://appgallery.huawei.com/#/app/C100106395";
	public static final String RUSTORE_FREE_URL = "https://apps.rustore.ru/app/yo.app.free";
	public static final String RUSTORE_TV_FREE_URL = "https://apps.rustore.ru/app/yo.app.tv.free";
	public static final String SBER_FREE_URL = "https://developers.sber.ru/link/OzgQjpG";
	public static final String RUMARKET_FREE_URL = "https://ruplay.market/apps/stil_zhizni/yo.app.free";
	public static final String NASHSTORE_FREE_URL = "https://store.nashstore.ru/store/6279ed964891a55fa037790e";
	public static final String PLAY_STORE_UNLIMITED_URL_WITH_UTM = "https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free";
	public static final String FREE_APP_ID = "yo.app.free";
	public static final String FREE_TV_APP_ID = "yo.app.tv.free";

	public static final String IOS_FREE_APP_ID = "YOUR_IOS_FREE_APP_ID";
	public static final String HUAWEI_FREE_APP_ID = "YOUR_HUAWEI_FREE_APP_ID";
	public static final String RUSTORE_TEST_INAPP_ID = "test_inapp_36";
	// for test
	public static final String RUSTORE_TEST_DAY_SUB_ID = "test_day_2";

	public static final String RU_STORE_CONSOLE_APP_ID = "YOUR_RUSTORE_CONSOLE_APP_ID";

	public static final String APPBAZAR_APP_ID = "YOUR_APPBAZAR_APP_ID";
	public static final String APPBAZAR_TEST_DAY_SUB_ID = "test_day_16";

	public static final String MICROSOFT_APPCENTER_FREE_APP_SECRET = "YOUR_APPCENTER_FREE_APP_SECRET";
	public static final String MICROSOFT_APPCENTER_UNLIMITED_APP_SECRET = "YOUR_APPCENTER_UNLIMITED_APP_SECRET";
	public static final String NASHSTORE_FREE_APP_ID = "YOUR_NASHSTORE_FREE_APP_ID";

	public static final String MY_TRACKER_RUSTORE_SDK_KEY = "YOUR_MY_TRACKER_RUSTORE_SDK_KEY";
	public static final String MY_TRACKER_RUSTORE_TV_SDK_KEY = "YOUR_MY_TRACKER_RUSTORE_TV_SDK_KEY";

	public static final StoreUtil INSTANCE = new StoreUtil();

	/**
	 * Returns URL to product page to be open by user browser
	 */
	public static final String getProductPageUrl() {
		// The store tests run before the final LocationIdResolver.INSTANCE check. The default page
		// is returned only when none of them matches.
		if (LocationIdResolver.store == Store.SAMSUNG_APPS) {
			// This store has both pages: the UNLIMITED edition gets the unlimited page and any
			// other edition the free one.
			return LocationIdResolver.INSTANCE.getEdition() == Edition.UNLIMITED ? SAMSUNG_UNLIMITED_URL : SAMSUNG_FREE_URL;
		}
		if (LocationIdResolver.store == Store.AMAZON) {
			return LocationIdResolver.INSTANCE.getEdition() == Edition.UNLIMITED ? AMAZON_UNLIMITED_URL : AMAZON_FREE_URL;
		}
		// These stores return the free-edition page whatever the edition.
		if (LocationIdResolver.store == Store.HUAWEI) {
			return HUAWEI_FREE_URL;
		}
		if (LocationIdResolver.store == Store.RUSTORE) {
			return RUSTORE_FREE_URL;
		}
		if (LocationIdResolver.store == Store.RUSTORE_TV) {
			return RUSTORE_TV_FREE_URL;
		}
		if (LocationIdResolver.INSTANCE.isSberStore()) {
			return SBER_FREE_URL;
		}
		// Fallback when no store matched. For example, store PLAY_STORE with edition UNLIMITED
		// gives PLAY_STORE_UNLIMITED_URL_WITH_UTM, whose referrer parameter marks the link's
		// source.
		return LocationIdResolver.INSTANCE.getEdition() == Edition.UNLIMITED ? PLAY_STORE_UNLIMITED_URL_WITH_UTM : PLAY_STORE_FREE_URL;
	}

	/**
	 * Returns URL to the page to be used to rate product.
	 */
	public static final String getProductRatePageUrl() {
		// The rating page is the product page, so a change to getProductPageUrl changes both.
		return getProductPageUrl();
	}

	/**
	 * Returns short download URL of the free edition.
	 */
	public static final String getShortDownloadFreeUrl() {
		// Two stores get their own page. After that a custom host, when set, wins over the
		// defaults.
		if (LocationIdResolver.store == Store.HUAWEI) {
			return HUAWEI_FREE_URL;
		}
		if (LocationIdResolver.store == Store.NASHSTORE) {
			return NASHSTORE_FREE_URL;
		}
		if (LocationIdResolver.isCustomHost()) return "http://" + LocationIdResolver.getCustomHost();
		// Only the AMAZON store gets the short link; every other store gets
		// SHARE_DOWNLOAD_FREE_URL.
		return LocationIdResolver.store == Store.AMAZON ? AMAZON_FREE_URL_SHORT : SHARE_DOWNLOAD_FREE_URL;
	}

	/**
	 * Returns URL to product page of the unlimited edition to be open by user browser
	 */
	public static final String getUnlimitedStorePageUrl() {
		// The edition is ignored. Every store without a case here, including those that get
		// free-only pages in getProductPageUrl, falls to the unlimited store URL.
		if (LocationIdResolver.store == Store.SAMSUNG_APPS) {
			return SAMSUNG_UNLIMITED_URL;
		}
		return LocationIdResolver.store == Store.AMAZON ? AMAZON_UNLIMITED_URL : PLAY_STORE_UNLIMITED_URL_WITH_UTM;
	}

	public static final String getMicrosoftAppcenterAppSecret() {
		// Chooses by LocationIdResolver.isFree(), not by the getEdition() comparison the URL
		// getters use.
		return LocationIdResolver.isFree() ? MICROSOFT_APPCENTER_FREE_APP_SECRET : MICROSOFT_APPCENTER_UNLIMITED_APP_SECRET;
	}

	private StoreUtil() {
	}
}
