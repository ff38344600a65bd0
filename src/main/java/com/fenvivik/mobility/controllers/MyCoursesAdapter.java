/*
 * Supplies Registration rows to a ListView and observes the shared ObservableList, so any change
 * to that list refreshes the view. Every refresh re-sorts the rows by course name and then calls
 * the activity's listHasChanged, so the context must be a MyCoursesActivity. It also tracks the
 * registration ids whose deletion is under way, so the activity can block actions on them.
 */
package com.fenvivik.mobility.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.models.ObservableList;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.views.MyCoursesRowBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MyCoursesAdapter extends ArrayAdapter<Registration> implements Observer {
	private ObservableList<Registration> items;
	private Context context;
	private List<Long> deletedRegistrationIds;

	/**
	 * Case-insensitive by course name, e.g. "algebra" sorts before "Biology".
	 */
	Comparator<? super Registration> registrationComparator = new Comparator<Registration>() {
		public int compare(Registration reg1, Registration reg2) {
			return reg1.course.name.toLowerCase().compareTo(reg2.course.name.toLowerCase());
		}
	};

	public MyCoursesAdapter(Context context, int textViewResourceId, ObservableList<Registration> items) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.items.addObserver(this);
		this.context = context;
		deletedRegistrationIds = new ArrayList<Long>();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates my_courses_row whatever resource id was given to the constructor; recycled
			// views are reused.
			view = inflater.inflate(R.layout.my_courses_row, null);
		}

		Registration registration = items.get(position);
		
		// The ids of deletions under way are passed to the row builder with the registration.
		return new MyCoursesRowBuilder(context, view).buildWith(registration, deletedRegistrationIds);
	}

	public void update(Observable observable, Object o) {
		notifyDataSetChanged();
	}

	public void deleting(Long registrationId) {
		deletedRegistrationIds.add(registrationId);
	}

	public boolean alreadyDeleting(Registration registration) {
		return deletedRegistrationIds.contains(registration.registrationId);
	}

	public void remove(Registration registration) {
		super.remove(registration);
		// Once the row is gone its id no longer needs to block actions.
		deletedRegistrationIds.remove(registration.registrationId);
	}

    public void notifyDataSetChanged() {
		// Change notices are off while sorting, so only the single notify below fires.
		super.setNotifyOnChange(false);    
    	super.sort(registrationComparator);
		super.setNotifyOnChange(true);    
		super.notifyDataSetChanged();
		((MyCoursesActivity)context).listHasChanged();
    }
}
