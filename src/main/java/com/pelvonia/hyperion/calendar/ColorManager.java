/*
 * Hands out colors in rotation from two fixed sources: six named defaults and a static table of
 * int values. initialize must run first, because it fills the default list and creates the single
 * shared instance that defaultColorManager returns. Instance calls cycle through the defaults with
 * a per-instance position, while the table is walked by a static position that moves two entries
 * per call.
 */
package com.pelvonia.hyperion.calendar;

import com.pelvonia.hyperion.R;

import java.util.ArrayList;
import java.util.List;

public class ColorManager {
	private static ColorManager _manager;
	private int _index;
	private static List<NamedColor> _colors;

	/**
	 * Holds 42 entries; nextGoogleColor steps by two, so from an even start it only ever returns
	 * even-indexed entries.
	 */
	private static final int[] _googleColorRGBs = { -6084311,
			-5163425,
			-8767878,
			-11392605,
			-14069126,
			-14069085,
			-14972806,
			-14125746,
			-15894509,
			-11368448,
			-7829490,
			-5534976,
			-4297472,
			-5159922,
			-7972262,
			-9414800,
			-11641492,
			-10851962,
			-11898516,
			-9540031,
			-7508153,
			-8048380,
			-9890778,
			-10743464,
			-14477746,
			-15193001,
			-16380578,
			-15574510,
			-13671917,
			-13671671,
			-10523902,
			-7581685,
			-7581685,
			-9090794,
			-9751804,
			-10808773,
			-12447670,
			-15646905,
			-13421773,
			-15774920,
			-8035064,
			-9365994 };

	static public boolean isGoogleColor(int col) {
		for (int c : _googleColorRGBs) {
			if (col == c) {
				return true;
			}
		}
		return false;
	}

	public static class NamedColor {
		private int _color;
		private String _name;
		private int _localizedNameId;

		public static NamedColor colorWithName(String name,
				int localizedNameId, int color) {
			NamedColor n = new ColorManager.NamedColor(name, localizedNameId,
					color);
			return n;
		}

		public int localizedNameId() {
			return this._localizedNameId;
		}

		public NamedColor(String name, int localizedNameId, int color) {
			this._color = color;
			this._name = name;
			this._localizedNameId = localizedNameId;
		}

		public String name() {
			return _name;
		}

		public int color() {
			return _color;
		}
	}

	private static int _googleIndex;

	public static void initialize() {
		_colors = new ArrayList<NamedColor>();
		_colors.add(NamedColor.colorWithName("Blue", R.string.Blue, -16755248));
		_colors.add(NamedColor.colorWithName("Orange", R.string.Orange,
				-1214196));
		_colors.add(NamedColor.colorWithName("Pink", R.string.Pink, -5101907));
		_colors.add(NamedColor.colorWithName("Red", R.string.Red, -2287084));
		_colors.add(NamedColor.colorWithName("Green", R.string.Green, -14179069));
		_colors.add(NamedColor
				.colorWithName("Purple", R.string.Purple, -12113750));
		if (_manager == null) {
			_manager = new ColorManager();
		}
	}

	public static int[] googleColors() {
		return _googleColorRGBs;
	}

	/**
	 * Both positions are reduced modulo their list sizes, so reset(8) with six defaults starts
	 * nextColor at index 2; calling it before initialize fails because the default list is still
	 * null.
	 */
	public void reset(int index) {
		_index = index % defaultColors().size();
		_googleIndex = index % _googleColorRGBs.length;
	}

	/**
	 * Clears only the default-color position; the table position is left where it was.
	 */
	public void reset() {
		_index = 0;
	}

	private ColorManager() {
	}

	public int nextColor() {
		if (_index >= defaultColors().size()) {
			reset();
		}

		return _colors.get(_index++).color();
	}

	public static List<NamedColor> defaultColors() {
		return _colors;
	}

	/**
	 * The position advances before the read, so after reset(5) the first call returns entry 7.
	 */
	public static int nextGoogleColor() {
		_googleIndex += 2;
		return _googleColorRGBs[_googleIndex % _googleColorRGBs.length];
	}

	public static ColorManager defaultColorManager() {
		return _manager;
	}
}
