/*
 * Supplies a list of config nodes looked up by a string id.
 */
package ca.torvotix.naitmobileprod.ui.contracts;

import com.c.a.model.ConfigNode;

import java.util.ArrayList;

public interface EntryProvider {

  ArrayList<ConfigNode> getEntries(String id);

}
