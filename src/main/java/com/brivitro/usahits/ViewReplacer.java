package com.brivitro.usahits;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static helper class responsible for replacing views.
 */
public final class ViewReplacer {
	/**
	 * Replaces the supplied view with a new view inflated from a layout.
	 * @return The new view, or null if the view could not be replaced.
	 * @param view The view to replace.
	 * @param replaceLayoutId The layout the replacement view is inflated from.
	 */
	public static View replaceView( View view, int replaceLayoutId ) {
		// Stays null when the view, its inflater or its parent is missing, and then nothing in the
		// hierarchy changes.
		View newView = null;

		// Check the view has been supplied
		if ( view != null ) {
			// Get the view's Context and LayoutInflater
			final Context context = view.getContext();
			// The inflater comes from the old view's context, so the new view is inflated with the
			// same context.
			final LayoutInflater inflater = (LayoutInflater)context
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// The index is read before removal and reused for the insert, so the new view takes
			// the old one's place. Passing attachToRoot false gives it the parent's layout params
			// without adding it twice.
			if ( inflater != null ) {
				// Get the old view's parent
				final ViewGroup parent = (ViewGroup)view.getParent();
				// Check the parent exists
				if ( parent != null ) {
					// Get the view's position in its parent.
					final int index = parent.indexOfChild( view );
					// Remove the old view from its parent.
					parent.removeView( view );
					// Inflate the new view from the layout.
					newView = inflater.inflate( replaceLayoutId, parent, false );
					// Add the new view to its parent.
					parent.addView( newView, index );
				}
			}
		}

		return newView;
	}
}
