/*
 * Struts dispatch actions that let the logged-in user save, rename, delete and read back saved
 * view filters, and fetch everything a filter editor needs in one reply. The three mutating
 * actions do nothing in demo mode, and each checks the filter against the login id before calling
 * the DCViewFilterUtil singleton. After a successful change they call getSavedFilterList, which
 * writes the refreshed filter list as JSON straight into the response. Every action method returns
 * null, so whatever was written to the response is the whole reply. Search values reach the client
 * as one comma-joined string and are split back into arrays on save, so the two conversions must
 * stay symmetric.
 */
package com.me.mdm.webclient.reports;

import com.adventnet.sym.server.mdm.util.JSONUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterAction;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class MDMViewFilterAction extends DCViewFilterAction {
    
    /**
     * The logger name comes from the parent class, so messages from this subclass appear under
     * DCViewFilterAction's logger.
     */
    private String className = DCViewFilterAction.class.getName();
    private Logger viewFilterLogger = Logger.getLogger(className);
    
    /**
     * Creates a filter, or overwrites the one named by editFilterId, and then answers with the
     * updated saved-filter list. pageId and viewId must be present and numeric, and criteriaJSON
     * must hold a "criteria" array.
     */
    public ActionForward saveAndApplyFilter(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
        viewFilterLogger.fine("Inside saveAndApplyFilter Action");
        if (!ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
            Long filterId = null;
            if(request.getParameter("editFilterId")!=null){
                 filterId = Long.parseLong(request.getParameter("editFilterId"));
            }
            String isEdit = request.getParameter("isEdit");
            // The access check runs when isEdit is "true" in any case or an editFilterId was sent.
            // A brand-new filter, with no id and isEdit not true, skips the check.
            if((StringUtils.equalsIgnoreCase(isEdit,"true") || filterId != null) && !DCViewFilterUtil.getInstance().isFilterAccessible(filterId, SYMClientUtil.getLoginId(request))){
                viewFilterLogger.log(Level.INFO, "Logged in user don't have access to filter, so edit failed");
            }else{
                String filterName = request.getParameter("filterName");
                Long pageId = Long.parseLong(request.getParameter("pageId"));
                Long viewId = Long.parseLong(request.getParameter("viewId"));
                Long loginId = SYMClientUtil.getLoginId(request);
                try {
                    JSONObject criteriaJSON = new JSONObject(request.getParameter("criteriaJSON"));
                    // Each criterion is normalised in place before the whole object is mapped to a
                    // DCViewFilter.
                    JSONArray criteria = (JSONArray) criteriaJSON.get("criteria");
                    for(int index=0; index < criteria.length();index++){
                        JSONObject criteriaDetails = (JSONObject) criteria.get(index);
                        // criteriaIndex is stripped from every criterion before saving.
                        criteriaDetails.remove("criteriaIndex");
                        // For every comparator except "between", the client sends its values as
                        // one comma-joined string in searchValue[0]. That string is split into one
                        // array element per value: ["a,b,c"] becomes ["a","b","c"]. Only the first
                        // element is read, and "between" criteria are kept as sent.
                        if(!"between".equalsIgnoreCase((String) criteriaDetails.get("comparator")))
                        {
                            JSONArray searchvalueArray = (JSONArray) criteriaDetails.get("searchValue");
                            String[] arrayStr = searchvalueArray.get(0).toString().split(",");
                            JSONArray newsearchValueArray = new JSONArray();
                            for (int searchIndex = 0; searchIndex < arrayStr.length; searchIndex++)
                            {
                                newsearchValueArray.put(searchIndex, arrayStr[searchIndex]);
                            }
                            criteriaDetails.put("searchValue",newsearchValueArray);
                        }
                        // The same, now modified, object is stored back at its own index, so the
                        // array order is unchanged.
                        criteria.put(index, criteriaDetails);
                    }
                    criteriaJSON.put("criteria",criteria);
                    DCViewFilter viewFilter = DCViewFilter.dcViewFilterMapper(criteriaJSON.toString());
                    String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                    // filterId is null for a new filter and holds the parsed editFilterId for an
                    // edit. The login name is recorded alongside the login id.
                    DCViewFilterUtil.getInstance().saveDCViewFilter(viewFilter, filterId, filterName, pageId, viewId, loginId,loginName,false);
                    
                } catch (Exception ex) {
                    viewFilterLogger.log(Level.SEVERE, "Exception in Applying filter", ex);
                    // Any parse, cast or save failure ends here with an empty body, because the
                    // list is only written after a successful save.
                    return null;
                }
                // Writes the saved-filter list for this view, page and user as the reply body.
                response = getSavedFilterList(viewId, pageId, loginId, response);
            }
        }
        return null;
    }
    
    /**
     * Renames an accessible filter and replies with the refreshed list. editFilterId is parsed
     * before the access check, so it must be present and numeric.
     */
    public ActionForward renameFilter(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response ) {
        viewFilterLogger.fine("Inside renameFilter Action");

        if (!ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
            Long filterId = Long.parseLong(request.getParameter("editFilterId"));
            
            if(!DCViewFilterUtil.getInstance().isFilterAccessible(filterId, SYMClientUtil.getLoginId(request)))
            {
                viewFilterLogger.log(Level.INFO, "Logged in user don't have access to filter, so rename filter failed");
            }
            else{
                // viewId and pageId are used only to rebuild the list. They are converted to Long
                // after the rename, outside the try block.
                String viewId = request.getParameter("viewId");
                String pageId = request.getParameter("pageId");
                Long loginId = SYMClientUtil.getLoginId(request);
                String filterName = request.getParameter("filterName");
                
                try {
                    String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                    // Only the name changes here; the filter's criteria are left untouched.
                    DCViewFilterUtil.getInstance().renameDCViewFilter(filterId, filterName, loginName);
                } catch (Exception ex) {
                    viewFilterLogger.log(Level.SEVERE, "Exception in Applying filter", ex);
                    return null;
                }
                response = getSavedFilterList(Long.valueOf(viewId), Long.valueOf(pageId), loginId, response);
            }
        }
        
        return null;
    }
    
    /**
     * Deletes the filter named by filterId if the user may access it, then replies with the
     * remaining saved filters.
     */
    public ActionForward deleteFilter(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
        if (!ApiFactoryProvider.getDemoUtilAPI().isDemoMode()) {
            Long filter = Long.parseLong(request.getParameter("filterId"));
            viewFilterLogger.info("Inside deleteFilter Action to delete:"+filter);
            if(filter != null){
                String viewId = request.getParameter("viewId");
                String pageId = request.getParameter("pageId");
                Long loginId = SYMClientUtil.getLoginId(request);
                if(DCViewFilterUtil.getInstance().isFilterAccessible(filter, loginId))
                {
                    try {
                        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
                        // The filter's criteria details are removed with the true flag and the
                        // acting login name.
                        DCViewFilterUtil.getInstance().deleteDCViewFilterCriteriaDetails(filter, true, loginName);
                    } catch (Exception ex) {
                        viewFilterLogger.log(Level.SEVERE, "Exception in Applying filter", ex);
                        return null;
                    }
                    // The reply lists the filters still saved for this view and page after the
                    // deletion.
                    response = getSavedFilterList(Long.valueOf(viewId), Long.valueOf(pageId), loginId, response);
                }
                else{
                    viewFilterLogger.log(Level.INFO, "Logged in user don't have access to filter, so deletion failed");
                }
            }
        }
        return null;
    }
    
    /**
     * Returns a stored filter's criteria as JSON in the shape the editor sends back to
     * saveAndApplyFilter. Nothing is written if filterId is absent or the user lacks access.
     */
    public ActionForward getCriteriaJSONForFilter(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) {
        viewFilterLogger.fine("Inside getCriteriaJSONForFilter");
        String filter = request.getParameter("filterId");
        if(filter != null){
            Long filterId = Long.valueOf(filter);
            Long loginId = SYMClientUtil.getLoginId(request);
            if(DCViewFilterUtil.getInstance().isFilterAccessible(filterId, loginId)){
                try {
                    JSONObject criteriaJSONForFilter = DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(filterId).dcViewFilterMapper();
                    JSONArray criteria =  (JSONArray)criteriaJSONForFilter.get("criteria");
            		for(int index=0;index < criteria.length();index++)
            		{
            			JSONObject criteriaDetails = (JSONObject) criteria.get(index);
            			// columnID is rewritten as its string form, so numeric ids reach the
            			// client as strings.
            			String columnID = criteriaDetails.get("columnID").toString();
                		criteriaDetails.put("columnID",columnID);
            			// This reverses the split done on save: ["a","b","c"] is joined into the
            			// single element ["a,b,c"]. The first value is cast to String, and later
            			// values are appended through string concatenation.
            			if(!"between".equalsIgnoreCase((String) criteriaDetails.get("comparator")))
            			{
            				String searchValue = null;
            				JSONArray searchvalueArray = (JSONArray) criteriaDetails.get("searchValue");
            	    		for(int searchIndex=0;searchIndex < searchvalueArray.length();searchIndex++)
            	    		{	
            	    			if(searchIndex==0)
            	    				searchValue = (String) searchvalueArray.get(searchIndex);
            	    			else
            	    				searchValue = searchValue + "," + searchvalueArray.get(searchIndex);	
            	    		}
            				JSONArray newsearchValueArray = new JSONArray();
            				newsearchValueArray.put(0, searchValue);	
            				criteriaDetails.put("searchValue",newsearchValueArray);
            			}
            			// The criterion is stored back at the same index, as in
            			// saveAndApplyFilter.
            			criteria.put(index, criteriaDetails);
            		}
                    criteriaJSONForFilter.put("criteria",criteria);
                    SYMClientUtil.writeJsonFormattedResponse(response);
                    response.setContentType("application/json");
                    // The body is written only after all criteria are converted, so a failure
                    // part-way leaves it empty.
                    response.getWriter().write(criteriaJSONForFilter.toString());
                }catch (Exception e) {
                    viewFilterLogger.log(Level.SEVERE, "Exception while Fetching Criteria Details For Filter", e);
                }
            }else{
                viewFilterLogger.log(Level.INFO, "Logged in user don't have access to filter, so deletion failed");
            }
        }
        return null;
    }
    
    /**
     * Shared by save, rename and delete to reply with the user's saved filters for one view and
     * page. The Map from DCViewFilterUtil is converted with JSONUtil.mapToJSON. The same response
     * object it was given is returned.
     */
    public HttpServletResponse getSavedFilterList(Long viewId, Long pageId, Long loginId, HttpServletResponse response){
        viewFilterLogger.fine("Inside getSavedFilterList for View:"+viewId+" of Page: "+pageId+" for User: "+loginId);
        try {
            Map savedFilterList = DCViewFilterUtil.getInstance().getSavedViewFilterList(viewId, pageId, loginId);
            viewFilterLogger.fine("savedFilterList obtained:"+savedFilterList);
            SYMClientUtil.writeJsonFormattedResponse(response);
            response.setContentType("application/json");
            response.getWriter().write(JSONUtil.mapToJSON(savedFilterList).toString());
        } catch (Exception e) {
            // Failures are only logged, so the caller receives the response as it stood, possibly
            // empty.
            viewFilterLogger.severe("Exception in deleteFilter Action:"+e.getLocalizedMessage());
        }
        return response;
    }

    
    /**
     * Replies with the plain text "true" or "false", telling the client whether filterName is
     * already used for this page and view.
     */
    public ActionForward isFilterNameExistsCheck(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response ) {

        String filtername = request.getParameter("filterName");
        String pageIdStr = request.getParameter("pageId");
        String viewIdStr = request.getParameter("viewId");
        try {
            Boolean isFilterNameExists = Boolean.TRUE;
            // If pageId or viewId is missing or blank, the answer is "true". The client then
            // treats the name as taken and cannot save under it.
            if(pageIdStr == null || pageIdStr.trim().equals("") || viewIdStr == null || viewIdStr.trim().equals(""))
            {
                response.getWriter().write(isFilterNameExists.toString());
                viewFilterLogger.log(Level.SEVERE, "Required Params are missing hence returning true for filter name exisits. Params:filterName: "+filtername+" ,pageId: "+pageIdStr+" ,viewId:"+viewIdStr);
                return null;
            }
            Long pageId = Long.valueOf(pageIdStr);
            Long viewId = Long.valueOf(viewIdStr);
            // The login id comes from the auth API here, not from the request as in the other
            // actions.
            Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // The final null is passed as the fifth argument to the name check.
            isFilterNameExists = DCViewFilterUtil.getInstance().filterNameValidationCheck(filtername, pageId, viewId, loginID, null);
            response.getWriter().write(isFilterNameExists.toString());
        } catch (Exception e) {
            viewFilterLogger.severe("Exception in filterNameCheck Action:"+e);
        }
        return null;
    }
    
    /**
     * Gathers the saved filters, the filterable columns, and the comparator and comparator-value
     * tables, each in a plain and an I18N form. It writes them in one UTF-8 JSON reply. This path
     * checks neither demo mode nor filter access.
     */
    public ActionForward multipleViewFilterActionMethod(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response){
    	try
		{
			//json for multiple views params
			JSONObject MultipleViewParametersResponse = new JSONObject();	
			//json array
			JSONArray ViewFilterParamsArray= new JSONArray();
			
			// The view id is read from the "reportId" parameter, not "viewId". Both reportId and
			// pageId must be numeric, or the catch below logs the error and nothing is written.
			String viewIdStr = request.getParameter("reportId");
			String pageIdStr = request.getParameter("pageId");
			Long viewId = Long.valueOf(viewIdStr);
			Long pageId = Long.valueOf(pageIdStr);
			Long loginId = SYMClientUtil.getLoginId(request);
			
			//For fetching saved filter list
			JSONObject SavedFilterList = new JSONObject();
			Map viewFilterList = DCViewFilterUtil.getInstance().getSavedViewFilterList(viewId, pageId, loginId);
			JSONObject savedViewFilterList = JSONUtil.mapToJSON(viewFilterList);		
			SavedFilterList.put("SavedFilterList", savedViewFilterList);
			
			//For fetching criteria columns
			JSONObject criteriaColumns = new JSONObject();
			// The column list is built from the raw reportId string, not the parsed Long.
			JSONArray criteriaCols = DCViewFilterUtil.getInstance().buildColumnListJson(viewIdStr);
			criteriaColumns.put("criteriaCols",criteriaCols);
			   
			//Comparator JSON Without 18N comparator
			JSONObject ComparatorJSON = new JSONObject();
			JSONObject viewFilterComparatorJSON = DCViewFilterUtil.getInstance().ViewFilterComparatorJSON() ;
			ComparatorJSON.put("viewFilterComparatorJSON", viewFilterComparatorJSON);
			    
			      
			//Comparator JSON With 18N comparator
			JSONObject ComparatorI18NJSON = new JSONObject();
			JSONObject viewFilterComparatorI18NJSON = DCViewFilterUtil.getInstance().ViewFilterComparatorJSONi18N();
			ComparatorI18NJSON.put("viewFilterComparatorI18NJSON", viewFilterComparatorI18NJSON);
			   
			//Comparator Value JSON Without 18N comparator value
			JSONObject CompValueJSON = new JSONObject();
			JSONObject viewFilterCompValueJSON = DCViewFilterUtil.getInstance().viewFilterCompValueJSON() ;
			CompValueJSON.put("viewFilterCompValueJSON",viewFilterCompValueJSON);
			    
			      
			//Comparator Value JSON With 18N comparator value
			JSONObject CompValueI18NJSON = new JSONObject();
			JSONObject viewFilterCompValueI18NJSON = DCViewFilterUtil.getInstance().viewFilterCompValueI18NJSON();
			CompValueI18NJSON.put("viewFilterCompValueI18NJSON", viewFilterCompValueI18NJSON);
			    
			// Each array element is a one-key object, added in a fixed order: saved filters,
			// columns, comparators, I18N comparators, comparator values, then I18N comparator
			// values.
			ViewFilterParamsArray.put(SavedFilterList);
			ViewFilterParamsArray.put(criteriaColumns);
			ViewFilterParamsArray.put(ComparatorJSON);
			ViewFilterParamsArray.put(ComparatorI18NJSON);
			ViewFilterParamsArray.put(CompValueJSON);
			ViewFilterParamsArray.put(CompValueI18NJSON);
			
	
			// The reply has the form {"ViewFilterParams":[...]} with the six objects above.
			MultipleViewParametersResponse.put("ViewFilterParams", ViewFilterParamsArray);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(MultipleViewParametersResponse.toString());
	    }
	     catch (Exception e) {
             // Only the exception message is logged, and the response may be left empty.
             viewFilterLogger.severe("Exception in Multiple view Action:"+e.getLocalizedMessage());}
	        return null;

    }

}
