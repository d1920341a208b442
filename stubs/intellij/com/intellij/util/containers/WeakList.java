// Stand-in for the IntelliJ Platform: WeakList (a list holding its elements weakly), written from the plug-in's call sites.
package com.intellij.util.containers;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakList<T> extends AbstractCollection<T> {
    private final List<WeakReference<T>> refs = new ArrayList<>();

    @Override
    public synchronized boolean add(T element) {
        refs.removeIf(r -> r.get() == null);
        return refs.add(new WeakReference<>(element));
    }

    @Override
    public synchronized boolean remove(Object element) {
        for (Iterator<WeakReference<T>> it = refs.iterator(); it.hasNext(); ) {
            T t = it.next().get();
            if (t == null) it.remove();
            else if (t.equals(element)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void clear() {
        refs.clear();
    }

    /** A snapshot of the elements still alive. */
    public synchronized List<T> toStrongList() {
        List<T> result = new ArrayList<>();
        for (WeakReference<T> r : refs) {
            T t = r.get();
            if (t != null) result.add(t);
        }
        return result;
    }

    @Override
    public Iterator<T> iterator() {
        return toStrongList().iterator();
    }

    @Override
    public int size() {
        return toStrongList().size();
    }
}
