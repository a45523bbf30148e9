package ca.torvotix.common;

import android.content.Context;

import com.c.a.model.JsonDocument;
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

/**
 * The scope rules of the class search form, read from a raw JSON resource:
 *   {"rules": [{"field": "openOnly", "on": "check" | "select",
 *               "actions": [{"key": "day", "value": "disable"}, ...]}, ...],
 *    "validations": [{"anyOf": ["subject", "catalogNo"], "message": "..."}, ...]}
 * A "select" rule applies its actions whenever the field's selection changes. A "check" rule
 * applies them when the box (or radio button, by its text) is checked and the opposite
 * (enable/disable swapped) when it is unchecked. A validation passes when the search sends a
 * value for at least one of its fields.
 */
public class ScopeManager {

    private final Context context;
    private final int rawId;
    private final List<Hashtable> rules = new ArrayList<Hashtable>();
    private final List<Hashtable> validations = new ArrayList<Hashtable>();
    private String errorMessage;

    public ScopeManager(Context context, int rawId) {
        this.context = context;
        this.rawId = rawId;
    }

    /** Reads the rules; a missing or unreadable resource leaves none. */
    public void load() {
        rules.clear();
        validations.clear();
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
        } catch (IOException | RuntimeException e) {
            return;
        }
        if (parsed instanceof Hashtable) {
            addTables(rules, ((Hashtable) parsed).get("rules"));
            addTables(validations, ((Hashtable) parsed).get("validations"));
        }
    }

    public boolean hasRules() {
        return !rules.isEmpty() || !validations.isEmpty();
    }

    /** A checkable control of the form (its key, or a radio button's text) changed state. */
    public void onValueChanged(ScopeListener listener, String key, boolean checked) {
        for (Hashtable rule : rules) {
            if ("check".equals(rule.get("on")) && matches(rule, key)) {
                apply(listener, rule, !checked);
            }
        }
    }

    /** The selection of the field with this key changed. */
    public void onSelectionChanged(ScopeListener listener, String key) {
        for (Hashtable rule : rules) {
            if ("select".equals(rule.get("on")) && matches(rule, key)) {
                apply(listener, rule, false);
            }
        }
    }

    /**
     * Checks the search against the validations: searchParameters holds under "searchparameters"
     * the values the search sends; criteria holds every value of the form. On failure
     * getErrorMessage tells why.
     */
    public boolean validate(JsonDocument criteria, JsonDocument searchParameters) {
        errorMessage = null;
        Object sent = (searchParameters == null) ? null : searchParameters.get("searchparameters");
        Map values = (sent instanceof Map) ? (Map) sent : new Hashtable();
        for (Hashtable validation : validations) {
            Object anyOf = validation.get("anyOf");
            if (!(anyOf instanceof HashtableList)) {
                continue;
            }
            boolean found = false;
            for (Object key : (HashtableList) anyOf) {
                Object value = values.get(String.valueOf(key));
                if (value != null && !StringUtils.isEmpty(String.valueOf(value).trim())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                errorMessage = (String) validation.get("message");
                return false;
            }
        }
        return true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private static boolean matches(Hashtable rule, String key) {
        Object field = rule.get("field");
        return field != null && key != null && String.valueOf(field).trim().equalsIgnoreCase(key.trim());
    }

    private static void apply(ScopeListener listener, Hashtable rule, boolean reverse) {
        List<Hashtable> actions = new ArrayList<Hashtable>();
        addTables(actions, rule.get("actions"));
        for (Hashtable action : actions) {
            String key = (String) action.get("key");
            String value = (String) action.get("value");
            if (key == null || value == null) {
                continue;
            }
            if (reverse) {
                value = "enable".equalsIgnoreCase(value) ? "disable" : "enable";
            }
            listener.applyScopeAction(key, value);
        }
    }

    private static void addTables(List<Hashtable> out, Object list) {
        if (list instanceof HashtableList) {
            for (Object item : (HashtableList) list) {
                if (item instanceof Hashtable) {
                    out.add((Hashtable) item);
                }
            }
        }
    }
}
