/*
 * Turns attachment data into things the app can show. It maps MIME types to viewer activities and
 * icon drawables, and decodes Base64 attachment bodies into temp files exposed as file or content
 * URIs. It also collects the attachment list from one pending HTTP request: a caller hands the
 * request's Future to setFuture, then getAttachments blocks on it, parses the 'items' JSON array
 * and forgets the Future. The Future is shared static state; resolveAttachments is synchronized,
 * setFuture is not.
 */
package ca.torvotix.email.cache;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import ca.torvotix.email.ui.media.EmailAudioPlayerActivity;
import ca.torvotix.email.ui.media.EmailHtmlViewerActivity;
import ca.torvotix.email.ui.media.EmailMediaPlayerActivity;
import ca.torvotix.email.ui.media.EmailPhotoViewerActivity;
import ca.torvotix.email.ui.media.EmailTextViewerActivity;
import ca.torvotix.email.ui.media.EmailZipViewerActivity;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

import ca.torvotix.email.model.Attachment;

import com.c.a.model.HttpResponse;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentCache
{
  /**
   * The latest attachment-list request; null when none is pending or once it has been consumed.
   */
  private static Future<HttpResponse> attachmentFuture;

  public static int getIconId(Attachment a)
  {
    return getIconIdForMimeType(getMimeType(a));
  }

  /**
   * Picks the viewer by substring, checked in order, so 'application/zip' opens the zip viewer and
   * 'text/html' the HTML viewer. A type with no match, such as 'application/pdf', yields null and
   * no extras are set. type must be non-null.
   */
  public static Intent createViewerIntent(Context context, Attachment attachment, String path, String type)
  {
    Intent intent = null;
    if (type.contains("image"))
    {
      intent = new Intent(context, EmailPhotoViewerActivity.class);
    }
    else if (type.contains("audio"))
    {
      intent = new Intent(context, EmailAudioPlayerActivity.class);
    }
    else if (type.contains("video"))
    {
      intent = new Intent(context, EmailMediaPlayerActivity.class);
    }
    else if (type.contains("zip"))
    {
      intent = new Intent(context, EmailZipViewerActivity.class);
    }
    else if (type.contains("plain"))
    {
      intent = new Intent(context, EmailTextViewerActivity.class);
    }
    else if (type.contains("html"))
    {
      intent = new Intent(context, EmailHtmlViewerActivity.class);
    }

    if (intent != null)
    {
      intent.putExtra("url", path);
      intent.putExtra("name", attachment.getName());
      intent.putExtra("mimetype", type);
    }
    return intent;
  }

  /**
   * Writes to the app's private cache dir, so the file: URI suits in-app viewers; returns null
   * when the attachment has no data or writing fails.
   */
  public static Uri getFileUri(String inKey, Attachment inAttachment)
  {
    File outFile = writeTempFile(inKey, Main.getInstance().getCacheDir(), inAttachment);
    if (outFile == null)
      return null;
    return Uri.fromFile(outFile);
  }

  private static File writeTempFile(String inKey, File inDir, Attachment inAttachment)
  {
    File outFile = null;
    String body = inAttachment.getData();
    if (body != null)
    {
      try
      {
        // createTempFile puts random digits after the key and adds the default '.tmp' suffix; the
        // key must be at least three characters long or the call throws.
        outFile = File.createTempFile(inKey, null, inDir);
        FileOutputStream fos = new FileOutputStream(outFile);
        try
        {
          byte[] decodedBytes = Base64.decode(body, Base64.DEFAULT);
          fos.write(decodedBytes);
        }
        finally
        {
          fos.close();
        }
      }
      catch(Exception e)
      {
        ThrowableExtension.printStackTrace(e);
        // Removes a partly written file, so a failed decode or write leaves nothing behind and the
        // method returns null.
        if (outFile != null)
        {
          outFile.delete();
          outFile = null;
        }
      }
    }
    return outFile;
  }

  public static List<Attachment> getAttachments()
  {
    List<Attachment> result = resolveAttachments();
    return result;
  }

  /**
   * Cancels a still-running earlier request, interrupting it, before replacing it, so only the
   * newest request feeds getAttachments.
   */
  public static void setFuture(Future<HttpResponse> future)
  {
    if (attachmentFuture != null && !attachmentFuture.isDone())
      attachmentFuture.cancel(true);
    attachmentFuture = future;
  }

  /**
   * The accepted set differs from createViewerIntent: 'zip' gets a viewer intent there but returns
   * false here.
   */
  public static boolean isViewable(String type)
  {
    if (type == null)
      return false;

    if (type.contains("audio"))
    {
      return true;
    }
    else if (type.contains("image"))
    {
      return true;
    }
    else if (type.contains("video"))
    {
      return true;
    }
    else if (type.contains("plain"))
    {
      return true;
    }
    else if (type.contains("html"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Matching is case-insensitive and the first hit wins, so 'application/vnd.ms-excel' stops at
   * the excel check. A null or unmatched type, e.g. 'text/plain', falls through to
   * ic_attachment_generic.
   */
  public static int getIconIdForMimeType(String type)
  {
    int out = 0;
    if (type != null)
    {
      String mt = type.toLowerCase();
      if (mt.contains("pdf"))
      {
        out = R.drawable.ic_attachment_pdf;
      }
      else if (mt.contains("excel") || mt.contains("sheet"))
      {
        out = R.drawable.ic_attachment_excel;
      }
      else if (mt.contains("word"))
      {
        out = R.drawable.ic_attachment_word;
      }
      else if (mt.contains("calendar") || mt.contains("ical"))
      {
        out = R.drawable.ic_attachment_calendar;
      }
      else if (mt.contains("ppt") || mt.contains("presentation"))
      {
        out = R.drawable.ic_attachment_pp;
      }
      else if (mt.contains("image"))
      {
        out = R.drawable.ic_attachment_image;
      }
      else if (mt.contains("audio"))
      {
        out = R.drawable.ic_attachment_sound;
      }
      else if (mt.contains("video"))
      {
        out = R.drawable.ic_attachment_video;
      }
      else if (mt.contains("zip") || mt.contains("rar"))
      {
        out = R.drawable.ic_attachment_zip;
      }
      else
      {
        Log.i("CampusMobile", "EmailAttachmentsUtils, IconId not found for MimeType " + type);
      }
    }
    if (out == 0)
    {
      out = R.drawable.ic_attachment_generic;
    }
    return out;
  }

  /**
   * Writes to the external cache so other apps can read the file. From API 24 a file: URI handed
   * outside the app is refused, so a FileProvider content URI with authority
   * '<package>.fileprovider' is used instead; that provider must be declared in the manifest.
   */
  public static Uri getSharedUri(String key, Attachment inAttachment)
  {
    Uri uri;
    File outFile = writeTempFile(key, Main.getInstance().getExternalCacheDir(), inAttachment);
    if (outFile == null)
      return null;
    if (Build.VERSION.SDK_INT >= 24)
    {
      String authority = Main.getInstance().getPackageName() + ".fileprovider";
      uri = FileProvider.getUriForFile(Main.getInstance(), authority, outFile);
    }
    else
    {
       uri = Uri.fromFile(outFile);
    }
    return uri;
  }

  /**
   * Trusts the declared content type only when the platform knows it and it isn't octet-stream;
   * otherwise the type comes from the name's extension. E.g. a null type with name
   * 'notes/report.PDF' keeps 'report.PDF', lowercases 'PDF' to 'pdf' and gives 'application/pdf'.
   * Anything unresolved becomes 'text/plain'.
   */
  public static String getMimeType(Attachment inAttachment)
  {
    MimeTypeMap mm = MimeTypeMap.getSingleton();
    String type = inAttachment.getContentType();

    if (type == null
        || type.contains("octet-stream")
        || !mm.hasMimeType(type))
    {
      String fileName = inAttachment.getName();
      File tempFile;

      if (!StringUtils.isEmpty(fileName))
      {
        // Only the last path segment of the attachment name is used.
        tempFile = new File(Main.getInstance().getCacheDir(), new File(fileName).getName());
        tempFile.deleteOnExit();

        // derive the type from the file name's extension
        String ext = MimeTypeMap.getFileExtensionFromUrl(tempFile.toString());

        if (ext != null)
        {
          type = mm.getMimeTypeFromExtension(ext.toLowerCase());
          if (type == null)
            Log.i("CampusMobile", "EmailAttachmentsUtils, MimeType not found for file " + fileName);
        }
        else
        {
          type = null;
        }
        tempFile.delete();
      }
      else
      {
        type = null;
      }
    }

    if (type == null)
      type = "text/plain";

    return type;
  }

  /**
   * Blocks until the request finishes. Returns null when nothing is pending, on a non-200 status
   * (after toasting the server's error), on any exception, or when 'items' is missing or empty.
   * Array entries that aren't objects are skipped.
   */
  private static synchronized List<Attachment> resolveAttachments()
  {
    Future<HttpResponse> pending = attachmentFuture;
    if (pending == null)
      return null;

    List<Attachment> attachments = null;

    try
    {
      HttpResponse response = pending.get();
      if (response.getStatusCode() == 200)
      {
        JSONObject json = new JSONObject(response.getBody().toString());
        JSONArray array = json.optJSONArray("items");
        if (array != null)
        {
          int length = array.length();
          if (length > 0)
          {
            JSONObject o;
            attachments = new ArrayList<>(length);
            for (int i = 0; i < length; i++)
            {
              o = array.optJSONObject(i);
              if (o != null)
                attachments.add(new Attachment(o));
            }
          }
        }
      }
      else
      {
        String msg = ResponseUtils.getErrorMessage(response);
        ResponseUtils.showToast(msg);
        Log.w("CampusMobile", "EmailAttachmentsUtils handleFutureResponse, web service error, code:" + response.getStatusCode() + ", msg:" + msg);
      }
    }
    catch(Exception e)
    {
      ThrowableExtension.printStackTrace(e);
    }
    finally
    {
      // Clears the Future only if setFuture hasn't swapped in a newer one meanwhile, so a later
      // request isn't dropped; a second call without a new setFuture returns null.
      if (attachmentFuture == pending)
        attachmentFuture = null;
    }
    return attachments;
  }
}
