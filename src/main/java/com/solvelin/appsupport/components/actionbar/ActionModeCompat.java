package com.solvelin.appsupport.components.actionbar;

import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.adapter.recyclable.AdapterWrapper;
import com.solvelin.appsupport.components.ListViewWrapper;
import com.solvelin.appsupport.runnables.Runnable2;

import java.util.ArrayList;

/**
 * Manages different ActionMode.Callback sessions (states)
 * Allows keeping a hierarchy between Action Bars
 */
public class ActionModeCompat {
    protected BaseActivity<?, ?, ?> activity;
    /**
     * State whose action mode is open, or null once it is closed. isActionModeOpened() needs this
     * and its actionMode both non-null.
     */
    protected ActionModeListener actionModeListener;

    // remember previously opened action bars, in a stack, so they can be restored when the current one is closed
    protected ArrayList<ActionModeListener> statesHistory = new ArrayList<>();

    /** Set when the activity is detached, cleared when an action mode is started */
    protected boolean pendingDetachDestroy = false;

    public ActionModeCompat(BaseActivity<?, ?, ?> activity) {
        this.activity = activity;
    }

    // ------------ MULTIPLE SELECTION MODE

    /**
     * Initialize MultipleSelection MODE for the list & its adapter
     *
     * @param onItemSelected When an item is selected, while the multi select mode is not on
     */
    @Deprecated // use the overload with a wrapped list
    public <T> void prepareListViewForMultiSelect(final OnListItemClickListener<T> onItemSelected, final ListActionModeListener actionModeListener) {
        // Wraps the listener's own listView and delegates to the wrapped-list overload.
        prepareListViewForMultiSelect(new ListViewWrapper(actionModeListener.listView), onItemSelected, actionModeListener);
    }

