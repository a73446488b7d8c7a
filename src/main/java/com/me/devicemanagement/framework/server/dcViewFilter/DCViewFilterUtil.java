/*
 * Stores saved view filters in one JSON file and serves editor data for building them. A lazily
 * built singleton loads the file on first use, or starts empty with lastFilterId 0. It edits the
 * store in memory and rewrites the whole file after each change. Every method that touches the
 * store is synchronized, which keeps ID allocation and writes in order.
 */
package com.me.devicemanagement.framework.server.dcViewFilter;

import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DCViewFilterUtil {

    private static DCViewFilterUtil instance;

    /**
     * This is read when the instance is built, so mdm.viewFilterFile must be set before the first
     * getInstance call.
     */
    private final Path filterFile = Paths.get(System.getProperty("mdm.viewFilterFile", "viewFilters.json"));
    private final JSONObject editorData = new JSONObject(new JSONTokener(DCViewFilterUtil.class.getResourceAsStream("/viewFilterData.json")));
    private final ResourceBundle labels = ResourceBundle.getBundle("viewFilterLabels");
    /**
     * Null until filters() first runs; it holds lastFilterId and the filters keyed by decimal ID.
     */
    private JSONObject store;

    public static synchronized DCViewFilterUtil getInstance() {
        if (instance == null) {
            instance = new DCViewFilterUtil();
        }
        return instance;
    }

    /**
     * Returns the live inner object, so callers edit it in place and then call writeFilters; read
     * errors become UncheckedIOException.
     */
    private JSONObject filters() {
        if (store == null) {
            try {
                store = Files.exists(filterFile) ? new JSONObject(Files.readString(filterFile))
                        : new JSONObject().put("lastFilterId", 0L).put("filters", new JSONObject());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return store.getJSONObject("filters");
    }

    private void writeFilters() throws IOException {
        Files.write(filterFile, store.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * False for null IDs, for an unknown filter, or for one stored under another login.
     */
    public synchronized boolean isFilterAccessible(Long filterId, Long loginId) {
        JSONObject filter = filterId == null ? null : filters().optJSONObject(filterId.toString());
        return filter != null && loginId != null && filter.getLong("loginId") == loginId;
    }

    /**
     * A null filterId takes the next ID (lastFilterId 4 gives 5) and fixes the view, page and
     * owner. An existing ID changes only the name, criteria and savedBy, and an unknown one throws
     * JSONException.
     */
    public synchronized void saveDCViewFilter(DCViewFilter filter, Long filterId, String filterName, Long pageId, Long viewId, Long loginId, String loginName, boolean isDefaultFilter) throws IOException {
        JSONObject filters = filters();
        if (filterId == null) {
            filterId = store.getLong("lastFilterId") + 1;
            store.put("lastFilterId", filterId);
            filters.put(filterId.toString(), new JSONObject().put("viewId", viewId).put("pageId", pageId).put("loginId", loginId));
        }
        filters.getJSONObject(filterId.toString()).put("filterName", filterName).put("criteria", filter.dcViewFilterMapper()).put("savedBy", loginName);
        writeFilters();
    }

    /**
     * No owner check is made here; an unknown ID throws JSONException.
     */
    public synchronized void renameDCViewFilter(Long filterId, String filterName, String loginName) throws IOException {
        filters().getJSONObject(filterId.toString()).put("filterName", filterName).put("savedBy", loginName);
        writeFilters();
    }

    /**
     * With deleteFilter false the entry stays listed, and its criteria later read as an empty
     * list.
     */
    public synchronized void deleteDCViewFilterCriteriaDetails(Long filterId, boolean deleteFilter, String loginName) throws IOException {
        if (deleteFilter) {
            filters().remove(filterId.toString());
        } else {
            filters().getJSONObject(filterId.toString()).remove("criteria");
        }
        writeFilters();
    }

    public synchronized DCViewFilter getCriteriaJSONForFilter(Long filterId) {
        JSONObject criteria = filters().getJSONObject(filterId.toString()).optJSONObject("criteria", new JSONObject().put("criteria", new JSONArray()));
        return DCViewFilter.dcViewFilterMapper(criteria.toString());
    }

    /**
     * The TreeMap sorts results by numeric ID. A null argument throws NullPointerException on
     * unboxing once a stored filter reaches that comparison.
     */
    public synchronized Map<Long, String> getSavedViewFilterList(Long viewId, Long pageId, Long loginId) {
        Map<Long, String> savedFilters = new TreeMap<>();
        JSONObject filters = filters();
        for (String filterId : filters.keySet()) {
            JSONObject filter = filters.getJSONObject(filterId);
            if (filter.getLong("viewId") == viewId && filter.getLong("pageId") == pageId && filter.getLong("loginId") == loginId) {
                savedFilters.put(Long.valueOf(filterId), filter.getString("filterName"));
            }
        }
        return savedFilters;
    }

    /**
     * This signature takes pageId before viewId, while getSavedViewFilterList takes viewId first.
     * With {5: Phones} saved, checking Phones with filterId 5 gives FALSE, and with a null
     * filterId gives TRUE.
     */
    public synchronized Boolean filterNameValidationCheck(String filterName, Long pageId, Long viewId, Long loginId, Long filterId) {
        for (Map.Entry<Long, String> savedFilter : getSavedViewFilterList(viewId, pageId, loginId).entrySet()) {
            if (savedFilter.getValue().equals(filterName) && !savedFilter.getKey().equals(filterId)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Unknown views give an empty array; the string round trip returns a copy and leaves
     * editorData unchanged.
     */
    public JSONArray buildColumnListJson(String viewId) {
        JSONArray columns = editorData.getJSONObject("viewColumns").optJSONArray(viewId);
        return columns == null ? new JSONArray() : new JSONArray(columns.toString());
    }

    public JSONObject ViewFilterComparatorJSON() {
        return new JSONObject(editorData.getJSONObject("comparators").toString());
    }

    /**
     * A comparator listed under several data types is stored once; a missing label throws
     * MissingResourceException.
     */
    public JSONObject ViewFilterComparatorJSONi18N() {
        JSONObject comparatorLabels = new JSONObject();
        JSONObject comparators = editorData.getJSONObject("comparators");
        for (String dataType : comparators.keySet()) {
            for (Object comparator : comparators.getJSONArray(dataType)) {
                comparatorLabels.put((String) comparator, labels.getString((String) comparator));
            }
        }
        return comparatorLabels;
    }

    public JSONObject viewFilterCompValueJSON() {
        return new JSONObject(editorData.getJSONObject("columnValues").toString());
    }

    public JSONObject viewFilterCompValueI18NJSON() {
        JSONObject valueLabels = new JSONObject();
        JSONObject columnValues = editorData.getJSONObject("columnValues");
        for (String columnId : columnValues.keySet()) {
            JSONObject columnLabels = new JSONObject();
            for (Object value : columnValues.getJSONArray(columnId)) {
                // Value 1 of column 2 is looked up under the label key 2.1.
                columnLabels.put((String) value, labels.getString(columnId + "." + value));
            }
            valueLabels.put(columnId, columnLabels);
        }
        return valueLabels;
    }
}
