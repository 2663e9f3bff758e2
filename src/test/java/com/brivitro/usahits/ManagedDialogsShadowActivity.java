/*
 * Each override calls the real Activity method through a Robolectric reflector bound to the
 * shadowed instance, so Activity's own managed-dialog bookkeeping runs instead of
 * ShadowActivity's.
 */
package com.brivitro.usahits;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Robolectric's ShadowActivity keeps managed dialogs in a map of its own, prepares a
 * dialog only when it first creates it and restores none after recreation. This shadow hands
 * showDialog, dismissDialog and removeDialog back to Activity's own code, which does both as Android
 * does. robolectric.properties registers it.
 */
@Implements(Activity.class)
public class ManagedDialogsShadowActivity extends ShadowActivity
{
	/**
	 * Injected by Robolectric; every reflector call below acts on this instance.
	 */
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(ActivityDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id)
	{
		reflector(ActivityDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		reflector(ActivityDialogs.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDialogs
	{
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
