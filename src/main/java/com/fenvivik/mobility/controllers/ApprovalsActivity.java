/*
 * Shows the user's approval requests in a list, opens a details screen for a tapped row, and
 * offers a batch mode in which several rows are checked and then approved or denied together. The
 * adapter's rowCheckboxStatus list, kept parallel to its rows, is shared state: row clicks, the
 * select-all row and the footer buttons read and write it. A batch button copies the checked rows
 * into selectedApprovals and selectedIndices, sends them through approvalService on a background
 * thread, then on the UI thread shows a success dialog or opens the errors screen. Dismissing the
 * success dialog removes those rows by index, updates the tab count and closes batch mode. Flags
 * in Globals let other screens ask, at the next onResume, for the next request to open or for the
 * list to reload.
 */
package com.fenvivik.mobility.controllers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.DialogHelper;
import com.fenvivik.mobility.helpers.Globals;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.APIAdapter;
import com.fenvivik.mobility.models.Approval;
import com.fenvivik.mobility.models.ApprovalError;
import com.fenvivik.mobility.models.User;
import com.fenvivik.mobility.services.ApprovalService;
import com.fenvivik.mobility.services.ConnectionService;
import com.fenvivik.mobility.services.MetricsService;
import com.fenvivik.mobility.services.Preferences;
import com.fenvivik.mobility.tasks.RetrieveApprovalsTask;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * 
 * The Approvals screen shows all the user's Approval Requests (people requesting that the user approve something).
 * The user can see the details of the request by clicking on it.
 * The user can approve or deny requests by clicking on them and then using the buttons on the Approval Details page,
 * or by selecting multiple (Batch Mode) requests and choosing Approve or Deny at the bottom of the screen.
 * 
 */
public class ApprovalsActivity extends TabChildActivity {

  /**
   * Log tag passed to Logx.
   */
  private static final String TAG = "ApprovalsActivity";

  /**
   * Footer and select-all views; openBatchMode makes them visible only while batch mode is on.
   */
  @InjectView(R.id.batch_footer) TableLayout batchRow;
  @InjectView(R.id.batch_button_row) TableRow batchButtonRow;
  @InjectView(R.id.batch_cancel_button) Button batchCancelButton;
  @InjectView(R.id.batch_approve_button) Button batchApproveButton;
  @InjectView(R.id.select_all_row) RelativeLayout selectAllRow;
  @InjectView(R.id.select_all_check_box) CheckBox selectAllCheckBox;
  @InjectView(R.id.batch_deny_button) Button batchDenyButton;
  @InjectView(R.id.batch_notes_row) RelativeLayout batchNotesRow;
  @InjectView(R.id.batch_notes_view) TextView batchNotesView;
  @InjectView(R.id.main_no_approvals) TextView noApprovalsView;
  
  @Inject public APIAdapter api;
  @Inject public MetricsService metricsService;
  @Inject public ApprovalService approvalService;
  @Inject public Preferences userPreferences;
  @Inject public ConnectionService connectionService;
  @Inject public Localizer localizer;
 
  /**
   * Row most recently opened, passed to the details screen under the extra key "ser_approval".
   */
  private Approval approval;
  private ApprovalsAdapter approvalListAdapter;
  public boolean batchMode;
  /**
   * Set afresh on each batch button click, and read later by the success dialog and by
   * removeSelectedApprovalsFromListAdapter, so both must refer to the same click.
   */
  private ArrayList<Approval> selectedApprovals;
  private ArrayList<Integer> selectedIndices;

  private ProgressDialog progressDialog;
  /**
   * Holds the service's result for the last batch; null means the request could not be completed,
   * and each entry with a non-null regID is a failure.
   */
  private ArrayList<ApprovalError> approvalResponses;
  
  /**
   * Index of the row last opened. onResume reuses it to open the following row, because if the
   * handled row has been removed from the adapter, the same index now points at the next one.
   */
  private int currentListPosition = 0;

