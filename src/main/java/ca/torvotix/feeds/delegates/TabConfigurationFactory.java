/*
 * Builds the public tab's configuration from string and drawable resources. The result is
 * TabConfiguration, an immutable Parcelable value that can travel in a Bundle and be rebuilt on
 * the other side. Both factory methods read the same label and icon and differ only in the active
 * flag they pass.
 */
package ca.torvotix.feeds.delegates;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ca.torvotix.naitmobileprod.R;

public final class TabConfigurationFactory {
    private final Context context;

    public TabConfigurationFactory(Context context) {
        this.context = context;
    }

    public final TabConfiguration createActiveTab() {
        TabConfiguration.Companion companion = TabConfiguration.Companion;
        String string = this.context.getString(R.string.cat_public);
        return new TabConfiguration(string, R.drawable.config_active, true);
    }

    public final TabConfiguration createInactiveTab() {
        TabConfiguration.Companion companion = TabConfiguration.Companion;
        String string = this.context.getString(R.string.cat_public);
        return new TabConfiguration(string, R.drawable.config_active, false);
    }

    public static final class TabConfiguration implements Parcelable {
        public static final Companion Companion = new Companion();
        /**
         * CREATOR is the hook Android uses to rebuild instances from a Parcel; newArray only
         * allocates an empty array of the requested size.
         */
        public static final Parcelable.Creator<TabConfiguration> CREATOR = new Parcelable.Creator<TabConfiguration>() {
            @Override
            public TabConfiguration createFromParcel(Parcel source) {
                return new TabConfiguration(source);
            }

            @Override
            public TabConfiguration[] newArray(int size) {
                return new TabConfiguration[size];
            }
        };
        private final boolean active;
        private final int iconRes;
        private final String name;

        public static final class Companion {
            private Companion() {
            }
        }

        /**
         * Reads in the order writeToParcel writes (name, icon, flag); changing the order in one
         * place without the other puts values into the wrong fields.
         */
        public TabConfiguration(Parcel parcel) {
            String readString = parcel.readString();
            this.name = readString;
            this.iconRes = parcel.readInt();
            boolean isActive = true;
            // The flag travels as an int, and only exactly 1 reads back as true, so 0 or any other
            // value gives false.
            if (1 != parcel.readInt()) {
                isActive = false;
            }
            this.active = isActive;
        }

        public TabConfiguration(String tabName, int iconRes, boolean active) {
            this.name = tabName;
            this.iconRes = iconRes;
            this.active = active;
        }

        public final String getName() {
            return this.name;
        }

        public final int getIconRes() {
            return this.iconRes;
        }

        public final boolean isActive() {
            return this.active;
        }

        @Override
        public int describeContents() {
            // 0 declares that the flattened form holds no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.name);
            parcel.writeInt(this.iconRes);
            // The boolean is written as 1 or 0 to match the int check in the Parcel constructor.
            parcel.writeInt(this.active ? 1 : 0);
        }
    }
}
