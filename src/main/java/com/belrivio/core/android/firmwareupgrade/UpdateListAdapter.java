/*
 * Shows a list of software update components in a RecyclerView and lets a SelectionTracker mark
 * rows as selected. setUpdates replaces the list and redraws every row, and onBindViewHolder fills
 * a row only once setSelectionTracker has supplied a tracker, telling the holder whether that
 * row's position is selected. Item ids equal positions, so the Long selection keys that
 * UpdateItemLookup reports through UpdateViewHolder.getItemDetails are row positions.
 * UpdateItemLookup turns a touch on the list into the details of the row under it.
 */
package com.belrivio.core.android.firmwareupgrade;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateComponent;

import androidx.recyclerview.selection.SelectionTracker;

import com.belrivio.core.android.R;

import java.util.ArrayList;
import java.util.List;

public final class UpdateListAdapter extends RecyclerView.Adapter<UpdateListAdapter.UpdateViewHolder> {

    /**
     * Null until setSelectionTracker is called; while it is null, rows are created but none is
     * filled with content.
     */
    private SelectionTracker<Long> selectionTracker;
    /**
     * Starts empty, so getItemCount is 0 before setUpdates is called.
     */
    private List<? extends SoftwareUpdateComponent> updates = new ArrayList<>();

    public UpdateListAdapter() {
        // Stable ids let getItemId values act as selection keys; because the id is the position, a
        // key stays with a position, not with a particular component.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Row 3 has id 3 and selection key 3L.
        return position;
    }

    @Override
    public int getItemCount() {
        return updates.size();
    }

    public final List<? extends SoftwareUpdateComponent> getUpdates() {
        return updates;
    }

    public final void setUpdates(List<? extends SoftwareUpdateComponent> value) {
        // The caller's list is kept by reference, so later changes to it are shown only after
        // another notify call.
        updates = value;
        // All rows are rebound because no finer change information is available here.
        notifyDataSetChanged();
    }

    public final SelectionTracker<Long> getSelectionTracker() {
        return selectionTracker;
    }

    public final void setSelectionTracker(SelectionTracker<Long> value) {
        selectionTracker = value;
    }

    @Override
    public UpdateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UpdateViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.component_list,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(UpdateViewHolder holder, int position) {
        SoftwareUpdateComponent update = updates.get(position);
        // Read once into a local so the null check and the use below see the same tracker.
        SelectionTracker<Long> tracker = selectionTracker;
        // Rows are only bound once a selection tracker has been attached.
        if (tracker != null) {
            // Selection is checked by position, matching getItemId; for example, the row at
            // position 2 is shown activated when key 2L is selected.
            holder.bind(
                    update,
                    tracker.isSelected((long) position)
            );
        }
    }

    /**
     * Looks up the three text views once when the holder is created, so bind does not search the
     * view tree again.
     */
    public final class UpdateViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView versionView;
        private TextView statusView;

        public UpdateViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.update_name);
            versionView = view.findViewById(R.id.update_version);
            statusView = view.findViewById(R.id.update_status);
        }

        /**
         * Returns a new object on each call whose getters read the holder when they are asked, so
         * they follow the holder after it is rebound to another row.
         */
        public final ItemDetailsLookup.ItemDetails<Long> getItemDetails() {
            return new ItemDetailsLookup.ItemDetails<Long>() {
                @Override
                public int getPosition() {
                    // This is RecyclerView.NO_POSITION when the holder is not currently tied to an
                    // adapter position.
                    return UpdateViewHolder.this.getAdapterPosition();
                }

                @Override
                public Long getSelectionKey() {
                    return UpdateViewHolder.this.getItemId();
                }
            };
        }

        public final void bind(SoftwareUpdateComponent value, boolean isActivated) {
            // The activated state lets the row's background reflect the selection.
            itemView.setActivated(isActivated);

            nameView.setText(value.getName());
            nameView.setTextColor(value.isSuccessful() ? Color.BLACK : Color.GRAY);
            versionView.setText(value.getInstallVersion().toString());
            // Enabled is checked before forced; a component that is neither enabled nor forced
            // shows "Already installed".
            statusView.setText(value.isEnabled() ? "Update" : value.isForced() ? "Downgrade" : "Already installed");
        }
    }

    /**
     * Used by the selection library to find which row, if any, an event falls on.
     */
    public static final class UpdateItemLookup extends ItemDetailsLookup<Long> {
        private final RecyclerView recyclerView;

        public UpdateItemLookup(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public ItemDetailsLookup.ItemDetails<Long> getItemDetails(MotionEvent event) {
            // Coordinates are relative to the RecyclerView; over empty space no child is found and
            // the result stays null.
            View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
            ItemDetailsLookup.ItemDetails<Long> itemDetails = null;
            if (view != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                if (holder instanceof UpdateViewHolder) {
                    itemDetails = ((UpdateViewHolder) holder).getItemDetails();
                }
            }
            // Null means the event is not over an UpdateViewHolder row.
            return itemDetails;
        }
    }

}
