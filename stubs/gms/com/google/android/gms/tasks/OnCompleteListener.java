/** Stand-in for Google Play services (not available here): called when a task completes either way. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
