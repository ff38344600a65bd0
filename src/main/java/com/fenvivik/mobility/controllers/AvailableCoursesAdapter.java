/*
 * Backs an Android list of course registrations split into three sections (downloading, recently
 * assigned, also available), each held as a list in a map keyed by section name and optionally led
 * by that name as a header string. Flat list positions are turned into a section and index by
 * walking the sections in sectionSequence order and subtracting each section's size, so getView,
 * getItem and getItemViewType all go through listPositionToIndexPath. Download progress is kept
 * apart from the lists, keyed by registration id, so it outlives list reloads. Each public change
 * goes through the overridden notifyDataSetChanged, which re-evaluates headers first. The methods
 * that remove or move registrations cast the context to AvailableCoursesActivity.
 */
package com.fenvivik.mobility.controllers;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvivik.mobility.R;
import com.fenvivik.mobility.helpers.DateFormatHelper;
import com.fenvivik.mobility.helpers.Localizer;
import com.fenvivik.mobility.helpers.Logx;
import com.fenvivik.mobility.models.DownloadStatus;
import com.fenvivik.mobility.models.IndexPath;
import com.fenvivik.mobility.models.Registration;
import com.fenvivik.mobility.views.AvailableCoursesRowBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class AvailableCoursesAdapter extends BaseAdapter {
    final private static String TAG = "AvailableCoursesAdapter";

    /**
     * Section keys do double duty: they are map keys, and the same strings are inserted at index 0
     * of a section list as its header row, which getView then matches to pick the label.
     */
    final private static String SECTION_DOWNLOADING = "section_downloading";
    final private static String SECTION_RECENTLY_ASSIGNED = "section_recently_assigned";
    final private static String SECTION_ALSO_AVAILABLE = "section_also_available";
    final private static String SORT_BY_ASSIGNED = "sort_by_assigned";
    /**
     * 14 days * 86,400,000 ms per day = 1,209,600,000 ms, which still fits in an int.
     */
    final private static int RECENTLY_ASSIGNED_CUTOFF_TIME_IN_MILLISECONDS = 1209600000; //14 days

    /**
     * View type ids must stay within 0 to getViewTypeCount() - 1, so with two types only 0 and 1
     * are valid.
     */
    final private static int ITEM_VIEW_TYPE_REGISTRATION = 0;
    final private static int ITEM_VIEW_TYPE_SECTION_HEADER = 1;

    /**
     * Download state per registrationId; an absent entry means no known download, which
     * getDownloadStatusCurrentOperation reports as an empty string.
     */
    private LongSparseArray<DownloadStatus> progress;
    /**
     * Section name to row list; an item is either a Registration or, at index 0 only, the
     * section's header String, so code reading these lists must check the type before casting.
     */
    private HashMap<String, ArrayList<Object>> registrations;
    /**
     * Also used as an AvailableCoursesActivity by removeRegistration and the move methods, so
     * those casts fail for any other context.
     */
    private Context context;
    /**
     * Orders registrations by course name compared in lower case; it casts both arguments, so a
     * header string must be taken out of a section before sorting it.
     */
    Comparator<Object> registrationComparator = new Comparator<Object>() {
        @Override
        public int compare(Object reg1, Object reg2) {
            Registration thisReg = (Registration) reg1;
            Registration otherReg = (Registration) reg2;

            String thisName = thisReg.course.name.toLowerCase();
            String otherName = otherReg.course.name.toLowerCase();

            return thisName.compareTo(otherName);
        }
    };
    /**
     * Fixed display order of sections; position mapping, lookup by id and header placement all
     * iterate this list rather than the map's unordered keys.
     */
    private ArrayList<String> sectionSequence;

    /**
     * sectionSequence must be set before setNestedArray, because setNestedArray builds one list
     * per entry in it; with an empty map at this point the downloading section starts empty.
     */
    public AvailableCoursesAdapter(Context context) {
        this.context = context;
        this.progress = new LongSparseArray<DownloadStatus>();
        this.registrations = new HashMap<String, ArrayList<Object>>();

        setSectionSequence(SORT_BY_ASSIGNED);
        setNestedArray(new ArrayList<Registration>());
    }

    private void setSectionSequence(String sortBy) {
        sectionSequence = new ArrayList<String>();

        //the default sorting type for available courses list
        if (sortBy.equals(SORT_BY_ASSIGNED)) {
            sectionSequence.add(SECTION_DOWNLOADING);
            sectionSequence.add(SECTION_RECENTLY_ASSIGNED);
            sectionSequence.add(SECTION_ALSO_AVAILABLE);
        }
    }

    /**
     * Rebuilds every section from an empty list (the downloading section is carried over) and
     * prunes progress entries that ended in an error state.
     */
    public void clear() {
        setNestedArray(new ArrayList<Registration>());
        progress = clearProgress();
        notifyDataSetChanged();
    }

    /**
     * Adds straight to the downloading section and re-sorts it; the caller is expected to have
     * taken the registration out of its previous section first, as moveToDownloadingSection does.
     */
    public void addNewRegistrationToDownloadingSection(Registration registration) {
        registrations.get(SECTION_DOWNLOADING).add(registration);
        sortSection(SECTION_DOWNLOADING);
        notifyDataSetChanged();
    }

    /**
     * Skips registrations already in the downloading section, judged by Registration.equals, so a
     * reload does not list a downloading course twice.
     */
    private void addNewRegistrationToNestedArray(Registration registration) {
        if (!registrations.get(SECTION_DOWNLOADING).contains(registration)) {
            if (isRecentlyAssigned(registration)) {
                registrations.get(SECTION_RECENTLY_ASSIGNED).add(registration);
            } else {
                registrations.get(SECTION_ALSO_AVAILABLE).add(registration);
            }
        }
    }

    /**
     * Lifts a leading header string out before sorting and puts it back at index 0, because the
     * comparator casts every item to Registration.
     */
    private void sortSection(String section) {
        if (!registrations.get(section).isEmpty()) {
            Object firstItem = registrations.get(section).get(0);

            if (firstItem instanceof String) {
                registrations.get(section).remove(0);
            }

            Collections.sort(registrations.get(section), registrationComparator);

            if (firstItem instanceof String) {
                registrations.get(section).add(0, firstItem);
            }
        }
    }

    /**
     * Builds a new array holding only entries whose currentOperation is not "error", "insufficient
     * space" or "missing manifest"; other states, such as downloads still running, are kept.
     */
    private LongSparseArray<DownloadStatus> clearProgress() {
        LongSparseArray<DownloadStatus> newProgress = new LongSparseArray<DownloadStatus>();

        for (int i = 0; i < this.progress.size(); i++) {
            DownloadStatus downloadStatus = progress.valueAt(i);
            //drop downloads that ended in an error
            if (!downloadStatus.currentOperation.equals("error")
                            && !downloadStatus.currentOperation.equals("insufficient space")
                            && !downloadStatus.currentOperation.equals("missing manifest")) {
                newProgress.put(progress.keyAt(i), downloadStatus);
            }

        }
        return newProgress;
    }

    public void addUnsortedListOfRegistrations(ArrayList<Registration> registrations) {
        Logx.d(TAG, "setting array of Registrations");
        setNestedArray(registrations);
    }

    /**
     * Order matters: the row is removed before notifyDataSetChanged so updateSectionHeaders sees
     * the shrunk section and can drop a header left alone.
     */
    public void removeRegistration(Registration registration) {
        Logx.d(TAG, "Removing " + registration.toString());
        if (registration instanceof Registration) {
            //we need to also remove the progress LongSparseArray entry
            removeFromNestedArray(registration);
            progress.remove(registration.registrationId);
            ((AvailableCoursesActivity) context).listHasReloadedOrRemovedItems();
            notifyDataSetChanged();
        } else {
            Logx.e(TAG, "tried to remove a non-registration object");
        }
    }

    /**
     * getRegistrationById fills indexPath in place; its index counts a leading header, so it can
     * be used directly on the raw section list.
     */
    private void removeFromNestedArray(Registration registration) {
        IndexPath indexPath = new IndexPath("", -1);
        getRegistrationById(registration.registrationId, indexPath);
        registrations.get(indexPath.section).remove(indexPath.index);
    }

    /**
     * The downloading section's list object is reused as is, header included, so active downloads
     * survive a reload; every other section is rebuilt from the given registrations.
     */
    private void setNestedArray(ArrayList<Registration> registrations) {
        ArrayList<Object> downloadingSection = new ArrayList<Object>();

        //keep the registrations that are currently downloading to be added back in
        if (!this.registrations.isEmpty()) {
            downloadingSection = this.registrations.get(SECTION_DOWNLOADING);
        }

        //set this.registrations to a default empty state
        this.registrations.clear();
        for (String section : sectionSequence) {
            //make an empty list for each section
            if (section.equals(SECTION_DOWNLOADING)) {
                this.registrations.put(section, downloadingSection);
            } else {
                this.registrations.put(section, new ArrayList<Object>());
            }
        }

        for (Registration registration : registrations) {
            addNewRegistrationToNestedArray(registration);
        }

        notifyDataSetChanged();
    }

    /**
     * True only when dateAssigned is non-empty and strictly after now minus 14 days; an empty date
     * always counts as not recent and ends up in the also-available section.
     */
    private boolean isRecentlyAssigned(Registration registration) {
        Date assignedStartDate = new Date(System.currentTimeMillis() - RECENTLY_ASSIGNED_CUTOFF_TIME_IN_MILLISECONDS);
        if (!registration.course.dateAssigned.equals("")) {
            Date dateAssigned = DateFormatHelper.parse(registration.course.dateAssigned);
            return dateAssigned.after(assignedStartDate);
        }
        return false;
    }

    /**
     * Row views are reused only within a view type, so a recycled convertView already has the
     * layout that matches this position's type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        IndexPath indexPath = listPositionToIndexPath(position);
        Object listObject = registrations.get(indexPath.section).get(indexPath.index);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View thisRow;

        if (getItemViewType(position) == ITEM_VIEW_TYPE_REGISTRATION) {
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.available_courses_row, null);
            }

            Registration registration = (Registration) listObject;
            DownloadStatus downloadStatus = progress.get(registration.registrationId);
            AvailableCoursesRowBuilder rowBuilder = new AvailableCoursesRowBuilder(context, rowView);
            thisRow = rowBuilder.buildWith(registration, downloadStatus);
        } else {
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.section_header_row, null);
            }

            TextView textView = (TextView) rowView.findViewById(R.id.list_header_title);

            thisRow = textView;

            //set the section header
            if (listObject.equals(SECTION_DOWNLOADING)) {
                textView.setText(Localizer.getMessage(R.string.section_downloading));
            } else if (listObject.equals(SECTION_RECENTLY_ASSIGNED)) {
                textView.setText(Localizer.getMessage(R.string.section_recently_assigned));
            } else {
                textView.setText(Localizer.getMessage(R.string.section_also_available));
            }
        }

        return thisRow;
    }

    /**
     * A "cancelled" status deletes the entry so the row shows no progress; any other status
     * replaces the previous one for that id.
     */
    public void updateProgress(Registration registration, DownloadStatus downloadStatus) {
        Logx.d(TAG, "Updating progress for " + registration.toString());
        if (downloadStatus.currentOperation.equals("cancelled")) {
            progress.remove(registration.registrationId);
        } else {
            progress.put(registration.registrationId, downloadStatus);
        }
        notifyDataSetChanged();
    }

    public String getDownloadStatusCurrentOperation(Long registrationId) {
        DownloadStatus downloadStatus = progress.get(registrationId);

        return downloadStatus != null ? downloadStatus.currentOperation : "";
    }

    /**
     * removeRegistration already notifies the list and the activity; the second notify follows the
     * insert into the downloading section, and scrolling comes last so the row's final position is
     * known.
     */
    public void moveToDownloadingSection(Registration registration) {
        removeRegistration(registration);
        addNewRegistrationToDownloadingSection(registration);
        ((AvailableCoursesActivity) context).listHasReloadedOrRemovedItems();
        ((AvailableCoursesActivity) context).scrollToRegistration(registration);
    }

    /**
     * Once removed from the downloading section, addNewRegistrationToNestedArray sends the
     * registration to recently assigned or also available by its assigned date; every section is
     * then re-sorted.
     */
    public void moveToSortedList(Registration registration) {
        removeRegistration(registration);
        addNewRegistrationToNestedArray(registration);
        for (String section : registrations.keySet()) {
            sortSection(section);
        }
        notifyDataSetChanged();
        ((AvailableCoursesActivity) context).listHasReloadedOrRemovedItems();
    }

    /**
     * Searches sections in display order by comparing a probe Registration carrying only the id
     * against each item, and writes the hit's section and raw index into indexPath; returns null
     * when nothing matches.
     */
    public Registration getRegistrationById(Long registrationId, IndexPath indexPath) {
        if (!registrations.isEmpty()) {
            Logx.d(TAG, "get registration by id: " + registrationId);
            Registration tempRegistration = new Registration();
            tempRegistration.registrationId = registrationId;
            for (String section : sectionSequence) {
                for (int i = 0; i < registrations.get(section).size(); i++) {
                    Object otherRegistration = registrations.get(section).get(i);
                    if (tempRegistration.equals(otherRegistration)) {
                        indexPath.section = section;
                        indexPath.index = i;
                        return (Registration) registrations.get(section).get(i);
                    }
                }
            }
        } else {
            return null;
        }
        return null;
    }

    @Override
    public int getCount() {
        // Header strings are counted as rows, matching how positions are mapped.
        int count = 0;

        for (ArrayList<Object> section : registrations.values()) {
            count = count + section.size();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        IndexPath indexPath = listPositionToIndexPath(position);
        return registrations.get(indexPath.section).get(indexPath.index);
    }

    @Override
    public long getItemId(int position) {
        Object listObject = getItem(position);
        if (listObject instanceof Registration) {
            Registration registration = (Registration) listObject;
            return registration.registrationId;
        } else {
            // Header rows have no registration, so they report -1 as their id.
            return -1;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because header rows are disabled through isEnabled, so they cannot be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == ITEM_VIEW_TYPE_REGISTRATION;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        IndexPath indexPath = listPositionToIndexPath(position);
        return registrations.get(indexPath.section).get(indexPath.index) instanceof Registration ? ITEM_VIEW_TYPE_REGISTRATION : ITEM_VIEW_TYPE_SECTION_HEADER;
    }

    /**
     * Example: downloading holds [header, A] (size 2) and recently assigned [header, B, C];
     * position 3 is not below 2, so 3 - 2 = 1 is tried in the next section and yields (recently
     * assigned, 1), which is B. A position past the last row returns null.
     */
    public IndexPath listPositionToIndexPath(int listPosition) {
        if (!registrations.isEmpty()) {
            int tempPosition = listPosition;
            for (String section : sectionSequence) {
                if (registrations.containsKey(section)) {
                    if (tempPosition >= 0 && tempPosition < registrations.get(section).size()) {
                        return new IndexPath(section, tempPosition);
                    } else {
                        tempPosition = tempPosition - registrations.get(section).size();
                    }
                } else {
                    Logx.e(TAG, "Error converting listPosition to IndexPath: missing section");
                    return null;
                }
            }
        } else {
            Logx.e(TAG, "Error converting listPosition to IndexPath: registrations is empty");
            return null;
        }

        Logx.e(TAG, "Error converting listPosition to IndexPath");
        return null;
    }

    /**
     * Inverse of listPositionToIndexPath: adds the sizes of the sections before the target one to
     * its index, so (recently assigned, 1) with a 2-row downloading section gives 3.
     */
    public int indexPathToListPosition(IndexPath indexPath) {
        if (!registrations.isEmpty()) {
            int totalIndex = 0;
            for (String section : sectionSequence) {
                if (registrations.containsKey(section)) {
                    if (section.equals(indexPath.section)) {
                        return indexPath.index + totalIndex;
                    } else {
                        totalIndex = totalIndex + registrations.get(section).size();
                    }
                } else {
                    Logx.e(TAG, "Error converting IndexPath to listPosition: missing section");
                    return -1;
                }
            }
        } else {
            Logx.e(TAG, "Error converting IndexPath to listPosition: registrations is empty");
            return -1;
        }

        Logx.e(TAG, "Error converting IndexPath to listPosition");
        return -1;
    }

    /**
     * A section holding only its header is emptied first and not counted. Headers are then added
     * to sections that start with a Registration when two or more sections have items, and
     * stripped when exactly one does. With recently assigned [B] and also available [D], both get
     * headers; if D is later removed, the lone remaining section loses its header.
     */
    private void updateSectionHeaders() {
        Logx.d(TAG, "updating section headers");
        int sectionsWithItems = 0;

        //verify section headers and find the number of sections containing items
        for (ArrayList<Object> sectionItems : registrations.values()) {
            if (sectionItems.size() == 1 && sectionItems.get(0) instanceof String) {
                sectionItems.remove(0);
            } else if (!sectionItems.isEmpty()) {
                sectionsWithItems++;
            }
        }

        //don't add headers if no sections contain items
        if (sectionsWithItems != 0) {
            //only add section headers to sections that contain items if > 1 sections contain items
            for (String section : sectionSequence) {
                if (sectionsWithItems > 1) {
                    if (!registrations.get(section).isEmpty() && registrations.get(section).get(0) instanceof Registration) {
                        registrations.get(section).add(0, section);
                    }
                } else if (sectionsWithItems == 1) {
                    //remove section headers if only 1 section has items
                    if (!registrations.get(section).isEmpty() && registrations.get(section).get(0) instanceof String) {
                        registrations.get(section).remove(0);
                    }
                }
            }
        }
    }

    /**
     * Headers are recomputed before the base class tells the list to re-query counts and rows, so
     * positions always match the current header layout.
     */
    @Override
    public void notifyDataSetChanged() {
        updateSectionHeaders();
        super.notifyDataSetChanged();
    }

}
