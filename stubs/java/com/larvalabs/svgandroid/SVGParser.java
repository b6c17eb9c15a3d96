// Replacement for the svgandroid library's SVGParser (outside code with no served jar): it hands
// on to androidsvg. A resource that is not a readable SVG gives null.
package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.util.Log;

import com.caverock.androidsvg.SVGParseException;

public class SVGParser {

	public static SVG getSVGFromResource(Resources resources, int resId) {
		try {
			return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId));
		} catch (SVGParseException e) {
			Log.e("SVGParser", "can't parse SVG " + resId + ": " + e.getMessage());
			return null;
		}
	}
}
