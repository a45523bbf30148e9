package ca.torvotix.common;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.c.a.model.EnrollmentList;
import com.campus.app.util.HashtableList;
import com.platform.core.json.JsonReader;
import com.platform.core.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lays out a class record as the rows of a list item or a detail page, following a layout read
 * from a raw JSON resource (res/raw/NAME.json, found by id or by name):
 *   {"rows": [ [cell], [cell, cell], ... ]}   each row one or two cells, shown in this order;
 *   cell = {"kind": 1 (the row's title) or 0 (a grid cell), "label": "Status",
 *           "fields": ["subject", "catalogNo"] (record fields joined by "separator", default " "),
 *           "list": "meetings" (optional: the fields are read from each item of this list member)}
 * Layouts are kept once read, by resource name.
 */
public class ClassDataHelper {

    /** One cell of a layout row. */
    public static class Entry {
        public int kind;
        public String label;
        public String[] fields = new String[0];
        public String list;
        public String separator = " ";
        /** How a detail page shows the value: "note" keeps its line breaks; "" otherwise. */
        public String format = "";
    }

    private static final Map<String, Map<Integer, ArrayList<Entry>>> layouts = new TreeMap<String, Map<Integer, ArrayList<Entry>>>();

    /** Reads the layout of a raw resource now, so the list can use it at once. */
    public static void preloadLayout(Context context, int rawId) {
        loadColumnMap(context, rawId);
    }

    public static void load(Context context, int rawId) {
        preloadLayout(context, rawId);
    }

    /** The rows of the layout in a raw resource, by row number; null when it can't be read. */
    public static Map<Integer, ArrayList<Entry>> loadColumnMap(Context context, int rawId) {
        String name = context.getResources().getResourceEntryName(rawId);
        synchronized (layouts) {
            if (!layouts.containsKey(name)) {
                layouts.put(name, read(context, rawId));
            }
            return layouts.get(name);
        }
    }

    /** Drops the kept layout of that name, so it is read again on next use. */
    public static void clearGroups(Context context, String name) {
        synchronized (layouts) {
            layouts.remove(name);
        }
    }

    public static void initGridLayout(Context context, String name) {
        clearGroups(context, name);
    }

    /** The rows of the layout res/raw/NAME; null when there is no such resource. */
    public static Map<Integer, ArrayList<Entry>> loadGroupMap(Context context, String name) {
        int rawId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        return (rawId == 0) ? null : loadColumnMap(context, rawId);
    }

    public static Map<Integer, ArrayList<Entry>> loadGridEntries(Context context, String name) {
        return loadGroupMap(context, name);
    }

    /**
     * The text of a cell for a record: its field values, and with withLabel the label before them
     * ("Status: Open"). Values of a list member are joined with ", " (with the label) or "||".
     * Empty when the record has none of the fields.
     */
    public static String buildLabel(Context context, EnrollmentList.Enrollment record, Entry entry, boolean withLabel) {
        String value;
        if (StringUtils.isEmpty(entry.list)) {
            value = join(record.getData(), entry);
        } else {
            StringBuilder items = new StringBuilder();
            Object[] list = record.getAttributeArray(entry.list);
            if (list != null) {
                for (Object item : list) {
                    if (!(item instanceof Hashtable)) {
                        continue;
                    }
                    String text = join((Hashtable) item, entry);
                    if (text.length() > 0) {
                        items.append(items.length() > 0 ? (withLabel ? ", " : "||") : "").append(text);
                    }
                }
            }
            value = items.toString();
        }
        if (value.length() == 0 || !withLabel || StringUtils.isEmpty(entry.label)) {
            return value;
        }
        return entry.label + ": " + value;
    }

    public static String formatEntry(Context context, EnrollmentList.Enrollment record, Entry entry, boolean withLabel) {
        return buildLabel(context, record, entry, withLabel);
    }

    /** Adds a row of two cells, one per grid column. */
    public static void addGridItem(Context context, GridLayout grid, int layoutId, EnrollmentList.Enrollment record,
                                   String text1, String text2, Entry entry1, Entry entry2) {
        addCell(context, grid, layoutId, text1, 1);
        addCell(context, grid, layoutId, text2, 1);
    }

    /** The same, with a column weight given for both cells: equal weights split the row evenly. */
    public static void addGridItem(Context context, GridLayout grid, int layoutId, EnrollmentList.Enrollment record,
                                   String text1, String text2, Entry entry1, Entry entry2, double weight) {
        addGridItem(context, grid, layoutId, record, text1, text2, entry1, entry2);
    }

    public static void addGridEntries(Context context, GridLayout grid, int layoutId, EnrollmentList.Enrollment record,
                                      String text1, String text2, Entry entry1, Entry entry2) {
        addGridItem(context, grid, layoutId, record, text1, text2, entry1, entry2);
    }

    /** Adds a row of one cell across both grid columns. */
    public static void addGridItem(Context context, GridLayout grid, int layoutId, EnrollmentList.Enrollment record,
                                   String text, Entry entry) {
        addCell(context, grid, layoutId, text, 2);
    }

    public static void addSingleGridItem(Context context, GridLayout grid, int layoutId, EnrollmentList.Enrollment record,
                                         String text, Entry entry) {
        addGridItem(context, grid, layoutId, record, text, entry);
    }

    public static void addGridEntry(Context context, GridLayout grid, int layoutId, EnrollmentList.Enrollment record,
                                    String text, Entry entry) {
        addGridItem(context, grid, layoutId, record, text, entry);
    }

    /** Adds a table row of two cells of equal width. */
    public static void addFieldRows(Context context, TableLayout table, int layoutId, EnrollmentList.Enrollment record,
                                    String text1, String text2, Entry entry1, Entry entry2) {
        TableRow row = new TableRow(context);
        row.addView(textCell(context, row, layoutId, text1), new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(textCell(context, row, layoutId, text2), new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
        table.addView(row);
    }

    /** Adds a table row of one cell across the table. */
    public static void addFieldRow(Context context, TableLayout table, int layoutId, EnrollmentList.Enrollment record,
                                   String text, Entry entry) {
        TableRow row = new TableRow(context);
        row.addView(textCell(context, row, layoutId, text), new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
        table.addView(row);
    }

    private static View textCell(Context context, ViewGroup parent, int layoutId, String text) {
        View cell = LayoutInflater.from(context).inflate(layoutId, parent, false);
        TextView textView = (cell instanceof TextView) ? (TextView) cell : (TextView) cell.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(text);
        }
        return cell;
    }

    private static void addCell(Context context, GridLayout grid, int layoutId, String text, int span) {
        View cell = LayoutInflater.from(context).inflate(layoutId, grid, false);
        TextView textView = (cell instanceof TextView) ? (TextView) cell : (TextView) cell.findViewById(android.R.id.text1);
        if (textView != null) {
            textView.setText(text);
        }
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                GridLayout.spec(GridLayout.UNDEFINED, span, 1f));
        params.width = 0;
        grid.addView(cell, params);
    }

    private static String join(Hashtable data, Entry entry) {
        StringBuilder out = new StringBuilder();
        for (String field : entry.fields) {
            Object value = data.get(field);
            if (value == null || value instanceof Hashtable || value instanceof List) {
                continue;
            }
            String text = String.valueOf(value).trim();
            if (text.length() > 0) {
                out.append(out.length() > 0 ? entry.separator : "").append(text);
            }
        }
        return out.toString();
    }

    private static Map<Integer, ArrayList<Entry>> read(Context context, int rawId) {
        Object parsed;
        try {
            InputStream in = context.getResources().openRawResource(rawId);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                parsed = new JsonReader().parse(bytes.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        if (!(parsed instanceof Hashtable) || !(((Hashtable) parsed).get("rows") instanceof HashtableList)) {
            return null;
        }
        Map<Integer, ArrayList<Entry>> rows = new TreeMap<Integer, ArrayList<Entry>>();
        HashtableList list = (HashtableList) ((Hashtable) parsed).get("rows");
        for (int i = 0; i < list.size(); i++) {
            ArrayList<Entry> cells = new ArrayList<Entry>();
            Object row = list.get(i);
            if (row instanceof HashtableList) {
                for (Object cell : (HashtableList) row) {
                    if (cell instanceof Hashtable) {
                        cells.add(toEntry((Hashtable) cell));
                    }
                }
            }
            rows.put(i, cells);
        }
        return rows;
    }

    private static Entry toEntry(Hashtable cell) {
        Entry entry = new Entry();
        Object kind = cell.get("kind");
        entry.kind = (kind == null) ? 0 : Integer.parseInt(String.valueOf(kind).trim());
        entry.label = (cell.get("label") == null) ? null : String.valueOf(cell.get("label"));
        entry.list = (cell.get("list") == null) ? null : String.valueOf(cell.get("list"));
        if (cell.get("separator") != null) {
            entry.separator = String.valueOf(cell.get("separator"));
        }
        if (cell.get("format") != null) {
            entry.format = String.valueOf(cell.get("format"));
        }
        Object fields = cell.get("fields");
        if (fields instanceof HashtableList) {
            HashtableList names = (HashtableList) fields;
            entry.fields = new String[names.size()];
            for (int i = 0; i < names.size(); i++) {
                entry.fields[i] = String.valueOf(names.get(i));
            }
        }
        return entry;
    }
}
