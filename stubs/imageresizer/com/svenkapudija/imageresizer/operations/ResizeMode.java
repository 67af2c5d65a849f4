/*
 * Stand-in for the image-resizer library's ResizeMode, which no package registry serves. It holds
 * only the mode that this project calls.
 */
package com.svenkapudija.imageresizer.operations;

public enum ResizeMode {
	/** Scales to exactly the given width and height, whatever the source's aspect ratio. */
	FIT_EXACT
}
