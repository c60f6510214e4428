/*
 * Closes the managed dialog with id 3 on the owning Audio44562 and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev385961.app374169;

import android.widget.Toast;

final class ToastUnavailableRunnable implements Runnable
{
    ToastUnavailableRunnable(Audio44562 parent)
    {
        owner = parent;
    }

    private Audio44562 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