  private String okButtonText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.approvals);
    // The adapter starts empty and is filled by RetrieveApprovalsTask; it is also registered in
    // Globals, from which the batch click reads rowCheckboxStatus.
    this.approvalListAdapter = new ApprovalsAdapter(this, R.layout.approvals_row, new ArrayList<Approval>());
    setListAdapter(approvalListAdapter);
    Globals.setApprovalListAdapter(approvalListAdapter);
 
    this.okButtonText = Localizer.getMessage(R.string.ok_button_text);
    
    batchCancelButton.setOnClickListener(batchCancelOnClickListener());
    batchApproveButton.setOnClickListener(batchApprovalOnClickListener(true));
    batchDenyButton.setOnClickListener(batchApprovalOnClickListener(false));
    selectAllRow.setOnClickListener(selectAllOnClickListener());
    // The checkbox ignores touches, so taps reach the row listener, which sets the box itself.
    selectAllCheckBox.setClickable(false);
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    approval = approvalListAdapter.getItem(position);
    currentListPosition = position;
    if (batchMode) {
      // Flips the tapped row, then the select-all box is checked only if no row is unchecked: with
      // rows [true, false, true], tapping row 1 gives all true and checks select-all.
      // notifyDataSetInvalidated redraws the boxes.
      approvalListAdapter.rowCheckboxStatus.set(position, !approvalListAdapter.rowCheckboxStatus.get(position));
      if (approvalListAdapter.rowCheckboxStatus.contains(false)) {
        selectAllCheckBox.setChecked(false);
      }
      else {
        selectAllCheckBox.setChecked(true);
      }
      approvalListAdapter.notifyDataSetInvalidated();
      updateBatchModeFooter();
    } 
    else {
      Intent i = new Intent(this, ApprovalDetailsActivity.class);
      i.putExtra("ser_approval", approval);
      startActivity(i);
    }
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // shouldUpdateTab starts false, so the first resume only sets it and later resumes refresh the
    // tab count.
    if (shouldUpdateTab) {
      updateTab();
    } else {
      shouldUpdateTab = true;
    }
    // The next-approval flag is checked first, so a pending reload flag waits for a later resume.
    if (Globals.isNextApprovalShouldOpen()) {
      Globals.setNextApprovalShouldOpen(false);
      // Example: with 3 rows the user handled row 2; if 2 rows remain, count equals 2, so the
      // first row is opened instead.
      if (currentListPosition == approvalListAdapter.getCount()) {
        // The user just approved or denied the last item in the list
        approval = approvalListAdapter.getItem(0);
        currentListPosition = 0;
      } else {
        // Open the next item in the list
        approval = approvalListAdapter.getItem(currentListPosition);
      }
      Intent i = new Intent(ApprovalsActivity.this, ApprovalDetailsActivity.class);
      i.putExtra("ser_approval", approval);
      startActivity(i);      
    }
    else if (Globals.isReloadApprovalRequestsOnNextResume()) {
      Globals.setReloadApprovalRequestsOnNextResume(false);
      reloadData();
    }
  }

  private View.OnClickListener selectAllOnClickListener() {
    return new View.OnClickListener() {
      public void onClick(View viewParam) {
        // The box and every row take the same new state; setAllRowCheckboxStatus replaces the
        // status list, then the footer buttons follow the result.
        if (selectAllCheckBox.isChecked()) {
          selectAllCheckBox.setChecked(false);
          approvalListAdapter.setAllRowCheckboxStatus(false);
        }
        else {
          selectAllCheckBox.setChecked(true);
          approvalListAdapter.setAllRowCheckboxStatus(true);
        }
        updateBatchModeFooter();
      }
   };
  }

  /**
   * One factory serves both footer buttons; approve is true for Approve and false for Deny.
   */
  private View.OnClickListener batchApprovalOnClickListener(final Boolean approve) {
    return new View.OnClickListener() {
      public void onClick(View viewParam) {
        // Without a network, only an alert is shown and nothing is sent.
        if (!connectionService.isNetworkAvailable())
          DialogHelper.getAlertForNoNetworkConnection(ApprovalsActivity.this).show();
        else {
          // Stays null when notes are unsupported, which leaves each approval's notes unchanged.
          String approverNotes = null;
          if (notesAreSupported())   
            approverNotes = batchNotesView.getText().toString();
          
          ArrayList<Boolean> rowCheckboxStatus = Globals.getApprovalListAdapter().rowCheckboxStatus;
          selectedApprovals = new ArrayList<Approval>();
          selectedIndices = new ArrayList<Integer>();

          Approval approvalAtI;
          int noteslength = 0;
          // Walks the checkbox list by index and sets approved and the same notes on the adapter's
          // own Approval objects before collecting them.
          for (int i=0; i<rowCheckboxStatus.size(); i++) {
            if (rowCheckboxStatus.get(i)) {
              selectedIndices.add(i);
              approvalAtI = approvalListAdapter.getItem(i);
              approvalAtI.approved = approve;
              if (approverNotes != null) {
                approvalAtI.notes = approverNotes;
                noteslength = approverNotes.length();
                if (noteslength > 0) {
                  EditText notesText = (EditText) findViewById(R.id.batch_notes_view);
                  notesText.setSelection(noteslength-1);
                }
              }
              selectedApprovals.add(approvalAtI);
            }
          }
          
          // change the text of the progress dialog based on number of selectedApprovals
          String progressMsg;
          // Picks the singular or plural progress text by how many rows are being sent.
          if (selectedApprovals.size() == 1)
            progressMsg = getString(R.string.sending_approval_request_response_msg);
          else
            progressMsg = getString(R.string.sending_approval_request_responses_msg);

          // Start lengthy operation in a background thread
          progressDialog = ProgressDialog.show(ApprovalsActivity.this, "", progressMsg, true);
          // Reset before the thread starts; the thread replaces it with the service's result.
          approvalResponses = new ArrayList<ApprovalError>();
          SendApprovalResponsesThread sendApprovalResponsesThread = new SendApprovalResponsesThread();
          sendApprovalResponsesThread.start();        
        }
      }
      
      class SendApprovalResponsesThread extends Thread {
        public void run() {
          // Runs off the UI thread; the dialog and follow-up work are posted back through
          // runOnUiThread, because views must be changed on the UI thread.
          approvalResponses = approvalService.processApprovals(selectedApprovals);
          
          // Dismiss the progress dialog on the UI thread
          runOnUiThread(new Runnable() {
            public void run() {
              progressDialog.dismiss();
              
              finishedSendingApprovalResponses();              
            }
          });
        }
      }
      
      private void finishedSendingApprovalResponses() {
        // Check for errors from the server and display them, or show the success dialog
        boolean noErrors = true;
        // With a null result, only an error dialog is shown; its okListener closes batch mode
        // without removing any rows.
        if (approvalResponses == null) {
          displayResponseDialog(Localizer.getMessage(R.string.connection_error_connecting_msg), Localizer.getMessage(R.string.processing_error_title));
        } else {
          
          // Create a new list of only failed responses
          ArrayList<ApprovalError> approvalErrors = new ArrayList<ApprovalError>();
          // Keeps only the entries with a non-null regID. If there are any, ApprovalErrorsActivity
          // receives them as "error_list" and no rows are removed here.
          for(int i = 0; i < approvalResponses.size(); i++) {
            ApprovalError approvalError = approvalResponses.get(i);
            
            if (approvalError.regID != null) {
              approvalErrors.add(approvalError);
              noErrors = false;
            }
          }          
        
          if (noErrors) {
            displaySuccessDialog(approve);
          } else {            
            Intent intent = new Intent().setClass(ApprovalsActivity.this, ApprovalErrorsActivity.class);
            intent.putExtra("error_list", approvalErrors);
            startActivity(intent);
          }
        }        
      }
    };
  }
  
  /**
   * Rebuilds the list without the rows at selectedIndices, using clear and add so the adapter's
   * checkbox list is rebuilt in step. Example: with 4 rows and indices [1, 3], rows 0 and 2 are
   * kept.
   */
  private void removeSelectedApprovalsFromListAdapter() {
    ArrayList<Approval> tempList = new ArrayList<Approval>();
    int x;
    for(x = 0; x < approvalListAdapter.getCount(); x++)
      if (!selectedIndices.contains(x))
         tempList.add(approvalListAdapter.getItem(x));
    
    approvalListAdapter.clear();
    
    for(x = 0; x < tempList.size(); x++)
      approvalListAdapter.add(tempList.get(x));
  }

  private View.OnClickListener batchCancelOnClickListener() {
    return new View.OnClickListener() {
      public void onClick(View viewParam) {
        clearKeyboard();
        openBatchMode(false);
      }
    };
  }
  
  /**
   * Called after rows are removed, after a reload through the handler, and from the adapter.
   */
  public void listHasReloadedOrRemovedItems() {
    if (approvalListAdapter.getCount() == 0) {
      // The empty message shows only when there are no rows.
      noApprovalsView.setVisibility(View.VISIBLE);
    } else {
      noApprovalsView.setVisibility(View.GONE);
    }
  }
  
  public void clearKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the notes row's window token to hide the soft keyboard, whichever view has focus.
    imm.hideSoftInputFromWindow(batchNotesRow.getWindowToken(), 0);
  }
  
  /**
   * Open or close Batch Mode. Batch Mode works like this:
   * 
   * 1. When you click on the 'Batch Mode' menu item, instead of being taken to the Approval Details screen,
   *    you are given the opportunity to select one or more requests in the list.
   * 2. After you've selected the requests you want, you click on the Approve/Deny buttons in the footer.
   *    The footer only appears when Batch Mode is on.
   * 3. When you click on Approve or Deny, we send approval responses to the server for each request
   *    checked. You get a popup message that tells how many were successful, or the list of errors is shown.
   * 4. After a successful popup, the selected requests are removed from the screen.
   * 5. Batch Mode is closed.
   *
   */
  @SuppressLint("NewApi")
  protected void openBatchMode(boolean batchModeOn) {
    // Opening unchecks all rows through the adapter and disables Approve and Deny until a row is
    // checked.
    if (batchModeOn) {
      // Open batch mode
      batchMode = true;
      ((HomeActivity) getParent()).hideTabs(true);
      
      batchRow.setVisibility(View.VISIBLE);
      selectAllRow.setVisibility(View.VISIBLE);
      approvalListAdapter.openBatchMode();
      batchApproveButton.setEnabled(false);
      batchDenyButton.setEnabled(false);      
      
      if (notesAreSupported())
        batchNotesRow.setVisibility(View.VISIBLE);
      else
        batchNotesRow.setVisibility(View.GONE);
    }
    else if (batchMode) {
      // Close batch mode
      batchMode = false;
      ((HomeActivity) getParent()).hideTabs(false);
      
      selectAllCheckBox.setChecked(false);
      
      batchRow.setVisibility(View.GONE);
      selectAllRow.setVisibility(View.GONE);
      approvalListAdapter.closeBatchMode();
      
      // Clears the typed notes so they are not reused in the next batch.
      batchNotesView.setText(null);
    }
    
    // From Honeycomb on, the parent's menu is rebuilt so onPrepareOptionsMenu shows or hides items
    // for the new mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      getParent().invalidateOptionsMenu();
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Leaving the screen always drops the batch selection and hides the keyboard.
    openBatchMode(false);
    clearKeyboard();
  }
  
  @Override
  public void onBackPressed() {
    // While in batch mode, Back only leaves batch mode instead of leaving the screen.
    if (batchMode) {
      openBatchMode(false);
    }
    else
      super.onBackPressed();
  }
  
  /**
   * Used by the error dialog: it closes batch mode but keeps the rows.
   */
  private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int id) {
      dialog.dismiss();
      openBatchMode(false);
    }
  };
  
  protected void updateBatchModeFooter() {
    // Approve and Deny are enabled exactly when at least one row is checked.
    if (approvalListAdapter.rowCheckboxStatus.contains(true)) {
      // Some requests are selected
      batchApproveButton.setEnabled(true);
      batchDenyButton.setEnabled(true);
    }
    else {
      batchApproveButton.setEnabled(false);
      batchDenyButton.setEnabled(false);
    }
  }
  
  private void displaySuccessDialog(Boolean approved) {
    String title;
    String message;
    
    // The count comes from selectedIndices; the plural messages are formatted with that count.
    if (selectedIndices.size() == 1) { //Single request
      title = Localizer.getMessage(R.string.approval_successful_title);
      if (approved)
        message = Localizer.getMessage(R.string.batch_approve_single_successful_msg);
      else
        message = Localizer.getMessage(R.string.batch_deny_single_successful_msg);
    } else {          //Multiple
      title = Localizer.getMessage(R.string.batch_approvals_successful_title);
      if (approved)
        message = String.format(Localizer.getMessage(R.string.batch_approve_multiple_successful_msg), selectedIndices.size());
      else
        message = String.format(Localizer.getMessage(R.string.batch_deny_multiple_successful_msg), selectedIndices.size());
    }
    
    DialogHelper.getAlertDialog(this, title, message, okButtonText, getSuccessListener()).show();
  }
  
  private DialogInterface.OnClickListener getSuccessListener() {
    return new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();         

        // Rows are removed before updateTab so the tab shows the reduced count, then the empty
        // message, the keyboard and batch mode are updated.
        removeSelectedApprovalsFromListAdapter();
        updateTab();
        listHasReloadedOrRemovedItems();
        clearKeyboard();  
        openBatchMode(false);
        
      }
    };
  }
  
  private void displayResponseDialog(String message, String title) {
    DialogHelper.getAlertDialog(this, title, message, okButtonText, okListener).show();
  }
  
  private boolean notesAreSupported() {
    // Reads the current user from Globals; when notes are unsupported it also sets a top padding
    // of 4 on the button row.
    User user = Globals.getCurrentUser();

    if (user.approvalNotes)
      return true;
    else {
      batchButtonRow.setPadding(0, 4, 0, 0);

      return false;    
    }
  }

  @Override
  public boolean setupOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Logx.d(TAG, "Preparing ApprovalsActivity menu");
    // Items are addressed by position: item 2 is hidden when the list is empty or in batch mode,
    // and items 0 and 1 are hidden in batch mode.
    if (approvalListAdapter.isEmpty() || batchMode) {
      menu.getItem(2).setVisible(false);
    }
    else {
      menu.getItem(2).setVisible(true);
    }
    
    if (batchMode) {
      menu.getItem(0).setVisible(false);
      menu.getItem(1).setVisible(false);
    } else {
      menu.getItem(0).setVisible(true);
      menu.getItem(1).setVisible(true);
      
    }
        
    return true;
  }
  
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logx.d(TAG, "onOptionsItemSelected in Approvals menu");
        boolean handledClick = true;
        // Returns false for ids not listed so the click is treated as unhandled.
        switch (item.getItemId()) {
        case R.id.batch_mode:
          openBatchMode(true);
          break;
        case R.id.refresh:
          reloadData();
          break;
        case R.id.settings:
          showPendingSettingPopup();
          break;
        default:
          // menu item not handled here
          handledClick = false;
          break;
        }
        return handledClick;
    }

  public void reloadData() {
      // Batch mode is closed first, because the reload replaces the rows that selections refer to.
      openBatchMode(false);

      // With a network, the task fills the adapter and reports through the handler; without one,
      // the reload flag makes the next onResume try again.
      if (connectionService.isNetworkAvailable()) {
        noApprovalsView.setVisibility(View.GONE);
        RetrieveApprovalsTask task = new RetrieveApprovalsTask();
        task.setContext(this);
        task.setAPI(api);
        task.setApprovalsAdapter(approvalListAdapter);
        task.handler = handler;
        task.execute();        
      }
      else {
        DialogHelper.getAlertForNoNetworkConnection(this).show();
        Globals.setReloadApprovalRequestsOnNextResume(true);
      }
  }
  
  private void showPendingSettingPopup() {
      String[] entries = getResources().getStringArray(R.array.approvalsArray);
      String[] values = getResources().getStringArray(R.array.approvalValues);
      String currentSetting = userPreferences.getApprovalsIndicatorDays();
      // The entries and values arrays are matched by index; if the saved setting matches no value,
      // -1 preselects no item.
      int selectedIndex = -1;
      for(int i=0; i < values.length; i++) {
          if (currentSetting.equals(values[i])) 
              selectedIndex = i;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(Localizer.getMessage(R.string.pending_indicator_setting));
      builder.setSingleChoiceItems(entries, selectedIndex, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
              // The choice is saved, copied into Globals and the rows redrawn, so the new setting
              // shows at once.
              userPreferences.setApprovalsIndicatorDays(values[item]);
              Globals.setApprovalsIndicatorDays(userPreferences.getApprovalsIndicatorDays());
              approvalListAdapter.notifyDataSetInvalidated();
              dialog.cancel();
          }
      });
      builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
          }
      });
      AlertDialog alert = builder.create();
      alert.show();
  }
  
  /**
   * False only until the first onResume.
   */
  private boolean shouldUpdateTab = false;
  private void updateTab() {
    // Pushes the adapter's current row count to the parent HomeActivity's tab.
    int approvalCount = approvalListAdapter.getCount();
    ((HomeActivity) getParent()).updateApprovalCount(approvalCount);
  }
  
  private Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
          // RetrieveApprovalsTask sends this handler messages; only arg1 == 1 refreshes the tab
          // count and empty message, and other values are ignored.
          if (msg.arg1 == 1) {          	  
        	  updateTab();
        	  listHasReloadedOrRemovedItems();
          }
      }
  };
}
