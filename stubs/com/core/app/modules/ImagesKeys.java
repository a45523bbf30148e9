// Stand-in for the vendor SDK's image gallery module keys (outside code, not served by any registry): the module's
// config key, root-view type and default title.
package com.core.app.modules;

public class ImagesKeys {

	public static final String moduleKey = "ImagesGalleryModule";
	public static final String type = "ImagesGalleryRootVC";
	public static final String defaultTitle = "Images";
}
