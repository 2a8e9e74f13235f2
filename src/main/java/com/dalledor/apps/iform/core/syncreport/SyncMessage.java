/*
 * Declares no members of its own; it only makes each subclass a Parcelable, so messages can travel
 * in Android parcels and bundles.
 */
package com.dalledor.apps.iform.core.syncreport;

import android.os.Parcelable;

public abstract class SyncMessage implements Parcelable {

}
