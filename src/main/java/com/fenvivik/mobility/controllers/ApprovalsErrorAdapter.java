/*
 * Adapts a list of ApprovalError items to rows built by ApprovalErrorRowBuilder, reusing a
 * recycled row view when given one and otherwise inflating approval_errors_row. It implements
 * Observer, but its update method does nothing, and clear only delegates to ArrayAdapter.
 */
package com.fenvivik.mobility.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.models.ApprovalError;
import com.fenvivik.mobility.views.ApprovalErrorRowBuilder;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ApprovalsErrorAdapter extends ArrayAdapter<ApprovalError> implements Observer {

  private ArrayList<ApprovalError> approvalErrorList;
  private Context context;

  public ApprovalsErrorAdapter(Context context, int textViewResourceId, ArrayList<ApprovalError> objects) {
    super(context, textViewResourceId, objects);
    this.approvalErrorList = objects;
    this.context = context;
  }
  
  public void clear() {
    super.clear();
  }

  public View getView(int position, View row, ViewGroup parent) {
    View view = row;
    
    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.approval_errors_row, null);
    }

    // Reads from the list given to the constructor, by the position the list view asks for.
    ApprovalError model = approvalErrorList.get(position);
       
    return new ApprovalErrorRowBuilder(context, view).buildWith(model);
  }

  public void update(Observable observable, Object data) {
  }

}
