/*
 * Sends approval decisions to the server as one JSON array and turns the server's reply into a
 * list of per-registration errors. processApproval wraps a single approval in a one-item list and
 * hands it to processApprovals. processApprovals builds one request object per approval, posts the
 * array through the injected APIAdapter and parses the reply. A null result means the call
 * returned null, threw, or sent text that is not a JSON array, while an empty reply body gives an
 * empty list. Each error is filled in with the student and course names of the approval whose
 * registration id it matches.
 */
package com.fenvivik.mobility.services;

import com.google.inject.Inject;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.Approval;
import com.fenvivik.mobility.models.ApprovalError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalService {
    private static final String TAG = "ApprovalService.java";

    @Inject
    public APIAdapter api;


    /**
     * Returns null when the batch call failed and the first reported error when there was one;
     * when the reply listed no errors it returns a default-constructed ApprovalError rather than
     * null.
     */
    public ApprovalError processApproval(Approval approval) {
        ArrayList<Approval> approvals = new ArrayList<Approval>();
        approvals.add(approval);
        ArrayList<ApprovalError> errors = processApprovals(approvals);
        if (errors == null) {
            return null;
        } else if (errors.size() > 0) {
            return errors.get(0);
        } else {
            return new ApprovalError();
        }
    }


    public ArrayList<ApprovalError> processApprovals(ArrayList<Approval> approvals) {
        JSONArray responses = new JSONArray();

        for (int i = 0; i < approvals.size(); i++) {
            JSONObject jsonResponse = new JSONObject();

            try {
                jsonResponse.put("regID", approvals.get(i).registrationId);
                jsonResponse.put("approved", approvals.get(i).approved);
                jsonResponse.put("notes", approvals.get(i).notes);
            } catch (Exception ex) {
            }
            // Each object is appended whether or not every put succeeded, so the request array
            // keeps the order of the approvals list.
            responses.put(jsonResponse);
        }

        String resultContent;
        try {
            resultContent = api.sendApprovalResponses(responses.toString());
            // A null reply from the adapter is treated the same as an exception: the whole batch
            // yields null.
            if (resultContent == null) return null;
        } catch (Exception ex) {
            Logx.e(TAG, "Exception call: " + ex);
            return null;
        }

        ArrayList<ApprovalError> returnValue;
        // An empty body means the server reported nothing, which is returned as an empty list and
        // not as null.
        if (resultContent.equals("")) {
            returnValue = new ArrayList<ApprovalError>();
        } else {
            JSONArray array = null;
            boolean created = false;
            try {
                array = new JSONArray(resultContent);
                created = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            returnValue = new ArrayList<ApprovalError>();
            // When the reply could not be parsed, the list built above is replaced with null, so
            // the caller sees the same result as a failed call.
            if (created) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject jsonObject = (JSONObject) array.get(i);
                        // An element lacking "regID" or "error" throws JSONException and is
                        // skipped, so the result can hold fewer errors than the reply has
                        // elements.
                        ApprovalError error = new ApprovalError(jsonObject.getString("regID"),
                                jsonObject.getString("error"));
                        for (int j = 0; j < approvals.size(); j++) {
                            // Matches by string, for example reply regID "42" against
                            // registrationId 42; if several approvals share that id, the last
                            // one's names are kept.
                            if (jsonObject.getString("regID").equals(approvals.get(j).registrationId.toString())) {
                                error.studentDisplayName = approvals.get(j).studentDisplayName;
                                error.courseName = approvals.get(j).courseName;
                            }
                        }
                        returnValue.add(error);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                returnValue = null;
            }
        }
        return returnValue;
    }
}
