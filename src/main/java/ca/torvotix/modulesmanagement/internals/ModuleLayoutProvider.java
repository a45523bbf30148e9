/*
 * Maps a layout name to the provider that builds that layout's sections, and keeps the last built
 * result so edit mode can be pushed into it. getLayout calls provide() again on every call and
 * stores the returned pair of sections and Boolean receivers. setEditMode then sends the flag to
 * each receiver in that stored pair. An unknown name returns an empty list and keeps the previous
 * selection, so setEditMode needs an earlier getLayout with a known name.
 */
package ca.torvotix.modulesmanagement.internals;

import android.content.Context;
import android.support.v4.util.Pair;

import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.helpers.ModuleListBuilder;
import ca.torvotix.common.interfaces.Provider;
import ca.torvotix.common.interfaces.Receiver;
import ca.torvotix.modulesmanagement.internals.layouts.DefaultSectionsProvider;
import ca.torvotix.modulesmanagement.internals.layouts.FeedSectionsProvider;
import ca.torvotix.modulesmanagement.internals.layouts.GroupedSectionsProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleLayoutProvider {
  private Pair<List<ListSection>, List<Receiver<Boolean>>> currentSelection;
  private ModuleListBuilder settings;
  /**
   * The grid and list names get separate instances of the same provider class.
   */
  Map<String, Provider<Pair<List<ListSection>, List<Receiver<Boolean>>>>> providers;

  public ModuleLayoutProvider(ModuleListBuilder builder, final Context context) {
    this.settings = builder;
    // The anonymous subclass initializer reads the settings field, so settings must be assigned on
    // the line above first.
    providers = new HashMap<String, Provider<Pair<List<ListSection>, List<Receiver<Boolean>>>>>() {
      {
        put("GridLayout", new DefaultSectionsProvider(settings, context));
        put("ListLayout", new DefaultSectionsProvider(settings, context));
        put("SidebarLayout", new GroupedSectionsProvider(settings));
        put("FeedLayout", new FeedSectionsProvider(settings, context));
      }
    };
  }

  public List<ListSection> getLayout(String layoutValue) {
    List<ListSection> list;
    Provider<Pair<List<ListSection>, List<Receiver<Boolean>>>> provider = providers.get(layoutValue);
    if (provider != null) {
      // Sections are rebuilt on every call rather than cached, and the new pair replaces the one
      // that setEditMode uses.
      currentSelection = provider.provide();
      list = currentSelection.first;
    } else
      list = Collections.emptyList();
    return list;
  }

  void setEditMode(boolean value) {
    // Only rows from the most recent successful getLayout are affected; rows built earlier keep
    // their flag.
    for (Receiver<Boolean> receiver : currentSelection.second) {
      receiver.receive(value);
    }
  }
}
