/*
 * Parses a JSON user profile string into an AuthenticatedResponse. It fills each optional field it
 * reads with a default whenever the key is missing. Only "id" and "username" are required. The
 * nested "lmsInfo" and "userPrivileges" objects supply the feature flags and the approver data.
 * When either object is absent, its fields get the same defaults as when a single key inside it is
 * missing. Malformed JSON or a missing required key is rethrown as an unchecked RuntimeException,
 * so the caller never receives a partly filled response.
 */
package com.fenvivik.mobility.services;

import com.fenvivik.mobility.models.AuthenticatedResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatedResponseBuilder {
    /**
     * Stateless and static; content must be the text of a JSON object, and the returned response
     * is a new instance on each call.
     */
    public static AuthenticatedResponse build(String content) {
        AuthenticatedResponse response = new AuthenticatedResponse();
        try {
            JSONObject jsonObject = new JSONObject(content);
            // "id" and "username" have no default: if either is absent, getString throws and the
            // whole build fails.
            response.lms_id = jsonObject.getString("id");
            response.userId = jsonObject.getString("username");

            if (jsonObject.has("firstName"))
                response.firstName = jsonObject.getString("firstName");
            else
                response.firstName = "";

            if (jsonObject.has("middleInitial"))
                response.middleInitial = jsonObject.getString("middleInitial");

            else
                response.middleInitial = "";

            if (jsonObject.has("lastName"))
                response.lastName = jsonObject.getString("lastName");
            else
                response.lastName = "";

            // Builds the display name as "Last, First" when both parts are present, otherwise from
            // whichever part is non-empty; for example "Ruiz" and "Ana" give "Ruiz, Ana", while
            // only "Ana" gives "Ana", and both missing gives "". The middle initial is never part
            // of the name.
            if (response.lastName.equals("") || response.firstName.equals("")) {
                if(response.lastName.equals("")) {
                    response.name = response.firstName;
                }
                else {
                    response.name = response.lastName;
                }
            }
            else {
                response.name = response.lastName + ", " + response.firstName;
            }

            if (jsonObject.has("emailAddress"))
                response.emailAddress = jsonObject.getString("emailAddress");
            else
                response.emailAddress = "";

            if (jsonObject.has("city"))
                response.city = jsonObject.getString("city");
            else
                response.city = "";

            if (jsonObject.has("state"))
                response.state = jsonObject.getString("state");
            else
                response.state = "";

            if (jsonObject.has("country"))
                response.country = jsonObject.getString("country");
            else
                response.country = "";

            if (jsonObject.has("userLang"))
                response.userLang = jsonObject.getString("userLang");
            else
                response.userLang = "";



            // When present, lmsInfo must be a JSON object, because getJSONObject throws otherwise
            // and the build fails.
            if(jsonObject.has("lmsInfo")) {
                JSONObject lmsInfo = jsonObject.getJSONObject("lmsInfo");

                if (lmsInfo.has("lmsName"))
                    response.lmsName = lmsInfo.getString("lmsName");
                else
                    response.lmsName = "";
                if (lmsInfo.has("lmsVer"))
                    response.lmsVer = lmsInfo.getString("lmsVer");
                else
                    response.lmsVer = "";

                if (lmsInfo.has("langSupport"))
                    response.langSupport = lmsInfo.getBoolean("langSupport");
                else
                    response.langSupport = false;


                if (lmsInfo.has("lmsLang"))
                    response.lmsLang = lmsInfo.getString("lmsLang");
                else
                    response.lmsLang = "";

                if (lmsInfo.has("scorm"))
                    response.scorm = lmsInfo.getBoolean("scorm");
                else
                    response.scorm = false;

                if (lmsInfo.has("documents"))
                    response.documents = lmsInfo.getBoolean("documents");
                else
                    response.documents = false;

                if (lmsInfo.has("approvals"))
                    response.approvals = lmsInfo.getBoolean("approvals");
                else
                    response.approvals = false;

                if (lmsInfo.has("approvalNotes"))
                    response.approvalNotes = lmsInfo.getBoolean("approvalNotes");
                else
                    response.approvalNotes = false;

                // userAuthRequired is the only flag here that defaults to true, both when this key
                // is missing and when lmsInfo is absent.
                if (lmsInfo.has("userAuthRequired"))
                    response.userAuthRequired = lmsInfo.getBoolean("userAuthRequired");
                else
                    response.userAuthRequired = true;

                // A missing duration becomes 0, the same default used when lmsInfo is absent.
                if (lmsInfo.has("authenticationDuration"))
                    response.authenticationDuration = lmsInfo.getInt("authenticationDuration");
                else
                    response.authenticationDuration = 0;

                if (lmsInfo.has("pushNotifications"))
                    response.pushNotifications = lmsInfo.getBoolean("pushNotifications");
                else
                    response.pushNotifications = false;

            } else {
                // These defaults repeat those of the per-key branches above; a changed default
                // must be changed in both places to keep them alike.
                response.lmsName = "";
                response.lmsVer = "";
                response.langSupport = false;
                response.lmsLang = "";
                response.scorm = false;
                response.documents = false;
                response.approvals = false;
                response.approvalNotes = false;
                response.userAuthRequired = true;
                response.authenticationDuration = 0;
                response.pushNotifications = false;
            }



            // Without a userPrivileges object, the user is treated as a non-approver with 0
            // pending approvals.
            if(jsonObject.has("userPrivileges")) {
                //PRIVILEGES
                JSONObject userPrivileges = jsonObject.getJSONObject("userPrivileges");
                if (userPrivileges.has("isApprover"))
                    response.isApprover = userPrivileges.getBoolean("isApprover");
                else
                    response.isApprover = false;
                if (userPrivileges.has("numApprovals"))
                    response.numApprovals = userPrivileges.getInt("numApprovals");
                else
                    response.numApprovals = 0;
            } else {
                response.isApprover = false;
                response.numApprovals = 0;
            }

        } catch (JSONException e) {
            // Wraps the checked JSONException so callers do not declare it, and the partly filled
            // response object is discarded.
            throw new RuntimeException(e);
        }
        return response;
    }

}
