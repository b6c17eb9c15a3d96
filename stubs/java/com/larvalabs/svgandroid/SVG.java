// Replacement for the svgandroid library's SVG (outside code with no served jar): it hands on to
// androidsvg, which parses and renders the document.
package com.larvalabs.svgandroid;

import android.graphics.drawable.PictureDrawable;

public class SVG {
	private final com.caverock.androidsvg.SVG document;

	SVG(com.caverock.androidsvg.SVG document) {
		this.document = document;
	}

	public PictureDrawable createPictureDrawable() {
		return new PictureDrawable(document.renderToPicture());
	}
}
