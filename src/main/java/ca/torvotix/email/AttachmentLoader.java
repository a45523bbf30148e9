package ca.torvotix.email;

import ca.torvotix.common.interfaces.Updatable;

import com.c.a.model.HttpResponse;

import java.util.concurrent.Future;

/**
 * Loads the n-th inline image attachment of a message for an image getter, and is told when the
 * loaded image has been put in place.
 */
public interface AttachmentLoader<T> extends Updatable<T> {
	Future<HttpResponse> loadAttachment(int position);
}
