/*
 * Runs the web app in an embedded Jetty server and drives the filter endpoint over HTTP as admin
 * or guest. The server starts once per class, with the filter file set to a fresh temporary path.
 * All tests therefore share one store, and each keeps its filters apart by using its own pageId.
 * Refused or failed actions are expected to answer with an empty body.
 */
package com.me.mdm.webclient.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MDMViewFilterActionTest {

    /**
     * Two rows with numeric columnIDs and a criteriaIndex on the first; Pixel,iPad is a single
     * search value. The criteria test expects columnIDs back as strings and no criteriaIndex.
     */
    private static final String CRITERIA = "{\"criteria\":[{\"columnID\":1,\"comparator\":\"like\",\"searchValue\":[\"Pixel,iPad\"],\"criteriaIndex\":0},"
            + "{\"columnID\":3,\"comparator\":\"between\",\"searchValue\":[\"2026-01-01\",\"2026-06-30\"]}]}";
    private static Server server;
    private static String baseUrl;

    @BeforeClass
    public static void startServer() throws Exception {
        File filterFile = File.createTempFile("viewFilters", ".json");
        // Deleting the file leaves a unique path with nothing at it, so the store starts empty
        // with lastFilterId 0; deleteOnExit later removes the file the app writes there.
        filterFile.delete();
        filterFile.deleteOnExit();
        // Set before any request reaches the app, since DCViewFilterUtil reads this property only
        // when its single instance is built.
        System.setProperty("mdm.viewFilterFile", filterFile.getPath());
        // Port 0 lets the system choose a free port, which is read back once the server has
        // started.
        server = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.getSecurityHandler().setLoginService(new HashLoginService("MDM", "stubs/realm.properties"));
        server.setHandler(context);
        server.start();
        baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/mdmViewFilter.do?method=";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Sends a GET with BASIC auth, using the user name as the password. For an error status
     * getInputStream throws IOException, so such a status fails the test instead of returning an
     * empty string.
     */
    private static String call(String user, String query) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + query).openConnection();
        String credentials = user + ":" + user;
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The viewId is always 1001 and the name is sent unencoded; the tests create a filter by
     * leaving out editFilterId.
     */
    private static String save(String user, int pageId, String filterName, String criteria, String editFilterId) throws Exception {
        return call(user, "saveAndApplyFilter&viewId=1001&pageId=" + pageId + "&filterName=" + filterName
                + "&criteriaJSON=" + URLEncoder.encode(criteria, "UTF-8") + (editFilterId == null ? "" : "&editFilterId=" + editFilterId));
    }

    /**
     * The reply maps the user's filter IDs to names, so the new ID is the key holding filterName;
     * get throws NoSuchElementException if that name is absent.
     */
    private static String newFilterId(String user, int pageId, String filterName) throws Exception {
        JSONObject savedFilters = new JSONObject(save(user, pageId, filterName, CRITERIA, null));
        return savedFilters.keySet().stream().filter(filterId -> savedFilters.getString(filterId).equals(filterName)).findFirst().get();
    }

    /**
     * similar ignores key order, and the actual body becomes the failure message.
     */
    private static void assertJson(String expected, String actual) {
        assertTrue(actual, new JSONObject(expected).similar(new JSONObject(actual)));
    }

    @Test
    public void saveAndApplyFilterSavesAndEditsTheUsersFilter() throws Exception {
        String filterId = newFilterId("admin", 1, "Phones");
        String secondId = newFilterId("admin", 1, "Laptops");
        // The edit keeps the first ID under its new name, and the second filter stays listed.
        assertJson("{\"" + filterId + "\":\"Tablets\",\"" + secondId + "\":\"Laptops\"}", save("admin", 1, "Tablets", CRITERIA, filterId));
    }

    @Test
    public void renameFilterRenamesIt() throws Exception {
        String filterId = newFilterId("admin", 2, "Phones");
        assertJson("{\"" + filterId + "\":\"Tablets\"}", call("admin", "renameFilter&viewId=1001&pageId=2&filterName=Tablets&editFilterId=" + filterId));
    }

    @Test
    public void deleteFilterRemovesIt() throws Exception {
        String filterId = newFilterId("admin", 3, "Phones");
        // Page 3 has no filters left, and the removed ID loads nothing.
        assertEquals("{}", call("admin", "deleteFilter&viewId=1001&pageId=3&filterId=" + filterId));
        assertEquals("", call("admin", "getCriteriaJSONForFilter&filterId=" + filterId));
    }

    @Test
    public void getCriteriaJSONForFilterGivesTheCriteriaBackAsEntered() throws Exception {
        String filterId = newFilterId("admin", 4, "Phones");
        assertJson("{\"criteria\":[{\"columnID\":\"1\",\"comparator\":\"like\",\"searchValue\":[\"Pixel,iPad\"]},"
                + "{\"columnID\":\"3\",\"comparator\":\"between\",\"searchValue\":[\"2026-01-01\",\"2026-06-30\"]}]}",
                call("admin", "getCriteriaJSONForFilter&filterId=" + filterId));
        // Called in the test JVM, this relies on the app sharing the same DCViewFilterUtil
        // instance; clearing only the criteria makes the next load return an empty list.
        DCViewFilterUtil.getInstance().deleteDCViewFilterCriteriaDetails(Long.valueOf(filterId), false, "admin");
        assertJson("{\"criteria\":[]}", call("admin", "getCriteriaJSONForFilter&filterId=" + filterId));
    }

    @Test
    public void isFilterNameExistsCheckLooksAtTheUsersFiltersOnThatPage() throws Exception {
        newFilterId("admin", 5, "Phones");
        assertEquals("true", call("admin", "isFilterNameExistsCheck&viewId=1001&pageId=5&filterName=Phones"));
        // Names are checked only among the caller's own filters, so guest finds none.
        assertEquals("false", call("guest", "isFilterNameExistsCheck&viewId=1001&pageId=5&filterName=Phones"));
        assertEquals("true", call("admin", "isFilterNameExistsCheck&viewId=1001&filterName=Other"));
    }

    private static JSONArray editorData(String user, String viewId, int pageId) throws Exception {
        // reportId carries the view ID, and the editor data comes back under ViewFilterParams.
        return new JSONObject(call(user, "multipleViewFilterActionMethod&reportId=" + viewId + "&pageId=" + pageId)).getJSONArray("ViewFilterParams");
    }

    private static String savedFilters(String user, int pageId) throws Exception {
        return editorData(user, "1001", pageId).getJSONObject(0).getJSONObject("SavedFilterList").toString();
    }

    @Test
    public void multipleViewFilterActionMethodGivesTheEditorData() throws Exception {
        String filterId = newFilterId("admin", 7, "Phones");
        JSONArray params = editorData("admin", "1001", 7);
        // Entries sit at fixed positions: 0 holds saved filters, 1 columns, 3 comparator labels
        // and 5 value labels.
        assertJson("{\"SavedFilterList\":{\"" + filterId + "\":\"Phones\"}}", params.get(0).toString());
        assertEquals("Device Name", params.getJSONObject(1).getJSONArray("criteriaCols").getJSONObject(0).getString("columnName"));
        assertEquals("is not", params.getJSONObject(3).getJSONObject("viewFilterComparatorI18NJSON").getString("not equal"));
        assertJson("{\"viewFilterCompValueI18NJSON\":{\"2\":{\"1\":\"iOS\",\"2\":\"Android\",\"3\":\"Windows\"}}}", params.get(5).toString());
        // The unknown view 9 gives no columns, matching the empty-array fallback in
        // buildColumnListJson.
        assertEquals("[]", editorData("admin", "9", 7).getJSONObject(1).getJSONArray("criteriaCols").toString());
    }

    @Test
    public void onlyTheOwnerMayChangeOrLoadAFilter() throws Exception {
        String filterId = newFilterId("admin", 8, "Phones");
        assertEquals("", save("guest", 8, "Mine", CRITERIA, filterId));
        assertEquals("", call("guest", "renameFilter&viewId=1001&pageId=8&filterName=Mine&editFilterId=" + filterId));
        assertEquals("", call("guest", "deleteFilter&viewId=1001&pageId=8&filterId=" + filterId));
        assertEquals("", call("guest", "getCriteriaJSONForFilter&filterId=" + filterId));
        // A filter ID that does not exist is refused in the same way as someone else's.
        assertEquals("", call("admin", "renameFilter&viewId=1001&pageId=8&filterName=Mine&editFilterId=999"));
        assertEquals("{}", savedFilters("guest", 8));
        assertJson("{\"" + filterId + "\":\"Phones\"}", savedFilters("admin", 8));
    }

    @Test
    public void demoModeChangesNothing() throws Exception {
        String filterId = newFilterId("admin", 9, "Phones");
        // System properties are shared by the whole JVM and are read on each isDemoMode call, so
        // the running server sees this at once; the finally block restores normal mode for later
        // tests.
        System.setProperty("mdm.demoMode", "true");
        try {
            assertEquals("", save("admin", 9, "Tablets", CRITERIA, null));
            assertEquals("", call("admin", "renameFilter&viewId=1001&pageId=9&filterName=Tablets&editFilterId=" + filterId));
            assertEquals("", call("admin", "deleteFilter&viewId=1001&pageId=9&filterId=" + filterId));
        } finally {
            System.clearProperty("mdm.demoMode");
        }
        assertJson("{\"" + filterId + "\":\"Phones\"}", savedFilters("admin", 9));
    }

    @Test
    public void unreadableCriteriaSavesNothing() throws Exception {
        // The first row lacks comparator and searchValue, and the second input is not JSON; the
        // name check confirms that neither was saved.
        assertEquals("", save("admin", 10, "Broken", "{\"criteria\":[{\"columnID\":1}]}", null));
        assertEquals("", save("admin", 10, "Broken", "not json", null));
        assertEquals("false", call("admin", "isFilterNameExistsCheck&viewId=1001&pageId=10&filterName=Broken"));
    }
}
