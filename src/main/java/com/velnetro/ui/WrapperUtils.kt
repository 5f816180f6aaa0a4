/*
 * Helpers for an adapter that wraps another adapter and needs to control how its items fill a
 * grid. attachSpanSizeLookup hands each span-size query to a callback that can still delegate to
 * the grid's previous lookup. applyFullSpan makes a single item view stretch across the row.
 */
package com.velnetro.ui

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

object WrapperUtils{


    fun interface SpanSizeCallback{
        /**
         * Returns the span size for [position]; [oldLookup] is the lookup the layout manager had before.
         */
        fun getSpanSize(layoutManager: GridLayoutManager, oldLookup: GridLayoutManager.SpanSizeLookup, position: Int): Int
    }
    /**
     * Forwards the attach to the inner adapter first. Only a GridLayoutManager gets the new
     * lookup; any other layout manager is left as it is.
     */
    fun attachSpanSizeLookup(innerAdapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>, recyclerView: RecyclerView, callback: SpanSizeCallback){
        innerAdapter.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {

            // Captured before the replacement, so the callback can fall back to the previous span
            // logic for positions it does not handle itself.
            val oldLookup = layoutManager.spanSizeLookup
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

                override fun getSpanSize(position: Int): Int {
                    return callback.getSpanSize(layoutManager, oldLookup, position)
                }
            }

            layoutManager.spanCount = layoutManager.spanCount
        }
    }
    /**
     * Nothing happens when the item view has no layout params. Grid params are left untouched
     * because their span comes from the lookup. Any other params get a match-parent width and a
     * wrap-content height.
     */
    fun applyFullSpan(holder: RecyclerView.ViewHolder){
        val params = holder.itemView.layoutParams
        if (params != null) {
            if (params is StaggeredGridLayoutManager.LayoutParams) {
                params.isFullSpan = true
            } else if (params !is GridLayoutManager.LayoutParams) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }
}
