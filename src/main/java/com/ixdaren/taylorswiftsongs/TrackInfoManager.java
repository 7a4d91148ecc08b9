package com.ixdaren.taylorswiftsongs;

final class TrackInfoManager {
	interface MediaCallback {
		void onMediaResult(TrackInfo trackInfo);

		// lastBadHtml is the page text that could not be used.
		void onError(String lastBadHtml, int errorCode);
	}
}