    /**
     * Initialize MultipleSelection MODE for the list & its adapter
     *
     * @param onItemSelected When an item is selected, while the multi select mode is not on
     */
    public <T> void prepareListViewForMultiSelect(ListViewWrapper listView, final OnListItemClickListener<T> onItemSelected, final ListActionModeListener actionModeListener) {
        // A missing listener is rejected with an Error, not an exception, because the click
        // handlers below dereference it.
        if (actionModeListener == null)
            throw new Error("invalid actionModeListener=" + actionModeListener);
        final AdapterWrapper adapter = actionModeListener.adapter;

        // The adapter is attached before the click handlers, which read items from it.
        ListActionModeListener.setAdapter(listView, adapter);
        listView.setOnTouchListeners(activity,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The toggle runs in both branches. With no mode open, deselectIfList then
                        // clears every check again, so a plain click leaves nothing selected.
                        actionModeListener.setChecked(position, !actionModeListener.isChecked(position));

                        if (actionModeListener.actionMode == null) // no multi-select ATM, so click = work with item at position
                        {
                            deselectIfList(actionModeListener); // remove previous selection
                            if (onItemSelected != null)
                                onItemSelected.onListItemClick((T) adapter.getItem(position));
                        } else // mult-select is on - so this just toggles the selection/checkbox
                        {
                            updateSelectionListenerVisibility(actionModeListener, view, position);
                        }

                        adapter.notifyDataSetChanged();
                    }
                },
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // A long click starts a fresh selection only when no mode is open.
                        // Otherwise it adds to or removes from the current one.
                        if (actionModeListener.actionMode == null) {
                            deselectIfList(actionModeListener); // remove previous selection
                        }
                        actionModeListener.setChecked(position, !actionModeListener.isChecked(position));
                        updateSelectionListenerVisibility(actionModeListener, view, position);
                        adapter.notifyDataSetChanged(); // refresh checkboxes
                        // Returning true consumes the long click, so the item click handler does
                        // not toggle the same item back.
                        return true;
                    }
                });
    }

    /** Must be called on each selection change, by the Implementation */
    protected void updateSelectionListenerVisibility(final ListActionModeListener actionModeListener, View view, final Integer position) {
        // The selected count decides the outcome: above zero with no mode starts one, above zero
        // with a mode refreshes it, zero closes it.
        int countSelected = actionModeListener.countSelected();

        if (countSelected > 0) { // something in selection mode
            if (actionModeListener.actionMode == null) { // there isn't a previous action bar set
                // Captures the position that opened the mode, so the first title names that item.
                // A null item gives the fallback text.
                actionModeListener.setOnStartedActionModeListener(new Runnable() {
                    @Override
                    public void run() {
                        if (actionModeListener.actionMode != null) {
                            Object item = actionModeListener.adapter.getItem(position);
                            actionModeListener.actionMode.setTitle(item != null ? item.toString() : "item at " + position + " is " + item);
                        }
                    }
                });
                actionModeListener.setOnDoneActionModeListener(new Runnable() {
                    @Override
                    public void run() {
                        actionModeListener.closeListActionMode();
                    }
                });
                // saveToHistory is true, so the bar open before selection began is pushed and
                // comes back when the selection mode closes.
                startActionMode(actionModeListener, false, true); // snapshot previous action bar
            } else { // update the current one + display items
                // For example, 3 items give "3 selected". A single item shows its own toString().
                actionModeListener.actionMode.setTitle(countSelected > 1 ? countSelected + " selected" : actionModeListener.getFirstSelected().toString());

                Menu menu = actionModeListener.actionMode.getMenu();
                // The menu is cleared first because onCreateActionMode adds items again. Otherwise
                // they would be listed twice.
                menu.clear();
                actionModeListener.onCreateActionMode(actionModeListener.actionMode, menu);
            }
        } else // nothing selected
        {
            closeActionMode();
        }
    }

    ////////////////////// ChooseMenuState //////////////////

    /** Put the initial state to an empty action bar */
    public void setState(ActionModeListener state) {
        // Only stores the state. No action mode is started here.
        actionModeListener = state;
    }

    public ActionModeListener getActionModeListener() {
        return actionModeListener;
    }

    /** Closes the open state and, if requested, remembers it in a stack */
    protected void closePreviousIfNecessary(ActionModeListener closedByAnotherActionBar, boolean saveToHistory) {
        if (actionModeListener != null && actionModeListener.actionMode != null) {
            ActionModeListener previousState = actionModeListener;
            closeActionMode(closedByAnotherActionBar, true, false);
            // Only a bar replaced by another one is pushed, and only on request. A plain exit
            // pushes nothing.
            if (closedByAnotherActionBar != null && saveToHistory) {
                statesHistory.add(previousState);
            }
        }
    }

    /** Open the given state, or refresh its menu if it is already the open one */
    public void startActionMode(ActionModeListener newState, boolean refreshIfOpen, boolean saveToHistory) {
        if (newState == null)
        {
            throw new Error("newState=" + newState);
        }

        // With nothing open, any state counts as different. Passing the instance that is already
        // open counts as the same.
        boolean newStateIsDifferentThanTheOpen = isActionModeOpened() ? (actionModeListener != newState) : true;
        if (!newStateIsDifferentThanTheOpen) // same state, so skip saving the previous state in the history
            saveToHistory = false;

        // refreshIfOpen forces the close-and-restart path even for the state that is already open.
        if (newStateIsDifferentThanTheOpen || refreshIfOpen) { // it's not the same actionbar, so destroy the old one and create a new one, and remember the old one
            ActionModeListener oldState = actionModeListener;

            closePreviousIfNecessary(newState, saveToHistory);

            // don't call the onDone listener
            if (oldState != null) {
                oldState.runCloseActionModeOnDestroy = false; // starting the new mode destroys the old one - skip its close handling
            }
            // The mode returned here must be stored before onStartedActionModeListener runs,
            // because that listener checks and uses actionMode.
            newState.actionMode = activity.menuToolbar.startActionMode(newState);
            if (oldState != null) {
                oldState.runCloseActionModeOnDestroy = true; // re-register it
            }

            // Assigned only after the old state has been closed. The close path sets this field to
            // null.
            actionModeListener = newState;

            if (actionModeListener.onStartedActionModeListener != null)
                actionModeListener.onStartedActionModeListener.run();

            // set or change icon
            ImageView doneButton = (ImageView) activity.findViewById(R.id.action_mode_close_button);
            // Icon priority is an explicit drawable, then a resource id above 0, then the default
            // back arrow. The button may be absent, in which case the icon is left as it is.
            if (doneButton != null) {
                if (actionModeListener.closeButtonIconDrawable != null)
                    doneButton.setImageDrawable(actionModeListener.closeButtonIconDrawable);
                else if (actionModeListener.closeButtonIconResId > 0)
                    doneButton.setImageResource(actionModeListener.closeButtonIconResId);
                else // revert back to done
                    doneButton.setImageResource(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            }
        } else if (isActionModeOpened()) { // same state already open - just rebuild its menu
            Menu menu = actionModeListener.actionMode.getMenu();
            menu.clear();
            actionModeListener.onCreateActionMode(actionModeListener.actionMode, menu);
        }

        // Cleared on every call, even when the open state was left unchanged.
        pendingDetachDestroy = false;
    }

    /** There were selections, but something wanted it to be closed & reset - so call the onDone, or regular close if missing the onDone */
    public void triggerOnDoneEvents() {
        if (actionModeListener != null) {
            if (actionModeListener.onDoneActionModeListener != null)
                actionModeListener.onDoneActionModeListener.run();
            else // regular close
            {
                closeActionMode(null, true, false);
            }
        }
    }

    /** Close the current (action bar) state */
    public void closeActionMode() {
        closeActionMode(null);
    }

    /** Close the current state, finishing its action mode */
    protected void closeActionMode(ActionModeListener closedByAnotherActionBar) {
        closeActionMode(closedByAnotherActionBar, true, false);
    }

    /**
     * Close the current action bar, and restore the previous one, if was any
     *
     * @param closedByAnotherActionBar non-null = NOT exit-back, but change between action bars (from normal to advanced)
     */
    protected void closeActionMode(ActionModeListener closedByAnotherActionBar, boolean finishActionMode, boolean fromUser) {
        // Repeated calls are no-ops once the state or its mode is gone.
        if (actionModeListener == null || actionModeListener.actionMode == null) // nothing to close
            return;

        if (finishActionMode) { // finish the mode without running the close-on-destroy handling
            actionModeListener.runCloseActionModeOnDestroy = false;
            actionModeListener.actionMode.finish();
            actionModeListener.runCloseActionModeOnDestroy = true;
        }

        // Read before actionModeListener is set to null below.
        final Runnable2<ActionModeListener, Boolean> onClosedActionMode = actionModeListener.onClosedActionModeListener;
        if (actionModeListener.actionMode != null) {
            deselectIfList(actionModeListener);
            // Cleared before the closed listener runs, so isActionModeOpened() is false inside
            // that listener.
            actionModeListener.actionMode = null; // actionModeListener == null also means action bar is dead, so for consistency, mark it here
            actionModeListener = null;
        }
        if (onClosedActionMode != null) {
            onClosedActionMode.run(closedByAnotherActionBar, fromUser);
        }

        // restore the previously saved state, if any, unless another bar is replacing this one
        if (closedByAnotherActionBar == null && statesHistory.size() > 0) {
            int index = statesHistory.size() - 1;
            ActionModeListener actionModeCallback = statesHistory.get(index);
            statesHistory.remove(index);
            startActionMode(actionModeCallback, false, false);
        }
    }

    protected void deselectIfList(ActionModeListener aml) {
        if (aml instanceof ListActionModeListener)
            ((ListActionModeListener) aml).deselect();
    }

    /** Whether an action mode is currently open */
    public boolean isActionModeOpened() {
        return getActionModeListener() != null && getActionModeListener().actionMode != null;
    }

    /** Marks that the activity was detached */
    public void onActivityDetach() {
        pendingDetachDestroy = true;
    }


    //////////////////// INNER TYPES ///////////////////////

    public interface OnListItemClickListener<T> {
        void onListItemClick(T item);
    }
}
