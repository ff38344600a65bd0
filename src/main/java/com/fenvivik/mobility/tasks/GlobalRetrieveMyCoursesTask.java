/*
 * Loads the user's registrations from the repository in the background behind a modal progress
 * dialog. The result replaces the contents of the app-wide observable list. Errors are logged and
 * shown in an alert with a single OK button. Whatever the outcome, onFinally closes the dialog and
 * tells the login parent that retrieval has finished. The context, the login parent and, unless
 * injected, the repository must be set through the setters before execution, because onPreExecute
 * and onFinally use them.
 */
package com.fenvivik.mobility.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.controllers.LoginTaskParent;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.ObservableList;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.services.RegistrationRepository;

import java.util.List;

import roboguice.util.RoboAsyncTask;

public class GlobalRetrieveMyCoursesTask extends RoboAsyncTask<List<Registration>> {
    @Inject public RegistrationRepository registrationRepository;
    private ProgressDialog progressDialog;
    private Context context;
    private LoginTaskParent loginTaskParent;


    @Override
    protected void onPreExecute() {
        String wait = context.getResources().getString(R.string.loading_data_msg);
        progressDialog = ProgressDialog.show(context, "", wait, true);
    }

    @Override
    public List<Registration> call() {
        return registrationRepository.getRegistrations();
    }

    @Override
    protected void onSuccess(List<Registration> registrations) throws Exception {
        // Clearing the singleton first means the result replaces the old list rather than merging
        // into it; an empty result leaves the list empty.
        List<Registration> myCourses = ObservableList.getInstance();
        myCourses.clear();
        for(Registration reg : registrations) {
            myCourses.add(reg);
        }
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        Logx.e("RetrieveMyCoursesTask", "Exception", e);
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.error_listing_courses_msg))
                .setPositiveButton(context.getString(R.string.ok_button_text),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    @Override
    protected void onFinally() throws RuntimeException{
        progressDialog.dismiss();
        // Runs after dismissal on both success and failure, so the parent is notified either way.
        loginTaskParent.onRetrieveCoursesFinished();
    }

    //setters to initialize fields
    public void setContext(Context context) {
        this.context = context;
    }

    public void setRegistrationRepository(RegistrationRepository registrationRepository) {
        this.registrationRepository = registrationRepository;
    }


    public void setLoginTaskParent(LoginTaskParent loginTaskParent) {
        this.loginTaskParent = loginTaskParent;
    }
}
