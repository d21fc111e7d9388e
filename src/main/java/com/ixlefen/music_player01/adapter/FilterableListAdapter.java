package com.ixlefen.music_player01.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Adapter with word-prefix filtering. `items` is what the list shows. `userItems` is the full
 * list; it stays null until the first filter run and from then on is the list that add and remove
 * change (remove takes the item from the shown list too).
 */
public abstract class FilterableListAdapter<T> extends BaseAdapter implements Filterable
{

    private ArrayList<T> userItems;
    private ArrayList<T> items;
    private int resourceId;
    protected LayoutInflater inflater;

    private Filter filter;

    /**
     * Guards copies of `userItems`, because Filter runs performFiltering on a worker thread while
     * add and remove run on the caller's thread.
     */
    private final Object lock = new Object();

    private boolean notifyOnChange = true;

    public FilterableListAdapter(Context context, int resourceId)
    {
        this(context, resourceId, new ArrayList<T>());
    }

    public FilterableListAdapter(Context context, int resourceId, ArrayList<T> items)
    {
        this.resourceId = resourceId;
        // Copies the given list, so later changes to the caller's list do not reach this adapter.
        this.items = new ArrayList<>(items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(T item)
    {
        synchronized(lock)
        {
            // Once filtering has started, additions go only to the full list. The shown list keeps
            // the last filter result until the filter runs again.
            if(userItems != null)
            {
                userItems.add(item);
            }
            else
            {
                items.add(item);
            }
        }
        if(notifyOnChange) notifyDataSetChanged();
    }

    public void removeItem(T item)
    {
        synchronized(lock)
        {
            // A removed item also leaves the shown list at once, filtered or not.
            if(userItems != null)
            {
                userItems.remove(item);
            }
            items.remove(item);
        }
        if(notifyOnChange) notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter()
    {
        if (filter == null)
            filter = new ItemFilter();

        return filter;
    }

    @Override
    public T getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position in the shown list, so it changes when the filter changes.
        return position;
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    /**
     * Implement getSearchText() to allow filter show correct results
     */
    protected abstract String getSearchText(T item);

    private class ItemFilter extends Filter
    {

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            String filterString;

            FilterResults results = new FilterResults();

            // The first filter run takes the currently shown items as the full list.
            if (userItems == null)
                synchronized (lock)
                {
                    userItems = new ArrayList<>(items);
                }
            // A null or empty constraint clears the filter and shows a copy of the whole list.
            if (constraint == null || constraint.length() == 0)
            {
                synchronized (lock)
                {
                    results.values = new ArrayList<T>(userItems);
                    results.count = userItems.size();
                }
                return results;
            }

            // Both sides are lower-cased, so matching ignores case. "lo" matches "Hello Love"
            // through the word "love", but it does not match "Hello World".
            filterString = constraint.toString().toLowerCase();

            final ArrayList<T> listCopy;
            synchronized (lock)
            {
                listCopy = new ArrayList<T>(userItems);
            }
            final int count = listCopy.size();

            // Keeps first-seen order and lists an item only once, even if several of its words
            // match.
            final LinkedHashSet<T> values = new LinkedHashSet<T>();
            for (int i = 0; i < count; i++)
            {
                final T item = listCopy.get(i);
                final String word = getSearchText(item).toLowerCase();

                // An item matches when its whole text or any space-separated word
                // of it starts with the filter string.
                if (word.startsWith(filterString))
                {
                    values.add(item);
                }
                else
                {
                    String[] words = word.split(" ");
                    for (String subWord : words)
                    {
                        if (subWord.startsWith(filterString))
                        {
                            values.add(item);
                            break;
                        }
                    }
                }
            }
            results.values = new ArrayList<T>(values);
            results.count = values.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Runs on the UI thread and replaces the shown list. An empty result invalidates the
            // list instead of reporting a data change.
            items = (ArrayList<T>) results.values;
            if (results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }
        }
    }
}
