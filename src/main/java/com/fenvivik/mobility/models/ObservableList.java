package com.fenvivik.mobility.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

/**
 * The one shared list of the user's downloaded courses. Adding, removing or clearing tells the
 * observers; sorting does not, so an observer may sort the list while it is being told.
 */
public class ObservableList<T> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	private static final ObservableList<Object> instance = new ObservableList<Object>();

	private final Observable observable = new Observable() {
		@Override
		public void notifyObservers() {
			setChanged();
			super.notifyObservers();
		}
	};

	@SuppressWarnings("unchecked")
	public static <T> ObservableList<T> getInstance() {
		return (ObservableList<T>) instance;
	}

	public void addObserver(Observer observer) {
		observable.addObserver(observer);
	}

	@Override
	public boolean add(T object) {
		boolean added = super.add(object);
		observable.notifyObservers();
		return added;
	}

	@Override
	public void add(int index, T object) {
		super.add(index, object);
		observable.notifyObservers();
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		boolean added = super.addAll(collection);
		observable.notifyObservers();
		return added;
	}

	@Override
	public T remove(int index) {
		T removed = super.remove(index);
		observable.notifyObservers();
		return removed;
	}

	@Override
	public boolean remove(Object object) {
		boolean removed = super.remove(object);
		observable.notifyObservers();
		return removed;
	}

	@Override
	public void clear() {
		super.clear();
		observable.notifyObservers();
	}
}
