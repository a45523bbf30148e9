package ca.torvotix.email;

import com.c.a.model.HttpResponse;

import java.util.concurrent.Future;

/**
 * An AttachmentLoader whose loading is named getImage.
 */
public interface AsyncImageSource<T> extends AttachmentLoader<T> {
	Future<HttpResponse> getImage(int position);

	@Override
	default Future<HttpResponse> loadAttachment(int position) {
		return getImage(position);
	}
}
