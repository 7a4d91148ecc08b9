package com.ixdaren.taylorswiftsongs;

/**
 * The app's styleable attribute sets, for views that read their attributes by index.
 */
public final class Styleables {
	private Styleables() {
	}

	public static final class Attrs {
		private Attrs() {
		}

		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
