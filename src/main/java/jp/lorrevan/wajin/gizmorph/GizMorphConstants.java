/*
 * Directory suffixes that GizMorphProcess appends to its base directory for BMP work copies and
 * for JPEG results.
 */
package jp.lorrevan.wajin.gizmorph;

/**
 * definitons for GizMorph Process.
 *
 */
public interface GizMorphConstants {
	
	public final static String SHAKE_IMAGES_PATH = "/shake_images";
	public final static String RESHAKE_IMAGES_PATH = "/reshake_images";
	
	public final static String JPG_SHAKE_IMAGES_PATH = "/jpg_shake_images";
	public final static String JPG_RESHAKE_IMAGES_PATH = "/jpg_reshake_images";
}
