/*
 * Fetches the available course registrations from the API behind a progress dialog. It drops any
 * registration already in the shared observable list, adds the rest to the available-courses
 * adapter, dismisses the dialog and sends the public handler a message with arg1 set to 1. On any
 * exception it logs, dismisses the dialog, shows a no-server-connection alert for four network
 * exception classes, and flags available courses for reload on the next resume. The context,
 * adapter, handler and, unless injected, the API must be set before execution.
 */
package com.fenvivik.mobility.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.controllers.AvailableCoursesAdapter;
import com.fenvivik.mobility.helpers.DialogHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.ObservableList;
import com.fenvivik.mobility.models.Registration;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import roboguice.util.RoboAsyncTask;

public class RetrieveAvailableCoursesTask extends RoboAsyncTask<List<Registration>> {
    private Context context;
    @Inject public APIAdapter api;
    private ProgressDialog progressDialog;
    private AvailableCoursesAdapter availableCoursesAdapter;

    private static final String TAG = "RetrieveAvailableCoursesTask";
    public Handler handler;

    @Override
    protected void onPreExecute() {
        String loading = context.getResources().getString(R.string.retrieving_data_msg);
        progressDialog = ProgressDialog.show(context, "", loading, true);
    }

    @Override
    public List<Registration> call() throws Exception {
        return api.getAvailableCourses();
    }

    @Override
    protected void onSuccess(List<Registration> registrations) throws Exception {
        List<Registration> myCourses = ObservableList.getInstance();
        // The loop walks backwards so removing index i never shifts an index still to be visited;
        // with three items, removing index 2 leaves indexes 1 and 0 unchanged for the next steps.
        for(int i = registrations.size()-1; i > -1 ; --i){
            Registration reg = registrations.get(i);
            if(myCourses.contains(reg)){
                // Removes from the returned list itself, so the API must hand back a modifiable
                // list.
                registrations.remove(i);
            }
        }
        // The cast expects the API result to be an ArrayList; any other List implementation throws
        // ClassCastException here.
        availableCoursesAdapter.addUnsortedListOfRegistrations((ArrayList) registrations);
        progressDialog.dismiss();

        Message message = new Message();
        message.arg1 = 1;
        handler.sendMessage(message);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException{
        Logx.e(TAG, "Exception: " + e.toString());
        progressDialog.dismiss();

        // Classes are compared exactly, so subclasses of these exceptions do not bring up the
        // alert; the reload flag below is set either way.
        if(e.getClass().equals(SocketTimeoutException.class) ||
                e.getClass().equals(ConnectTimeoutException.class) ||
                e.getClass().equals(HttpHostConnectException.class) ||
                e.getClass().equals(UnknownHostException.class) ) {
            DialogHelper.getAlertForNoServerConnection(context).show();
        }

        Globals.setReloadAvailableCoursesOnNextResume(true);
    }

    //setters used to initialize fields
    public void setAPI(APIAdapter api) {
        this.api = api;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAvailableCoursesAdapter(AvailableCoursesAdapter availableCoursesAdapter) {
        this.availableCoursesAdapter = availableCoursesAdapter;
    }
}
