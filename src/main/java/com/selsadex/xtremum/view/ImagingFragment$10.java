package com.selsadex.xtremum.view;

import org.json.JSONException;
import org.json.JSONObject;

import com.selsadex.controller.ApiRequests;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LabTestCache;
import com.selsadex.model.Prescription;
import com.selsadex.model.custom.views.SwipeDeleteHelper;

import java.util.ArrayList;

/**
 * Swipe-to-delete for one row. The row leaves the list at once, the server delete waits for
 * commit(), and undo() puts the row back.
 */
final class ImagingFragment$10 implements SwipeDeleteHelper.SwipeCallback {
   final ImagingFragment fragment;

   ImagingFragment$10(ImagingFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final SwipeDeleteHelper.UndoAction onSwipe(final int position) {
      // selectedItem is stored on the fragment because undo() and commit() read it after this
      // method returns.
      this.fragment.selectedItem = (Prescription)this.fragment.adapter.getItem(position);
      this.fragment.adapter.remove(position);
      // 0 is VISIBLE and 8 is GONE: once the last row goes, the empty view replaces the list.
      if(this.fragment.adapter.getCount() == 0) {
         this.fragment.emptyView.setVisibility(0);
         this.fragment.listView.setVisibility(8);
      }

      this.fragment.labTestCache.removeLabTest(this.fragment.selectedItem);
      this.fragment.listView.setAdapter(this.fragment.adapter);
      return new SwipeDeleteHelper.UndoAction() {
         @Override
         public final void undo() {
            // Reinsert at the swiped position so the row returns to its old place.
            ImagingFragment$10.this.fragment.adapter.add(position, ImagingFragment$10.this.fragment.selectedItem);
            // Rows added from search carry a null patientId and are kept out of the cache.
            if(ImagingFragment$10.this.fragment.selectedItem.patientRadiologyId != null) {
               ImagingFragment$10.this.fragment.labTestCache.addLabTest(ImagingFragment$10.this.fragment.selectedItem);
            }

            if(ImagingFragment$10.this.fragment.adapter.getCount() > 0) {
               ImagingFragment$10.this.fragment.emptyView.setVisibility(8);
               ImagingFragment$10.this.fragment.listView.setVisibility(0);
            }

            ImagingFragment$10.this.fragment.searchState.busy = false;
            ImagingFragment$10.this.fragment.listView.setAdapter(ImagingFragment$10.this.fragment.adapter);
         }

         @Override
         public final void commit() {
            // A null patientId means the database and server have nothing to delete, so commit
            // does nothing.
            if(ImagingFragment$10.this.fragment.selectedItem.patientRadiologyId != null) {
               LabTestCache cache = ImagingFragment$10.this.fragment.labTestCache;
               Prescription item = ImagingFragment$10.this.fragment.selectedItem;
               ArrayList<Prescription> items = new ArrayList<>();
               items.add(item);
               cache.database.deleteImaging(items, cache.patientId);
               cache.removeLabTest(item);
               JSONObject params = new JSONObject();

               try {
                  // Server keys differ from field names: patientRadiologyId takes patientId, and
                  // patientId takes refillCount.
                  params.put("patientRadiologyId", item.patientRadiologyId);
                  params.put("patientId", item.patientId);
               } catch (JSONException e) {
                  e.printStackTrace();
               }

               // The local delete runs first, then the request goes out async with cache as its
               // listener.
               ApiRequests.sendAsync(cache.appContext, params, 1, "deletePatientRadiology", AppConstants.planWritePermission, LabTestCache.tag, true, null, cache);
            }

         }
      };
   }
}
