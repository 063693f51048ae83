package com.norvivia;

/**
 * What a host sees of an ad view: start a download, play a fetched fullscreen ad, and hear about
 * the outcome through a listener.
 */
public interface AdView {
	/**
	 * Events are delivered on the thread that loaded NorviViaAdView.
	 */
	public interface NorviViaAdListener {
		/**
		 * downloadError0: the ad service could not be reached; 1: no ad for the space; 2: nothing
		 * to show (no cached ad, a second fullscreen play, a display failure); 3: the service's
		 * answer could not be read; 4: the cached ad vanished before display; 5: the ad file could
		 * not be downloaded; 8: the ad file does not fit the cache.
		 */
		public enum NorviViaEventCode {
			HasRes, noHasRes, startDownloadAd, adDownloadFinish, adTypeError,
			downloadError0, downloadError1, downloadError2, downloadError3, downloadError4,
			downloadError5, downloadError8
		}

		void onEvent(AdView adView, NorviViaEventCode eventCode);
	}

	void downloadAd();

	void playFullscreenAd();

	void setNorviViaAdListener(NorviViaAdListener listener);

	void setTestMode(boolean testMode);

	void setUpdateTime(long interval);

	void setAppId(String appId);

	void setCacheSize(int m);
}
