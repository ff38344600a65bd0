/*
 * Adapts a list of approvals to rows built by ApprovalRequestRowBuilder, keeping rowCheckboxStatus
 * at one Boolean per row. The add and clear overrides keep that list in step with the rows, and
 * batchMode decides whether each row gets its check state or null.
 */
package com.fenvivik.mobility.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.models.Approval;
import com.fenvivik.mobility.views.ApprovalRequestRowBuilder;

import java.util.ArrayList;
import java.util.List;

public class ApprovalsAdapter extends ArrayAdapter<Approval> {

  private List<Approval> approvalList;
  private Context context;
  public ArrayList<Boolean> rowCheckboxStatus;
  private boolean batchMode;

  public ApprovalsAdapter(Context context, int textViewResourceId, List<Approval> objects) {
    super(context, textViewResourceId, objects);
    this.approvalList = objects;
    this.context = context;
    rowCheckboxStatus = new ArrayList<Boolean>();
  }
  
  protected void openBatchMode() {
    this.batchMode = true;
    setAllRowCheckboxStatus(false);
  }

  protected void setAllRowCheckboxStatus(boolean check) {
    // A new list is made rather than the old one changed, so the activity must read it from the
    // adapter again each time it needs it.
    this.rowCheckboxStatus = new ArrayList<Boolean>();
    for (int i=0; i<approvalList.size(); i++)
      rowCheckboxStatus.add(check);
    notifyDataSetInvalidated();
  }

  protected void closeBatchMode() {
    this.batchMode = false;
    notifyDataSetInvalidated();
  }
  
  public void clear() {
    super.clear();
    // Clearing both lists together keeps indices aligned after a reload or removal.
    rowCheckboxStatus.clear();
  }
  
  public void add(Approval approval) {
    super.add(approval);
    rowCheckboxStatus.add(false);
  }

  public View getView(int position, View row, ViewGroup parent) {
    View view = row;
    
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.approvals_row, null);
    }

    Approval model = approvalList.get(position);
       
    // Outside batch mode null is passed instead of a check state.
    return batchMode ? new ApprovalRequestRowBuilder(context, view).buildWith(model, rowCheckboxStatus.get(position))
                     : new ApprovalRequestRowBuilder(context, view).buildWith(model, null);
  }

  public void listHasReloadedOrRemovedItems() {
    ((ApprovalsActivity)context).listHasReloadedOrRemovedItems();
  }

}
