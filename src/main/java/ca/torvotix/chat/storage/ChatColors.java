/*
 * Reads colour overrides from an optional raw resource named chat into the shared
 * ChatManager.colorOverrides map and turns single entries into Android colour ints.
 * loadColorOverrides fills the map; each getter then looks up one fixed key, normalises its hex
 * text and parses it with Color.parseColor. A getter returns Integer.MAX_VALUE when its key is
 * absent or the text is neither 6 nor 8 characters long, so callers must check for that value.
 * Getters read the map at call time, so loadColorOverrides has to run first for file values to
 * take effect.
 */
package ca.torvotix.chat.storage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import ca.torvotix.chat.ChatManager;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Utility class that provide access to colour values set from the
 * chat.properties file.
 */
public class ChatColors {

    /**
     * Load the list of customized colors from the res/raw/chat.properties file
     * if it is present.
     */
    public static void loadColorOverrides(Context context) {
        InputStream in = null;
        try {
            Resources res = context.getResources();
            // getIdentifier returns 0 when no raw resource named chat exists, so a missing file is
            // skipped without error.
            int resId = res.getIdentifier("raw/" + "chat", null,
                context.getPackageName());
            if (resId > 0) {
                in = res.openRawResource(resId);
                Properties props = new Properties();
                // The whole file is parsed before any entry is copied, so a parse failure leaves
                // the map unchanged. Keys in the file overwrite existing entries, and keys not in
                // the file keep their current values.
                props.load(in);
                for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
                    String propName = (String)e.nextElement();
                    String propValue = props.getProperty(propName);
                    ChatManager.colorOverrides.put(propName, propValue);
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed file, is only logged, and the app continues with
            // whatever overrides the map already holds.
            ThrowableExtension.printStackTrace(e);
        } finally {
            // The stream is closed in finally so the resource is released whether loading
            // succeeded or threw.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        return;
    }

    /**
     * Background colour for outgoing bubbles. For example, "FF0000" becomes "#FF0000" and parses
     * to 0xFFFF0000; "80FF0000" drops its first two characters to give the same "#FF0000", so any
     * alpha given is discarded and the result is opaque.
     */
    public static int getOutgoingBubbleColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelOutgoingMessagesBubbleBackground");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                // Any other length, such as a 3-digit shorthand or a value that already carries a
                // leading #, falls back to the no-override value.
                return Integer.MAX_VALUE;
            }
            // Non-hex characters make Color.parseColor throw IllegalArgumentException, which is
            // not caught here.
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Text colour inside outgoing bubbles, converted the same way as the bubble background.
     */
    public static int getOutgoingBubbleTextColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelOutgoingMessagesBubbleText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Reads a different key from the bubble text getter, so the two colours can be set
     * independently; the conversion and the sentinel are the same.
     */
    public static int getOutgoingMsgTextColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelOutgoingMessagesMsgText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Converts the outgoing bubble-bottom-text entry; Integer.MAX_VALUE means the entry is unset
     * or has an unusable length.
     */
    public static int getOutgoingBubbleBottomTextColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelOutgoingMessagesBubbleBottomText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Reads the same key as getOutgoingBubbleBottomTextColor with identical logic, so both always
     * return the same value for the same map contents.
     */
    public static int getOutgoingBubbleBottomTextColorAlt(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelOutgoingMessagesBubbleBottomText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Incoming counterpart of getOutgoingBubbleColor; an 8-character value likewise loses its
     * first two characters.
     */
    public static int getIncomingBubbleColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelIncomingMessagesBubbleBackground");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Incoming bubble text colour, parsed the same way, with Integer.MAX_VALUE for a missing or
     * wrongly sized entry.
     */
    public static int getIncomingBubbleTextColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelIncomingMessagesBubbleText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Incoming message text colour, read from its own key and independent of the incoming bubble
     * text entry.
     */
    public static int getIncomingMsgTextColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelIncomingMessagesMsgText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Incoming bubble-bottom-text colour, normalised the same way as every getter here.
     */
    public static int getIncomingBubbleBottomTextColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelIncomingMessagesBubbleBottomText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Shares its key and logic with getIncomingBubbleBottomTextColor, so the two return equal
     * results.
     */
    public static int getIncomingBubbleBottomTextColorAlt(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelIncomingMessagesBubbleBottomText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Text colour for the login photo selection button; for example, "00FF00" would yield
     * 0xFF00FF00.
     */
    public static int getLoginSelectPhotoButtonTextColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("LoginSelectPhotoButtonText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Text colour for the login start-chatting button; unset or wrong-length values give
     * Integer.MAX_VALUE.
     */
    public static int getLoginStartChattingButtonTextColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("LoginStartChattingButtonText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Background for the start-chatting button; an entry such as "FF336699" is cut to "#336699"
     * before parsing.
     */
    public static int getLoginStartChattingButtonColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("LoginStartChattingButtonBackground");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Same key and logic as getLoginStartChattingButtonColor, so the results match for the same
     * map contents.
     */
    public static int getLoginStartChattingButtonColorAlt(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("LoginStartChattingButtonBackground");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Outgoing text colour under a key without the Bubble or Msg qualifier, separate from the
     * bubble text keys.
     */
    public static int getOutgoingTextColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelOutgoingMessagesText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }

    /**
     * Incoming counterpart of getOutgoingTextColor, read from its own key with the same
     * conversion.
     */
    public static int getIncomingTextColor(Context context) {
        String overrideColor = ChatManager.colorOverrides
            .get("ChannelIncomingMessagesText");
        if (overrideColor != null) {
            if (overrideColor.length() == 6) {
                overrideColor = "#" + overrideColor;
            } else if (overrideColor.length() == 8) {
                overrideColor = "#" + overrideColor.substring(2);
            } else {
                return Integer.MAX_VALUE;
            }
            return Color.parseColor(overrideColor);
        } else {
            return Integer.MAX_VALUE; // no override set
        }
    }
}
